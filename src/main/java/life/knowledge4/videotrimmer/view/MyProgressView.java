/*
 * Draws a vertical playhead marker over a strip of video frames. A caller passes a progress
 * fraction and two pixel limits to setProgress, which stores them and requests a redraw. onMeasure
 * saves the view width, and onDraw maps the fraction onto that width inside a Thumb.WIDTH inset on
 * each side. The result is clamped to the limits and painted as a white bar with a dark outline.
 */
package life.knowledge4.videotrimmer.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import life.knowledge4.videotrimmer.R;

public class MyProgressView extends View {

    private final String TAG = MyProgressView.class.getSimpleName();

    private Paint paint = new Paint();
    private Paint strokePaint = new Paint();
    /**
     * Fraction along the track: in onDraw 0 maps to Thumb.WIDTH and 1 maps to mViewWidth minus
     * Thumb.WIDTH.
     */
    private float progress;
    private int mViewWidth;
    private int mProgressViewHeight;

    /**
     * Pixel bounds for the marker's x. With both left at 0, onDraw clamps x to 0 and so draws
     * nothing until setProgress supplies real limits.
     */
    private int limitLeft = 0;
    private int limitRight = 0;

    @TargetApi(21)
    public MyProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public MyProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MyProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyProgressView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Lets onDraw run for this view.
        setWillNotDraw(false);
        mProgressViewHeight = (int) getContext().getResources().getDimension(R.dimen.frames_video_height);
        setFocusable(false);
        // The listener returns false, so it does not consume touches and the view's own touch
        // handling still receives them.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        paint.setColor(0xFFFFFFFF);
        paint.setShadowLayer(5, 5, 5, 0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.stroke_black));
        strokePaint.setStrokeWidth(Thumb.dip2px(getContext(), 2));
    }

    /**
     * Stores the values and calls invalidate, so the marker is drawn at the new place on the next
     * frame.
     */
    public void setProgress(float progress, int limitLeft, int limitRight) {
        this.progress = progress;
        this.limitLeft = limitLeft;
        this.limitRight = limitRight;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int minW = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        mViewWidth = resolveSizeAndState(minW, widthMeasureSpec, 1);
        int minH = getPaddingBottom() + getPaddingTop() + mProgressViewHeight;
        // Adds 20dp of extra height, the top margin onDraw works with, so the outline and shadow
        // above and below the strip are not clipped.
        int viewHeight = resolveSizeAndState(minH, heightMeasureSpec, 1) + Thumb.dip2px(getContext(), 20);
        setMeasuredDimension(mViewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The x position is the fraction scaled across the width minus both thumb insets, then
        // shifted right by one inset. For example, width 1000 and progress 0.5 give 0.5 * (1000 -
        // 2W) + W = 500, whatever W is.
        int x = (int) (progress * (mViewWidth - Thumb.WIDTH * 2) + Thumb.WIDTH);
        int topMargin = Thumb.dip2px(getContext(), 20);
        if (x < limitLeft) {
            x = limitLeft;
        }
        if (x > limitRight) {
            x = limitRight;
        }

        // An x of 0 draws nothing, which is the case whenever the limits clamp x to 0.
        if (x != 0) {
            // Fills a 3dp-wide bar, starting half the top margin down and running the strip
            // height.
            canvas.drawRect(x, topMargin / 2, x + Thumb.dip2px(getContext(), 3), mProgressViewHeight + topMargin / 2, paint);
            // The outline extends 1dp past the bar on each side and 2dp above and below it.
            canvas.drawRect(x - Thumb.dip2px(getContext(), 1), topMargin / 2 - Thumb.dip2px(getContext(), 2),
                    x + Thumb.dip2px(getContext(), 4), mProgressViewHeight + topMargin / 2 + Thumb.dip2px(getContext(), 2), strokePaint);
        }
    }
}
