/*
 * Holds one handle's position as a mutable fraction, along with the fixed handle width in pixels;
 * the range bar reads and sets the value while dragging.
 */
package life.knowledge4.videotrimmer.view;

import android.content.Context;

/**
 * One handle of the range bar. Its value is a fraction (0..1) of the video's length.
 */
public class Thumb {

    /**
     * Width of a handle in px; the bar's track runs between the two handles' outer widths.
     */
    public static final int WIDTH = 30;

    private float value;

    public Thumb(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    /**
     * Rounds to the nearest pixel: 20 dp at density 2.0 gives 40.
     */
    public static int dip2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
