/*
 * Checks the usage-stats app op for this app's own uid and package; any mode other than
 * MODE_ALLOWED, such as default or ignored, counts as not granted.
 */
package com.brarofen.screenrecord.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

public class PermissionUtil
{
    /**
     * Whether the usage-stats app op is allowed for this package.
     */
    public static boolean usageAccessGranted(Context context)
    {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
