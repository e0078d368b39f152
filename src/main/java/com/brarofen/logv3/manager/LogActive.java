/*
 * A ScheduleChecker for AlarmService that logs the active event at most once per local calendar
 * day. isDue compares today's yyyyMMdd stamp with the one stored in LogSender's preference file,
 * and check logs through the executor before storing today's stamp.
 */
package com.brarofen.logv3.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.brarofen.base.AlarmService;
import com.brarofen.base.utils.SharePrefSubmitor;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logs the active event once a day.
 */
public class LogActive implements AlarmService.ScheduleChecker {

  public interface Executor {
    void logActive();
  }

  private static final String PREF_KEY_LAST_ACTIVE_DAY = "log_activev3_last_day";

  private final Executor executor;

  public LogActive(Executor executor) {
    this.executor = executor;
  }

  @Override
  public boolean isDue(Context context) {
    return !getToday().equals(getPreferences(context).getString(PREF_KEY_LAST_ACTIVE_DAY, ""));
  }

  @Override
  public void check(Context context) {
    // Logs before saving the day, so if logActive throws, nothing is stored and the next start
    // tries again.
    executor.logActive();
    SharePrefSubmitor.submit(getPreferences(context).edit()
      .putString(PREF_KEY_LAST_ACTIVE_DAY, getToday()));
  }

  private static SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences(LogSender.PREF_NAME, Context.MODE_PRIVATE);
  }

  private static String getToday() {
    // Uses the default time zone, so the day turns at local midnight; a new formatter is made per
    // call because SimpleDateFormat is not thread-safe.
    return new SimpleDateFormat("yyyyMMdd").format(new Date());
  }
}
