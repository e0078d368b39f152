/*
 * Runs EditVideoActivity on a bundled 3 s test clip to check trimming, cancelling and sharing, and
 * how the main screen's records list follows. open() copies the clip into the ScreenRecord folder
 * under a given name and launches the trim screen on it; main() starts MyRecordActivity past the
 * guide with its list loaded. The trim test drags the range handles by raw touches, saves, waits
 * for the result screen, and then measures the trimmed copy with mp4parser. app, idle() and
 * stored() come from LogTestBase, and stored() supplies the click log the share test checks.
 */
package com.brarofen.screenrecord.trim;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.VideoView;

import com.brarofen.logv3.LogTestBase;
import com.brarofen.logv3.model.ViewLogPackage;
import com.brarofen.screenrecord.R;
import com.brarofen.screenrecord.helper.StateConfigHelper;
import com.brarofen.screenrecord.model.FileInfo;
import com.brarofen.screenrecord.ui.activity.EditVideoActivity;
import com.brarofen.screenrecord.ui.activity.MyRecordActivity;
import com.brarofen.screenrecord.ui.fragment.EditResultFragment;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import life.knowledge4.videotrimmer.view.RangeSeekBarView;
import life.knowledge4.videotrimmer.view.Thumb;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The trim screen on a 3 s, 10 fps test video with a sync sample every second.
 */
public class TrimShareTest extends LogTestBase {

    private final File root = new File(Environment.getExternalStorageDirectory(), "ScreenRecord");

    private EditVideoActivity open(String name) throws Exception {
        // Files.copy fails if the target exists, so each test needs a name of its own.
        root.mkdirs();
        Files.copy(getClass().getResourceAsStream("/trim_test.mp4"), new File(root, name).toPath());
        Intent intent = new Intent(app, EditVideoActivity.class).putExtra("path", new File(root, name).getPath());
        EditVideoActivity activity = Robolectric.buildActivity(EditVideoActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** The main screen, its records list loaded. */
    private static ActivityController<MyRecordActivity> main() {
        StateConfigHelper.getInstance().hasRun();
        ActivityController<MyRecordActivity> main = Robolectric.buildActivity(MyRecordActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        return main;
    }

    /** The paths that "my records" lists once the main screen comes back. */
    private static List<String> recordsOnResume(ActivityController<MyRecordActivity> main) {
        // Pausing and resuming makes the screen reload, so the list reflects files added or
        // deleted meanwhile.
        ListView list = (ListView) main.pause().resume().get().findViewById(R.id.lv_record);
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            paths.add(((FileInfo) list.getItemAtPosition(i)).path);
        }
        return paths;
    }

    /** Drags a handle so that its value becomes about value. */
    private static void drag(RangeSeekBarView bar, int index, float value) {
        // The left handle is grabbed half a thumb to its left and the right one half a thumb to
        // its right, so the touch hits the handle and not the track.
        float grab = bar.getThumbX(index) + (index == 0 ? -Thumb.WIDTH / 2 : Thumb.WIDTH / 2);
        // value maps linearly onto the track between one thumb width in from each end, and the
        // grab offset is kept. If the bar were 540 px wide with 20 px thumbs, value 0.5 would put
        // the handle at 20 + 0.5 × 500 = 270 px.
        float to = grab - bar.getThumbX(index) + Thumb.WIDTH + value * (bar.getWidth() - 2 * Thumb.WIDTH);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, grab, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, to, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 5, 0));
    }

    @Test
    public void saveCutsSpanFromSyncSampleIntoTempAndShowsResult() throws Exception {
        ActivityController<MyRecordActivity> main = main();
        EditVideoActivity activity = open("a.mp4");
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.video_loader));
        // The shadow reports 3000 ms, and onPrepared is called by hand because nothing actually
        // prepares the video.
        video.setDuration(3000);
        video.getOnPreparedListener().onPrepared(null);
        RangeSeekBarView bar = (RangeSeekBarView) activity.findViewById(R.id.timeLineBar);
        // On a 3 s clip, 0.5 and 0.8 ask for about 1.5 s and 2.4 s.
        drag(bar, 0, 0.5f);
        drag(bar, 1, 0.8f);
        activity.findViewById(R.id.btn_save).performClick();
        // The save's refresh broadcast is handled while the copy is still being cut.
        shadowOf(getMainLooper()).idle();
        // The cut runs off the main thread, so this waits up to 200 × 50 ms for the result
        // fragment, draining the looper each time.
        for (int i = 0; i < 200 && !(activity.getSupportFragmentManager().findFragmentById(R.id.fragment)
                instanceof EditResultFragment); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }

        // The trimmed copy keeps the name and goes in the temp subfolder.
        File copy = new File(root, "temp/a.mp4");
        assertEquals(copy.getPath(), activity.getSupportFragmentManager().findFragmentById(R.id.fragment)
                .getArguments().getString("path"));
        // 1.5 s moves back to the sync sample at 1 s; the end rounds up to a whole sample.
        double end = Math.ceil(bar.getValue(1) * 30) / 10;
        Track track = MovieCreator.build(copy.getPath()).getTracks().get(0);
        long units = 0;
        for (long duration : track.getSampleDurations()) {
            units += duration;
        }
        // The summed sample durations over the timescale give the copy's length, here expected as
        // 2.4 − 1 = 1.4 s.
        assertEquals(end - 1, (double) units / track.getTrackMetaData().getTimescale(), 0.01);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The first broadcast sent is the main screen refresh.
        assertEquals(MyRecordActivity.ACTION_MAIN_UI, broadcasts.get(0).getAction());
        assertEquals(MyRecordActivity.BROADCAST_ACTION_REFRESH,
                broadcasts.get(0).getStringExtra(MyRecordActivity.BROADCAST_ACTION));
        assertTrue(recordsOnResume(main).contains(copy.getAbsolutePath()));
    }

    @Test
    public void cancelDeletesRecordingAndReturnsToMain() throws Exception {
        EditVideoActivity activity = open("b.mp4");
        ActivityController<MyRecordActivity> main = main();
        activity.findViewById(R.id.btCancel).performClick();
        // Cancel deletes the recording itself, not only its edit.
        assertFalse(new File(root, "b.mp4").exists());
        assertEquals(MyRecordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(recordsOnResume(main).contains(new File(root, "b.mp4").getAbsolutePath()));
    }

    @Test
    public void shareButtonLogsAndOpensChooserAndSheetSendsToTappedApp() throws Exception {
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.example.chat";
        chat.activityInfo.name = "com.example.chat.Send";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("video/*"), chat);
        EditVideoActivity activity = open("c.mp4");
        // The result screen is shown directly, without saving, so the share uri below is the temp
        // path and not a file made by this test.
        activity.showEditResultFragment();
        shadowOf(getMainLooper()).idle();
        Uri copy = Uri.fromFile(new File(root, "temp/c.mp4"));

        activity.findViewById(R.id.btn_share).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        assertEquals(copy, share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The newest stored log entry must be a share click on a button.
        ViewLogPackage click = stored().get(stored().size() - 1).event_package.click_event.click;
        assertEquals(ViewLogPackage.Element.BUTTON, click.element);
        assertEquals(ViewLogPackage.Action.SHARE, click.action);

        ListView list = (ListView) activity.findViewById(R.id.share_app_list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Tapping the sheet entry sends the same stream straight to that app's activity.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.chat.Send", sent.getComponent().getClassName());
        assertEquals(copy, sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
