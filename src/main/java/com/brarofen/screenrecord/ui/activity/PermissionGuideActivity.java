/*
 * Shows the swipe card with its in-animation on creation, and closes the activity only when the
 * card's out-animation has finished.
 */
package com.brarofen.screenrecord.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.brarofen.screenrecord.R;
import com.caldazo.walkr.view.WalkrSwipeLayout;

/**
 * Translucent card over the usage-access settings that tells how to switch access on; dragging
 * it down far enough closes it.
 */
public class PermissionGuideActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_guide);
        WalkrSwipeLayout swipeLayout = (WalkrSwipeLayout) findViewById(R.id.swipe_layout);
        swipeLayout.setOnAnimListener(new WalkrSwipeLayout.OnAnimListener()
        {
            @Override
            public void onInAnimFinish()
            {
            }

            @Override
            public void onOutAnimFinish()
            {
                // Finishing after the out-animation lets the card leave the screen before the
                // activity goes.
                finish();
            }
        });
        swipeLayout.show();
    }
}
