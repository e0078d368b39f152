/*
 * Each command reaches this service as a start intent with a "command" extra. The first start puts
 * up the foreground notification, and its two actions send this same service "record" or "stop"
 * through pending intents. The instance stores itself in a static field when created, so
 * ProxyActivity can call back into it. The recording state lives in the application's shared
 * VideoRecorder, not here.
 */
package com.brarofen.screenrecord.transition_control;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.brarofen.screenrecord.R;
import com.brarofen.screenrecord.RecordApplication;
import com.brarofen.screenrecord.ui.activity.EditVideoActivity;
import com.brarofen.screenrecord.ui.activity.ListenFinishActivity;
import com.brarofen.screenrecord.ui.activity.MyRecordActivity;
import com.brarofen.screenrecord.ui.activity.ProxyActivity;

/**
 * The recording control: a foreground notification whose record action asks for screen capture
 * through ProxyActivity and whose stop action ends the recording and opens the trim screen.
 */
public class ControlService extends Service
{
    /**
     * Extra key read in onStartCommand; its value picks one of the three commands below, and any
     * other value, or none, does nothing.
     */
    private static final String COMMAND = "command";
    private static final String COMMAND_START_ALL_TASK = "startAllTask";
    private static final String COMMAND_RECORD = "record";
    private static final String COMMAND_STOP = "stop";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and never cleared, so it is null only before the service has first been
     * created.
     */
    private static ControlService controlService;

    public static ControlService getControlService()
    {
        return controlService;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        controlService = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String command = intent.getStringExtra(COMMAND);
        if (COMMAND_START_ALL_TASK.equals(command))
        {
            // Running in the foreground keeps the notification, and with it the record and stop
            // actions, on screen.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        else if (COMMAND_RECORD.equals(command))
        {
            // Screen capture is asked for from an activity; the "outside" extra marks the request
            // as coming from the notification, so ProxyActivity calls startRecordOutSide instead
            // of starting the recording itself.
            Intent proxy = new Intent(this, ProxyActivity.class);
            proxy.putExtra("outside", "outside");
            // A service has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            proxy.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(proxy);
        }
        else if (COMMAND_STOP.equals(command))
        {
            stopRecord();
        }
        // With START_NOT_STICKY, a killed service is not restarted without a new start intent.
        return START_NOT_STICKY;
    }

    private Notification buildNotification()
    {
        return new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_record_notification)
                .setContentTitle(getString(R.string.record_notification_title))
                .setContentText(getString(R.string.record_notification_text))
                .addAction(R.drawable.ic_record_action_record, getString(R.string.record_action_record),
                        commandIntent(COMMAND_RECORD, 1))
                .addAction(R.drawable.ic_record_action_stop, getString(R.string.record_action_stop),
                        commandIntent(COMMAND_STOP, 2))
                .build();
    }

    /**
     * Both actions target this service and differ only in the extra. Extras alone do not tell
     * pending intents apart, so without the distinct request codes 1 and 2, FLAG_UPDATE_CURRENT
     * would make both actions send the last command.
     */
    private PendingIntent commandIntent(String command, int requestCode)
    {
        Intent intent = new Intent(this, ControlService.class);
        intent.putExtra(COMMAND, command);
        return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Called by ProxyActivity once capture is granted for a recording started from the
     * notification; the finish broadcast closes the app's screens so the screen behind is recorded.
     */
    public void startRecordOutSide()
    {
        RecordApplication.getVideoRecorder().startRecord();
        sendBroadcast(new Intent(ListenFinishActivity.ACTION_FINISH));
    }

    /**
     * Shown when the user refuses the capture dialog; nothing else changes, since no recording was
     * begun.
     */
    public void onSysDialogDenied()
    {
        Toast.makeText(this, R.string.record_capture_denied, Toast.LENGTH_SHORT).show();
    }

    private void stopRecord()
    {
        VideoRecorder videoRecorder = RecordApplication.getVideoRecorder();
        // A stop tap with no recording running does nothing: no editor opens and no refresh is
        // sent.
        if (!videoRecorder.isRunning())
        {
            return;
        }
        // Releases the recorder and projection and returns the file path, which the editor
        // receives as its "path" extra.
        String path = videoRecorder.stopRecord();
        Intent edit = new Intent(this, EditVideoActivity.class);
        edit.putExtra("path", path);
        edit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(edit);
        // Broadcast on MyRecordActivity's action with the refresh value, so the main screen can
        // reload its list of records.
        Intent refresh = new Intent(MyRecordActivity.ACTION_MAIN_UI);
        refresh.putExtra(MyRecordActivity.BROADCAST_ACTION, MyRecordActivity.BROADCAST_ACTION_REFRESH);
        sendBroadcast(refresh);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Started-only service: binding is not offered, so null is returned.
        return null;
    }
}
