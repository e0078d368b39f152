/*
 * Exercises the recording path: ProxyActivity asks for screen capture, the shared VideoRecorder
 * records, and ControlService's notification buttons start and stop it. A fake capture grant is
 * built from a Binder carrying a local IMediaProjection, and answer() feeds it back as the result
 * of the capture request. The recorder comes from RecordApplication and outlives each test, so
 * tearDown stops it if a test left it running. Broadcasts and started activities are read back
 * from the application shadow.
 */
package com.brarofen.screenrecord.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;

import com.brarofen.screenrecord.R;
import com.brarofen.screenrecord.RecordApplication;
import com.brarofen.screenrecord.transition_control.ControlService;
import com.brarofen.screenrecord.transition_control.VideoRecorder;
import com.brarofen.screenrecord.ui.activity.EditVideoActivity;
import com.brarofen.screenrecord.ui.activity.ListenFinishActivity;
import com.brarofen.screenrecord.ui.activity.MyRecordActivity;
import com.brarofen.screenrecord.ui.activity.ProxyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One recorder shared by the whole app, and so by every test here.
     */
    private final VideoRecorder recorder = RecordApplication.getVideoRecorder();

    @After
    public void tearDown()
    {
        // Without this stop a running recorder would carry into the next test and make
        // ProxyActivity finish at once.
        if (recorder.isRunning())
        {
            recorder.stopRecord();
        }
    }

    /** The capture result that the system dialog returns: it carries the projection binder. */
    private static Intent grant()
    {
        Binder binder = new Binder();
        // With the interface attached, the binder resolves to the local Default implementation
        // with no real system service behind it.
        binder.attachInterface(new IMediaProjection.Default(), IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /**
     * Launches ProxyActivity, takes the intent it started for a result (the capture request) and
     * returns resultCode and data to it.
     */
    private static ProxyActivity answer(Intent launch, int resultCode, Intent data)
    {
        ProxyActivity activity = Robolectric.buildActivity(ProxyActivity.class, launch).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, data);
        return activity;
    }

    private ServiceController<ControlService> startControl()
    {
        // Starts ControlService with the "startAllTask" command as start id 1, as the main
        // screen's button does.
        return Robolectric.buildService(ControlService.class,
                new Intent().putExtra("command", "startAllTask")).create().startCommand(0, 1);
    }

    /**
     * Returns the first broadcast sent with the given action, or null if none was.
     */
    private Intent sent(String action)
    {
        for (Intent intent : shadowOf(app).getBroadcastIntents())
        {
            if (action.equals(intent.getAction()))
            {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void grantedCaptureRecordsTheRealDisplayAfterOneSecond() throws Exception
    {
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRealWidth(720);
        display.setRealHeight(1280);
        display.setDensityDpi(320);
        ProxyActivity activity = answer(new Intent(app, ProxyActivity.class), Activity.RESULT_OK, grant());
        assertTrue(activity.isFinishing());
        // Recording has not started by the time the proxy finishes; it is delayed.
        assertFalse(recorder.isRunning());
        // Polls for up to 50 times 100 ms, 5 s in all, on the wall clock, so the delay runs
        // outside the main looper.
        for (int i = 0; i < 50 && !recorder.isRunning(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(recorder.isRunning());
        // The last display listed is taken as the one created for capture; its metrics must match
        // the real size and density set on the default display above.
        Display[] shown = app.getSystemService(DisplayManager.class).getDisplays();
        DisplayMetrics dm = new DisplayMetrics();
        shown[shown.length - 1].getRealMetrics(dm);
        assertEquals(720, dm.widthPixels);
        assertEquals(1280, dm.heightPixels);
        assertEquals(320, dm.densityDpi);
    }

    @Test
    public void notificationRecordAndStopOpenTheTrimScreenOnTheFile()
    {
        ServiceController<ControlService> control = startControl();
        Notification notification = shadowOf(control.get()).getLastForegroundNotification();
        // Notification action 0 is the record button; its saved intent is delivered as start id 2.
        control.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        Intent proxy = shadowOf(app).getNextStartedActivity();
        // The proxy is started from a service, so its flags must be exactly
        // FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, proxy.getFlags());
        answer(proxy, Activity.RESULT_OK, grant());
        assertTrue(recorder.isRunning());
        // Starting the recording sends ListenFinishActivity's finish broadcast.
        assertNotNull(sent(ListenFinishActivity.ACTION_FINISH));

        // Action 1 is the stop button, delivered as start id 3.
        control.withIntent(shadowOf(notification.actions[1].actionIntent).getSavedIntent()).startCommand(0, 3);
        assertFalse(recorder.isRunning());
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(EditVideoActivity.class.getName(), edit.getComponent().getClassName());
        File file = new File(edit.getStringExtra("path"));
        // The file name is eight digits, an underscore, six digits and .mp4.
        assertTrue(file.getName().matches("\\d{8}_\\d{6}\\.mp4"));
        assertTrue(file.getParentFile().isDirectory());
        // Stopping also tells the main screen to refresh its records list.
        assertEquals(MyRecordActivity.BROADCAST_ACTION_REFRESH,
                sent(MyRecordActivity.ACTION_MAIN_UI).getStringExtra(MyRecordActivity.BROADCAST_ACTION));
    }

    @Test
    public void refusedCaptureIsReported()
    {
        startControl();
        // A refusal comes back with RESULT_CANCELED and no data intent.
        ProxyActivity activity = answer(new Intent(app, ProxyActivity.class), Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.record_capture_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void runningRecordingFinishesProxyAtOnce()
    {
        // The recorder is started directly here, with no proxy involved.
        recorder.setMediaProjection(app.getSystemService(MediaProjectionManager.class)
                .getMediaProjection(Activity.RESULT_OK, grant()));
        recorder.setConfig(320, 480, 160);
        recorder.startRecord();
        ProxyActivity activity = Robolectric.buildActivity(ProxyActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        // With a recording running the proxy never asks for capture.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
