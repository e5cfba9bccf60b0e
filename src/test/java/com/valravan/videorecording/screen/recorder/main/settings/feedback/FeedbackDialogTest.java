/*
 * Checks feedback against a StubServer whose NotifyService records what it receives. Before each
 * test the server starts, its address goes into the backend host property, and ServerConfig is
 * configured; after each test the property is cleared and the server stopped. One test sends
 * through the dialog and polls until the message arrives. The other stops the server and submits
 * directly, then starts a fresh server and calls trySendPending twice to show that the kept
 * message is sent once.
 */
package com.valravan.videorecording.screen.recorder.main.settings.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.config.ServerConfig;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.stubs.server.NotifyService;
import com.valravan.videorecording.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Feedback: what the user writes reaches the feedback service; what can't be sent is kept and sent
 * when the service answers again.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogTest {

    private StubServer stub;
    /**
     * Replaced each time startService runs, so assertions always read the newest server's record.
     */
    private NotifyService service;

    @Before
    public void startServer() throws Exception {
        startService();
        ServerConfig.configure(RuntimeEnvironment.getApplication());
    }

    private void startService() throws Exception {
        stub = new StubServer();
        service = new NotifyService(stub);
        // startServer returns the address the property is set to, so a second startService points
        // the property at the new server.
        System.setProperty(BackendHost.PROPERTY, stub.startServer());
    }

    @After
    public void stopServer() {
        System.clearProperty(BackendHost.PROPERTY);
        stub.stop();
    }

    @Test
    public void sentFeedbackReachesTheService() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FeedbackDialog dialog = new FeedbackDialog(activity);
        dialog.setSource("settings");
        dialog.show();
        ((EditText) dialog.findViewById(R.id.input_editor)).setText("The brush lags");
        dialog.findViewById(R.id.send_btn).performClick();

        // The send completes asynchronously, so this polls for about 2 seconds (100 × 20 ms),
        // idling the main looper so that posted results run.
        for (int i = 0; i < 100 && service.getFeedback().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, service.getFeedback().size());
        // startsWith is used because the message may carry more text after what the user typed.
        assertTrue(service.getFeedback().get(0).getString("message").startsWith("The brush lags"));
        // The app's version as its manifest gives it, name and code.
        assertEquals("1.7.2.3_96", service.getFeedback().get(0).getString("version"));
        // After a successful send the dialog has closed.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void feedbackThatCannotBeSentIsKeptUntilTheServiceAnswers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        stub.stop();
        // With the server down, submitFeedback returns false and the message is kept.
        assertFalse(FeedbackUtils.submitFeedback(app, "app", "1.0_1", "sent while offline"));

        // A new server and service are started, so only what reaches the new service is counted.
        startService();
        FeedbackUtils.trySendPending(app);
        // The service holds the message right after the call, with no polling, so trySendPending
        // sends before it returns.
        assertEquals(1, service.getFeedback().size());
        assertEquals("sent while offline", service.getFeedback().get(0).getString("message"));
        // Once sent, the kept copy is gone.
        FeedbackUtils.trySendPending(app);
        // A second attempt adds nothing, which shows the kept copy was removed after sending.
        assertEquals(1, service.getFeedback().size());
    }
}
