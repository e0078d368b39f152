/*
 * Checks that VideoActivity plays the given file from a start position and keeps path, autoplay
 * and position when the screen rotates.
 */
package com.brarofen.screenrecord.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.brarofen.screenrecord.R;
import com.brarofen.screenrecord.ui.activity.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String PATH = "/sdcard/ScreenRecord/a.mp4";

    @Test
    public void playsFromPosAndRotationRestartsWithPathStateAndPosition() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("path", PATH).putExtra("autoPlay", true).putExtra("pos", 12.5f);
        ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        VideoView video = (VideoView) c.get().findViewById(R.id.video_view);
        assertEquals(PATH, shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(12500, video.getCurrentPosition());

        // Switching to landscape and delivering the change finishes this instance and starts a new
        // VideoActivity with the same three extras.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        assertTrue(c.get().isFinishing());
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PATH, next.getStringExtra("path"));
        assertTrue(next.getBooleanExtra("autoPlay", false));
        assertEquals(12.5f, next.getFloatExtra("pos", 0f), 0f);
    }
}
