/*
 * Queries the package manager once each time the view is created, using the same send intent that
 * is used later, so every row is an activity that accepts that type. A tap rebuilds the intent,
 * attaches the file, and addresses the chosen activity by package and class name, so no system
 * chooser is shown.
 */
package com.brarofen.screenrecord.ui.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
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

import java.io.File;
import java.util.List;

/**
 * Lists the apps that take a video (ACTION_SEND, video/*); tapping one sends the file at "path"
 * straight to it.
 */
public class ShareSheetContentFragment extends Fragment
{
    /**
     * Set in onCreateView before the adapter is attached; the adapter and the click listener both
     * index into it by position.
     */
    private List<ResolveInfo> apps;

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_share_sheet, container, false);
        // Final, so the anonymous adapter can use it for icons and labels.
        final PackageManager packageManager = getActivity().getPackageManager();
        // Flags 0 adds no extra filtering; an empty result leaves the list with no rows.
        apps = packageManager.queryIntentActivities(buildShareIntent(), 0);
        ListView listView = (ListView) view.findViewById(R.id.share_app_list);
        listView.setAdapter(new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return apps.size();
            }

            @Override
            public Object getItem(int position)
            {
                return apps.get(position);
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                if (convertView == null)
                {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_app, parent, false);
                }
                ResolveInfo app = apps.get(position);
                ((ImageView) convertView.findViewById(R.id.share_app_icon)).setImageDrawable(app.loadIcon(packageManager));
                ((TextView) convertView.findViewById(R.id.share_app_name)).setText(app.loadLabel(packageManager));
                return convertView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ResolveInfo app = apps.get(position);
                // A fresh intent on each tap, so the extras and target of an earlier tap do not
                // carry over.
                Intent share = buildShareIntent();
                // The path is read from the fragment's arguments at tap time and passed as a file
                // Uri in EXTRA_STREAM.
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getArguments().getString("path"))));
                // setClassName makes the intent explicit, so it goes straight to the tapped app.
                share.setClassName(app.activityInfo.packageName, app.activityInfo.name);
                // NEW_TASK opens the target in its own task; GRANT_READ_URI_PERMISSION lets the
                // receiver read the stream Uri.
                share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(share);
            }
        });
        return view;
    }

    /**
     * Static and shared by the query and the send, so both always use the same action and type.
     */
    private static Intent buildShareIntent()
    {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/*");
        return share;
    }
}
