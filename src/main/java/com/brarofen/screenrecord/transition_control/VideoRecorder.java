/*
 * Runs one recording session at a time. The caller first supplies the screen size and density with
 * setConfig and a granted MediaProjection with setMediaProjection. startRecord then builds a
 * MediaRecorder, points a mirroring virtual display at its input surface and starts it. stopRecord
 * tears all three down and returns the output path. Every public method is synchronized on the
 * instance, so a start from a timer thread and a stop from the main thread run one after the
 * other.
 */
package com.brarofen.screenrecord.transition_control;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brarofen.screenrecord.ui.activity.PreferenceActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the screen into ScreenRecord/<yyyyMMdd_HHmmss>.mp4 on external storage: a virtual
 * display of the media projection draws into the surface of a MediaRecorder.
 */
public class VideoRecorder
{
    private static final String TAG = VideoRecorder.class.getSimpleName();
    private static final int FRAME_RATE = 30;

    private Context context;
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    /**
     * Used both as the encoded video size and as the virtual display size, so the display fills
     * the recorder's surface exactly.
     */
    private int width;
    private int height;
    private int dpi;
    private String path;
    /**
     * True between a successful start and the next stop; a start whose prepare fails leaves it
     * false.
     */
    private boolean running;

    public VideoRecorder(Context context)
    {
        // Keeps the application context, so holding this recorder does not hold an activity.
        this.context = context.getApplicationContext();
    }

    public synchronized void setConfig(int width, int height, int dpi)
    {
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }

    public synchronized void setMediaProjection(MediaProjection mediaProjection)
    {
        this.mediaProjection = mediaProjection;
    }

    public synchronized boolean isRunning()
    {
        return running;
    }

    /**
     * May be called off the main thread (ProxyActivity's timer).
     */
    public synchronized void startRecord()
    {
        File dir = new File(Environment.getExternalStorageDirectory(), "ScreenRecord");
        dir.mkdirs();
        path = new File(dir, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
                + ".mp4").getAbsolutePath();
        // The preference is stored as a string: "4000000" parses to 4000000 bits/s, which is 4
        // Mbit/s.
        int bitRate = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PreferenceActivity.KEY_QUALITY, PreferenceActivity.DEFAULT_QUALITY));
        mediaRecorder = new MediaRecorder();
        // MediaRecorder needs its setters in this order: source, then output format, then file,
        // encoder and video settings, then prepare. The input surface exists only after prepare.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(path);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setVideoFrameRate(FRAME_RATE);
        mediaRecorder.setVideoEncodingBitRate(bitRate);
        try
        {
            mediaRecorder.prepare();
        } catch (IOException e)
        {
            Log.e(TAG, "prepare failed", e);
            // On failure the recorder is released and nulled and running stays false, so a later
            // isRunning check sees no recording.
            mediaRecorder.release();
            mediaRecorder = null;
            return;
        }
        // Android 14 refuses a capture whose projection has no callback (for apps targeting it;
        // Robolectric always does)
        mediaProjection.registerCallback(new MediaProjection.Callback()
        {
        }, null);
        // AUTO_MIRROR makes the virtual display show the default display's content, drawn into the
        // recorder's input surface.
        virtualDisplay = mediaProjection.createVirtualDisplay(TAG, width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
        mediaRecorder.start();
        // Set last, so running is true only once every step above has gone through.
        running = true;
    }

    /**
     * Stops and releases the recorder, the virtual display and the projection.
     *
     * @return the recorded file's path
     */
    public synchronized String stopRecord()
    {
        running = false;
        try
        {
            mediaRecorder.stop();
        } catch (RuntimeException e)
        {
            // thrown when no frame reached the recorder, e.g. a stop right after the start
            Log.e(TAG, "stop failed", e);
        }
        // Release runs whether or not stop succeeded.
        mediaRecorder.release();
        mediaRecorder = null;
        virtualDisplay.release();
        virtualDisplay = null;
        // Stopping the projection ends the capture grant; the next recording needs a new
        // projection through setMediaProjection.
        mediaProjection.stop();
        mediaProjection = null;
        // The path chosen by the last startRecord.
        return path;
    }
}
