/*
 * Builds the list from a launcher-intent query sorted by label and keeps it in apps. The inner
 * adapter reads apps on every call, so replacing the list and calling notifyDataSetChanged
 * refreshes the rows. A tap launches the chosen app and then ProxyActivity, which runs over it.
 */
package com.brarofen.screenrecord.ui.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarofen.screenrecord.R;
import com.brarofen.screenrecord.ui.activity.ProxyActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Home tab: the installed apps a launcher shows. Tapping one opens it and starts a recording over
 * it.
 */
public class HomeFragment extends Fragment {
    /**
     * Starts empty, so the adapter shows no rows until setAppListData loads the query result.
     */
    private List<ResolveInfo> apps = new ArrayList<>();
    private AppAdapter adapter = new AppAdapter();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = (ListView) view.findViewById(R.id.lv_app);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openApp(apps.get(position));
            }
        });
        // Loads the list now that getView no longer returns null.
        setAppListData();
    }

    /**
     * Reloads the app list. Called before the view exists (the main fragment holds this instance
     * from the start), it does nothing: the list is loaded when the view is created.
     */
    public void setAppListData() {
        if (getView() == null) {
            return;
        }
        PackageManager pm = getActivity().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // ACTION_MAIN with CATEGORY_LAUNCHER matches the activities a launcher shows, one entry
        // for each launchable activity.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        // Sorted by the label each entry shows, looked up through the package manager.
        Collections.sort(list, new ResolveInfo.DisplayNameComparator(pm));
        // The whole list is replaced rather than edited, and then the adapter is told to redraw.
        apps = list;
        adapter.notifyDataSetChanged();
    }

    /**
     * The app comes up first; ProxyActivity then asks for screen capture and starts the recording
     * (not "outside", so it starts it itself after a second).
     */
    private void openApp(ResolveInfo info) {
        // The default launch intent of the tapped entry's package.
        Intent launch = getActivity().getPackageManager().getLaunchIntentForPackage(info.activityInfo.packageName);
        startActivity(launch);
        // ProxyActivity is started second, so it comes after the launched app.
        startActivity(new Intent(getActivity(), ProxyActivity.class));
    }

    private class AppAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated only when there is no recycled row to reuse; icon and label are set
                // every time, because a reused row shows another app.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false);
            }
            ResolveInfo info = apps.get(position);
            PackageManager pm = parent.getContext().getPackageManager();
            ((ImageView) convertView.findViewById(R.id.iv_icon)).setImageDrawable(info.loadIcon(pm));
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(info.loadLabel(pm));
            return convertView;
        }
    }
}
