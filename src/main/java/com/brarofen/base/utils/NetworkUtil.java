/*
 * Reads the carrier name and the active network's type and subtype from system services. Both
 * network getters go through getActiveNetworkInfo, so a network that is not connected reports the
 * same as no network.
 */
package com.brarofen.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.brarofen.base.GlobalConfig;

public class NetworkUtil {

  public static String getISP(Context context) {
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    return tm.getNetworkOperatorName();
  }

  /**
   * The active network's {type, subtype} (ConnectivityManager.TYPE_*,
   * TelephonyManager.NETWORK_TYPE_*), or {-1, 0} without one.
   */
  public static int[] getNetworkTypeInfo(Context context) {
    // An LTE connection, for example, gives {TYPE_MOBILE, NETWORK_TYPE_LTE}, which is {0, 13}.
    NetworkInfo info = getActiveNetworkInfo(context);
    if (info == null) {
      return new int[] {-1, TelephonyManager.NETWORK_TYPE_UNKNOWN};
    }
    return new int[] {info.getType(), info.getSubtype()};
  }

  /**
   * The active network's type (ConnectivityManager.TYPE_*), or -1 without one.
   */
  public static int getNetworkType() {
    // Uses GlobalConfig's context, so setContext must have run.
    NetworkInfo info = getActiveNetworkInfo(GlobalConfig.getContext());
    return info == null ? -1 : info.getType();
  }

  private static NetworkInfo getActiveNetworkInfo(Context context) {
    ConnectivityManager cm =
      (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();
    // An active network that is still connecting is dropped here, so both getters then report -1.
    return info != null && info.isConnected() ? info : null;
  }
}
