/*
 * Simulates a share to the YouTube app while the home screen is paused, and checks what happens on
 * resume. The YouTube package is installed in the shadow package manager, the home activity is set
 * up, and the launches it makes on its own are drained. Each round then pauses home, reports the
 * share, resumes and idles 300 ms of fake time. The first round must start DialogActivity and set
 * the shown flag in LiveToolsPrefs. The second round repeats the same steps with the flag already
 * set and must start nothing.
 */
package com.valravan.videorecording.screen.recorder.main.scene.share2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.valravan.videorecording.screen.recorder.main.HomeActivity;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.DialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Back on the home screen from sharing a video to the YouTube app, the guide to subscribe to the
 * channel shows once.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribeGuideTest {

    @Test
    public void backFromSharingToYouTubeShowsTheSubscribeGuideOnce() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        // Installing a package under this name makes the YouTube app present to the code under
        // test.
        shadowOf(app.getPackageManager()).installPackage(youtube);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Drains every intent the home screen started during setup, so later reads of the queue
        // see only what the guide starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the home screen opened on its own
        }

        // The share is reported while home is paused, as when the user has left for the other app;
        // the guide is looked for on the following resume.
        home.pause();
        SubscribeGuide.notifyIfShareToYtb(app, "com.google.android.youtube");
        shadowOf(Looper.getMainLooper()).idle();
        home.resume();
        // 300 ms of fake time lets a delayed launch posted on resume run before the queue is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(DialogActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(LiveToolsPrefs.isYtbSubscribeGuideShown());

        home.pause();
        SubscribeGuide.notifyIfShareToYtb(app, "com.google.android.youtube");
        shadowOf(Looper.getMainLooper()).idle();
        home.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Same steps as the first round, and nothing is started this time.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
