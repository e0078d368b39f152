/*
 * Trims the video at the "path" argument with K4LVideoTrimmer, capping the length at
 * VideoInfo.VIDEO_MAX_LENGTH and writing output under ScreenRecord/temp on external storage. Save
 * asks the trimmer to save and broadcasts a list refresh to MyRecordActivity's receiver. The
 * trimmer callbacks show a waiting dialog when trimming starts and switch the host to its result
 * fragment when it finishes. On cancel they delete the source file and ask the host to show its
 * main fragment. The callbacks cast the host activity to EditVideoActivity and to GameView, so the
 * fragment works only in an activity that is both.
 */
package com.brarofen.screenrecord.ui.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarofen.screenrecord.R;
import com.brarofen.screenrecord.model.VideoInfo;
import com.brarofen.screenrecord.ui.activity.EditVideoActivity;
import com.brarofen.screenrecord.ui.activity.MyRecordActivity;
import com.brarofen.screenrecord.ui.interfaces.GameView;

import java.io.File;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class EditVideoFragment extends Fragment
{
    private View view;
    private View btnSave,btnClose;
    private String path;
    private K4LVideoTrimmer videoTrimmer;
    private AlertDialog dialog;

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The path serves both as the trimmer's source URI and as the file deleted on cancel.
        path=getArguments().getString("path");
        Log.d("video","path->"+path);
        view = inflater.inflate(R.layout.fragment_edit_video,container,false);
        // The dialog is built before initViews, because the trim listener installed there shows
        // and dismisses it.
        createDialog();
        initViews();
        setHasOptionsMenu(true);
        return view;
    }

    private void createDialog()
    {
        dialog = new AlertDialog.Builder(getActivity(), R.style.YWDialog).setView(R.layout.dialog_waiting).create();
    }

    private void initViews()
    {
        btnClose = view.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Close defers to the activity's back handling, not to the trimmer's cancel.
                getActivity().onBackPressed();

            }
        });

        btnSave = view.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The refresh broadcast goes out as soon as onSaveClicked returns, independent of
                // the trim callbacks below.
                videoTrimmer.onSaveClicked();
                Intent intent=new Intent();
                intent.setAction(MyRecordActivity.ACTION_MAIN_UI);
                intent.putExtra(MyRecordActivity.BROADCAST_ACTION,MyRecordActivity.BROADCAST_ACTION_REFRESH);
                getActivity().sendBroadcast(intent);
            }
        });

        videoTrimmer = (K4LVideoTrimmer) view.findViewById(R.id.ve);
        Log.d("file","file path->"+path);
        // Uri.parse on a bare file path yields a URI with no scheme, only a path.
        videoTrimmer.setVideoURI(Uri.parse(path));
        videoTrimmer.setMaxDuration(VideoInfo.VIDEO_MAX_LENGTH);
        // Output goes to ScreenRecord/temp/ under the root of external storage.
        videoTrimmer.setDestinationPath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ScreenRecord/temp/");
        videoTrimmer.setOnTrimVideoListener(new OnTrimVideoListener()
        {
            @Override
            public void onStartTrim()
            {
                // runOnUiThread runs the code directly when already on the main thread and posts
                // it otherwise, so the dialog is only touched on the main thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                });
            }

            @Override
            public void getResult(Uri uri, int time)
            {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((EditVideoActivity)getActivity()).showEditResultFragment();
                        // Dismissed only after the host has been asked to show the result
                        // fragment.
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void cancelAction()
            {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cancelling deletes the source file at path, and the result of delete is
                        // not checked, before the host shows its main fragment.
                        new File(path).delete();
                        ((GameView)getActivity()).showMainFragment();
                    }
                });

            }
        });
    }
}
