/*
 * A base for Robolectric tests that resets the LogManager singleton before each test and reaches
 * its private fields by reflection. Tests call idle to drain the main, log handler and sender
 * loopers in that order. They call stored to read what the log database holds without consuming
 * it. The reflection goes by field names, so renaming those fields breaks every test here.
 */
package com.brarofen.logv3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.brarofen.logv3.database.DatabaseLogStorage;
import com.brarofen.logv3.manager.LogManager;
import com.brarofen.logv3.manager.LogSender;
import com.brarofen.logv3.model.LogReportEvent;
import com.brarofen.logv3.model.LogReportEventBatch;
import com.brarofen.screenrecord.RecordLogConfiguration;
import com.squareup.wire.Wire;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Gives each test a LogManager of its own application, as RecordApplication starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LogTestBase {

  protected Application app;

  @Before
  public void initLog() throws Exception {
    app = RuntimeEnvironment.getApplication();
    if (LogManager.getLogger() != null) {
      // The threads of the last test's LogManager would otherwise run on into this test.
      handlerLooper().quit();
      senderLooper().quit();
    }
    // Clearing the static logManager field lets init build a new instance bound to this test's
    // application.
    Field logManager = LogManager.class.getDeclaredField("logManager");
    logManager.setAccessible(true);
    logManager.set(null, null);
    LogManager.init(app, new RecordLogConfiguration(app));
  }

  /**
   * Reads a field declared on the object's own class, not on its superclasses; a wrong name fails
   * the test with a RuntimeException.
   */
  protected static Object field(Object object, String name) {
    try {
      Field field = object.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(object);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  protected LogSender sender() {
    return (LogSender) field(field(LogManager.getLogger(), "reporter"), "sender");
  }

  protected Looper senderLooper() {
    return ((Handler) field(sender(), "handler")).getLooper();
  }

  protected Looper handlerLooper() {
    return ((Handler) field(field(LogManager.getLogger(), "logHandler"), "handler")).getLooper();
  }

  /**
   * Lets the main thread (which answers the ANR watchdog), the log handler thread, then the sender
   * thread run what they were given.
   */
  protected void idle() {
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(handlerLooper()).idle();
    shadowOf(senderLooper()).idle();
  }

  /** The pending events in the log database, left pending. */
  protected List<LogReportEvent> stored() {
    DatabaseLogStorage storage =
      (DatabaseLogStorage) field(field(LogManager.getLogger(), "reporter"), "storage");
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // output writes the pending events as one batch and returns its id. Reporting that id as
      // failed keeps them pending, so reading does not remove them. A non-positive id is not
      // handed back.
      long id = storage.output(out);
      if (id > 0) {
        storage.onOutputFail(id);
      }
      return new Wire().parseFrom(out.toByteArray(), LogReportEventBatch.class).events;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
