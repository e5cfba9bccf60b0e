package com.valravan.videorecording.screen.recorder.main.videos.youtube.activity;

import static com.valravan.videorecording.screen.recorder.main.videos.OnlineVideosTestSupport.onWifi;
import static com.valravan.videorecording.screen.recorder.main.videos.OnlineVideosTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;
import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.videos.youtube.player.DuYouTubePlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YouTubePlayerActivityTest {

    private static Intent video() {
        return new Intent("com.screenshot.REC.screen.recorder.free.durecorder.VIEW_YOUTUBE_VIDEO",
                Uri.parse("https://www.youtube.com/watch?v=abc123"))
                .setClass(RuntimeEnvironment.getApplication(), YouTubePlayerActivity.class)
                .putExtra("title", "Summer cup").putExtra("description", "Final round");
    }

    /** A video opens in the player page with its title and text, and its share control acts. */
    @Test
    public void opensTheVideoAndSharesIt() throws Exception {
        onWifi();
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(youtube);

        YouTubePlayerActivity activity = Robolectric.buildActivity(YouTubePlayerActivity.class, video())
                .setup().get();
        assertEquals("Summer cup", ((TextView) activity.findViewById(R.id.youtube_video_title)).getText().toString());
        assertEquals("Final round", ((TextView) activity.findViewById(R.id.youtube_video_desc)).getText().toString());

        activity.findViewById(R.id.youtube_video_share).performClick();
        // The share targets are looked up off the main thread, then the dialog opens.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    /** Without the YouTube app the video is handed on by its address and the page closes. */
    @Test
    public void withoutTheYouTubeAppTheAddressIsOpened() {
        // Android runs neither onStart nor onResume for an activity that finishes in onCreate.
        YouTubePlayerActivity activity = Robolectric.buildActivity(YouTubePlayerActivity.class, video())
                .create().get();
        assertTrue(activity.isFinishing());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.youtube.com/watch?v=abc123", opened.getDataString());
    }

    /** The player's play/pause toggle pauses a playing video and plays a paused one. */
    @Test
    public void playPauseTogglePausesAPlayingVideoAndPlaysAPausedOne() {
        List<String> calls = new ArrayList<>();
        boolean[] playing = {true};
        // The stand-in library hands out no player, so the view gets one that notes play (c) and pause (b).
        YouTubePlayer youtube = (YouTubePlayer) Proxy.newProxyInstance(YouTubePlayer.class.getClassLoader(),
                new Class<?>[]{YouTubePlayer.class}, (proxy, method, args) -> {
                    if (args == null && method.getReturnType() == void.class) calls.add(method.getName());
                    return method.getName().equals("d") ? playing[0] : method.getReturnType() == int.class ? 0 : null;
                });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DuYouTubePlayer view = new DuYouTubePlayer(activity) {{ setOnClickListener(playPauseClickListener); }};
        view.a(null, youtube, false);

        view.performClick();
        playing[0] = false;
        view.performClick();
        assertEquals(Arrays.asList("b", "c"), calls);
    }
}
