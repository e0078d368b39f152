/*
 * Robolectric tests of sending stored events to a local HTTP server on port 80 while the device
 * reports a connected mobile network. Each test logs task events, asks the sender to send, and
 * advances the sender's looper clock. It then checks what the server received and what stays in
 * the database. They cover a plain upload, retries after a server error or outage, and the mobile
 * rule of sending again only an hour after the last success.
 */
package com.brarofen.logv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brarofen.logv3.manager.LogManager;
import com.brarofen.logv3.model.ClientPackage;
import com.brarofen.logv3.model.LogReportEvent;
import com.brarofen.logv3.model.TaskEvent;
import com.brarofen.stubs.LogServerStub;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Uploads to the log server stand-in, which the hosts file of the tests puts on this machine.
 */
public class LogUploadTest extends LogTestBase {

  private LogServerStub server;

  @Before
  public void startServerOnMobileNetwork() throws Exception {
    ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
      NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
      NetworkInfo.State.CONNECTED));
    server = LogServerStub.start(80);
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /**
   * Logs a successful task event and idles so it is stored before the test checks.
   */
  private void logTask(String name) {
    LogManager.getLogger().logTaskEvent(new TaskEvent.Builder().name(name)
      .result(TaskEvent.Result.SUCCESS));
    idle();
  }

  /**
   * Asks for a send and lets the sender run it: at once the first time, 5 s later after that. The
   * clock stays short of the ANR watchdog's 15 s.
   */
  private void send(int seconds) {
    sender().triggerSend(false);
    shadowOf(senderLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  @Test
  public void taskEventWaitsThenReachesServerDecodedAndLeaves() {
    logTask("trim");
    // A task event is stored with real_time false, so it waits for a send instead of going out at
    // once.
    assertFalse(stored().get(0).real_time);
    assertTrue(server.events().isEmpty());
    send(0);
    LogReportEvent received = server.events().get(0);
    assertEquals("trim", received.event_package.task_event.name);
    assertEquals(ClientPackage.Product.SCREEN_RECORD,
      received.common_package.client_package.product);
    // Once the server accepts the event, it leaves the database.
    assertTrue(stored().isEmpty());
  }

  @Test
  public void eventsStayWhenServerFailsOrIsDownAndGoNextTime() throws Exception {
    logTask("trim");
    // A 500 answer keeps the event, and so does a stopped server. The first send after a new
    // server starts delivers it, with each retry waiting the 5 s that follows a first send.
    server.failWith(500);
    send(0);
    assertEquals(1, stored().size());
    server.stop();
    send(5);
    assertEquals(1, stored().size());
    server = LogServerStub.start(80);
    send(5);
    assertEquals(1, server.events().size());
    assertTrue(stored().isEmpty());
  }

  @Test
  public void mobileScheduleSendsAgainOnlyAnHourAfterSuccess() {
    logTask("first");
    send(0);
    logTask("second");
    // The second event stays, since on mobile no send goes out within an hour of the last success.
    send(5);
    assertEquals(1, stored().size());
    // Setting the last success to one ms more than an hour ago (3600 * 1000 ms) lets the next send
    // go.
    app.getSharedPreferences("log_modulev3", Context.MODE_PRIVATE).edit()
      .putLong("log_senderv3_last_success_time", System.currentTimeMillis() - 3600 * 1000 - 1)
      .commit();
    send(5);
    assertTrue(stored().isEmpty());
    // The index is 1 because the server still holds the first event from the earlier send.
    assertEquals("second", server.events().get(1).event_package.task_event.name);
  }
}
