/*
 * Derives each external volume's root by trimming the app-specific files path that the platform
 * reports per volume; it needs GlobalConfig's context to be set first.
 */
package com.brarofen.base;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the roots of the external storage volumes.
 */
public class StorageManager {

  private static final String APP_DATA_DIR = "/Android/data/";

  private static final StorageManager instance = new StorageManager();

  public static StorageManager getInstance() {
    return instance;
  }

  /**
   * The root of each mounted external storage volume, the primary one first.
   */
  public List<String> getExternalStorageDirectories() {
    List<String> dirs = new ArrayList<String>();
    for (File dir : GlobalConfig.getContext().getExternalFilesDirs(null)) {
      // A volume that is not mounted has no files dir.
      if (dir != null) {
        String path = dir.getAbsolutePath();
        // For /storage/X/Android/data/a.b/files the cut at index 10 leaves /storage/X. A path
        // without the marker, or one starting with it, is kept whole.
        int index = path.indexOf(APP_DATA_DIR);
        dirs.add(index > 0 ? path.substring(0, index) : path);
      }
    }
    return dirs;
  }
}
