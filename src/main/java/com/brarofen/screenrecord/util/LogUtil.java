/*
 * Wraps the logv3 logger so that a tagged click is logged in one call.
 */
package com.brarofen.screenrecord.util;

import android.view.View;

import com.brarofen.logv3.manager.LogManager;
import com.brarofen.logv3.model.ViewLogPackage;

public class LogUtil
{
    /**
     * Tags the view with its module and view package, then logs a click on it. Must run on the UI
     * thread.
     */
    public static void logClick(View view, String module, ViewLogPackage.Element element,
                                ViewLogPackage.Action action, String name, long value)
    {
        // setModuleTag returns the logger, so both tags are on the view before logClick reads it.
        LogManager.getLogger().setModuleTag(view, module)
                .setViewPackageTag(view, element, action, name, value);
        LogManager.getLogger().logClick(view);
    }
}
