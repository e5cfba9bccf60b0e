/*
 * Tests the live overlay that LiveManager hands out for the selected platform. The first test
 * drives the Facebook overlay's comment and info windows directly and feeds it a chat item from a
 * background thread. The second sends a chat message on a YouTube live, against a local StubServer
 * that the backend host property points to. Views are found by searching every window the shadow
 * window manager holds, because the overlay adds its windows there and not to an activity. Each
 * test ends with LiveManager released; the YouTube test also signs out and clears the property,
 * since both outlast a test.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.ChatItem;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.floating.LiveFloatingMenu;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeTestSupport;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.BroadcastSettings;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.screenrecorder.base.util.storage.StorageTestSupport;
import com.valravan.videorecording.stubs.server.BackendService;
import com.valravan.videorecording.stubs.server.StubServer;
import com.valravan.videorecording.stubs.server.YouTubeLiveChatService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BaseLiveFragmentTest {

    /**
     * Releases the selected platform after every test, pass or fail, so its overlay windows don't
     * carry over into the next one.
     */
    @After
    public void tearDown() {
        LiveManager.release(RuntimeEnvironment.getApplication());
    }

    /**
     * The live overlay of the chosen platform opens its comment box and live info window on
     * request, takes the pollers' reports from their threads, and closes everything when the
     * platform is released.
     */
    @Test
    public void overlayFollowsOpenCloseAndRelease() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        LiveManager.selectPlatform(LiveManager.Platform.FACEBOOK);
        BaseLiveFragment overlay = LiveManager.getUiController();

        overlay.openComments(app);
        overlay.showLiveInfo(app);
        assertTrue(overlay.isCommentsOpen());
        assertTrue(overlay.commentWindow.isShowing());
        assertTrue(overlay.historyPanel.isShowing());
        assertTrue(overlay.floatingMenu.isShowing());

        ChatItem item = new ChatItem();
        item.name = "viewer";
        item.message = "hello";
        // onMessages is called from a plain thread, as the pollers call it. join waits for that
        // thread, and idle then runs whatever it posted to the main looper, after which the list
        // holds exactly one item.
        Thread poller = new Thread(() -> overlay.onMessages(Collections.singletonList(item)));
        poller.start();
        poller.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, commentList(app).getAdapter().getItemCount());

        overlay.closeComments(app);
        assertFalse(overlay.isCommentsOpen());
        assertFalse(overlay.commentWindow.isShowing());
        // Closing the comments leaves the floating menu showing; only the platform's release hides
        // it.
        assertTrue(overlay.floatingMenu.isShowing());

        // Kept in a local so the menu can still be checked after the release.
        LiveFloatingMenu liveInfo = overlay.floatingMenu;
        LiveManager.release(app);
        assertFalse(liveInfo.isShowing());
    }

    /**
     * The chat input of a YouTube live's comments: what the streamer types is sent to the live
     * chat, the input empties, and the chat read back shows it in the comment list.
     */
    @Test
    public void chatInputSendsToTheLiveChat() throws Exception {
        // One server answers both the backend and the YouTube chat calls; startServer returns the
        // base URL that the app then uses as its backend host.
        StubServer server = new StubServer();
        new BackendService(server);
        new YouTubeLiveChatService(server);
        System.setProperty(BackendHost.PROPERTY, server.startServer());
        try {
            YouTubeTestSupport.onWifi();
            YouTubeTestSupport.signIn();
            Application app = RuntimeEnvironment.getApplication();
            // The live's cover files go to the device's storage.
            StorageTestSupport.mount();
            LiveManager.selectPlatform(LiveManager.Platform.YOUTUBE);
            // The created live's chat, kept where the create task puts its id.
            ((BroadcastSettings) LiveManager.getPlatformApi()).setPrivacy("chat-1");
            // Opening the comments adds the windows that hold the input field and the send button.
            LiveManager.getUiController().openComments(app);

            EditText input = (EditText) windowView(app, R.id.panel_add_comment_et);
            input.setText("hello live");
            // Sending goes through background threads, so waitFor pumps the main looper until the
            // input is cleared and the chat read back shows one item.
            windowView(app, R.id.panel_send_icon).performClick();
            YouTubeTestSupport.waitFor(() -> input.getText().length() == 0
                    && commentList(app).getAdapter().getItemCount() == 1);
        } finally {
            LiveManager.release(RuntimeEnvironment.getApplication());
            // The sign-in lives as long as the process; later tests start signed out.
            YouTubeLoginManager.getInstance(RuntimeEnvironment.getApplication()).logout();
            // Cleared before the server stops, so no later test points at a closed server.
            System.clearProperty(BackendHost.PROPERTY);
            server.stop();
        }
    }

    /** The live comment list, found among the windows the overlay added. */
    private static RecyclerView commentList(Context context) {
        return (RecyclerView) windowView(context, R.id.live_display_comment_recycler_view);
    }

    /** A view of a window that the overlay added over the screen. */
    private static View windowView(Context context, int id) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Searches the views that the shadow window manager recorded as added; the first window
        // that holds the id wins.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            View view = window.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        // Fails with the id's number when no window holds it, for example after the comment window
        // has closed.
        throw new AssertionError("no window shows " + id);
    }
}
