/*
 * Gives subclasses a fixed startup order: the finish receiver is registered, the layout from
 * getContentViewId is set, and only then does onActivityCreated run, so subclasses can find their
 * views there. onDestroy unregisters the receiver, matching the single registration.
 */
package com.brarofen.screenrecord.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens: sets the content view and finishes when the app's finish broadcast
 * arrives, which ControlService sends when a recording starts.
 */
public abstract class ListenFinishActivity extends FragmentActivity
{
    public static final String ACTION_FINISH = "com.brarofen.screenrecord.ACTION_FINISH";

    private BroadcastReceiver finishReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every open subclass instance finishes on the same broadcast.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        registerReceiver(finishReceiver, new IntentFilter(ACTION_FINISH));
        setContentView(getContentViewId());
        onActivityCreated(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(finishReceiver);
    }

    public abstract int getContentViewId();

    protected abstract void onActivityCreated(Bundle savedInstanceState);
}
