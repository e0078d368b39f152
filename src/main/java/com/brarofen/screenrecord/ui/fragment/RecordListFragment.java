/*
 * Scans two folders on external storage into FileInfo entries. Each .mp4 gets its size and date
 * from the file, and its length and dimensions through VideoUtil. The entries are then sorted
 * newest first and swapped into the adapter. The scan runs on every onResume, so coming back from
 * the player or the editor shows the current files. A tap opens VideoActivity for a result through
 * the host activity, with autoplay on.
 */
package com.brarofen.screenrecord.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarofen.screenrecord.R;
import com.brarofen.screenrecord.model.FileInfo;
import com.brarofen.screenrecord.ui.activity.VideoActivity;
import com.brarofen.screenrecord.util.VideoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Records tab: the recordings in the ScreenRecord folder and the trimmed copies in its temp
 * folder, newest first. Tapping one plays it in VideoActivity.
 */
public class RecordListFragment extends Fragment {
    /**
     * Starts empty; only setData fills it.
     */
    private List<FileInfo> files = new ArrayList<>();
    private RecordAdapter adapter = new RecordAdapter();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_record_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = (ListView) view.findViewById(R.id.lv_record);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), VideoActivity.class);
                intent.putExtra("path", files.get(position).path);
                intent.putExtra("autoPlay", true);
                // Started through the activity so that MyRecordActivity gets RESULT_CHANGED back.
                getActivity().startActivityForResult(intent, VideoActivity.REQUEST_CODE);
            }
        });
    }

    /**
     * Each time the main screen comes back, the list shows the files as they are then: a trimmed
     * copy written after the save's refresh broadcast, no discarded recording.
     */
    @Override
    public void onResume() {
        super.onResume();
        setData();
    }

    /**
     * Reloads the list. Called before the view exists (the main fragment holds this instance from
     * the start), it does nothing: the list is loaded when the fragment resumes.
     */
    public void setData() {
        if (getView() == null) {
            return;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "ScreenRecord");
        List<FileInfo> list = new ArrayList<>();
        // The main folder is listed before temp, but the sort below decides the final order.
        addVideos(list, dir);
        addVideos(list, new File(dir, "temp"));
        // Newest first: if a was modified at 2000 ms and b at 1000 ms, Long.compare(1000, 2000) is
        // negative, so a comes before b.
        Collections.sort(list, new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo a, FileInfo b) {
                return Long.compare(b.lastModified, a.lastModified);
            }
        });
        // Swapped as a whole; the adapter reads files on each call, so notifyDataSetChanged shows
        // the new list.
        files = list;
        adapter.notifyDataSetChanged();
    }

    private void addVideos(List<FileInfo> list, File dir) {
        File[] children = dir.listFiles();
        // A folder that does not exist yet (nothing recorded) lists as null.
        if (children == null) {
            return;
        }
        for (File file : children) {
            // Only regular files ending in .mp4 are taken; the temp folder is a directory, so it
            // is skipped here and scanned by its own call.
            if (file.isFile() && file.getName().endsWith(".mp4")) {
                FileInfo info = new FileInfo();
                info.path = file.getAbsolutePath();
                info.name = file.getName();
                info.size = file.length();
                info.lastModified = file.lastModified();
                // Fills duration, width and height; a file that cannot be read is still listed,
                // with zeroes in those fields.
                VideoUtil.fillFileInfo(info, info.path);
                list.add(info);
            }
        }
    }

    private class RecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_record, parent, false);
            }
            FileInfo info = files.get(position);
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(info.name);
            ((TextView) convertView.findViewById(R.id.tv_duration)).setText(DateUtils.formatElapsedTime(info.duration / 1000));
            ((TextView) convertView.findViewById(R.id.tv_size)).setText(Formatter.formatFileSize(parent.getContext(), info.size));
            return convertView;
        }
    }
}
