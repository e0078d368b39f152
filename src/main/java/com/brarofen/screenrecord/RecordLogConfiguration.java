/*
 * Supplies the app's answers to LogConfiguration: a per-install id, a fixed channel as both first
 * and last source, the product and a profile name. The account, phone and email answers are null.
 */
package com.brarofen.screenrecord;

import android.content.Context;
import android.content.SharedPreferences;

import com.brarofen.logv3.manager.LogConfiguration;
import com.brarofen.logv3.model.ClientPackage;

import java.util.UUID;

/**
 * The app's log settings: an id made once per install, no account, the app's channel as source
 * and its profile name, which names the log database and the upload's profile.
 */
public class RecordLogConfiguration extends LogConfiguration
{
    private static final String PROFILE_NAME = "screenrecord";
    private static final String CHANNEL = "official";
    private static final String PREF_NAME = "record_log";
    private static final String PREF_KEY_UDID = "udid";

    private final Context context;

    public RecordLogConfiguration(Context context)
    {
        // Keeps the application context, so an activity passed in is not kept alive.
        this.context = context.getApplicationContext();
    }

    @Override
    protected String getUDID()
    {
        SharedPreferences preferences =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String udid = preferences.getString(PREF_KEY_UDID, null);
        // The first call makes a random UUID of 36 characters in 8-4-4-4-12 hex form, and later
        // calls read it back until the app data is cleared. apply writes to disk later, but the
        // next call already sees the value in memory.
        if (udid == null)
        {
            udid = UUID.randomUUID().toString();
            preferences.edit().putString(PREF_KEY_UDID, udid).apply();
        }
        return udid;
    }

    @Override
    protected String getUID()
    {
        return null;
    }

    @Override
    protected String getFirstSource()
    {
        return CHANNEL;
    }

    @Override
    protected String getLastSource()
    {
        return CHANNEL;
    }

    @Override
    protected ClientPackage.Product getProduct()
    {
        return ClientPackage.Product.SCREEN_RECORD;
    }

    @Override
    protected String getTelephone()
    {
        return null;
    }

    @Override
    protected String getEmail()
    {
        return null;
    }

    @Override
    protected String getProfileName()
    {
        // Used as a DatabaseLogStorage profile, this gives the file logv3_screenrecord.db.
        return PROFILE_NAME;
    }
}
