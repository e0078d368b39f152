/*
 * A row of tab views tied to a ViewPager, with an indicator bar drawn under the selected tab.
 * setTabAdapter must come before setViewPager, which builds one tab view per page through the
 * adapter, makes each tab select its page on click, and takes the pager's page-change listener.
 * Pager scrolling updates selectedPosition and selectedOffset, lets the adapter restyle the tabs,
 * and redraws the indicator so it slides between neighbouring tabs. Pager events are forwarded to
 * viewPageChangeListener, because the pager's own listener slot is used here.
 */
package com.caldazo.walkr.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.caldazo.walkr.R;
import com.caldazo.walkr.util.ViewUtils;

public class WalkrTabLayout extends LinearLayout {
    private ViewPager viewPager;

    private ViewPager.OnPageChangeListener viewPageChangeListener;
    private TabAdapter tabAdapter;
    private Paint indicatorPaint;

    /**
     * The three indicator values come from XML attributes; an indicatorWidth of 0 makes the bar
     * span the whole tab.
     */
    private int indicatorHeight;
    private int indicatorWidth;
    private int indicatorColor;

    /**
     * Page the indicator is drawn from and the fraction of the way to the next page, taken from
     * the last scroll update.
     */
    private int selectedPosition = 0;
    private float selectedOffset = 0;

    public WalkrTabLayout(Context context) {
        this(context, null);
    }

    public WalkrTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStyle(context, attrs);
    }

    private void initStyle(Context context, AttributeSet attrs) {
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.WalkrTabLayout);
        indicatorHeight =
            attr.getDimensionPixelSize(R.styleable.WalkrTabLayout_indicator_height, 0);
        indicatorWidth = attr.getDimensionPixelSize(R.styleable.WalkrTabLayout_indicator_width, 0);
        indicatorColor = attr.getColor(R.styleable.WalkrTabLayout_indicator_color, 0);
        attr.recycle();

        indicatorPaint = new Paint();
        indicatorPaint.setColor(indicatorColor);
        // A LinearLayout skips onDraw when it has no background or divider.
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getWidth() is the width from the last layout, not the one just measured; e.g. width 1080
        // with 3 pages gives each tab 360 px.
        if (viewPager != null && viewPager.getAdapter().getCount() > 0) {
            int tabWidth = getWidth() / viewPager.getAdapter().getCount();
            for (int i = 0; i < getChildCount(); i++) {
                View tabView = getChildAt(i);
                ViewGroup.LayoutParams lp = tabView.getLayoutParams();
                lp.width = tabWidth;
                tabView.setLayoutParams(lp);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHeight();
        int childCount = getChildCount();
        if (childCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);
            // The bar is centred in the tab; e.g. tab 360 px and indicatorWidth 120 gives an inset
            // of 120 on each side.
            int inset = indicatorWidth == 0 ? 0 : (selectedTitle.getWidth() - indicatorWidth) / 2;
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            // Mid-swipe, the edges are blended toward the next tab; e.g. offset 0.25, left 0 and
            // next left 360 gives left 90.
            if (selectedOffset > 0f && selectedPosition < getChildCount() - 1) {
                View nextTitle = getChildAt(selectedPosition + 1);
                left = (int) (selectedOffset * nextTitle.getLeft() + (1 - selectedOffset) * left);
                right = (int) (selectedOffset * nextTitle.getRight() + (1 - selectedOffset) * right);
            }
            // The bar sits 3 dp above the bottom edge, with its top indicatorHeight above that.
            int border = ViewUtils.dip2px(3f, getContext());
            canvas.drawRect(left + inset, h - indicatorHeight - border, right - inset, h - border,
                indicatorPaint);
        }
    }

    /**
     * tabAdapter must already be set, and the pager must have an adapter; tabs are appended in
     * page order, so child index equals page index.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        if (viewPager != null) {
            this.viewPager.setOnPageChangeListener(new ViewPagerListener());
            PagerAdapter adapter = viewPager.getAdapter();
            TabClickListener tabListener = new TabClickListener();
            for (int i = 0; i < adapter.getCount(); i++) {
                View tabView = tabAdapter.buildTabView(i, this);
                tabView.setOnClickListener(tabListener);
                addView(tabView);
            }
        }
    }

    public void setViewPageChangeListener(ViewPager.OnPageChangeListener viewPageChangeListener) {
        this.viewPageChangeListener = viewPageChangeListener;
    }

    public void setTabAdapter(TabAdapter adapter) {
        this.tabAdapter = adapter;
    }

    /**
     * Finds the clicked tab's index by identity among the children and selects that page; the
     * pager's scroll updates then move the indicator.
     */
    private class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < getChildCount(); i++) {
                if (v == getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    break;
                }
            }
        }
    }

    /**
     * Holds the one place where the selection state changes, so the adapter's styling and the
     * drawn indicator always show the same position and offset.
     */
    private void scrollTab(int position, float offset) {
        tabAdapter.selectTabView(position, offset, this);
        selectedPosition = position;
        selectedOffset = offset;
        invalidate();
    }

    /**
     * buildTabView is called once per page in setViewPager; selectTabView is called on every
     * scroll update and idle selection.
     */
    public interface TabAdapter {
        View buildTabView(int position, ViewGroup parent);

        void selectTabView(int position, float offset, ViewGroup parent);
    }

    private class ViewPagerListener implements ViewPager.OnPageChangeListener {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            scrollTab(position, positionOffset);
            if (viewPageChangeListener != null) {
                viewPageChangeListener.onPageScrolled(position, positionOffset,
                    positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
            if (viewPageChangeListener != null) {
                viewPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only when the pager is idle is the indicator snapped here; while dragging or
            // settling, onPageScrolled keeps moving it, and snapping would make it jump mid-swipe.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                scrollTab(position, 0f);
            }
            if (viewPageChangeListener != null) {
                viewPageChangeListener.onPageSelected(position);
            }
        }
    }

}
