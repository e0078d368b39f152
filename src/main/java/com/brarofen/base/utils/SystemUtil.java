/*
 * Reads device and app facts from Build, resources, system services, settings and the package
 * manager; each getter is independent and keeps no state. Identifiers behind a permission check
 * that permission first, and a missing permission, missing hardware or a SecurityException all
 * become null. Package lookups turn a failure into null or 0. Sizes come from StatFs as block
 * count times block size.
 */
package com.brarofen.base.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Device and app facts for the log packages. Ids that need a permission the app lacks, or
 * hardware the device lacks, come back null.
 */
public class SystemUtil {

  public static String getCPU() {
    return Build.CPU_ABI;
  }

  public static String getScreenResolution(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // Follows the current orientation, so a screen that reports 1080x1920 in portrait reports
    // 1920x1080 in landscape.
    return metrics.widthPixels + "x" + metrics.heightPixels;
  }

  public static String getMacAddress(Context context) {
    if (!hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
      return null;
    }
    // Taken from the application context, because a WifiManager fetched from an activity context
    // can keep that activity alive on older platforms.
    WifiManager wifiManager =
      (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wifiManager == null || wifiManager.getConnectionInfo() == null) {
      return null;
    }
    return wifiManager.getConnectionInfo().getMacAddress();
  }

  public static String getImei(Context context) {
    TelephonyManager tm = getTelephonyManager(context);
    try {
      // tm is null when getTelephonyManager found no permission or no telephony hardware.
      return tm == null ? null : tm.getDeviceId();
    } catch (SecurityException e) {
      // Newer systems keep these ids from apps even with the permission.
      return null;
    }
  }

  public static String getImsi(Context context) {
    TelephonyManager tm = getTelephonyManager(context);
    try {
      return tm == null ? null : tm.getSubscriberId();
    } catch (SecurityException e) {
      // Newer systems keep these ids from apps even with the permission.
      return null;
    }
  }

  public static String getAndroidId(Context context) {
    // Needs no permission; on newer systems the value differs per app signing key.
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public static long getTotalInternalMemorySize() {
    // Size of the partition that holds the data directory, computed the same way as
    // FileUtil.getAllBytes.
    StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
    return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
  }

  public static boolean isDeviceTablet(Context context) {
    // The size bits run SMALL 1, NORMAL 2, LARGE 3, XLARGE 4, so both large and extra-large
    // screens count as tablets.
    return (context.getResources().getConfiguration().screenLayout
      & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  public static Locale getLocale(Context context) {
    // Read on every call, so it follows a language change.
    return context.getResources().getConfiguration().locale;
  }

  public static String getVersionName(Context context) {
    PackageInfo info = getPackageInfo(context);
    return info == null ? null : info.versionName;
  }

  public static int getVersionCode(Context context) {
    PackageInfo info = getPackageInfo(context);
    // 0 stands for a failed package lookup.
    return info == null ? 0 : info.versionCode;
  }

  private static PackageInfo getPackageInfo(Context context) {
    try {
      // Flags 0 asks for the base package info only.
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  /**
   * Null without telephony hardware or without the phone state permission.
   */
  private static TelephonyManager getTelephonyManager(Context context) {
    if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)
      || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
      return null;
    }
    return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
  }

  private static boolean hasPermission(Context context, String permission) {
    // Checks the caller of the current IPC call if there is one, and otherwise this app itself.
    return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }
}
