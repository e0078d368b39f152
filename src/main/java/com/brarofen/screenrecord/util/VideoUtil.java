/*
 * Fills a FileInfo from a video's metadata and derives its orientation from the dimensions.
 */
package com.brarofen.screenrecord.util;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.brarofen.screenrecord.model.FileInfo;

import java.io.IOException;

public class VideoUtil {
    private static final String TAG = VideoUtil.class.getSimpleName();

    /**
     * Reads the video's width, height and length from its metadata. A file that cannot be read,
     * such as a recording that was cut off, leaves the fields it did not reach at 0.
     */
    public static void fillFileInfo(FileInfo info, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // A missing key makes the parse throw NumberFormatException, a RuntimeException;
            // fields set before the failure keep their values.
            info.duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            info.width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            info.height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (RuntimeException e) {
            Log.w(TAG, "no metadata in " + path, e);
        }
        try {
            // Released in its own try, so a failure here does not lose the values already read.
            retriever.release();
        } catch (IOException e) {
            Log.w(TAG, "release failed", e);
        }
        // Computed even after a failure: a 0 by 0 result gives false, as does a square video.
        info.isLandscape = info.width > info.height;
    }
}
