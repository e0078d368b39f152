/*
 * Detects a stalled main thread with a heartbeat that starts as soon as an instance is
 * constructed. The main thread runs requestACK, which marks a reply. Every 15 seconds, checkACK
 * runs on a low-priority background looper. If a reply came, it re-arms the request; if not, it
 * reports the main thread's stack through CrashHandler.
 */
package com.brarofen.logv3.helper;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class ANRWatchDog {

  private static final int DEFAULT_ANR_TIMEOUT = 15 * 1000;

  private enum ACKStatus {
    ACK_WAITING, ACK_RESPONDED, ANR
  }

  private ACKStatus ackStatus = ACKStatus.ACK_WAITING;

  private Handler watchDogHandler;

  private Handler mainHandler;

  /**
   * Runs on the main thread but posts the write back, so ackStatus only ever changes on the
   * watchdog thread.
   */
  private Runnable requestACK = new Runnable() {
    @Override
    public void run() {
      watchDogHandler.post(new Runnable() {
        @Override
        public void run() {
          ackStatus = ACKStatus.ACK_RESPONDED;
        }
      });
    }
  };

  private Runnable checkACK = new Runnable() {

    @Override
    public void run() {
      switch (ackStatus) {
        case ACK_RESPONDED:
          ackStatus = ACKStatus.ACK_WAITING;
          mainHandler.post(requestACK);
          break;

        case ACK_WAITING:
          reportANR();
          ackStatus = ACKStatus.ANR;
          break;

        // While in ANR nothing is re-posted; the request still queued on the main thread sets
        // ACK_RESPONDED once it finally runs, and that resumes the cycle.
        default:
          break;
      }
      watchDogHandler.postDelayed(checkACK, DEFAULT_ANR_TIMEOUT);
    }
  };

  public ANRWatchDog() {
    mainHandler = new Handler(Looper.getMainLooper());
    HandlerThread handlerThread = new HandlerThread("ANRWatchDog");
    handlerThread.setPriority(Thread.MIN_PRIORITY);
    handlerThread.start();
    watchDogHandler = new Handler(handlerThread.getLooper());
    mainHandler.post(requestACK);
    watchDogHandler.postDelayed(checkACK, DEFAULT_ANR_TIMEOUT);
  }

  private void reportANR() {
    Thread mainThread = Looper.getMainLooper().getThread();
    StackTraceElement[] mainStackTrace = mainThread.getStackTrace();
    Throwable anr = new Throwable("Application Not Responding");
    anr.setStackTrace(mainStackTrace);
    CrashHandler.reportANRDetail(anr);
  }
}
