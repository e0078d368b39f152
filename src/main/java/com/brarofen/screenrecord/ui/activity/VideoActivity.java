/*
 * Plays one video in VideoDetailFragment, taking path, autoPlay and pos from the launch intent and
 * passing them on as fragment arguments. When the orientation changes, it finishes and relaunches
 * itself with the same path plus the fragment's current playing state and position. The new
 * instance therefore resumes where playback was, laid out for the new orientation. REQUEST_CODE
 * and RESULT_CHANGED are the codes MyRecordActivity matches to reload its recording list.
 */
package com.brarofen.screenrecord.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.brarofen.screenrecord.R;
import com.brarofen.screenrecord.ui.fragment.VideoDetailFragment;

public class VideoActivity extends ListenFinishActivity
{
    public static final int REQUEST_CODE=9091;
    public static final int RESULT_CHANGED=9090;

    private VideoDetailFragment videoDetailFragment =new VideoDetailFragment();

    private String videoPath;
    private boolean autoPlay;
    private float pos;
    private int orientation;

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        videoPath=getIntent().getStringExtra("path");
        autoPlay=getIntent().getBooleanExtra("autoPlay",false);
        pos=getIntent().getFloatExtra("pos",0f);
        showDetailFragment();
        // Captured at creation and used as the baseline in onConfigurationChanged; a relaunched
        // instance records the new orientation.
        orientation = getResources().getConfiguration().orientation;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_video;
    }

    public void showDetailFragment()
    {
        Log.d("fragment","show detail");
        Bundle bundle=new Bundle();
        bundle.putString("path",videoPath);
        bundle.putBoolean("autoPlay",autoPlay);
        bundle.putFloat("pos",pos);
        videoDetailFragment.setArguments(bundle);
        // add, not replace: the fragment is added once per activity instance into R.id.fragment.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment,videoDetailFragment)
                .show(videoDetailFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only an orientation change triggers the relaunch; other configuration changes go
        // straight to super.
        if (orientation!=newConfig.orientation){
            finish();
            Intent intent=new Intent(this,this.getClass());
            intent.putExtra("path",videoPath);
            // The relaunch carries whether playback was running and where, so a paused video stays
            // paused at the same position.
            intent.putExtra("autoPlay", videoDetailFragment.isPlaying());
            intent.putExtra("pos", videoDetailFragment.getCurrentPosition());
            startActivity(intent);
        }
        super.onConfigurationChanged(newConfig);
    }
}
