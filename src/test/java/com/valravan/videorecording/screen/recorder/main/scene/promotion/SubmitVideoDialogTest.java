/*
 * Checks that a failed promotion submission surfaces as a network error toast, using a local stub
 * server whose upload route always answers HTTP 500. Each test gets its own server: the @Before
 * method starts it and points the backend host property at it, and the @After method undoes both.
 * The test fills the dialog's text field, taps the positive button, waits for a toast, then checks
 * that no newer dialog replaced the input one and that the toast carries the network error string.
 */
package com.valravan.videorecording.screen.recorder.main.scene.promotion;

import static com.valravan.videorecording.screen.recorder.main.videos.OnlineVideosTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Submitting a YouTube link to a promotion, as the promotion page's submit button does. */
@RunWith(RobolectricTestRunner.class)
public class SubmitVideoDialogTest {

    private StubServer server;

    @Before
    public void startBackend() throws Exception {
        server = new StubServer();
        // Every GET on this path throws HttpError, so the stub answers 500 and the dialog's
        // request fails.
        server.route("GET", "/api.recorder.example/portal/upload.do", r -> {
            throw new StubServer.HttpError(500, "Internal Error");
        });
        // The address returned by startServer becomes the backend host, and it must be set before
        // the dialog sends anything.
        System.setProperty(BackendHost.PROPERTY, server.startServer());
    }

    @After
    public void stopBackend() {
        // The property is cleared before the server stops, so no later code reads the address of a
        // stopped server.
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    /** A submission that the server fails shows no success but a network error. */
    @Test
    public void aFailedUploadShowsAnErrorAndNoSuccess() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new SubmitVideoDialog().submit(activity, "Summer cup", 7, "", "en");
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.durec_promotion_submit_dialog_edittext)).setText("https://youtu.be/abc123");

        input.findViewById(R.id.pos_btn).performClick();
        // The reply comes back off the main thread, so the test polls until a toast exists instead
        // of asserting at once.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // If the latest dialog is still the input one, no dialog was opened after the failure.
        assertSame(input, ShadowDialog.getLatestDialog());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.durec_toast_msg);
        assertEquals(activity.getString(R.string.durec_network_error), toast.getText().toString());
    }
}
