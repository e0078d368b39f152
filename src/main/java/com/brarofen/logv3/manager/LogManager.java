/*
 * Process-wide entry point: init builds one LogManager, which wires shared storage, sender,
 * reporter and a LogHandler, and installs CrashHandler as the default uncaught-exception handler.
 * View-based calls (page show, card show, click) must run on the main thread, where a LogTreeNode
 * is built from the View before LogHandler processes it on its background thread. The class also
 * serves as executor for LogActive and LogLaunch and forwards their callbacks to LogHandler.
 * Static helpers read and write logging metadata stored as View tags keyed by resource ids.
 */
package com.brarofen.logv3.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.brarofen.log.R;
import com.brarofen.logv3.builder.LogTreeBuilder;
import com.brarofen.logv3.builder.LogTreeNode;
import com.brarofen.logv3.builder.UriSegment;
import com.brarofen.logv3.builder.ViewPackage;
import com.brarofen.logv3.database.DatabaseLogStorage;
import com.brarofen.logv3.helper.CrashHandler;
import com.brarofen.logv3.model.ApplicationCrashEvent;
import com.brarofen.logv3.model.ApplicationStartEvent;
import com.brarofen.logv3.model.LaunchSourcePackage;
import com.brarofen.logv3.model.TaskEvent;
import com.brarofen.logv3.model.ViewLogPackage;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class LogManager implements LogActive.Executor, LogLaunch.Executor {

  /**
   * Null until init runs, so getLogger returns null before then.
   */
  private static LogManager logManager;

  private final LogConfiguration configuration;
  private final LogHandler logHandler;
  private final LogReporter reporter;
  private final LogLaunch logLaunch;
  private final LogActive logActive;

  public static interface ConfigGenerator {
    public LogConfiguration generatorConfig();
  }

  public static void init(Context context, LogConfiguration configuration) {
    // Only the first call has any effect. Later calls, with any configuration, leave the existing
    // instance and crash handler in place.
    if (logManager == null) {
      logManager = new LogManager(context, configuration);
      Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));
    }
  }

  /**
   * logActive and logLaunch receive this before construction finishes. The same DatabaseLogStorage
   * is passed to both the sender and the reporter.
   */
  protected LogManager(Context context, LogConfiguration configuration) {
    this.configuration = configuration;
    this.logActive = new LogActive(this);
    this.logLaunch = new LogLaunch(this);
    DatabaseLogStorage storage = new DatabaseLogStorage(context, configuration.getProfileName());
    LogSender sender = new LogSender(context, storage, configuration);
    reporter = new LogReporter(context, storage, configuration, sender);
    logHandler = new LogHandler(reporter);
  }

  public static LogManager getLogger() {
    return logManager;
  }

  public LogActive getLogActive() {
    return logActive;
  }

  public LogLaunch getLogLaunch() {
    return logLaunch;
  }

  @Override
  public LaunchSourcePackage getLaunchSource(Intent intent) {
    return configuration.getLaunchSource(intent);
  }

  @Override
  public void logActive() {
    logHandler.handleActive();
  }

  @Override
  public void logLaunch(LaunchSourcePackage sourcePackage, ApplicationStartEvent event) {
    logHandler.handleLaunch(sourcePackage, event);
  }

  // APIs 用户调用 API

  /**
   * 埋点 CARD_SHOW
   */
  public void logCardShow(View view) {
    // Throws IllegalStateException off the main thread, before any tree is built or task posted.
    checkUIThread();
    logHandler.handleCardShow(buildLogTree(view));
  }

  /**
   * 埋点 PAGE_SHOW
   */
  public void logPageShow(Context context) {
    checkUIThread();
    // The context must be an Activity or the cast throws. Its decor view is tagged as a PAGE
    // element with no action or name before the tree is built from it.
    View view = ((Activity) context).getWindow().getDecorView();
    setViewPackageTag(view, ViewLogPackage.Element.PAGE, null, null);
    logHandler.handlePageShow(buildLogTree(view));
  }

  /**
   * 埋点 Click
   */
  public void logClick(View view) {
    checkUIThread();
    logHandler.handleClick(buildLogTree(view));
  }

  /**
   * 埋点 Crash
   */
  public void logCrash(ApplicationCrashEvent.Type type, String crashMessage) {
    // No UI-thread check, and the event is reported synchronously through handleApplicationCrash.
    ApplicationCrashEvent.Builder builder = new ApplicationCrashEvent.Builder();
    builder.detail(crashMessage).type(type);
    logHandler.handleApplicationCrash(builder);
  }

  /**
   * 埋点 任务事件
   */
  public void logTaskEvent(TaskEvent.Builder taskBuilder) {
    // Callable from any thread, since it only posts the builder to LogHandler.
    logHandler.handleTaskEvent(taskBuilder);
  }

  /**
   * 清除当前页面记录，之后相同页面的PageShow会重新上报
   */
  public void clearCurrentPage() {
    logHandler.handleClearCurrentPage();
  }

  // 组合 API

  private static LogTreeNode buildLogTree(View view) {
    // A new LogTreeBuilder is created for each call.
    LogTreeBuilder logTreeBuilder = new LogTreeBuilder();
    return logTreeBuilder.buildLogTree(view);
  }

  // 内置 API

  private static final int LOG_ID_PAGE_URI = R.id.tag_log_page_uri;
  private static final int LOG_ID_PAGE_URI_PARAMS = R.id.tag_log_page_uri_params;
  private static final int LOG_ID_PAGE_URI_ANCHOR = R.id.tag_log_page_uri_anchor;

  private static final int LOG_ID_MODULE = R.id.tag_log_module;
  private static final int LOG_ID_VIEW_PACKAGE = R.id.tag_log_view_packages;
  private static final int LOG_ID_INDEX_PACKAGE = R.id.tag_log_index_packages;

  private static boolean debug = false;

  public static UriSegment getPageUriTag(View view) {
    // Each getter returns null when the tag is absent or holds an object of another type.
    return (UriSegment) (view.getTag(LOG_ID_PAGE_URI) instanceof UriSegment ? view
      .getTag(LOG_ID_PAGE_URI) : null);
  }

  public static String getPageUriAnchorTag(View view) {
    return (String) (view.getTag(LOG_ID_PAGE_URI_ANCHOR) instanceof String ? view
      .getTag(LOG_ID_PAGE_URI_ANCHOR) : null);
  }

  public static List<BasicNameValuePair> getPageUriParamsTag(View view) {
    // The instanceof check covers only List, so element types are not checked before the cast.
    return (List<BasicNameValuePair>) (view.getTag(LOG_ID_PAGE_URI_PARAMS) instanceof List ? view
      .getTag(LOG_ID_PAGE_URI_PARAMS) : null);
  }

  /**
   * Setters return this so tagging calls can be chained.
   */
  public LogManager setModuleTag(View view, String module) {
    view.setTag(LOG_ID_MODULE, module);
    return this;
  }

  public static String getModuleTag(View view) {
    return (String) (view.getTag(LOG_ID_MODULE) instanceof String ? view.getTag(LOG_ID_MODULE)
      : null);
  }

  public LogManager setPageUriTag(View view, UriSegment pageUriSegment) {
    view.setTag(LOG_ID_PAGE_URI, pageUriSegment);
    return this;
  }

  public LogManager setViewPackageTag(View view, ViewLogPackage.Element element,
                                      ViewLogPackage.Action action, String name) {
    // Same as the five-argument overload with a null number.
    view.setTag(LOG_ID_VIEW_PACKAGE, new ViewPackage(element, action, name, null));
    return this;
  }

  public LogManager setViewPackageTag(View view, ViewLogPackage.Element element,
                                      ViewLogPackage.Action action, String name, Long number) {
    view.setTag(LOG_ID_VIEW_PACKAGE, new ViewPackage(element, action, name, number));
    return this;
  }

  public static ViewPackage getViewPackageTag(View view) {
    return (ViewPackage) (view.getTag(LOG_ID_VIEW_PACKAGE) instanceof ViewPackage ? view
      .getTag(LOG_ID_VIEW_PACKAGE) : null);
  }

  public static ViewLogPackage.IndexPackage getLogIndexPackageTag(View view) {
    return (ViewLogPackage.IndexPackage) (view.getTag(LOG_ID_INDEX_PACKAGE) instanceof ViewLogPackage.IndexPackage ? view
      .getTag(LOG_ID_INDEX_PACKAGE) : null);
  }

  private static void checkUIThread() {
    // A thread without a looper has a null myLooper, which also fails this comparison and throws.
    if (Looper.getMainLooper() != Looper.myLooper()) {
      throw new IllegalStateException("Must be called in UI thread.");
    }
  }

}
