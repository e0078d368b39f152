/*
 * Encrypts log upload bytes with AES in ECB mode with PKCS5 padding, using the one fixed key that
 * getAESKey returns.
 */
package com.brarofen.base.utils;

import android.content.Context;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the log upload, with the key that key_version 2 names.
 */
public class CipherUtil {

  private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

  /**
   * getAESKey hands out this array itself, so callers must not write into it.
   */
  private static final byte[] AES_KEY_V2 = "brarofen-log-v2!".getBytes(Charset.forName("UTF-8"));

  public static byte[] getAESKey(Context context) {
    return AES_KEY_V2;
  }

  public static byte[] encrypt(byte[] data, byte[] key) throws GeneralSecurityException {
    // A new Cipher per call, since a Cipher keeps state between init and doFinal and must not be
    // shared across threads.
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
    // Padding always adds 1 to 16 bytes: 20 bytes become 32, and 16 become 32.
    return cipher.doFinal(data);
  }
}
