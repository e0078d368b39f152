/*
 * Robolectric tests of the LogManager event pipeline. Each test builds views or components, logs
 * through LogManager, drains the worker loopers with idle, and then reads the events the log
 * database holds. They cover page shows with URL, anchor and parameters, and click and card events
 * that carry the page and click before them. They also cover start events on launch and recreate,
 * crash handling with a daily limit, and the log service's daily active event and alarm.
 */
package com.brarofen.logv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.brarofen.base.GlobalConfig;
import com.brarofen.log.R;
import com.brarofen.logv3.builder.UriSegment;
import com.brarofen.logv3.manager.LogManager;
import com.brarofen.logv3.manager.LogService;
import com.brarofen.logv3.model.ApplicationCrashEvent;
import com.brarofen.logv3.model.ApplicationStartEvent;
import com.brarofen.logv3.model.ClickEvent;
import com.brarofen.logv3.model.LaunchSourcePackage;
import com.brarofen.logv3.model.LogReportEvent;
import com.brarofen.logv3.model.ShowEvent;
import com.brarofen.logv3.model.ViewLogPackage;
import com.brarofen.screenrecord.ui.activity.MyRecordActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class LogEventsTest extends LogTestBase {

  /** A button in an activity whose content is nested layouts carrying the segments. */
  private View page(String... segments) {
    // Each call builds a new activity, so two page() calls give two separate pages. The first
    // segment's layout becomes the content view, and each later one nests inside the one before.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ViewGroup parent = null;
    for (String segment : segments) {
      FrameLayout layout = new FrameLayout(activity);
      LogManager.getLogger().setPageUriTag(layout, new UriSegment(segment));
      if (parent == null) {
        activity.setContentView(layout);
      } else {
        parent.addView(layout);
      }
      parent = layout;
    }
    Button button = new Button(activity);
    // At least one segment is needed, since the button goes into the innermost layout.
    parent.addView(button);
    return button;
  }

  /**
   * Takes the last of the stored events, which the tests treat as the newest.
   */
  private LogReportEvent last() {
    List<LogReportEvent> events = stored();
    return events.get(events.size() - 1);
  }

  @Test
  public void pageShowStoresUrlOnceAndFeedsFromPage() {
    LogManager log = LogManager.getLogger();
    // The anchor sits on the visible page, below the view that carries the last segment.
    View visiblePage = page("main", "home");
    // home is the layout tagged with the "home" segment; the returned button sits inside it.
    View home = (View) visiblePage.getParent();
    visiblePage.setTag(R.id.tag_log_page_uri_anchor, "top");
    // The parameter value "a b" is expected after the anchor, with its space encoded as +.
    home.setTag(R.id.tag_log_page_uri_params, Arrays.asList(new BasicNameValuePair("from", "a b")));
    log.logPageShow(home.getContext());
    idle();
    ShowEvent show = last().event_package.show_event;
    assertEquals(ShowEvent.Type.PAGE, show.type);
    // url carries the anchor and the parameters, while normalized_url keeps the anchor but drops
    // the parameters.
    assertEquals("main/home#top?from=a+b", show.view.url_package.url);
    assertEquals("main/home#top", show.view.url_package.normalized_url);
    // Changing only the anchor makes a new page show, and the page shown before it becomes
    // from_page.
    visiblePage.setTag(R.id.tag_log_page_uri_anchor, "next");
    log.logPageShow(home.getContext());
    idle();
    assertEquals("main/home#next?from=a+b", last().event_package.show_event.view.url_package.url);
    assertEquals("main/home#top?from=a+b",
      last().event_package.show_event.from_page.url_package.url);

    Activity detail = (Activity) page("detail").getContext();
    log.logPageShow(detail);
    // Showing the same page twice in a row stores one event, making three so far. After
    // clearCurrentPage the same page counts as new, and a fourth is stored.
    log.logPageShow(detail);
    idle();
    assertEquals(3, stored().size());
    assertEquals("detail", last().event_package.show_event.view.url_package.url);
    log.clearCurrentPage();
    log.logPageShow(detail);
    idle();
    assertEquals(4, stored().size());
  }

  @Test
  public void clickAfterPageChangeCarriesReferAndFromClick() {
    LogManager log = LogManager.getLogger();
    View first = page("main");
    View second = page("detail");
    // The setters return the logger, so the tags chain: first gets a module and a name, second a
    // share action and a name.
    log.setModuleTag(first, "list")
      .setViewPackageTag(first, ViewLogPackage.Element.BUTTON, null, "x")
      .setViewPackageTag(second, ViewLogPackage.Element.BUTTON, ViewLogPackage.Action.SHARE, "y");
    log.logPageShow(first.getContext());
    log.logClick(first);
    log.logPageShow(second.getContext());
    log.logClick(second);
    idle();
    ClickEvent click = last().event_package.click_event;
    assertEquals("y", click.click.name);
    assertEquals(ViewLogPackage.Action.SHARE, click.click.action);
    assertEquals("detail", click.click.url_package.url);
    // refer_click is the previous click with its module, and from_click carries the page that
    // click happened on.
    assertEquals("x", click.refer_click.name);
    assertEquals("list", click.refer_click.module);
    assertEquals("main", click.from_click.url_package.url);
    // A card show takes its name from the view's package tag and its from_page from the page shown
    // before the current one.
    log.logCardShow(second);
    idle();
    ShowEvent card = last().event_package.show_event;
    assertEquals(ShowEvent.Type.CARD, card.type);
    assertEquals("y", card.view.name);
    assertEquals("main", card.from_page.url_package.url);
  }

  @Test
  public void pageShowWithoutNodeUrlStoresNothing() {
    LogManager log = LogManager.getLogger();
    // A page yields no node URL in two ways: its last segment is marked as not a node, or its
    // segment tag is removed. Neither page show stores an event.
    View notNode = (View) page("main", "list").getParent();
    log.setPageUriTag(notNode, new UriSegment("list", false));
    View noSegment = (View) page("main").getParent();
    log.setPageUriTag(noSegment, null);
    log.logPageShow(notNode.getContext());
    log.logPageShow(noSegment.getContext());
    idle();
    assertTrue(stored().isEmpty());
  }

  @Test
  public void launchStoresStartEventWithSource() {
    // The launch extras are expected as the start event's launch source.
    Intent intent = new Intent(app, MyRecordActivity.class).putExtra("launch_from", "welcome")
      .putExtra("launch_keyword", "game");
    // recreate adds a second start event, whose reason is RESTART where the first was NEW.
    Robolectric.buildActivity(MyRecordActivity.class, intent).setup().recreate();
    idle();
    List<LogReportEvent> events = new ArrayList<LogReportEvent>();
    for (LogReportEvent event : stored()) {
      if (event.event_package.start_event != null) {
        events.add(event);
      }
    }
    assertEquals(2, events.size());
    assertEquals(ApplicationStartEvent.Reason.NEW, events.get(0).event_package.start_event.reason);
    LaunchSourcePackage source = events.get(0).common_package.launch_source_package;
    assertEquals(LaunchSourcePackage.Source.WELCOME, source.source);
    assertEquals("game", source.keyword);
    assertEquals(ApplicationStartEvent.Reason.RESTART,
      events.get(1).event_package.start_event.reason);
  }

  @Test
  public void crashIsFiledAndStoredBeforeChainingTenTimesADay() throws Exception {
    final List<Integer> storedWhenChained = new ArrayList<Integer>();
    // The handler set here records how many events are stored at each call. initLog runs after it
    // so the logger's crash handling comes first and then reaches this handler.
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread thread, Throwable ex) {
        storedWhenChained.add(stored().size());
      }
    });
    initLog();
    // Eleven crashes: each of the first ten is stored before this handler runs, and the eleventh
    // reaches it with nothing more stored, since the limit is ten a day.
    for (int i = 0; i < 11; i++) {
      Thread.getDefaultUncaughtExceptionHandler()
        .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
    }
    assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 10), storedWhenChained);
    ApplicationCrashEvent crash = stored().get(0).event_package.crash_event;
    assertEquals(ApplicationCrashEvent.Type.APP_CRASH, crash.type);
    assertTrue(crash.detail.contains("boom"));
    // Crash details are also written as files in the app's diagnosis folder.
    assertTrue(new File(GlobalConfig.getAppRootDir(), "diagnosis").list().length > 0);
  }

  @Test
  public void logServiceStoresOneActiveEventADayAndSetsAlarm() {
    // Two start commands on the same day store one active event, and the service sets an alarm
    // that targets itself.
    ServiceController<LogService> service = Robolectric.buildService(LogService.class).create();
    service.startCommand(0, 1);
    idle();
    service.startCommand(0, 2);
    idle();
    List<LogReportEvent> events = stored();
    assertEquals(1, events.size());
    assertNotNull(events.get(0).event_package.active_event);
    AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
    Intent next =
      shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
    assertEquals(LogService.class.getName(), next.getComponent().getClassName());
  }
}
