/*
 * Hosts the app's main screen in one fragment container and picks at creation between a guide
 * page, a permission request page and the main fragment, based on first-run state and usage
 * access. A receiver registered for ACTION_MAIN_UI stays registered from creation until onDestroy.
 * It handles broadcasts whose "action" extra asks to refresh the recording list or to switch to
 * page two. Both requests go to the single MainFragment held in a field. onNewIntent turns a
 * "page" extra into such a broadcast, so a running instance reaches page two through its own
 * receiver. Each onResume starts ControlService when usage access is granted and enables the
 * request fragment's button if that fragment is showing.
 */
package com.brarofen.screenrecord.ui.activity;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;

import com.brarofen.logv3.manager.LogManager;
import com.brarofen.screenrecord.R;
import com.brarofen.screenrecord.helper.StateConfigHelper;
import com.brarofen.screenrecord.transition_control.ControlService;
import com.brarofen.screenrecord.ui.fragment.GuideFragment;
import com.brarofen.screenrecord.ui.fragment.MainFragment;
import com.brarofen.screenrecord.ui.fragment.PermissionRequestFragment;
import com.brarofen.screenrecord.util.FileUtil;
import com.brarofen.screenrecord.util.PermissionUtil;

public class MyRecordActivity extends ListenFinishActivity
{
    /**
     * Intent action the receiver filters on; EditVideoFragment sends it with BROADCAST_ACTION set
     * to BROADCAST_ACTION_REFRESH after a save, and onNewIntent sends it with
     * BROADCAST_ACTION_PAGE_2.
     */
    public static final String ACTION_MAIN_UI="com.brarofen.screenrecord.ACTION_MAIN_ACTIVITY";
    public static final String BROADCAST_ACTION="action";
    public static final String BROADCAST_ACTION_REFRESH="refresh";
    public static final String BROADCAST_ACTION_PAGE_2="page2";
    public static final String REQUEST_PAGE="page";

    public static final String TAG=MyRecordActivity.class.getSimpleName();
    /**
     * One MainFragment is created with the activity and reused by init, refreshVideoList,
     * refreshAppList and toPage2, so every request reaches the same instance.
     */
    private MainFragment mainFragment=new MainFragment();
    private Receiver receiver=new Receiver();

    @Override
    protected void onActivityCreated(Bundle savedInstanceState)
    {
        LogManager.getLogger().getLogLaunch().activityOnCreate(this, getIntent(), savedInstanceState);
        // Paired with unregisterReceiver in onDestroy; both run once per activity instance.
        registerReceiver(receiver,new IntentFilter(ACTION_MAIN_UI));
        setContentView(R.layout.activity_main);
        // First run takes precedence, so the guide is shown even when usage access is already
        // granted.
        if (StateConfigHelper.getInstance().isFirstRun())
        {
            // is first run ,show guide page
            showGuidePage();
        }
        else if (PermissionUtil.usageAccessGranted(getApplicationContext()))
        {
            // usage access granted ,show the UI
            showAppUi(false);
        }
        else
        {
            // showRequestPermission also calls StateConfigHelper.hasRun before swapping in the
            // request fragment.
            showRequestPermission();
        }

    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Only the presence of the extra is checked; its value is dropped and the broadcast always
        // asks for page two.
        if (intent.getStringExtra(REQUEST_PAGE)!=null)
        {
            Intent broadcast=new Intent();
            broadcast.setAction(ACTION_MAIN_UI);
            broadcast.putExtra(BROADCAST_ACTION,BROADCAST_ACTION_PAGE_2);
            sendBroadcast(broadcast);
        }
    }

    /**
     * Called from onResume, so ControlService receives the "startAllTask" command on every resume
     * while usage access is granted.
     */
    private void startWatchingService()
    {
        Intent intent = new Intent(this, ControlService.class);
        intent.putExtra("command","startAllTask");
        startService(intent);
    }

    public void showGuidePage()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        GuideFragment guideFragment = new GuideFragment();
        // replace drops whatever fragment currently fills R.id.fragment, with the open transition
        // animation.
        fragmentTransaction.replace(R.id.fragment, guideFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
    }

    public void showRequestPermission()
    {
        StateConfigHelper.getInstance().hasRun();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        PermissionRequestFragment permissionRequestFragment = new PermissionRequestFragment();
        fragmentTransaction.replace(R.id.fragment, permissionRequestFragment).commit();
    }

    /**
     * Does nothing unless the container currently holds a PermissionRequestFragment.
     */
    public void hideRequestPermission()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment);
        if (fragment instanceof PermissionRequestFragment)
        {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment).commit();
        }
    }

    public void showAppUi(boolean willAnimate)
    {
        if (willAnimate)
        {
            // Fades the container from fully transparent to opaque over 600 ms while init swaps in
            // the main fragment.
            ObjectAnimator.ofFloat(findViewById(R.id.fragment), "alpha", 0f, 1f)
                    .setDuration(500 + 100).start();
        }
        init();
    }

    private void init()
    {
        Bundle bundle=new Bundle();
        // Passes the launch intent's "page" extra, or null when absent, to MainFragment. getIntent
        // still returns the launch intent here, because onNewIntent does not call setIntent.
        bundle.putString(REQUEST_PAGE,getIntent().getStringExtra(REQUEST_PAGE));
        mainFragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction().replace(R.id.fragment,mainFragment).commit();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, so returning from system settings after granting access enables
        // the request fragment's button and starts the service.
        if (PermissionUtil.usageAccessGranted(getApplicationContext()))
        {
            Fragment permissionRequestFragment = getSupportFragmentManager().
                    findFragmentById(R.id.fragment);
            if (permissionRequestFragment instanceof PermissionRequestFragment)
            {
                ((PermissionRequestFragment) permissionRequestFragment).enableButton();
            }
            startWatchingService();
        }
        // The snack view is only ever made visible here, never hidden again.
        if(!FileUtil.biggerThanSmallest()){
            findViewById(R.id.snack).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CHANGED is the code EditResultFragment sets on its host activity, and it triggers
        // a reload of the recording list.
        if (requestCode == VideoActivity.REQUEST_CODE)
        {
            if (resultCode == VideoActivity.RESULT_CHANGED)
            {
                refreshVideoList();
            }
        }

        // Independent of the check above; this request and result code pair reloads the app list
        // instead.
        if (requestCode == 8091)
        {
            if (resultCode == 8090)
            {
                refreshAppList();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_main;
    }

    public class Receiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra, like an unknown value, is ignored.
            switch (String.valueOf(intent.getStringExtra(BROADCAST_ACTION))){
                case BROADCAST_ACTION_REFRESH:
                    refreshVideoList();
                    break;
                case BROADCAST_ACTION_PAGE_2:
                    toPage2();
                    break;
            }
        }
    }

    private void refreshAppList(){
        mainFragment.setAppListData();
    }

    public void refreshVideoList(){
        mainFragment.setRecordListData();
    }

    /**
     * The toolbar's home button behaves like the back button.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void toPage2(){
        mainFragment.toPage2();
    }
}
