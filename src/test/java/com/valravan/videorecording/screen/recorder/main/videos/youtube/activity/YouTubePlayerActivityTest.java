/*
 * Opens the YouTube player page through the app's VIEW_YOUTUBE_VIDEO action, with a watch address
 * and title and description extras. With Wi-Fi on and a package under the YouTube app's name
 * installed, the page shows the title and description, and its share control opens a dialog.
 * Without that package, the page hands the address on in another intent and finishes in onCreate.
 */
package com.valravan.videorecording.screen.recorder.main.videos.youtube.activity;

import static com.valravan.videorecording.screen.recorder.main.videos.OnlineVideosTestSupport.onWifi;
import static com.valravan.videorecording.screen.recorder.main.videos.OnlineVideosTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class YouTubePlayerActivityTest {

    /**
     * setClass targets the activity directly, so no intent resolution is involved, while the
     * action, data and extras stay for the page to read.
     */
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
        // The package is installed before the activity is built, so the page finds the app when it
        // starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(youtube);

        YouTubePlayerActivity activity = Robolectric.buildActivity(YouTubePlayerActivity.class, video())
                .setup().get();
        assertEquals("Summer cup", ((TextView) activity.findViewById(R.id.youtube_video_title)).getText().toString());
        assertEquals("Final round", ((TextView) activity.findViewById(R.id.youtube_video_desc)).getText().toString());

        // The test keeps idling the main looper until the share dialog has been shown.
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
        // The page finishes in onCreate when the YouTube app is absent.
        assertTrue(activity.isFinishing());
        // The handed-on intent's data is the same watch address the page was opened with.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.youtube.com/watch?v=abc123", opened.getDataString());
    }
}
