/*
 * Transparent activity that asks the system for screen capture consent and hands the granted
 * MediaProjection to the shared VideoRecorder. If the recorder is already running, it finishes at
 * once without asking. On approval it configures the recorder with the real display size and
 * density. Without the "outside" extra it starts recording itself one second later; with it,
 * ControlService.startRecordOutSide takes over. A refusal is reported to ControlService, and the
 * activity finishes after any result.
 */
package com.brarofen.screenrecord.ui.activity;

import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.brarofen.screenrecord.R;
import com.brarofen.screenrecord.RecordApplication;
import com.brarofen.screenrecord.transition_control.ControlService;
import com.brarofen.screenrecord.transition_control.VideoRecorder;

import java.util.Timer;
import java.util.TimerTask;

public class ProxyActivity extends ListenFinishActivity
{
    public static final int REQUEST_RECORD_NOT_AUTO = 1011;

    private final String TAG = ProxyActivity.class.getSimpleName();

    private static final int RECORD_REQUEST_CODE = 101;
    private static final int AUDIO_REQUEST_CODE = 103;

    private MediaProjectionManager projectionManager;
    private Timer timer = null;
    private boolean isStartOutSide;

    @Override
    protected void onActivityCreated(Bundle savedInstanceState)
    {
        // Invisible window with translucent system bars, so only the system consent dialog is
        // seen.
        getWindow().getDecorView().setAlpha(0);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        if (RecordApplication.getVideoRecorder().isRunning())
        {
            finish();
        }else {

            // Only the presence of the "outside" extra matters, not its value.
            isStartOutSide=getIntent().getStringExtra("outside")!=null;
            projectionManager = (MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE);
            Intent permissionIntent = projectionManager.createScreenCaptureIntent();
            startActivityForResult(permissionIntent, RECORD_REQUEST_CODE);
        }
    }

    @Override
    public int getContentViewId()
    {
        return R.layout.null_content;
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RECORD_REQUEST_CODE && resultCode == RESULT_OK)
        {
            // Set before finish so the activity that launched this one receives RESULT_OK.
            setResult(RESULT_OK);
            Log.d(TAG,"isStartOutSide=>"+isStartOutSide);
            final VideoRecorder videoRecorder = RecordApplication.getVideoRecorder();
            DisplayMetrics dm = new DisplayMetrics();
            // getRealMetrics reports the full display including system bar areas, so the recorder
            // is configured for the whole screen rather than the app window.
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            videoRecorder.setConfig(dm.widthPixels, dm.heightPixels, dm.densityDpi);
            // getMediaProjection needs the exact resultCode and data from the consent result,
            // which is why both are final.
            MediaProjection mediaProjection=projectionManager.getMediaProjection(resultCode,data);
            videoRecorder.setMediaProjection(mediaProjection);
            if (!isStartOutSide){
                // start recording after a one second delay, unless it is already running; the
                // timer's thread ends with that one task
                if (timer==null)
                {
                    timer = new Timer();
                    timer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            if (!videoRecorder.isRunning()) {
                                videoRecorder.startRecord();
                            }
                            timer.cancel();
                        }
                    }, 1000);
                }
            }else {
                // ControlService starts the recording in this branch, so no timer is scheduled.
                ControlService.getControlService().startRecordOutSide();
            }
        }
        else if (requestCode == RECORD_REQUEST_CODE)
        {
            // Any non-OK result for the consent request, such as the user dismissing the dialog,
            // lands here.
            ControlService.getControlService().onSysDialogDenied();
        }
        // Runs for every result, including other request codes, so the activity never outlives the
        // consent round trip.
        finish();
    }
}
