/*
 * Reports a filesystem's total size as block count times block size; for example, 1000 blocks of
 * 4096 bytes give 4096000.
 */
package com.brarofen.base.utils;

import android.os.StatFs;

public class FileUtil {

  /**
   * Total size in bytes of the storage that holds path.
   */
  public static long getAllBytes(String path) {
    StatFs statFs = new StatFs(path);
    return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
  }
}
