/*
 * Runs a subclass's checkers on each start, then sets a one-shot alarm that starts the same
 * service again an hour later. Subclasses supply the list once in onCreate. Each start asks every
 * checker isDue and calls check only when it is, all on the main thread, and then the service
 * stops itself.
 */
package com.brarofen.base;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

/**
 * A service that runs its due checkers each time it is started and sets an alarm that starts it
 * again an hour later.
 */
public abstract class AlarmService extends Service {

  /**
   * A job the service polls; check runs only after isDue returned true in the same start.
   */
  public interface ScheduleChecker {
    boolean isDue(Context context);

    void check(Context context);
  }

  private List<ScheduleChecker> checkerList;

  protected abstract List<ScheduleChecker> initCheckerList();

  @Override
  public void onCreate() {
    super.onCreate();
    // Set here, before any onStartCommand, and never changed; a null list would throw on the first
    // start.
    checkerList = initCheckerList();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    for (ScheduleChecker checker : checkerList) {
      if (checker.isDue(this)) {
        checker.check(this);
      }
    }
    // Request code 0 with the same class intent matches the earlier PendingIntent, so
    // FLAG_UPDATE_CURRENT reuses it and set replaces the pending alarm instead of adding a second
    // one.
    PendingIntent pendingIntent = PendingIntent.getService(this, 0,
      new Intent(this, getClass()), PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    // RTC does not wake a sleeping device, so the start waits until the device wakes.
    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
      pendingIntent);
    // Passing startId stops the service only if no newer start has arrived; START_NOT_STICKY
    // leaves restarting to the alarm.
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
