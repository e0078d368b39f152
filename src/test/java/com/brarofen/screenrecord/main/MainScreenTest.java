/*
 * Drives MyRecordActivity through its main tabs with usage access granted and the first-start
 * guide marked done, checking the user-visible results. Each test starts the activity through
 * start(), which runs setup and then drains the main looper so posted work such as list loading
 * has finished. Recordings are real empty files under the ScreenRecord folder on the shadow
 * external storage, with their modification times set so their order is known. The checks cover
 * the records list, the apps list, the tab paging, the tab indicator, the settings screen's effect
 * on the recorder, and the low-space snack.
 */
package com.brarofen.screenrecord.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brarofen.screenrecord.R;
import com.brarofen.screenrecord.RecordApplication;
import com.brarofen.screenrecord.helper.StateConfigHelper;
import com.brarofen.screenrecord.model.FileInfo;
import com.brarofen.screenrecord.transition_control.VideoRecorder;
import com.brarofen.screenrecord.ui.activity.MyRecordActivity;
import com.brarofen.screenrecord.ui.activity.PreferenceActivity;
import com.brarofen.screenrecord.ui.activity.ProxyActivity;
import com.brarofen.screenrecord.ui.activity.VideoActivity;
import com.brarofen.screenrecord.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recordings are created here and in its temp subfolder; the records tab is expected to find
     * files in both.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "ScreenRecord");

    @Before
    public void setUp() {
        // Together with the usage-access grant below, this lets MyRecordActivity open straight on
        // its tabs instead of the guide or the permission screen, as the onboarding tests show.
        StateConfigHelper.getInstance().hasRun();
        // Robolectric's AppOpsManager shadow is told explicitly that usage-stats access is allowed
        // for this app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Runs every task already queued on the main looper; broadcasts, new intents and list loads
     * are only seen after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<MyRecordActivity> start(Intent intent) {
        // A null intent launches the activity with no extras, which opens the first tab.
        ActivityController<MyRecordActivity> c = Robolectric.buildActivity(MyRecordActivity.class, intent).setup();
        idle();
        return c;
    }

    private static int page(Activity a) {
        return ((ViewPager) a.findViewById(R.id.vp)).getCurrentItem();
    }

    /**
     * Creates an empty file and sets its modification time; that time alone decides where it sorts
     * in the records list.
     */
    private File video(String name, long time) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        // Times are milliseconds, so 1000000, 2000000 and 3000000 keep the intended order b, d, a.
        file.setLastModified(time);
        return file;
    }

    @Test
    public void recordsTabListsNewestFirstRefreshAddsOneAndTapPlaysIt() throws Exception {
        video("a.mp4", 1000000);
        File b = video("temp/b.mp4", 3000000);
        // The .txt file is the newest but must be left out of the list.
        video("c.txt", 4000000);
        // A duration of 65000 ms is registered for b so the row can show it; 65 s is 1 minute 5
        // seconds, which is why "01:05" is expected.
        ShadowMediaMetadataRetriever.addMetadata(b.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        MyRecordActivity activity = start(null).get();
        ListView list = (ListView) activity.findViewById(R.id.lv_record);
        // Two rows: a.mp4 and temp/b.mp4, with c.txt dropped.
        assertEquals(2, list.getCount());
        // Builds row 0 through the adapter, because rows are not laid out on screen in this test.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("b.mp4", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("01:05", ((TextView) row.findViewById(R.id.tv_duration)).getText().toString());

        File d = video("d.mp4", 2000000);
        // The refresh broadcast makes the list reload from disk without restarting the activity.
        app.sendBroadcast(new Intent(MyRecordActivity.ACTION_MAIN_UI)
                .putExtra(MyRecordActivity.BROADCAST_ACTION, MyRecordActivity.BROADCAST_ACTION_REFRESH));
        idle();
        assertEquals(3, list.getCount());
        // Newest first gives b (3000000), d (2000000), a (1000000), so the new file lands at
        // position 1.
        assertEquals(d.getAbsolutePath(), ((FileInfo) list.getItemAtPosition(1)).path);

        // Tapping row 1 starts VideoActivity for a result, with d's path and autoPlay set.
        list.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult play = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VideoActivity.REQUEST_CODE, play.requestCode);
        assertEquals(d.getAbsolutePath(), play.intent.getStringExtra("path"));
        assertTrue(play.intent.getBooleanExtra("autoPlay", false));
    }

    @Test
    public void appTapOpensTheAppAndRecordsOverItNotFromOutside() {
        MyRecordActivity a = start(null).get();
        ListView apps = (ListView) a.findViewById(R.id.lv_app);
        // The app's own launcher entry comes first in the apps list.
        assertEquals(app.getPackageName(), ((ResolveInfo) apps.getItemAtPosition(0)).activityInfo.packageName);
        apps.performItemClick(null, 0, 0);
        Intent proxy = shadowOf(a).getNextStartedActivity(); // the latest first: over the app
        assertEquals(ProxyActivity.class.getName(), proxy.getComponent().getClassName());
        // No "outside" extra marks a recording started from the app list and not from outside the
        // app.
        assertNull(proxy.getStringExtra("outside"));
        // The earlier launch is the tapped app itself, which here is MyRecordActivity again.
        assertEquals(MyRecordActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pageExtraPage2BroadcastAndNewIntentShowRecordsTabAndTabTapSwitches() {
        ActivityController<MyRecordActivity> c = start(new Intent(app, MyRecordActivity.class)
                .putExtra(MyRecordActivity.REQUEST_PAGE, "1"));
        MyRecordActivity a = c.get();
        ViewGroup tabs = (ViewGroup) a.findViewById(R.id.tab);
        assertEquals(1, page(a));
        // The selected state on the tab view follows the pager's current page.
        assertTrue(tabs.getChildAt(1).isSelected());
        assertEquals("My records", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(0).performClick();
        assertEquals(0, page(a));

        app.sendBroadcast(new Intent(MyRecordActivity.ACTION_MAIN_UI)
                .putExtra(MyRecordActivity.BROADCAST_ACTION, MyRecordActivity.BROADCAST_ACTION_PAGE_2));
        idle();
        assertEquals(1, page(a));
        tabs.getChildAt(0).performClick();
        // A new intent with REQUEST_PAGE is honoured like the launch extra, not only at creation.
        c.newIntent(new Intent().putExtra(MyRecordActivity.REQUEST_PAGE, "1"));
        idle();
        assertEquals(1, page(a));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tabRowDrawsTheIndicatorUnderTheSelectedTab() {
        MyRecordActivity a = start(null).get();
        ViewGroup tabs = (ViewGroup) a.findViewById(R.id.tab);
        View row = (View) tabs.getParent();
        // NATIVE graphics mode makes draw produce real pixels, so the indicator colour can be read
        // back.
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        View tab = tabs.getChildAt(0);
        // the bar ends 3 dp above the bottom
        assertEquals(ContextCompat.getColor(a, R.color.accent),
                bitmap.getPixel(tab.getLeft() + tab.getWidth() / 2, row.getHeight() - 4));
    }

    @Test
    public void settingsButtonOpensPreferencesWhoseQualityTheNextRecordingUses() {
        MyRecordActivity a = start(null).get();
        a.findViewById(R.id.btn_setting).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(PreferenceActivity.class.getName(), settings.getComponent().getClassName());
        // Builds the preferences screen from the exact intent the settings button sent.
        PreferenceActivity prefs = Robolectric.buildActivity(PreferenceActivity.class, settings).setup().get();
        // The first preference opens a list dialog, and its first entry is chosen.
        prefs.getListView().performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        // the item click posts the dismiss on the dialog's window, which Robolectric never attaches
        dialog.dismiss();
        idle();

        // Builds a projection the same way RecordTest's grant does, so the recorder can start
        // without the system dialog.
        Binder binder = new Binder();
        binder.attachInterface(new IMediaProjection.Default(), IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        VideoRecorder recorder = RecordApplication.getVideoRecorder();
        // Width 720, height 1280 and density 320, the values passed to setConfig here.
        recorder.setConfig(720, 1280, 320);
        recorder.setMediaProjection(app.getSystemService(MediaProjectionManager.class)
                .getMediaProjection(Activity.RESULT_OK, new Intent().putExtras(extras)));
        recorder.startRecord();
        // mediaRecorder is a private field, read by reflection while recording runs.
        MediaRecorder mediaRecorder = ReflectionHelpers.getField(recorder, "mediaRecorder");
        recorder.stopRecord();
        // The bit rate on the recorder must come from the quality picked in the dialog, so 8000000
        // is what the first entry yields.
        assertEquals(8000000, shadowOf(mediaRecorder).getVideoEncodingBitRate());
    }

    @Test
    public void tooLittleFreeSpaceShowsTheSnack() {
        // Converts the free-space threshold from bytes to StatFs blocks.
        int enough = (int) (FileUtil.SMALLEST_FREE_BYTES / ShadowStatFs.BLOCK_SIZE);
        // Total blocks twice the threshold, with free and available blocks exactly at it: no snack
        // is expected.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), enough * 2, enough, enough);
        assertEquals(View.GONE, start(null).get().findViewById(R.id.snack).getVisibility());
        // One block less available than the threshold makes the snack visible, so the limit sits
        // between these two values.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), enough * 2, enough, enough - 1);
        assertEquals(View.VISIBLE, start(null).get().findViewById(R.id.snack).getVisibility());
    }
}
