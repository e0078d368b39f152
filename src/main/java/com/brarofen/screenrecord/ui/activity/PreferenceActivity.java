/*
 * Loads the settings list from R.xml.preferences; the stored value is a string, which
 * VideoRecorder parses as an integer bit rate.
 */
package com.brarofen.screenrecord.ui.activity;

import android.os.Bundle;

import com.brarofen.screenrecord.R;

/**
 * Settings screen: the recording's video quality, a bit rate in bits/s kept in the default
 * SharedPreferences under KEY_QUALITY.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {
    public static final String KEY_QUALITY = "video_quality";
    /**
     * Used while nothing is saved yet: 4000000 bits/s, which is 4 Mbit/s.
     */
    public static final String DEFAULT_QUALITY = "4000000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
