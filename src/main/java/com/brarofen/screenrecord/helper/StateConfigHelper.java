/*
 * Reads and writes the first-run flag in the state_config preference file through the app
 * instance, so RecordApplication.onCreate must have run first.
 */
package com.brarofen.screenrecord.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.brarofen.screenrecord.RecordApplication;

/**
 * The app's own state flags, kept in SharedPreferences.
 */
public class StateConfigHelper
{
    private static final String NAME = "state_config";
    private static final String KEY_FIRST_RUN = "first_run";

    private static final StateConfigHelper instance = new StateConfigHelper();

    public static StateConfigHelper getInstance()
    {
        return instance;
    }

    private SharedPreferences preferences()
    {
        return RecordApplication.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public boolean isFirstRun()
    {
        // True until hasRun is called.
        return preferences().getBoolean(KEY_FIRST_RUN, true);
    }

    public void hasRun()
    {
        // apply updates memory at once, so isFirstRun returns false right after, even before the
        // disk write.
        preferences().edit().putBoolean(KEY_FIRST_RUN, false).apply();
    }
}
