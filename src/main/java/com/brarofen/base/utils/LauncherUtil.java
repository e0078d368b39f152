/*
 * Looks up which app answers the home intent, as the package of the activity the package manager
 * would start for that intent.
 */
package com.brarofen.base.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public class LauncherUtil {

  /**
   * Package of the home app, or null when none is set.
   */
  public static String getDefaultLauncher(Context context) {
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);
    ResolveInfo info = context.getPackageManager().resolveActivity(intent,
      PackageManager.MATCH_DEFAULT_ONLY);
    // Null when nothing resolves or when the result carries no activity.
    return info == null || info.activityInfo == null ? null : info.activityInfo.packageName;
  }
}
