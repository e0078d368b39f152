/*
 * Runs a first-run guide: a four-page pager with three inflated guide pages and a blank TextView
 * last. A page transformer slides and fades marked child views. A scroll listener grows and
 * shrinks indicator dots, and fades the whole guide on the last swipe. Selecting the blank page
 * hands over to the host's permission screen, and so does the skip button; both casts require a
 * MyRecordActivity host.
 */
package com.brarofen.screenrecord.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarofen.screenrecord.R;
import com.brarofen.screenrecord.ui.activity.MyRecordActivity;

import java.util.ArrayList;
import java.util.List;

public class GuideFragment extends Fragment {
    private View view;
    private TextView tvSkip;
    private WelcomePagerAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept in a field because initWelcomePages and the OnPageChanged constructor look up child
        // views through it, so it must be set before initWelcomePages runs.
        view = inflater.inflate(R.layout.fragement_guide, container, false);
        tvSkip = (TextView) view.findViewById(R.id.tv_skip);
        tvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MyRecordActivity) getActivity()).showRequestPermission();
            }
        });
        initWelcomePages();
        return view;
    }


    private void initWelcomePages() {
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.vp);
        List<View> data = new ArrayList<>();
        // Each page is inflated once, and the adapter reuses these same View objects whenever the
        // pager shows a page again.
        data.add(LayoutInflater.from(getActivity()).inflate(R.layout.guide_page_0, null));
        data.add(LayoutInflater.from(getActivity()).inflate(R.layout.guide_page_1, null));
        data.add(LayoutInflater.from(getActivity()).inflate(R.layout.guide_page_2, null));
        // Blank last page: selecting it leaves the guide
        data.add(new TextView(getActivity()));
        adapter = new WelcomePagerAdapter(data);
        viewPager.setAdapter(adapter);
        ParallaxPagerTransformer parallaxPagerTransformer = new ParallaxPagerTransformer();
        parallaxPagerTransformer.setParallaxIds(R.id.guide_component_sub);
        parallaxPagerTransformer.setAlphaIds(R.id.guide_component_sub, R.id.frame_guide_component_text,R.id.guide_component_main);
        viewPager.setPageTransformer(false, parallaxPagerTransformer);
        // The listener is built only here, after view is set, because its constructor looks up the
        // dot views in that layout.
        viewPager.addOnPageChangeListener(new OnPageChanged());
    }

    /**
     * Only pages strictly between positions -1 and 1 are changed; a page at or beyond them keeps
     * the last values set on it.
     */
    public class ParallaxPagerTransformer implements ViewPager.PageTransformer {

        private int[] parallaxIds;

        private int[] alphaIds;

        /**
         * With speed at -1 the translation works out to width times position: a 400 px view on a
         * page at position 0.5 moves 200 px further in the direction the page is already offset.
         */
        private float speed = -1.0f;

        public void setParallaxIds(int... parallaxIds) {
            this.parallaxIds = parallaxIds;
        }

        public void setAlphaIds(int... alphaIds) {
            this.alphaIds = alphaIds;
        }

        @Override
        public void transformPage(View page, float position) {
            if(position > -1 && position < 1)
            {
                parallaxViews(page, position);
                alphaViews(page, position);
            }
        }

        private void alphaViews(View page, float position) {
            // Both id arrays must be set before the first transform; ids not found on a page are
            // skipped.
            for(int id : alphaIds)
            {
                View view = page.findViewById(id);
                if(view != null)
                {
                    // Fades twice as fast as the page moves: alpha 1 at center, 0.5 at position
                    // 0.25, 0 at 0.5.
                    view.setAlpha(1 - 2 * Math.abs(position));
                }
            }
        }

        private void parallaxViews(View page, float position) {
            for(int id : parallaxIds)
            {
                View view = page.findViewById(id);
                if(view != null)
                {
                    int width = view.getWidth();
                    view.setTranslationX(-(width * position * speed)) ;
                }
            }

        }
    }

    private class OnPageChanged implements ViewPager.OnPageChangeListener {
        /**
         * Three nested layers for the second page's indicator and two for the third's, all found
         * in the fragment's root layout.
         */
        private View ivPage2Dot, ivPage3Dot, ivPage2DotMid,ivPage2DotInner,ivPage3DotInner;
        OnPageChanged() {
            ivDots = new TextView[3];
            ivDots[0] = (TextView) view.findViewById(R.id.dot_1);
            ivDots[1] = (TextView) view.findViewById(R.id.dot_2);
            ivDots[2] = (TextView) view.findViewById(R.id.dot_3);
            ivPage2Dot = view.findViewById(R.id.ic_dian_outer);
            ivPage3Dot = view.findViewById(R.id.ic_dian_1);
            ivPage2DotInner = view.findViewById(R.id.ic_dian_inner);
            ivPage2DotMid = view.findViewById(R.id.ic_dian_mid);
            ivPage3DotInner = view.findViewById(R.id.ic_dian_2);
        }

        private TextView[] ivDots;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Second half of the swipe from page 0 to 1: outer, mid and inner layers start growing
            // at offsets 0.5, 0.6 and 0.7 and all reach 1 at offset 1; at 0.8 they are 0.6, 0.5
            // and about 0.33. The clamps hold a layer at zero until its start offset.
            if (position == 0 && positionOffset >= 0.5f) {
                float scale = positionOffset * 2 - 1;
                Log.d("090", scale + "..");
                ivPage2Dot.setScaleX(scale);
                ivPage2Dot.setScaleY(scale);

                scale = (float) (2.5 * (positionOffset - 0.6));
                if (scale <= 0)
                    scale = 0;
                ivPage2DotMid.setScaleX(scale);
                ivPage2DotMid.setScaleY(scale);

                scale = (float) (3.3333333333333335 * (positionOffset - 0.7));
                if (scale <= 0)
                    scale = 0;
                ivPage2DotInner.setScaleX(scale);
                ivPage2DotInner.setScaleY(scale);
                hidePage3Dot();
            } else if (position == 1 && positionOffset <= 0.5f) {
                float scale = -2 * positionOffset + 1;
                Log.d("090", scale + "..");
                ivPage2Dot.setScaleX(scale);
                ivPage2Dot.setScaleY(scale);

                scale = (float) (-2.5 * (positionOffset - 0.4));
                if (scale <= 0)
                    scale = 0;
                ivPage2DotMid.setScaleX(scale);
                ivPage2DotMid.setScaleY(scale);

                scale = (float) (-3.3333333333333335 * (positionOffset - 0.3));
                if (scale <= 0)
                    scale = 0;
                ivPage2DotInner.setScaleX(scale);
                ivPage2DotInner.setScaleY(scale);
                hidePage3Dot();
            } else if (position == 1 && positionOffset >= 0.5f) {
                float scale = positionOffset * 2 - 1;
                Log.d("090", scale + "..");
                ivPage3Dot.setScaleX(scale);
                ivPage3Dot.setScaleY(scale);

                scale = (float) (3.3333333333333335 * (positionOffset - 0.7));
                if (scale <= 0)
                    scale = 0;
                ivPage3DotInner.setScaleX(scale);
                ivPage3DotInner.setScaleY(scale);
                hidePage2Dot();
            } else if (position == 2 && positionOffset <= 0.5f) {
                float scale = -2 * positionOffset + 1;
                Log.d("090", scale + "..");
                ivPage3Dot.setScaleX(scale);
                ivPage3Dot.setScaleY(scale);
                hidePage2Dot();
                scale = (float) (-3.3333333333333335 * (positionOffset - 0.3));
                if (scale <= 0)
                    scale = 0;
                ivPage3DotInner.setScaleX(scale);
                ivPage3DotInner.setScaleY(scale);
                view.setAlpha(scale);
            } else if (position != 2) {
                hideAllDots();
            }
        }

        void hideAllDots() {
            hidePage2Dot();
            hidePage3Dot();
        }

        private void hidePage3Dot() {
            ivPage3Dot.setScaleX(0);
            ivPage3Dot.setScaleY(0);
        }

        void hidePage2Dot() {
            ivPage2Dot.setScaleX(0);
            ivPage2Dot.setScaleY(0);
        }


        @Override
        public void onPageSelected(final int position) {
            // Index 3 is the blank page; for pages 0 to 2 only the matching dot is enabled, and
            // page 2 shows the completion label.
            if (position >= 3) {
                ((MyRecordActivity) getActivity()).showRequestPermission();
            } else {
                for (TextView iv : ivDots) {
                    iv.setEnabled(false);
                }
                ivDots[position].setEnabled(true);
                tvSkip.setText(position != 2 ? R.string.skip : R.string.complete);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * instantiateItem returns the page view itself as its key, so isViewFromObject compares
     * identity, and destroyItem detaches that view so it can be added again.
     */
    public class WelcomePagerAdapter extends PagerAdapter {
        List<View> data;

        WelcomePagerAdapter(List<View> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(data.get(position));
            return data.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(data.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }


    }
}
