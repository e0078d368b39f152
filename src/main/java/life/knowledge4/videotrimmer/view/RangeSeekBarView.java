/*
 * A view that draws two handles with shading outside them and turns drags into handle values
 * between 0 and 1. A press picks the nearer handle and remembers where on it the finger landed.
 * Moves and the release then place that handle, clamped by moveThumb, and report its value as
 * onSeek or onSeekStop. Values are fractions of the track, converted to x by getThumbX, so a value
 * keeps its relative spot at any width.
 */
package life.knowledge4.videotrimmer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import life.knowledge4.videotrimmer.R;

/**
 * The strip with the start (index 0) and end (index 1) handles. The track runs from Thumb.WIDTH
 * to width - Thumb.WIDTH; the start handle is drawn left of its x, the end handle right of it.
 */
public class RangeSeekBarView extends View {

    /**
     * index is 0 for the start handle and 1 for the end; value is the clamped fraction.
     */
    public interface OnRangeSeekBarListener {
        void onSeek(int index, float value);

        void onSeekStop(int index, float value);
    }

    private final Thumb[] thumbs = {new Thumb(0), new Thumb(1)};
    /**
     * The most the end value may exceed the start value. The default of 1 sets no limit inside the
     * track.
     */
    private float maxSpan = 1;
    /**
     * The handle being dragged, or -1 between gestures, so move or up events without a press do
     * nothing.
     */
    private int current = -1;
    /**
     * Finger x minus the handle's x at the press, kept so the handle does not jump under the
     * finger.
     */
    private float grabOffset;
    private OnRangeSeekBarListener listener;
    private final Paint thumbPaint = new Paint();
    private final Paint shadowPaint = new Paint();

    public RangeSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setColor(ContextCompat.getColor(context, R.color.trimmer_thumb));
        shadowPaint.setColor(ContextCompat.getColor(context, R.color.trimmer_shadow));
    }

    public void setOnRangeSeekBarListener(OnRangeSeekBarListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the widest span the handles may hold (a fraction of the length) and puts them on
     * 0 and that span.
     */
    public void setMaxSpan(float maxSpan) {
        this.maxSpan = maxSpan;
        thumbs[0].setValue(0);
        // A span above 1, as when the maximum is longer than the video, still puts the end handle
        // at 1.
        thumbs[1].setValue(Math.min(1, maxSpan));
        invalidate();
    }

    public float getValue(int index) {
        return thumbs[index].getValue();
    }

    /**
     * The x of a handle's inner edge, in this view's pixels.
     */
    public int getThumbX(int index) {
        // For example, width 660 gives a 600 px track, so value 0.5 lands at 30 + 300 = 330.
        return (int) (Thumb.WIDTH + thumbs[index].getValue() * (getWidth() - Thumb.WIDTH * 2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getThumbX(0);
        int right = getThumbX(1);
        // The shading runs from the track's start to the start handle and from the end handle to
        // the track's end. At values 0 and 1 the handles sit in the outer margins.
        canvas.drawRect(Thumb.WIDTH, 0, left, getHeight(), shadowPaint);
        canvas.drawRect(right, 0, getWidth() - Thumb.WIDTH, getHeight(), shadowPaint);
        canvas.drawRect(left - Thumb.WIDTH, 0, left, getHeight(), thumbPaint);
        canvas.drawRect(right, 0, right + Thumb.WIDTH, getHeight(), thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer handle's middle takes the drag.
                float toStart = Math.abs(x - (getThumbX(0) - Thumb.WIDTH / 2));
                float toEnd = Math.abs(x - (getThumbX(1) + Thumb.WIDTH / 2));
                // Ties go to the start handle.
                current = toStart <= toEnd ? 0 : 1;
                grabOffset = x - getThumbX(current);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (current >= 0) {
                    moveThumb(x - grabOffset);
                    // Each move reports the clamped value, not the raw finger position.
                    listener.onSeek(current, thumbs[current].getValue());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (current >= 0) {
                    moveThumb(x - grabOffset);
                    listener.onSeekStop(current, thumbs[current].getValue());
                    // Clearing current ends the drag, so later moves without a new press are
                    // ignored.
                    current = -1;
                }
                return true;
        }
        // Other actions are left unconsumed.
        return false;
    }

    /**
     * Keeps the start before the end and the two no further apart than the max span.
     */
    private void moveThumb(float thumbX) {
        // Turns an x back into a fraction, the inverse of getThumbX: on a 600 px track, x 180
        // gives (180 - 30) / 600 = 0.25.
        float value = (thumbX - Thumb.WIDTH) / (getWidth() - Thumb.WIDTH * 2);
        float start = thumbs[0].getValue();
        float end = thumbs[1].getValue();
        if (current == 0) {
            // The start stays at or above 0, may not pass the end, and may not lie more than
            // maxSpan before it. With end 0.8 and maxSpan 0.25, a start dragged to 0.1 stops at
            // 0.55.
            value = Math.max(value, Math.max(0, end - maxSpan));
            value = Math.min(value, end);
        } else {
            // Likewise the end stays between the start and start + maxSpan, capped at 1.
            value = Math.min(value, Math.min(1, start + maxSpan));
            value = Math.max(value, start);
        }
        thumbs[current].setValue(value);
        invalidate();
    }
}
