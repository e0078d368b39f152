/*
 * Builds the main screen: a two-tab pager holding a HomeFragment and a RecordListFragment, plus a
 * settings button that opens PreferenceActivity. A "page" string argument, when present, opens the
 * second tab. The child fragments are created with this object, and the public methods forward
 * refresh calls to those instances.
 */
package com.brarofen.screenrecord.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brarofen.screenrecord.R;
import com.brarofen.screenrecord.RecordApplication;
import com.brarofen.screenrecord.ui.activity.PreferenceActivity;
import com.brarofen.screenrecord.view.YWTabView;

public class MainFragment extends Fragment {
    private View mView;
    private ViewPager mViewPager;
    /**
     * The adapter returns these same instances, so setAppListData and setRecordListData reach the
     * fragments it serves; array order is tab order and matches tabTitles.
     */
    private Fragment[] fragments = new Fragment[]{new HomeFragment(), new RecordListFragment()};
    private YWTabView tabLayout;
    /**
     * Resolved at construction through RecordApplication.getInstance(), so the application
     * instance must exist before this fragment is created.
     */
    private String[] tabTitles = new String[]{
            RecordApplication.getInstance().getString(R.string.title_guide)
            ,
            RecordApplication.getInstance().getString(R.string.title_my_record)
    };
    private ImageView ivSetting;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_main, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewPager = (ViewPager) mView.findViewById(R.id.vp);
        mViewPager.setAdapter(new MyPagerAdapter(getChildFragmentManager()));
        tabLayout = (YWTabView) mView.findViewById(R.id.tab);
        // getArguments() must return a bundle; any non-null "page" value selects the second tab,
        // and setPage2 runs before setupWithViewPager binds the tabs to the pager.
        if(getArguments().getString("page")!=null)
            tabLayout.setPage2();
        tabLayout.setupWithViewPager(mViewPager);
        mViewPager.setCurrentItem(getArguments().getString("page") == null ? 0 : 1);
        ivSetting = (ImageView) view.findViewById(R.id.btn_setting);
        ivSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), PreferenceActivity.class));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setAppListData() {
         ((HomeFragment) fragments[0]).setAppListData();
    }

    /**
     * Does nothing if called before onViewCreated has set up the pager.
     */
    public void toPage2() {
       if(mViewPager!=null){
           mViewPager.setCurrentItem(1);
       }
    }
    public void setRecordListData() {
        ((RecordListFragment) fragments[1]).setData();
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return super.isViewFromObject(view, object);
        }
    }


}
