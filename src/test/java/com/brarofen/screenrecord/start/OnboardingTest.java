/*
 * Walks MyRecordActivity's first-run flow: the guide pager, the permission screen that waits for
 * usage access, and the start button that brings up the main UI and ControlService. Usage access
 * is set to refused before every test, and each test grants it only where needed. shown() drains
 * the main looper before reading the fragment in the container, since fragment changes are posted.
 * PermissionGuideActivity's swipe card is tested with raw touch events, and the looper is advanced
 * by a second so spring and close animations end.
 */
package com.brarofen.screenrecord.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brarofen.screenrecord.R;
import com.brarofen.screenrecord.helper.StateConfigHelper;
import com.brarofen.screenrecord.transition_control.ControlService;
import com.brarofen.screenrecord.ui.activity.ListenFinishActivity;
import com.brarofen.screenrecord.ui.activity.MyRecordActivity;
import com.brarofen.screenrecord.ui.activity.PermissionGuideActivity;
import com.brarofen.screenrecord.ui.fragment.GuideFragment;
import com.brarofen.screenrecord.ui.fragment.MainFragment;
import com.brarofen.screenrecord.ui.fragment.PermissionRequestFragment;
import com.caldazo.walkr.view.WalkrSwipeLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /** Robolectric allows every app op until told otherwise; a device starts without access. */
    @Before
    public void usageAccessNotGranted() {
        setUsageAccess(AppOpsManager.MODE_ERRORED);
    }

    /**
     * Sets the usage-stats app op for this app's uid and package to the given mode.
     */
    private static void setUsageAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                app.getPackageName(), mode);
    }

    private static MyRecordActivity start() {
        return Robolectric.buildActivity(MyRecordActivity.class).setup().get();
    }

    /**
     * Fragment changes are committed asynchronously, so the looper is drained before reading.
     */
    private static Fragment shown(MyRecordActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Test
    public void firstStartShowsGuideAndSkipLeadsToPermissionForGood() {
        MyRecordActivity activity = start();
        assertTrue(shown(activity) instanceof GuideFragment);
        activity.findViewById(R.id.tv_skip).performClick();
        assertTrue(shown(activity) instanceof PermissionRequestFragment);
        // A fresh activity also opens on the permission screen, so skipping the guide is kept
        // beyond this instance.
        assertTrue(shown(start()) instanceof PermissionRequestFragment);
    }

    @Test
    public void lastGuidePageSaysCompleteAndBlankPageLeavesGuide() {
        MyRecordActivity activity = start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp);
        // Index 2 is the last guide page: the skip label reads "Done" and only the third dot is
        // enabled.
        pager.setCurrentItem(2, false);
        assertEquals("Done", ((TextView) activity.findViewById(R.id.tv_skip)).getText().toString());
        assertTrue(activity.findViewById(R.id.dot_3).isEnabled());
        assertFalse(activity.findViewById(R.id.dot_1).isEnabled());
        // Index 3 is a blank page; reaching it leaves the guide just as skip does.
        pager.setCurrentItem(3, false);
        assertTrue(shown(activity) instanceof PermissionRequestFragment);
    }

    @Test
    public void grantedAccessEnablesButtonThatStartsControlAndMainUi() {
        Application app = RuntimeEnvironment.getApplication();
        StateConfigHelper.getInstance().hasRun();
        ActivityController<MyRecordActivity> controller =
                Robolectric.buildActivity(MyRecordActivity.class).setup();
        MyRecordActivity activity = controller.get();
        View button = activity.findViewById(R.id.btn);
        // Without usage access the start button stays disabled.
        assertFalse(button.isEnabled());

        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // Access is checked again on resume, so pausing and resuming picks up the grant.
        controller.pause().resume();
        assertTrue(button.isEnabled());

        // Clears earlier services so the next started service must come from the click.
        shadowOf(app).clearStartedServices();
        button.performClick();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ControlService.class.getName(), service.getComponent().getClassName());
        assertEquals("startAllTask", service.getStringExtra("command"));
        assertTrue(shown(activity) instanceof MainFragment);

        // The finish broadcast closes this screen once recording begins.
        app.sendBroadcast(new Intent(ListenFinishActivity.ACTION_FINISH));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionRowOpensSettingsThenGuideCardUnlessTheScreenClosedFirst() {
        StateConfigHelper.getInstance().hasRun();
        ActivityController<MyRecordActivity> controller =
                Robolectric.buildActivity(MyRecordActivity.class).setup();
        MyRecordActivity activity = controller.get();
        activity.findViewById(R.id.p1).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // The settings screen opens at once, and the guide card follows a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(PermissionGuideActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.p1).performClick();
        shadowOf(activity).getNextStartedActivity();
        // Destroying the activity before the second passes means the card is never started.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Sends a down, a move by dy and an up at one x, then lets a second pass so any spring-back or
     * close animation runs.
     */
    private static void drag(View view, float dy) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0, dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void guideCardSpringsBackOnShortDragAndClosesOnLongOne() {
        PermissionGuideActivity activity =
                Robolectric.buildActivity(PermissionGuideActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View swipe = activity.findViewById(R.id.swipe_layout);
        View card = activity.findViewById(R.id.swipe_content);

        // A 40 px drag is too short: the card returns to its place and the screen stays.
        drag(swipe, 40);
        assertEquals(0f, card.getTranslationY(), 0.5f);
        assertFalse(activity.isFinishing());

        // A scrolling child takes the touch; the drag starts only where it stops at its top.
        final boolean[] childScrolls = {true};
        ((WalkrSwipeLayout) swipe).setScrollStateGetter(child -> childScrolls[0]);
        card.setClickable(true);
        // The card is made clickable so the down can go to a child, which first reports that it
        // can scroll.
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 360, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 380, 0));
        childScrolls[0] = false;
        // Once the child stops scrolling the moves go to 390, 415 and 440.
        for (int y = 390; y <= 440; y += 25) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 0, y, 0));
        }
        // 60 is 440 minus 380, the last point the child still took, so the drag counts from there.
        assertEquals(60f, card.getTranslationY(), 0.5f);
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 0, 440, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 60 px is still short, so on release the card springs back.
        assertEquals(0f, card.getTranslationY(), 0.5f);
        assertFalse(activity.isFinishing());

        // 400 px is long enough to close the screen.
        drag(swipe, 400);
        assertTrue(activity.isFinishing());
    }
}
