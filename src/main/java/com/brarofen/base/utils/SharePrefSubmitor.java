package com.brarofen.base.utils;

import android.content.SharedPreferences;

public class SharePrefSubmitor {

  /**
   * Saves the edits in the background.
   */
  public static void submit(SharedPreferences.Editor editor) {
    editor.apply();
  }
}
