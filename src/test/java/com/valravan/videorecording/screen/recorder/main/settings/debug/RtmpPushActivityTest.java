/*
 * Runs the RTMP push debug screen with a shadow projection manager that grants capture. The test
 * types an address and key, taps start and waits for the permission prompt activity. It then
 * answers the prompt with a local broadcast carrying an OK result, after which the address input
 * hides. The client's URL is read by reflection, stop is tapped and the microphone released. The
 * @After hook zeroes the stored result code so that the next test must ask for capture again.
 */
package com.valravan.videorecording.screen.recorder.main.settings.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.live.rtmp.client.RtmpStreamInfo;
import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity.MultiCastCreateLiveActivityTest;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.AudioPermissionRequester;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.DuRecordPermissionPromptActivity;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.ScreenRecordPermissionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** The debug screen that pushes the screen to an RTMP server and stream key typed in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MultiCastCreateLiveActivityTest.GrantedProjectionManager.class)
public class RtmpPushActivityTest {

    /** The grant lasts as long as the process; the next test starts with none. */
    @After
    public void forgetCaptureGrant() {
        ReflectionHelpers.setStaticField(ScreenRecordPermissionManager.class, "resultCode", 0);
    }

    /**
     * Polls up to 200 times, draining the main looper and sleeping 25 ms each round, about 5
     * seconds in all. It then asserts the condition once more so that a timeout fails with a
     * message.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Start pushes to the server's address joined to the key, once the capture is allowed. */
    @Test
    public void pushesToTheTypedServerAndKeyOnceTheCaptureIsAllowed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Audio permission is granted up front, so the capture permission is the only one prompted
        // for.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RtmpPushActivity activity = Robolectric.buildActivity(RtmpPushActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText address = activity.findViewById(R.id.rtmp_server_input);
        address.setText("rtmp://127.0.0.1/live/");
        ((EditText) activity.findViewById(R.id.rtmp_secret_input)).setText("test-key");
        // The buttons row is the fourth child of the inputs' parent; its child 0 is start and
        // child 1 is stop. Any change to that layout order breaks these lookups.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) address.getParent()).getChildAt(3);

        buttons.getChildAt(0).performClick();
        // peek leaves the prompt intent queued for the check that follows.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(DuRecordPermissionPromptActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The broadcast carries RESULT_OK and an empty data intent under the keys the permission
        // flow reads, acting as the user's answer to the prompt.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.capturerecorder.receditor.screen.recorder.SCREEN_RECORD_PERMISSION")
                        .putExtra("result_code", Activity.RESULT_OK).putExtra("data", new Intent()));
        // The address input hides once pushing has begun, which shows that start went through.
        waitFor(() -> address.getVisibility() == View.GONE);
        // rtmpClient is a private field read by reflection. Its URL is the server text with the
        // key appended directly, so the typed address ends with a slash.
        RtmpStreamInfo stream = ReflectionHelpers.getField(activity, "rtmpClient");
        assertEquals("rtmp://127.0.0.1/live/test-key", stream.getUrl());

        // Stop ends the push before its encoder took the microphone, which the push had opened.
        buttons.getChildAt(1).performClick();
        // Releasing the recorder frees the microphone for later tests.
        AudioPermissionRequester.releaseRecorder();
    }
}
