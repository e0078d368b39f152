/*
 * Records uncaught exceptions, then hands them to the default handler that was current at
 * construction. App crashes, logging crashes and ANRs all go to LogManager as single-line crash
 * events. Constructing an instance also starts an ANRWatchDog. A per-day count kept in
 * SharedPreferences caps how many crashes are written to disk and reported.
 */
package com.brarofen.logv3.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.brarofen.base.GlobalConfig;
import com.brarofen.logv3.manager.LogManager;
import com.brarofen.logv3.model.ApplicationCrashEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

  private final Context context;
  private final Thread.UncaughtExceptionHandler defaultUEH;
  private final ANRWatchDog anrWatchDog;

  private static final String NAME = "log_crash";
  private static final String CRASH_DATE = "crash_date";
  private static final String CRASH_COUNT = "crash_count";

  private static final int MAX_REPORT_TIMES = 10;

  public CrashHandler(Context context) {
    this.context = context;
    this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    this.anrWatchDog = new ANRWatchDog();
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    try {
      // At most MAX_REPORT_TIMES crashes per day are saved and reported; the eleventh on the same
      // day skips straight to the default handler.
      int reportedTimes = getReportedCrashTimes();
      if (reportedTimes < MAX_REPORT_TIMES) {
        saveCrashLog(ex);
        reportCrashDetail(ex);
        saveCrashCount(reportedTimes + 1);
      }
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }

    defaultUEH.uncaughtException(thread, ex);
  }

  private String getDateShort() {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
    return formatter.format(new Date());
  }

  /**
   * Returns the stored count only when the stored day string equals today's; a different or
   * missing day counts as zero, which resets the limit each day.
   */
  private int getReportedCrashTimes() {
    SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    if (getDateShort().equals(preferences.getString(CRASH_DATE, ""))) {
      return preferences.getInt(CRASH_COUNT, 0);
    } else {
      return 0;
    }
  }

  private void saveCrashCount(int times) {
    SharedPreferences.Editor editor = context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit();
    editor.putString(CRASH_DATE, getDateShort());
    editor.putInt(CRASH_COUNT, times);
    // commit writes synchronously, so the count is stored before control passes to the default
    // handler.
    editor.commit();
  }

  private void saveCrashLog(Throwable ex) {
    try {
      if (ex != null) {
        String path = GlobalConfig.getAppRootDir() + "diagnosis" + File.separator;
        File diagnosisDir = new File(path);
        if (!diagnosisDir.exists()) {
          diagnosisDir.mkdirs();
        }
        if (diagnosisDir.exists()) {
          long currentTime = System.currentTimeMillis();
          // The millisecond timestamp gives each crash its own file.
          String fileName = "last_crash_log_" + currentTime + ".txt";
          PrintStream crashLogFile = new PrintStream(path + fileName);
          ex.printStackTrace(crashLogFile);
          crashLogFile.close();
        }
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void reportCrashDetail(Throwable ex) {
    reportCrashDetailInternal(ex, ApplicationCrashEvent.Type.APP_CRASH);
  }

  public static void reportLogCrashDetail(Throwable ex) {
    reportCrashDetailInternal(ex, ApplicationCrashEvent.Type.LOG_CRASH);
  }

  public static void reportANRDetail(Throwable error) {
    reportCrashDetailInternal(error, ApplicationCrashEvent.Type.ANR);
  }

  private static void reportCrashDetailInternal(Throwable ex, ApplicationCrashEvent.Type type) {
    if (ex != null) {
      StringWriter strWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(strWriter);
      ex.printStackTrace(printWriter);
      // Newlines and tabs become '#', so a multi-line stack trace travels as one line.
      String detail = strWriter.toString().replace("\n", "#").replace("\t", "#");
      LogManager.getLogger().logCrash(type, detail);
    }
  }

}
