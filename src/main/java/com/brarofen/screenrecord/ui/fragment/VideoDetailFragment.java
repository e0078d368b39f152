/*
 * Reads its path, start position and autoplay flag from the arguments when the view is created. It
 * gives the player a MediaController and seeks before the optional start. isPlaying and
 * getCurrentPosition read the player directly, so they work only once the view exists.
 */
package com.brarofen.screenrecord.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.brarofen.screenrecord.R;
import com.brarofen.screenrecord.media.VideoPlayView;
import com.brarofen.screenrecord.view.YWTitleBar;

/**
 * Plays the "path" argument from "pos" (seconds), at once when "autoPlay" is true, and reports
 * the playing state and position that VideoActivity carries across a rotation.
 */
public class VideoDetailFragment extends Fragment {
    private VideoPlayView videoPlayView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        YWTitleBar titleBar = (YWTitleBar) view.findViewById(R.id.title_bar);
        // The title bar's back button acts on the host activity.
        titleBar.bindBackEvent(getActivity());
        titleBar.setTitleText(R.string.video_play);

        videoPlayView = (VideoPlayView) view.findViewById(R.id.video_view);
        videoPlayView.setMediaController(new MediaController(getActivity()));
        videoPlayView.setVideoPath(getArguments().getString("path"));
        // pos is in seconds and the player in milliseconds, so 2.5 becomes 2500; a missing pos
        // reads as 0 and playback starts at the beginning.
        videoPlayView.seekTo((int) (getArguments().getFloat("pos") * 1000));
        if (getArguments().getBoolean("autoPlay")) {
            videoPlayView.start();
        }
    }

    public boolean isPlaying() {
        return videoPlayView.isPlaying();
    }

    /**
     * The playing position in seconds.
     */
    public float getCurrentPosition() {
        // For example, 2500 ms gives 2.5, the same unit as the pos argument.
        return videoPlayView.getCurrentPosition() / 1000f;
    }
}
