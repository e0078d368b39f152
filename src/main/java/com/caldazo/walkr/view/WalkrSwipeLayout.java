/*
 * A FrameLayout that lets the user drag its content view down to dismiss it. show() looks up the
 * background, content and contentBg children, reads the touch slop and dismiss threshold, and
 * slides the content up from its own height while the background fades in. Downward drags are
 * taken from the child only when the optional ChildScrollStateGetter says the child cannot scroll.
 * The drag distance, measured from the kept downEvent, moves content and contentBg together and
 * fades the background. On release, a drag past the threshold plays the exit animation, and
 * anything shorter springs back; show() has to run before touches arrive, since touch handling
 * reads the fields it sets.
 */
package com.caldazo.walkr.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.caldazo.walkr.R;
import com.caldazo.walkr.util.ViewUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

public class WalkrSwipeLayout extends FrameLayout {

    /**
     * contentBg is always kept this many dp below content's translation, in setTargetTransY.
     */
    private static final int SWIPE_HEADER_DEFAULT_DP = 120;
    /**
     * A drag must pass this distance, in dp, for a release to dismiss; show() converts it to
     * pixels in threshold.
     */
    private static final int THRESHOLD_DEFAULT_DP = 100;

    private View background;
    private View content;
    private View contentBg;

    private ChildScrollStateGetter scrollStateGetter;
    private OnAnimListener onAnimListener;
    private TargetTranslateListener targetTransListener;
    /**
     * Copy of the touch that drag distances are measured from; only onInterceptTouchEvent assigns
     * it.
     */
    private MotionEvent downEvent;

    private int threshold;
    /**
     * Set for the whole exit animation so a second playOutAnim call during it is ignored; cleared
     * in onAnimationEnd.
     */
    private boolean isPlayingAnim;
    private float touchSlop;

    public WalkrSwipeLayout(Context context) {
        super(context);
    }

    public WalkrSwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WalkrSwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must be called after the children with these ids exist, because the lookups and the entry
     * animation need them; the slop and threshold are also only set here.
     */
    public void show() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        threshold = ViewUtils.dip2px(THRESHOLD_DEFAULT_DP, getContext());
        background = findViewById(R.id.swipe_background);
        content = findViewById(R.id.swipe_content);
        contentBg = findViewById(R.id.swipe_content_bg);
        playInAnim();
    }

    public void setScrollStateGetter(ChildScrollStateGetter getter) {
        this.scrollStateGetter = getter;
    }

    public void setTargetTransListener(TargetTranslateListener targetTransListener) {
        this.targetTransListener = targetTransListener;
    }

    public void setOnAnimListener(OnAnimListener listener) {
        this.onAnimListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        super.onInterceptTouchEvent(event);
        boolean intercepted = false;
        // While the child can still scroll, touches stay with it, so the drag only starts once the
        // child is at its edge; each such touch is kept as the drag's start.
        if (!isEnabled() || canChildScroll()) {
            downEvent = MotionEvent.obtain(event);
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Kept as a copy because the framework recycles the event passed in; later drag
                // distances are measured from this raw Y, or from the child's last scrolling touch.
                downEvent = MotionEvent.obtain(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (downEvent != null) {
                    // Only a downward move past the slop is intercepted, so upward moves stay with
                    // the child; e.g. slop 8, down at raw Y 300, move to 309 gives 9 > 8 and the
                    // drag starts.
                    if (event.getRawY() - downEvent.getRawY() > touchSlop) {
                        intercepted = true;
                    }
                }
                break;
            default:
                break;
        }
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled;
        if (!isEnabled() || canChildScroll()) {
            handled = false;
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Relies on downEvent kept by onInterceptTouchEvent.
                    if (event.getRawY() - downEvent.getRawY() > threshold) {
                        // For example, with threshold 200 px, releasing 250 px below downEvent
                        // plays the exit, while 150 px springs back.
                        playOutAnim();
                    } else {
                        playReverseAnim();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // dy is clamped to 0..content height, so the content never rises above its
                    // rest position or moves past its own height.
                    int maxDy = content.getHeight();
                    float dy = event.getRawY() - downEvent.getRawY();
                    if (dy < 0) {
                        dy = 0;
                    } else if (dy > maxDy) {
                        dy = maxDy;
                    }
                    if (background != null) {
                        // dy is never negative here, so with content height 800 and dy 200 the
                        // alpha is 1 - 0.25 = 0.75.
                        ViewCompat.setAlpha(background, 1 - Math.abs(dy / maxDy));
                    }
                    setTargetTransY(dy);
                    break;
                default:
                    break;
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Springs back from wherever the drag stopped to translation 0 and alpha 1 over 300 ms. The
     * start values are read once, so each frame scales the captured offset down; it is not guarded
     * by isPlayingAnim.
     */
    private void playReverseAnim() {
        final float startY = ViewCompat.getTranslationY(content);
        final float startAlpha = ViewCompat.getAlpha(background);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(300);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float percent = (float) animation.getAnimatedValue();
                setTargetTransY(startY * (1 - percent));
                ViewCompat.setAlpha(background, startAlpha + (1 - startAlpha) * percent);
            }
        });
        animator.start();
    }

    /**
     * Slides the content from its current offset to its full height and fades the background to 0
     * over 500 ms, then reports onOutAnimFinish.
     */
    public void playOutAnim() {
        if (isPlayingAnim) {
            return;
        }
        isPlayingAnim = true;
        final float startY = ViewCompat.getTranslationY(content);
        final float startAlpha = ViewCompat.getAlpha(background);
        ValueAnimator out = ValueAnimator.ofFloat(0f, 1f);
        out.setInterpolator(new DecelerateInterpolator());
        out.setDuration(500);
        out.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float percent = (float) animation.getAnimatedValue();
                // Height is read every frame; e.g. startY 200, height 800, percent 0.5 gives 200 +
                // 600 * 0.5 = 500.
                setTargetTransY(startY + (content.getHeight() - startY) * percent);
                ViewCompat.setAlpha(background, startAlpha * (1 - percent));
            }
        });
        out.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isPlayingAnim = false;
                if (onAnimListener != null) {
                    onAnimListener.onOutAnimFinish();
                }
            }
        });
        out.start();
    }

    /**
     * Entry animation over 700 ms: translation goes from content height down to 0 while background
     * alpha goes from 0 to 1, then onInAnimFinish is reported.
     */
    private void playInAnim() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(700);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float percent = (float) animation.getAnimatedValue();
                setTargetTransY(content.getHeight() * (1 - percent));
                ViewCompat.setAlpha(background, percent);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (onAnimListener != null) {
                    onAnimListener.onInAnimFinish();
                }
            }
        });
        animator.start();
    }

    /**
     * With no getter set, the child counts as never scrollable, so every drag can start at this
     * layout.
     */
    private boolean canChildScroll() {
        return scrollStateGetter != null && scrollStateGetter.canChildScroll(content);
    }

    /**
     * Every translation, from drags and from all three animations, passes through here, so
     * contentBg and the listener stay in step with content.
     */
    private void setTargetTransY(float transY) {
        ViewCompat.setTranslationY(content, transY);
        // E.g. at a density of 2, if dip2px scales by density, 120 dp is 240 px, so transY 100
        // puts contentBg at 340.
        ViewCompat.setTranslationY(contentBg, ViewUtils.dip2px(SWIPE_HEADER_DEFAULT_DP, getContext()) + transY);
        if (targetTransListener != null) {
            targetTransListener.onTranslate(transY);
        }
    }

    /**
     * Asked before each touch in both touch methods; true keeps the gesture with the child.
     */
    public interface ChildScrollStateGetter {
        boolean canChildScroll(View child);
    }

    public interface TargetTranslateListener {
        void onTranslate(float translateY);
    }

    /**
     * The spring-back animation reports to neither callback.
     */
    public interface OnAnimListener {
        void onInAnimFinish();

        void onOutAnimFinish();
    }

}
