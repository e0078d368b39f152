/*
 * Assembles the common metadata attached to log records and the rules for when logs are sent;
 * subclasses supply identity, account and install-source values through the abstract getters.
 * buildCommonPackageStableParams captures ids and client details with zeroed times.
 * buildCommonParamsVolatileParams then builds from such a package per record, stamping the current
 * clock, network and account and filling any missing id or client part. updateLaunchSource adds a
 * launch source parsed from an Intent by getLaunchSource. The send-policy methods choose real-time
 * sending on Wi-Fi and hourly batches on mobile data.
 */
package com.brarofen.logv3.manager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.brarofen.base.StorageManager;
import com.brarofen.base.utils.FileUtil;
import com.brarofen.base.utils.LauncherUtil;
import com.brarofen.base.utils.NetworkUtil;
import com.brarofen.base.utils.SystemUtil;
import com.brarofen.logv3.model.AccountPackage;
import com.brarofen.logv3.model.ClientPackage;
import com.brarofen.logv3.model.CommonPackage;
import com.brarofen.logv3.model.DevicePackage;
import com.brarofen.logv3.model.IdPackage;
import com.brarofen.logv3.model.LaunchSourcePackage;
import com.brarofen.logv3.model.NetworkPackage;
import com.brarofen.logv3.model.TimePackage;

import java.util.List;

public abstract class LogConfiguration {

  /**
   * Subclass hooks; each value is read again whenever the package that contains it is built.
   */
  protected abstract String getUDID();

  protected abstract String getUID();

  protected abstract String getFirstSource();

  protected abstract String getLastSource();

  protected abstract ClientPackage.Product getProduct();

  protected abstract String getTelephone();

  protected abstract String getEmail();

  protected abstract String getProfileName();

  /**
   * Both versions are fixed at "2" unless a subclass overrides them.
   */
  public String getLogVersion() {
    return "2";
  }

  public String getKeyVersion() {
    return "2";
  }

  /**
   * Collects static device facts from Build, SystemUtil and LauncherUtil into one package; none of
   * the configuration's abstract values are used here.
   */
  public DevicePackage buildDevicePackage(Context context) {
    DevicePackage.Builder devicePackageBuilder = new DevicePackage.Builder()
    .os("android")
    .os_version(Build.VERSION.RELEASE)
    .sdk_int(Build.VERSION.SDK_INT)
    .model(Build.MODEL)
    .brand(Build.BRAND)
    .rom_version(Build.VERSION.CODENAME)
    .rom_name(Build.DISPLAY)
    .launcher_name(LauncherUtil.getDefaultLauncher(context))
    .cpu(SystemUtil.getCPU())
    .screen(SystemUtil.getScreenResolution(context))
    .mac(SystemUtil.getMacAddress(context))
    .imei(SystemUtil.getImei(context))
    .imsi(SystemUtil.getImsi(context))
    .android_id(SystemUtil.getAndroidId(context))
    .memory_size(SystemUtil.getTotalInternalMemorySize());

    StorageManager storageManager = StorageManager.getInstance();
    // The first listed external storage path fills sdcard1_size and the second fills sdcard2_size;
    // a null or empty list leaves both unset, and entries past the second are ignored.
    List<String> sdPaths = storageManager.getExternalStorageDirectories();
    if(sdPaths != null) {
      if(!sdPaths.isEmpty()) {
        devicePackageBuilder.sdcard1_size(FileUtil.getAllBytes(sdPaths.get(0)));
      }
      if(sdPaths.size() > 1) {
        devicePackageBuilder.sdcard2_size(FileUtil.getAllBytes(sdPaths.get(1)));
      }
    }
    return devicePackageBuilder.build();
  }

  public CommonPackage buildCommonPackageStableParams(Context context) {
    CommonPackage.Builder commonPackageBuilder = new CommonPackage.Builder();
    commonPackageBuilder.id_package(buildIdPackage());
    commonPackageBuilder.client_package(buildClientPackage(context));
    TimePackage.Builder timeBuilder = new TimePackage.Builder();
    // Times are zero placeholders; buildCommonParamsVolatileParams replaces the time package with
    // real clock readings.
    timeBuilder.local_elapsed_time(0L).local_timestamp(0L);
    commonPackageBuilder.time_package(timeBuilder.build());
    return commonPackageBuilder.build();
  }

  private IdPackage buildIdPackage() {
    IdPackage.Builder idBuilder = new IdPackage.Builder();
    // identity reads the builder's udid field just set, so both carry the value from a single
    // getUDID call.
    idBuilder.udid(getUDID()).identity(idBuilder.udid);
    return idBuilder.build();
  }

  private ClientPackage buildClientPackage(Context context) {
    ClientPackage.Builder clientBuilder = new ClientPackage.Builder();
    // Platform is ANDROID_TABLET when SystemUtil reports a tablet and ANDROID_PHONE otherwise;
    // language is always SIMPLE_CHINESE, whatever the locale string says.
    clientBuilder.product(getProduct())
        .platform(SystemUtil.isDeviceTablet(context) ? ClientPackage.Platform.ANDROID_TABLET : ClientPackage.Platform.ANDROID_PHONE)
        .first_source(getFirstSource())
        .last_source(getLastSource())
        .locale(SystemUtil.getLocale(context).toString())
        .language(ClientPackage.Language.SIMPLE_CHINESE)
        .version_name(SystemUtil.getVersionName(context))
        .version_code(SystemUtil.getVersionCode(context));

    return clientBuilder.build();
  }

  public CommonPackage updateLaunchSource(LaunchSourcePackage launchSourcePackage,
      CommonPackage stableCommonPackage) {
    // Returns a new package from a builder seeded with the stable one, with the launch source set
    // here in place of any seeded value.
    CommonPackage.Builder commonPackageBuilder = new CommonPackage.Builder(stableCommonPackage);
    commonPackageBuilder.launch_source_package(launchSourcePackage);
    return commonPackageBuilder.build();
  }

  /**
   * A null Intent gives UNKNOWN, a launch_from extra is matched by name, and otherwise ACTION_MAIN
   * gives WELCOME and anything else UNKNOWN.
   */
  public LaunchSourcePackage getLaunchSource(Intent i) {
    LaunchSourcePackage.Builder builder = new LaunchSourcePackage.Builder();
    if (i == null) {
      return builder.source(LaunchSourcePackage.Source.UNKNOWN).build();
    }

    String source = i.getStringExtra("launch_from");
    if (source != null) {
      LaunchSourcePackage.Source launchSource = null;
      try {
        // The extra is upper-cased and matched against enum names, so "welcome" resolves to
        // WELCOME; a name with no constant throws, is swallowed and falls back to UNKNOWN below.
        launchSource = LaunchSourcePackage.Source.valueOf(source.toUpperCase());
      } catch (Exception e) {}

      if (launchSource != null) {
        builder.source(launchSource);
      } else {
        builder.source(LaunchSourcePackage.Source.UNKNOWN);
      }
      // The keyword is attached only on this path and is null when that extra is absent.
      builder.keyword(i.getStringExtra("launch_keyword"));
      return builder.build();
    } else if (Intent.ACTION_MAIN.equals(i.getAction())) {
      return builder.source(LaunchSourcePackage.Source.WELCOME).build();
    } else {
      return builder.source(LaunchSourcePackage.Source.UNKNOWN).build();
    }
  }

  /**
   * Builds a per-record package: the time, network and account set below take the place of those
   * in stableCommonPackage, and every other field comes from it.
   */
  public CommonPackage buildCommonParamsVolatileParams(
      Context context, CommonPackage stableCommonPackage) {
    CommonPackage.Builder commonPackageBuilder = new CommonPackage.Builder(stableCommonPackage);
    TimePackage.Builder timeBuilder = new TimePackage.Builder();
    // Elapsed time since boot is paired with wall-clock time, so ordering holds even if the device
    // clock is changed.
    timeBuilder.local_elapsed_time(SystemClock.elapsedRealtime()).local_timestamp(System.currentTimeMillis());
    commonPackageBuilder.time_package(timeBuilder.build());

    NetworkPackage.Builder networkBuilder = getCurrentMuceNetworkType(context);
    networkBuilder.isp(NetworkUtil.getISP(context));
    commonPackageBuilder.network_package(networkBuilder.build());

    AccountPackage.Builder accountBuilder = new AccountPackage.Builder();
    accountBuilder.uid(getUID());
    accountBuilder.telephone(getTelephone());
    accountBuilder.email(getEmail());
    commonPackageBuilder.account_package(accountBuilder.build());

    // Fills the id and client parts when the given package lacks them, for example when it did not
    // come from buildCommonPackageStableParams.
    if (commonPackageBuilder.id_package == null) {
      commonPackageBuilder.id_package(buildIdPackage());
    }
    if (commonPackageBuilder.client_package == null) {
      commonPackageBuilder.client_package(buildClientPackage(context));
    }

    return commonPackageBuilder.build();
  }

  /**
   * Wi-Fi gets REAL_TIME with a zero interval; mobile data gets SCHEDULE with
   * getMobileSendDuration, which subclasses may override.
   */
  public LogSender.SenderPolicyModel getWifiSendPolicy(){
     return new LogSender.SenderPolicyModel(LogSender.TimePolicy.REAL_TIME, 0L);
  }

  public LogSender.SenderPolicyModel getMobileSendPolicy(){
     return new LogSender.SenderPolicyModel(LogSender.TimePolicy.SCHEDULE, getMobileSendDuration());
  }

  protected long getMobileSendDuration(){
    return MOBILE_SEND_DURATION;
  }

  /**
   * 60 * 60 * 1000 = 3 600 000 ms, one hour between scheduled mobile sends.
   */
  private static final long MOBILE_SEND_DURATION = 60 * 60 * 1000L;

  private static NetworkPackage.Builder getCurrentMuceNetworkType(Context context) {
    final NetworkPackage.Builder networkPackageBuilder = new NetworkPackage.Builder();
    // Index 0 holds the connection type and index 1 the mobile subtype, so the array needs at
    // least two elements.
    final int[] networkTypeInfo = NetworkUtil.getNetworkTypeInfo(context);
    // -1 and any type other than mobile or Wi-Fi map to UNKNOWN_TYPE; for example
    // ConnectivityManager.TYPE_WIFI gives WIFI.
    switch (networkTypeInfo[0]) {
    case -1:
      networkPackageBuilder.type(NetworkPackage.Type.UNKNOWN_TYPE);
      break;
    case ConnectivityManager.TYPE_MOBILE:
      networkPackageBuilder.type(NetworkPackage.Type.MOBILE);
      break;
    case ConnectivityManager.TYPE_WIFI:
      networkPackageBuilder.type(NetworkPackage.Type.WIFI);
      break;
    default:
      networkPackageBuilder.type(NetworkPackage.Type.UNKNOWN_TYPE);
    }
    // Each listed TelephonyManager subtype maps to the Subtype of the same name, except 1xRTT,
    // which becomes CDMA_1xRTT; any unlisted value gives UNKNOWN.
    switch (networkTypeInfo[1]) {
    case TelephonyManager.NETWORK_TYPE_GPRS:
      networkPackageBuilder.sub_type(NetworkPackage.Subtype.GPRS);
      break;
    case TelephonyManager.NETWORK_TYPE_EDGE:
      networkPackageBuilder.sub_type(NetworkPackage.Subtype.EDGE);
      break;
    case TelephonyManager.NETWORK_TYPE_CDMA:
      networkPackageBuilder.sub_type(NetworkPackage.Subtype.CDMA);
      break;
    case TelephonyManager.NETWORK_TYPE_EVDO_0:
      networkPackageBuilder.sub_type(NetworkPackage.Subtype.EVDO_0);
      break;
    case TelephonyManager.NETWORK_TYPE_EVDO_A:
      networkPackageBuilder.sub_type(NetworkPackage.Subtype.EVDO_A);
      break;
    case TelephonyManager.NETWORK_TYPE_1xRTT:
      networkPackageBuilder.sub_type(NetworkPackage.Subtype.CDMA_1xRTT);
      break;
    case TelephonyManager.NETWORK_TYPE_EVDO_B:
      networkPackageBuilder.sub_type(NetworkPackage.Subtype.EVDO_B);
      break;
    case TelephonyManager.NETWORK_TYPE_UMTS:
      networkPackageBuilder.sub_type(NetworkPackage.Subtype.UMTS);
      break;
    case TelephonyManager.NETWORK_TYPE_HSDPA:
      networkPackageBuilder.sub_type(NetworkPackage.Subtype.HSDPA);
      break;
    case TelephonyManager.NETWORK_TYPE_HSUPA:
      networkPackageBuilder.sub_type(NetworkPackage.Subtype.HSUPA);
      break;
    case TelephonyManager.NETWORK_TYPE_HSPA:
      networkPackageBuilder.sub_type(NetworkPackage.Subtype.HSPA);
      break;
    case TelephonyManager.NETWORK_TYPE_EHRPD:
      networkPackageBuilder.sub_type(NetworkPackage.Subtype.EHRPD);
      break;
    case TelephonyManager.NETWORK_TYPE_HSPAP:
      networkPackageBuilder.sub_type(NetworkPackage.Subtype.HSPAP);
      break;
    case TelephonyManager.NETWORK_TYPE_LTE:
      networkPackageBuilder.sub_type(NetworkPackage.Subtype.LTE);
      break;
    case TelephonyManager.NETWORK_TYPE_IDEN:
      networkPackageBuilder.sub_type(NetworkPackage.Subtype.IDEN);
      break;
    default:
      networkPackageBuilder.sub_type(NetworkPackage.Subtype.UNKNOWN);
    }
    return networkPackageBuilder;
  }

}
