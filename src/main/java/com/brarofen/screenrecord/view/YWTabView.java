/*
 * Acts as its own tab adapter: setupWithViewPager hands itself to the walkr layout, which calls
 * buildTabView once for each page and selectTabView while paging. The titles come from the pager
 * adapter, so the pager needs its adapter before setup. Each tab's colour follows its selected
 * state through the main_tab_text colour state list.
 */
package com.brarofen.screenrecord.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarofen.screenrecord.R;
import com.caldazo.walkr.view.WalkrTabLayout;

/**
 * The main screen's tab row: one text tab per pager page, titled by the pager adapter, with the
 * walkr indicator under the selected one.
 */
public class YWTabView extends WalkrTabLayout implements WalkrTabLayout.TabAdapter {
    private ViewPager viewPager;
    /**
     * Index of the tab marked selected when the tabs are built: 0 by default, 1 after setPage2.
     */
    private int firstSelected = 0;

    public YWTabView(Context context) {
        super(context);
    }

    public YWTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called before setupWithViewPager: the tabs are built with the second one selected.
     */
    public void setPage2() {
        firstSelected = 1;
    }

    public void setupWithViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        setTabAdapter(this);
        setViewPager(viewPager);
    }

    @Override
    public View buildTabView(int position, ViewGroup parent) {
        TextView tabView = new TextView(getContext());
        // Zero width with weight 1 gives every tab an equal share of the row.
        tabView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        tabView.setGravity(Gravity.CENTER);
        tabView.setTextSize(16);
        tabView.setTextColor(getResources().getColorStateList(R.color.main_tab_text));
        tabView.setText(viewPager.getAdapter().getPageTitle(position));
        // Only the initial state; selectTabView takes over once paging reports.
        tabView.setSelected(position == firstSelected);
        return tabView;
    }

    /**
     * While paging, the tab the indicator is mostly under counts as selected.
     */
    @Override
    public void selectTabView(int position, float offset, ViewGroup parent) {
        // With position 0, offset 0.7 selects tab 1, while offset 0.5 exactly still selects tab 0.
        int selected = offset > 0.5f ? position + 1 : position;
        for (int i = 0; i < parent.getChildCount(); i++) {
            parent.getChildAt(i).setSelected(i == selected);
        }
    }
}
