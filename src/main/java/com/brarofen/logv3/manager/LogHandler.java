/*
 * Records analytics events (app active, launch, page show, card show, click, task, crash) and
 * passes each one to a LogReporter. Most public methods post a Runnable to one dedicated
 * HandlerThread, so those tasks run one at a time in posting order and do all writes to the
 * navigation fields fromClick, referClick, fromPage and currentPage. Each task builds a
 * LogReportEvent around an EventPackage, attaches copies of the navigation state, and reports it
 * through reportEvent. Crash handling is the exception: it reads currentPage and reports
 * synchronously on the calling thread.
 */
package com.brarofen.logv3.manager;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.brarofen.logv3.builder.LogTreeNode;
import com.brarofen.logv3.builder.LogTreeProcessor;
import com.brarofen.logv3.helper.CrashHandler;
import com.brarofen.logv3.model.ApplicationActiveEvent;
import com.brarofen.logv3.model.ApplicationCrashEvent;
import com.brarofen.logv3.model.ApplicationStartEvent;
import com.brarofen.logv3.model.ClickEvent;
import com.brarofen.logv3.model.EventPackage;
import com.brarofen.logv3.model.LaunchSourcePackage;
import com.brarofen.logv3.model.LogReportEvent;
import com.brarofen.logv3.model.ShowEvent;
import com.brarofen.logv3.model.TaskEvent;
import com.brarofen.logv3.model.ViewLogPackage;

public class LogHandler {

  private static final String LOG_HANDLER_THREAD_NAME = "ui-log-v3-handler";

  private final LogReporter reporter;
  private final LogTreeProcessor logTreeProcessor;
  /**
   * Bound to the background thread's looper, so every posted task runs serially there and sees the
   * state left by the tasks posted before it.
   */
  private final Handler handler;

  /**
   * 来源点击
   */
  private ViewLogPackage fromClick;

  /**
   * 上级点击，点击操作后更新
   */
  private ViewLogPackage referClick;

  /**
   * 来源页面. 页面发生变化时更新
   */
  private ViewLogPackage fromPage;

  /**
   * 当前页面. 页面发生变化时更新
   */
  private ViewLogPackage currentPage;

  /**
   * When true, a RuntimeException inside a task is rethrown on the handler thread instead of being
   * passed to CrashHandler.reportLogCrashDetail.
   */
  private boolean debug = false;

  public LogHandler(LogReporter reporter) {
    this.reporter = reporter;
    logTreeProcessor = new LogTreeProcessor();
    // The thread is started before getLooper is called, because the looper only exists once the
    // thread is running.
    HandlerThread thread = new HandlerThread(LOG_HANDLER_THREAD_NAME);
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  public void handleActive() {
    handler.post(new HandleActiveTask());
  }

  public void handleLaunch(LaunchSourcePackage launchSourcePackage, ApplicationStartEvent launchEvent) {
    handler.post(new HandleLaunchTask(launchSourcePackage, launchEvent));
  }

  /**
   * Because this is posted, it takes effect only after tasks already queued. The next page show
   * for the same URL is then reported again, since HandlePageShowTask skips a URL only when it
   * equals currentPage's.
   */
  public void handleClearCurrentPage() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        currentPage = null;
      }
    });
  }

  public void handlePageShow(LogTreeNode rootNode) {
    handler.post(new HandlePageShowTask(rootNode));
  }

  public void handleCardShow(LogTreeNode rootNode) {
    handler.post(new HandleCardShowTask(rootNode));
  }

  public void handleClick(LogTreeNode rootNode) {
    handler.post(new HandleClickTask(rootNode));
  }

  public void handleTaskEvent(final TaskEvent.Builder taskBuilder) {
    handler.post(new HandleTaskEventTask(taskBuilder));
  }

  public void handleApplicationCrash(final ApplicationCrashEvent.Builder crashEventBuilder) {
    // 必须同步时间，否则会丢失日志
    new HandleApplicationCrashTask(crashEventBuilder.view(currentPage)).run();
  }

  /**
   * 抛事件
   */
  private void reportEvent(LogReportEvent.Builder reportBuilder) {
    reporter.onEvent(reportBuilder);
  }

  /**
   * 更新fromClick
   */
  private void updateFromClickPackage(String currentPageUri) {
    // Rules: with no referClick, fromClick is cleared. If both URLs are null, or they match with
    // or without the anchor, fromClick keeps its old value. Otherwise fromClick becomes a copy of
    // referClick. Example: refer "app/list#top" and current "app/list#item" both become
    // "app/list", so nothing changes. Current "app/detail" differs, so fromClick is set to the
    // last click.
    if (referClick == null) {
      fromClick = null;
      return;
    }
    if (currentPageUri == null && referClick.url_package.url == null) {
      return;
    }
    // Reached only when exactly one of the two URLs is null, because the both-null case returned
    // above.
    if (currentPageUri == null || referClick.url_package.url == null) {
      // 一个为空，一个非空，使用referClick
      fromClick = new ViewLogPackage.Builder(referClick).build();
      return;
    }
    if (currentPageUri.equals(referClick.url_package.url)) {
      return;
    }
    // 忽略锚点后比较页面
    String currentUriWithoutAnchor = currentPageUri.split("#")[0];
    String referUriWithoutAnchor = referClick.url_package.url.split("#")[0];
    if (TextUtils.equals(currentUriWithoutAnchor, referUriWithoutAnchor)) {
      return;
    }
    fromClick = new ViewLogPackage.Builder(referClick).build();
  }

  private class HandleActiveTask implements Runnable {
    @Override
    public void run() {
      try {
        LogReportEvent.Builder builder = new LogReportEvent.Builder();
        EventPackage.Builder eventBuilder = new EventPackage.Builder();
        eventBuilder.active_event(new ApplicationActiveEvent.Builder().build());
        builder.event_package(eventBuilder.build());
        // Active, launch, show and click events are flagged real_time(true). Only task events
        // below use false.
        reportEvent(builder.real_time(true));
      } catch (RuntimeException ex) {
        if (debug) {
          throw ex;
        }
        CrashHandler.reportLogCrashDetail(ex);
      }
    }
  }

  private class HandleLaunchTask implements Runnable {
    private final LaunchSourcePackage launchSourcePackage;
    private final ApplicationStartEvent launchEvent;

    private HandleLaunchTask(LaunchSourcePackage launchSourcePackage,
                             ApplicationStartEvent launchEvent) {
      this.launchSourcePackage = launchSourcePackage;
      this.launchEvent = launchEvent;
    }

    @Override
    public void run() {
      try {
        // A NEW launch clears all four navigation fields, so the first page and click after it
        // carry no earlier context.
        if (launchEvent.reason == ApplicationStartEvent.Reason.NEW) {
          // 新数据，不需要保存旧数据
          referClick = null;
          fromClick = null;
          fromPage = null;
          currentPage = null;
        }
        // Every reason except RESTART, including NEW, pushes the new launch source to the reporter
        // before the start event is reported.
        if (launchEvent.reason != ApplicationStartEvent.Reason.RESTART) {
          // RESTART类型不更新LaunchSourcePackage
          reporter.updateLaunchSource(launchSourcePackage);
        }
        LogReportEvent.Builder builder = new LogReportEvent.Builder();
        EventPackage.Builder eventBuilder = new EventPackage.Builder();
        eventBuilder.start_event(launchEvent);
        builder.event_package(eventBuilder.build());
        reportEvent(builder.real_time(true));
      } catch (RuntimeException ex) {
        if (debug) {
          throw ex;
        }
        CrashHandler.reportLogCrashDetail(ex);
      }
    }
  }

  private class HandlePageShowTask implements Runnable {
    private final LogTreeNode rootNode;

    private HandlePageShowTask(LogTreeNode rootNode) {
      this.rootNode = rootNode;
    }

    @Override
    public void run() {
      try {
        LogTreeProcessor.ViewLogModelV3 viewLogModelV3 = logTreeProcessor.buildViewLogModel(rootNode);
        LogReportEvent.Builder builder = new LogReportEvent.Builder();
        EventPackage.Builder eventBuilder = new EventPackage.Builder();
        ShowEvent.Builder showBuilder = new ShowEvent.Builder();
        ViewLogPackage.Builder viewLogPackageBuilder = viewLogModelV3.viewLogBuilder;
        // A tree without a page URL produces no event and leaves all navigation state untouched.
        if (viewLogPackageBuilder.url_package == null
          || TextUtils.isEmpty(viewLogPackageBuilder.url_package.url)) {
          // 没有PAGE标签，那么不处理这种情况
          return;
        }
        // Showing the same page URL twice in a row is reported once. handleClearCurrentPage resets
        // this check.
        if (currentPage != null && currentPage.url_package != null
          && currentPage.url_package.url != null
          && currentPage.url_package.url.equals(viewLogPackageBuilder.url_package.url)) {
          // 标签没变化，不需要处理
          return;
        }
        // Runs before fromPage and currentPage change, so fromClick is compared with the page
        // being entered, using the last click's URL.
        updateFromClickPackage(viewLogPackageBuilder.url_package.url);
        // The previous current page becomes the source page. On the first page after a NEW launch,
        // the copy is made from null.
        fromPage = new ViewLogPackage.Builder(currentPage).build();
        currentPage = viewLogPackageBuilder.build();
        // The event carries copies of the navigation fields, so later tasks that reassign them do
        // not alter this event.
        showBuilder.type(ShowEvent.Type.PAGE).view(viewLogPackageBuilder.build())
          .from_page(new ViewLogPackage.Builder(fromPage).build())
          .refer_click(new ViewLogPackage.Builder(referClick).build())
          .from_click(new ViewLogPackage.Builder(fromClick).build());
        eventBuilder.show_event(showBuilder.build());
        builder.event_package(eventBuilder.build());
        reportEvent(builder.real_time(true));
        Log.d(LogHandler.class.getSimpleName(), "[Page Show] "
          + viewLogPackageBuilder.url_package.url);
      } catch (RuntimeException ex) {
        if (debug) {
          throw ex;
        }
        CrashHandler.reportLogCrashDetail(ex);
      }
    }
  }

  /**
   * Card shows read the navigation state but never change it, and unlike page shows they have no
   * URL or duplicate check.
   */
  private class HandleCardShowTask implements Runnable {
    private final LogTreeNode rootNode;

    private HandleCardShowTask(LogTreeNode rootNode) {
      this.rootNode = rootNode;
    }

    @Override
    public void run() {
      try {
        LogTreeProcessor.ViewLogModelV3 viewLogModelV3 = logTreeProcessor.buildViewLogModel(rootNode);
        LogReportEvent.Builder builder = new LogReportEvent.Builder();
        EventPackage.Builder eventBuilder = new EventPackage.Builder();
        ShowEvent.Builder showBuilder = new ShowEvent.Builder();
        ViewLogPackage.Builder viewLogPackageBuilder = viewLogModelV3.viewLogBuilder;
        showBuilder.type(ShowEvent.Type.CARD).view(viewLogPackageBuilder.build())
          .from_page(new ViewLogPackage.Builder(fromPage).build())
          .refer_click(new ViewLogPackage.Builder(referClick).build())
          .from_click(new ViewLogPackage.Builder(fromClick).build());
        eventBuilder.show_event(showBuilder.build());
        builder.event_package(eventBuilder.build());
        reportEvent(builder.real_time(true));
      } catch (RuntimeException ex) {
        if (debug) {
          throw ex;
        }
        CrashHandler.reportLogCrashDetail(ex);
      }
    }
  }

  private class HandleClickTask implements Runnable {
    private final LogTreeNode rootNode;

    private HandleClickTask(LogTreeNode rootNode) {
      this.rootNode = rootNode;
    }

    @Override
    public void run() {
      try {
        LogTreeProcessor.ViewLogModelV3 viewLogModelV3 = logTreeProcessor.buildViewLogModel(rootNode);
        LogReportEvent.Builder builder = new LogReportEvent.Builder();
        EventPackage.Builder eventBuilder = new EventPackage.Builder();
        ClickEvent.Builder clickBuilder = new ClickEvent.Builder();
        ViewLogPackage.Builder viewLogPackageBuilder = viewLogModelV3.viewLogBuilder;
        // Compares this click's URL with the previous click. Example: the last click was on
        // "app/list" and this one is on "app/detail", so fromClick becomes the "app/list" click.
        updateFromClickPackage(viewLogPackageBuilder.url_package.url);
        // refer_click is read before referClick is overwritten below, so the event carries the
        // previous click, not this one.
        clickBuilder.click(viewLogPackageBuilder.build())
          .refer_click(new ViewLogPackage.Builder(referClick).build())
          .from_click(new ViewLogPackage.Builder(fromClick).build());
        // This click becomes the refer click for later page shows, card shows and clicks.
        referClick = viewLogPackageBuilder.build();
        eventBuilder.click_event(clickBuilder.build());
        builder.event_package(eventBuilder.build());
        reportEvent(builder.real_time(true));
      } catch (RuntimeException ex) {
        if (debug) {
          throw ex;
        }
        CrashHandler.reportLogCrashDetail(ex);
      }
    }
  }

  private class HandleTaskEventTask implements Runnable {
    private final TaskEvent.Builder taskBuilder;

    private HandleTaskEventTask(TaskEvent.Builder taskBuilder) {
      this.taskBuilder = taskBuilder;
    }

    @Override
    public void run() {
      try {
        LogReportEvent.Builder builder = new LogReportEvent.Builder();
        EventPackage.Builder eventBuilder = new EventPackage.Builder();
        eventBuilder.task_event(taskBuilder.build());
        builder.event_package(eventBuilder.build());
        // Task events use real_time(false), unlike every other event type here.
        reportEvent(builder.real_time(false));
      } catch (RuntimeException ex) {
        if (debug) {
          throw ex;
        }
        CrashHandler.reportLogCrashDetail(ex);
      }
    }
  }

  /**
   * Has no try/catch, so a failure here propagates to whoever called handleApplicationCrash.
   */
  private class HandleApplicationCrashTask implements Runnable {

    private final ApplicationCrashEvent.Builder crashEventBuilder;

    private HandleApplicationCrashTask(ApplicationCrashEvent.Builder crashEventBuilder) {
      this.crashEventBuilder = crashEventBuilder;
    }

    @Override
    public void run() {
      LogReportEvent.Builder builder = new LogReportEvent.Builder();
      EventPackage.Builder eventBuilder = new EventPackage.Builder();
      eventBuilder.crash_event(crashEventBuilder.build());
      builder.event_package(eventBuilder.build());
      // Reported with onEventSync rather than through reportEvent's onEvent.
      reporter.onEventSync(builder);
    }
  }
}
