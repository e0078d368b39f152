/*
 * Turns an activity's creation into an application start event. The reason depends on whether a
 * saved state exists, and the executor both maps the intent to a launch source and logs the pair.
 */
package com.brarofen.logv3.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brarofen.logv3.model.ApplicationStartEvent;
import com.brarofen.logv3.model.LaunchSourcePackage;

/**
 * Logs a start event when the launching activity is created.
 */
public class LogLaunch {

  public interface Executor {
    LaunchSourcePackage getLaunchSource(Intent intent);

    void logLaunch(LaunchSourcePackage sourcePackage, ApplicationStartEvent event);
  }

  private final Executor executor;

  public LogLaunch(Executor executor) {
    this.executor = executor;
  }

  /**
   * A saved state means the activity is re-created (RESTART), otherwise it is a NEW start.
   */
  public void activityOnCreate(Activity activity, Intent intent, Bundle savedInstanceState) {
    // The system passes a saved state when it re-creates the activity, as after a rotation or a
    // process death.
    ApplicationStartEvent.Reason reason = savedInstanceState != null
      ? ApplicationStartEvent.Reason.RESTART : ApplicationStartEvent.Reason.NEW;
    ApplicationStartEvent event = new ApplicationStartEvent.Builder().reason(reason).build();
    // The source is resolved from the intent argument before logLaunch runs.
    executor.logLaunch(executor.getLaunchSource(intent), event);
  }
}
