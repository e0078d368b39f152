/*
 * Shows the outcome of an edit: it plays the video at the "path" argument in a VideoView and hosts
 * ShareSheetContentFragment for the same path. Its share button sends the file through the system
 * chooser. When the view is created it sets VideoActivity.RESULT_CHANGED on the host activity, so
 * the activity that started it can reload its list. Playback restarts from the path on every
 * resume, and the video container becomes visible half a second later.
 */
package com.brarofen.screenrecord.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.brarofen.logv3.model.ViewLogPackage;
import com.brarofen.screenrecord.R;
import com.brarofen.screenrecord.media.VideoPlayView;
import com.brarofen.screenrecord.model.FileInfo;
import com.brarofen.screenrecord.ui.activity.VideoActivity;
import com.brarofen.screenrecord.util.LogUtil;
import com.brarofen.screenrecord.util.Util;
import com.brarofen.screenrecord.util.VideoUtil;
import com.brarofen.screenrecord.view.YWTitleBar;

import java.io.File;

public class EditResultFragment extends Fragment{

    private View view;
    private VideoView videoPlayView;
    private String path;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_edit_result,container,false);
        // Stored once here; onResume reloads the video from it each time.
        path=getArguments().getString("path");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The changed result is set as soon as the view exists, whether or not anything is shared.
        getActivity().setResult(VideoActivity.RESULT_CHANGED);
        YWTitleBar titleBar= (YWTitleBar) view.findViewById(R.id.title_bar);
        titleBar.bindBackEvent(getActivity());
        titleBar.setTitleText(R.string.share);
        titleBar.setBackButtonDrawable(R.drawable.ic_close_nomal);

        videoPlayView= (VideoView) view.findViewById(R.id.stub_video_view);

        ShareSheetContentFragment shareSheetContentFragment=new ShareSheetContentFragment();
        Bundle bundle=new Bundle();
        // The share sheet gets the same path argument this fragment received.
        bundle.putString("path",getArguments().getString("path"));
        shareSheetContentFragment.setArguments(bundle);

        view.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share=new Intent(Intent.ACTION_SEND);
                share.setType("video/*");
                share.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(getArguments().getString("path"))));
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share,getString(R.string.share_to)));
                LogUtil.logClick(v,"UI", ViewLogPackage.Element.BUTTON, ViewLogPackage.Action.SHARE,"share" ,0);
            }
        });
        // Uses the activity's fragment manager, so R.id.fl_container is resolved in the activity's
        // view hierarchy and the sheet is replaced on every onViewCreated.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl_container,shareSheetContentFragment).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting the path again on each resume restarts playback from the beginning.
        videoPlayView.setVideoPath(path);
        videoPlayView.start();

        // The container stays in its layout-defined visibility until 500 ms after start, then
        // becomes visible.
        videoPlayView.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.findViewById(R.id.video_container).setVisibility(View.VISIBLE);
            }
        },500);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Fits a VideoPlayView to the file's aspect ratio. For a landscape 1920x1080 file on a 1080 px
     * wide screen, the width is 1080 and the height is (int)(1080/1920*1080) = 607. For portrait,
     * the width from dip2px is replaced: the height becomes the measured height, say 800, and a
     * 720x1280 file gets width (int)(800/1280*720) = 450.
     */
    private void setVideoSize(VideoPlayView videoPlayView){
        LinearLayout.LayoutParams p= (LinearLayout.LayoutParams) videoPlayView.getLayoutParams();
        FileInfo fileInfo=new FileInfo();
        fileInfo.path=path;
        VideoUtil.fillFileInfo(fileInfo,path);
        videoPlayView.measure(1,1);
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        int screenHeightPx = dm.heightPixels;
        int screenWidthPx = dm.widthPixels;

        if (fileInfo.isLandscape) {
            p.width = screenWidthPx;
        }else {
            p.width = Util.dip2px(getActivity(),200);
        }
        p.height= (int) (p.width*1.0f/fileInfo.width*fileInfo.height);

        if (!fileInfo.isLandscape){
            p.height=videoPlayView.getMeasuredHeight();
            p.width= (int) (p.height*1.0f/fileInfo.height*fileInfo.width);
        }
        Log.d("view","video play view height->"+p.height);
        Log.d("view","video play view width->"+p.width);
        videoPlayView.setLayoutParams(p);
    }
}
