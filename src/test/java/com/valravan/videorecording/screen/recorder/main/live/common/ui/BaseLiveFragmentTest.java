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

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.ChatItem;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.floating.LiveFloatingMenu;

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
        Thread poller = new Thread(() -> overlay.onMessages(Collections.singletonList(item)));
        poller.start();
        poller.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, commentList(app).getAdapter().getItemCount());

        overlay.closeComments(app);
        assertFalse(overlay.isCommentsOpen());
        assertFalse(overlay.commentWindow.isShowing());
        assertTrue(overlay.floatingMenu.isShowing());

        LiveFloatingMenu liveInfo = overlay.floatingMenu;
        LiveManager.release(app);
        assertFalse(liveInfo.isShowing());
    }

    /** The live comment list, found among the windows the overlay added. */
    private static RecyclerView commentList(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            RecyclerView list = window.findViewById(R.id.live_display_comment_recycler_view);
            if (list != null) {
                return list;
            }
        }
        throw new AssertionError("no comment window");
    }
}
