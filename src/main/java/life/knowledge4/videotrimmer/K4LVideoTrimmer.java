/*
 * Ties a VideoView to the range bar so the user can choose a span of the video. Once the video is
 * prepared, its length in ms sets the bar's widest span and the first span. Each handle drag then
 * moves startPosition or endPosition and seeks the preview, and during playback a loop stops at
 * the span's end and returns to its start. Positions are in ms while the bar works in fractions of
 * duration, so moveTo multiplies by duration. setMaxDuration should run before the video finishes
 * preparing, because onPrepared reads maxDuration.
 */
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;
import life.knowledge4.videotrimmer.utils.TrimVideoUtils;
import life.knowledge4.videotrimmer.view.MyProgressView;
import life.knowledge4.videotrimmer.view.RangeSeekBarView;

/**
 * Previews a video and lets the user pick the span to keep between the range bar's two handles;
 * a tap on the video plays or pauses the span. onSaveClicked writes the span to the destination
 * folder under the source's file name.
 */
public class K4LVideoTrimmer extends FrameLayout {

    private static final String TAG = K4LVideoTrimmer.class.getSimpleName();
    /**
     * Milliseconds between progress refreshes while the video plays.
     */
    private static final int PROGRESS_INTERVAL = 100;

    private VideoView videoView;
    private RangeSeekBarView rangeSeekBar;
    private MyProgressView progressView;
    private TextView textTimeSelection;

    private Uri src;
    private String destinationPath;
    private OnTrimVideoListener listener;
    private int maxDuration;
    private int duration;
    private int startPosition;
    private int endPosition;

    /**
     * Posts itself again every PROGRESS_INTERVAL ms only while the video plays, so a pause ends
     * the loop until togglePlay posts it again.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position = videoView.getCurrentPosition();
            // Reaching endPosition pauses and rewinds to startPosition, so playback covers only
            // the chosen span and then waits for another tap.
            if (position >= endPosition) {
                videoView.pause();
                videoView.seekTo(startPosition);
                position = startPosition;
            }
            updateProgress(position);
            if (videoView.isPlaying()) {
                postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_time_line, this, true);
        videoView = (VideoView) findViewById(R.id.video_loader);
        rangeSeekBar = (RangeSeekBarView) findViewById(R.id.timeLineBar);
        progressView = (MyProgressView) findViewById(R.id.timeVideoView);
        textTimeSelection = (TextView) findViewById(R.id.textTimeSelection);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                duration = videoView.getDuration();
                // The bar's span is a fraction of the length: a 30 s maximum on a 120 000 ms video
                // gives 30000 / 120000 = 0.25. A video shorter than the maximum gives more than 1,
                // which setMaxSpan caps at 1 for the end handle.
                rangeSeekBar.setMaxSpan(maxDuration * 1000f / duration);
                startPosition = 0;
                // maxDuration is in seconds and duration in ms, so the first span is the whole
                // video or its first maxDuration seconds, whichever is shorter. This matches where
                // setMaxSpan put the handles.
                endPosition = Math.min(duration, maxDuration * 1000);
                showSelection();
                // Seeking shows the first frame without starting playback.
                videoView.seekTo(startPosition);
            }
        });
        videoView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the press toggles, and returning true consumes the rest of the gesture, so
                // one tap toggles once.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    togglePlay();
                }
                return true;
            }
        });
        rangeSeekBar.setOnRangeSeekBarListener(new RangeSeekBarView.OnRangeSeekBarListener() {
            @Override
            public void onSeek(int index, float value) {
                // Both dragging and releasing a handle update the span, so the preview frame
                // follows the drag as it happens.
                moveTo(index, value);
            }

            @Override
            public void onSeekStop(int index, float value) {
                moveTo(index, value);
            }
        });
        findViewById(R.id.btCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback stops before the listener hears of the cancel.
                videoView.stopPlayback();
                listener.cancelAction();
            }
        });
    }

    /**
     * Keeps the URI for onSaveClicked, which reads its path as a file. It also starts loading,
     * which ends in the prepared listener above.
     */
    public void setVideoURI(Uri videoURI) {
        src = videoURI;
        videoView.setVideoURI(videoURI);
        videoView.requestFocus();
    }

    /**
     * @param maxDuration the longest span to keep, in seconds
     */
    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    /**
     * @param destinationPath a folder path ending with a separator
     */
    public void setDestinationPath(String destinationPath) {
        this.destinationPath = destinationPath;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        this.listener = listener;
    }

    /**
     * Stops the preview and cuts the span on a worker thread; the listener's getResult gets the
     * copy and its length in ms.
     */
    public void onSaveClicked() {
        videoView.pause();
        listener.onStartTrim();
        // src.getPath() is used as a file path, so this expects a URI whose path names a file on
        // disk.
        final File source = new File(src.getPath());
        final File folder = new File(destinationPath);
        // The span is copied into finals on the main thread, so later handle drags cannot change
        // what the worker cuts.
        final long start = startPosition;
        final long end = endPosition;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The copy keeps the source's file name, and the FileOutputStream in startTrim
                // replaces any file of that name already in the folder.
                folder.mkdirs();
                File copy = new File(folder, source.getName());
                try {
                    int length = TrimVideoUtils.startTrim(source, copy, start, end);
                    // This runs on the worker thread. On IOException only a log line is written,
                    // and the listener hears nothing after onStartTrim.
                    listener.getResult(Uri.fromFile(copy), length);
                } catch (IOException e) {
                    Log.e(TAG, "trim failed", e);
                }
            }
        }).start();
    }

    /**
     * A tap while playing pauses. Otherwise play resumes from the current position if it lies
     * inside the span, or from startPosition if it lies before the span or at or after its end,
     * and the progress loop starts.
     */
    private void togglePlay() {
        if (videoView.isPlaying()) {
            videoView.pause();
            return;
        }
        int position = videoView.getCurrentPosition();
        if (position < startPosition || position >= endPosition) {
            videoView.seekTo(startPosition);
        }
        videoView.start();
        post(progressUpdater);
    }

    /**
     * index 0 is the start handle and 1 the end; value is the handle's fraction, so 0.5 on a 60
     * 000 ms video sets the position to 30 000 ms. Playback pauses and seeks there so the frame
     * under the dragged handle shows.
     */
    private void moveTo(int index, float value) {
        int position = (int) (value * duration);
        if (index == 0) {
            startPosition = position;
        } else {
            endPosition = position;
        }
        videoView.pause();
        videoView.seekTo(position);
        showSelection();
        updateProgress(position);
    }

    private void updateProgress(int position) {
        // Dividing by duration gives a fraction like the bar's values (15 000 ms of 60 000 ms is
        // 0.25), passed along with both handles' pixel x values from the range bar.
        progressView.setProgress(position * 1f / duration, rangeSeekBar.getThumbX(0), rangeSeekBar.getThumbX(1));
    }

    private void showSelection() {
        textTimeSelection.setText(String.format(Locale.US, "%s - %s", formatTime(startPosition), formatTime(endPosition)));
    }

    /**
     * Shows whole seconds as mm:ss, dropping the leftover ms: 75 400 ms gives 75 s, shown as
     * 01:15. Minutes never roll over into hours, so 3 700 s shows as 61:40.
     */
    private static String formatTime(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
