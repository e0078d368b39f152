/*
 * Keeps one application context for static helpers that have none of their own. setContext must
 * run before the other methods, which throw on a null context.
 */
package com.brarofen.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import java.io.File;

/**
 * Holds the application context that the app hands over when it starts.
 */
public class GlobalConfig {

  private static Context context;

  public static void setContext(Context context) {
    // Stores the application context, so passing an activity does not keep that activity alive.
    GlobalConfig.context = context.getApplicationContext();
  }

  public static Context getContext() {
    return context;
  }

  /**
   * The app's folder on external storage, named after its package, ending with a separator.
   */
  public static String getAppRootDir() {
    // For storage root /sdcard and package a.b this gives /sdcard/a.b/.
    return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
      + context.getPackageName() + File.separator;
  }

  /**
   * Whether the app is built debuggable.
   */
  public static boolean isDebug() {
    return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }
}
