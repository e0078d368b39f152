/*
 * Compares the free bytes on external storage with a 100 MiB floor of 104857600 bytes; having
 * exactly the floor counts as enough.
 */
package com.brarofen.screenrecord.util;

import android.os.Environment;
import android.os.StatFs;

public class FileUtil
{
    /**
     * The free space a recording needs at the least.
     */
    public static final long SMALLEST_FREE_BYTES = 100L * 1024 * 1024;

    public static boolean biggerThanSmallest()
    {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return statFs.getAvailableBytes() >= SMALLEST_FREE_BYTES;
    }
}
