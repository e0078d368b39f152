/*
 * Fills each report event with a common package and a device package from LogConfiguration, stores
 * it, and for real-time events asks LogSender to send. The common package merges a stable part,
 * built once in the constructor and swapped by updateLaunchSource, with a volatile part built per
 * event. The device package is built per event.
 */
package com.brarofen.logv3.manager;

import android.content.Context;

import com.brarofen.logv3.database.DatabaseLogStorage;
import com.brarofen.logv3.model.CommonPackage;
import com.brarofen.logv3.model.LaunchSourcePackage;
import com.brarofen.logv3.model.LogReportEvent;

/**
 * Completes report events with the common and device packages and stores them; a real-time event
 * also asks the sender to send.
 */
public class LogReporter {

  private final Context context;
  private final DatabaseLogStorage storage;
  private final LogConfiguration configuration;
  private final LogSender sender;
  /**
   * volatile so that an event on any thread sees the package the last updateLaunchSource set.
   */
  private volatile CommonPackage stableCommonPackage;

  public LogReporter(Context context, DatabaseLogStorage storage, LogConfiguration configuration,
      LogSender sender) {
    this.context = context;
    this.storage = storage;
    this.configuration = configuration;
    this.sender = sender;
    stableCommonPackage = configuration.buildCommonPackageStableParams(context);
  }

  public void updateLaunchSource(LaunchSourcePackage launchSourcePackage) {
    stableCommonPackage =
      configuration.updateLaunchSource(launchSourcePackage, stableCommonPackage);
  }

  public void onEvent(LogReportEvent.Builder builder) {
    builder
      .common_package(configuration.buildCommonParamsVolatileParams(context, stableCommonPackage))
      .device_package(configuration.buildDevicePackage(context));
    // Stored before the send is triggered, so the send can find the event.
    storage.insert(builder.build());
    // real_time is a Boolean that may be null, and null counts as not real-time.
    if (Boolean.TRUE.equals(builder.real_time)) {
      sender.triggerSend(false);
    }
  }

  /**
   * Like onEvent, which stores on the caller's thread; the crash path relies on the event being
   * stored when this returns.
   */
  public void onEventSync(LogReportEvent.Builder builder) {
    onEvent(builder);
  }
}
