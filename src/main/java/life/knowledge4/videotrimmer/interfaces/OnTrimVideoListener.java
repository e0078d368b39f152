/*
 * Lets the trimmer's host hear when a trim begins, when its copy is written, and when the user
 * cancels.
 */
package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

/**
 * Callbacks of K4LVideoTrimmer. getResult is called off the main thread.
 */
public interface OnTrimVideoListener {

    void onStartTrim();

    /**
     * @param uri  the trimmed copy
     * @param time the copy's length in ms
     */
    void getResult(final Uri uri, int time);

    void cancelAction();
}
