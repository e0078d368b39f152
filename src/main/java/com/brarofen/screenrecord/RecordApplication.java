/*
 * Sets up the app process: it keeps itself and one VideoRecorder in static fields, hands its
 * context to GlobalConfig, starts logging with RecordLogConfiguration and starts LogService.
 */
package com.brarofen.screenrecord;

import android.app.Application;
import android.content.Intent;

import com.brarofen.base.GlobalConfig;
import com.brarofen.logv3.manager.LogManager;
import com.brarofen.logv3.manager.LogService;
import com.brarofen.screenrecord.transition_control.VideoRecorder;

/**
 * Starts the logging library and holds the one recorder that ProxyActivity and ControlService
 * share.
 */
public class RecordApplication extends Application
{
    private static RecordApplication instance;
    private static VideoRecorder videoRecorder;

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        videoRecorder = new VideoRecorder(this);
        // setContext runs before LogManager.init and the service start, so code they reach through
        // GlobalConfig finds a context.
        GlobalConfig.setContext(this);
        LogManager.init(this, new RecordLogConfiguration(this));
        startService(new Intent(this, LogService.class));
    }

    public static RecordApplication getInstance()
    {
        // Null until Application.onCreate has run.
        return instance;
    }

    public static VideoRecorder getVideoRecorder()
    {
        return videoRecorder;
    }
}
