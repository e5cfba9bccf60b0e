/*
 * Drives the overlay windows through lifecycle-like hooks that openComments, closeComments,
 * showLiveInfo and hideLiveInfo call in pairs, guarded by the attached and started flags so each
 * hook runs once per opening. ensureCreated runs onCreate lazily before either half opens, and
 * resetLiveViews clears it together with the window fields, so the next live builds new windows.
 * Subclasses override the hooks, createPanel and the setPlatform methods.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.ui;

import android.content.Context;
import android.view.View;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.ChatItem;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.IntervalCallback;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.IntervalPoller;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.PollCallback;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.chatinput.ChatInputWindow;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.chatinput.LiveCommentBoxWindow;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.chatinput.LivePanelWindow;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.chatinput.SinglePlatformHistoricalPanel;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.floating.LiveFloatingMenu;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

import java.util.List;

/**
 * The overlay of one live platform: the comments (comment box and its history panel) and the live
 * info window (audience and comment counts). LiveManager holds one per platform; the float window,
 * the tools dialogs and the live session open and close its parts. Comments follow onAttach, onResume
 * when opened and onPause, onDetach when closed; the live info follows onStart and onStop. The
 * platform's comment and viewer pollers report to it through PollCallback and IntervalCallback, from
 * their poll threads, so the windows are updated on the main thread.
 */
public abstract class BaseLiveFragment implements LiveManager.PlatformChangeListener, PollCallback, IntervalCallback {

    /**
     * Fetched in onCreate, so it is null until comments or live info are first opened.
     */
    protected LiveSettings settings;
    protected LiveFloatingMenu floatingMenu;
    protected LiveCommentBoxWindow commentWindow;
    protected LivePanelWindow historyPanel;
    protected ChatInputWindow chatInputWindow;
    private boolean created;
    private boolean attached;
    private boolean started;
    /**
     * The last orientation given to setPortrait; windows built later are laid out with it, and
     * resetLiveViews leaves it as it is.
     */
    private boolean portrait = true;

    /**
     * Called when the user opens (true) or closes the comment history.
     */
    protected abstract void onCommentsShown(boolean shown);

    /**
     * Called each time the live info window is shown.
     */
    protected abstract void onShow();

    /**
     * The history panel beside the comment box; a single platform shows one comment count.
     */
    protected LivePanelWindow createPanel(Context context) {
        return new SinglePlatformHistoricalPanel(context);
    }

    /**
     * Reached only through ensureCreated, so it runs once per cycle between resets.
     */
    public void onCreate(Context context) {
        settings = LiveManager.getPlatformSettings();
    }

    public void onAttach(Context context) {
        // Windows are kept across close and reopen, so comments already shown come back; only
        // resetLiveViews leads to a new one.
        if (commentWindow == null) {
            commentWindow = new LiveCommentBoxWindow(context);
        }
        commentWindow.setBottomAligned(portrait);
        commentWindow.show();
        commentWindow.showPrompt();
        if (historyPanel == null) {
            historyPanel = createPanel(context);
        }
        // dismiss() drops the toggle listener, so it is set on every attach.
        historyPanel.setToggleListener(expanded -> {
            if (commentWindow != null) {
                commentWindow.setHistoryVisible(expanded, null);
            }
            onCommentsShown(expanded);
        });
        historyPanel.show();
    }

    public void onResume(Context context) {
    }

    public void onPause(Context context) {
    }

    /**
     * Dismisses in the reverse order of onAttach; the fields stay set, so the next onAttach reuses
     * the same windows.
     */
    public void onDetach(Context context) {
        if (historyPanel != null) {
            historyPanel.dismiss();
        }
        if (commentWindow != null) {
            commentWindow.dismiss();
        }
    }

    public void onStart(Context context) {
        if (floatingMenu == null) {
            // Built on the first start after creation or a reset and kept while hidden, so the
            // counts it shows survive hiding.
            floatingMenu = new LiveFloatingMenu(context);
        }
        floatingMenu.setPortrait(portrait);
        floatingMenu.show();
    }

    public void onStop(Context context) {
        if (floatingMenu != null) {
            floatingMenu.dismiss();
        }
    }

    /**
     * The live info window changed its visibility or size, so windows placed beside it move.
     */
    public void onVisibilityChanged(boolean visible) {
    }

    /**
     * resetLiveViews clears created, so the next opening after a reset fetches the settings again.
     */
    private void ensureCreated(Context context) {
        if (!created) {
            created = true;
            onCreate(context);
        }
    }

    public void openComments(Context context) {
        ensureCreated(context);
        // The flag is set before the hooks run, so a call made from inside them does not attach
        // twice.
        if (!attached) {
            attached = true;
            onAttach(context);
            onResume(context);
        }
    }

    public void closeComments(Context context) {
        if (attached) {
            attached = false;
            onPause(context);
            onDetach(context);
        }
    }

    public boolean isCommentsOpen() {
        return attached;
    }

    public void showLiveInfo(Context context) {
        ensureCreated(context);
        if (!started) {
            started = true;
            onStart(context);
        }
        // onShow runs on every call, even when the live info was already started.
        onShow();
    }

    public void hideLiveInfo(Context context) {
        if (started) {
            started = false;
            onStop(context);
        }
    }

    /**
     * Shows or hides the comment count of the live info window.
     */
    public void setCommentsVisibility(int visibility) {
        if (floatingMenu != null) {
            floatingMenu.setCommentVisibility(visibility);
            // Nothing happens until showLiveInfo has built the menu; only then is the visibility
            // change passed on.
            onVisibilityChanged(visibility == View.VISIBLE);
        }
    }

    protected boolean isAttached() {
        return attached;
    }

    protected boolean isStarted() {
        return started;
    }

    /**
     * Comment polling is paused with the comments unless this says to keep it going.
     */
    protected boolean shouldKeepPolling() {
        return false;
    }

    /**
     * Polls the platform's viewer data again at once, after its live settings changed.
     */
    protected void refresh() {
        // Does nothing when LiveManager gives no data provider.
        IntervalPoller dataProvider = LiveManager.getDataProvider();
        if (dataProvider != null) {
            dataProvider.refresh();
        }
    }

    public void setPortrait(boolean portrait) {
        // Stored first so windows built later pick up the orientation; the chat input window is
        // told whether it is now landscape.
        this.portrait = portrait;
        if (floatingMenu != null) {
            floatingMenu.setPortrait(portrait);
        }
        if (commentWindow != null) {
            commentWindow.setBottomAligned(portrait);
        }
        if (historyPanel != null) {
            historyPanel.setPortrait(portrait);
        }
        if (chatInputWindow != null) {
            chatInputWindow.onOrientationChanged(!portrait);
        }
    }

    /**
     * A live ended: every window of it is closed.
     */
    public void dismissLiveViews(Context context) {
        // Comments close before live info, each only if open, so a second call does nothing more.
        closeComments(context);
        hideLiveInfo(context);
    }

    /**
     * Drops the windows of the ended live, so the next one starts with empty comments and counts.
     */
    public void resetLiveViews(Context context) {
        // onReset dismisses first, since after this the fields no longer reach the old windows;
        // the attached and started flags are left alone because dismissLiveViews has already
        // cleared them.
        floatingMenu = null;
        commentWindow = null;
        historyPanel = null;
        chatInputWindow = null;
        created = false;
    }

    @Override
    public void onReset() {
        // The listener call brings no context of its own, so the application context is used for
        // both steps.
        Context context = DuRecorderApplication.getAppContext();
        dismissLiveViews(context);
        resetLiveViews(context);
    }

    /**
     * The comment count of a platform (1 YouTube, 2 Facebook, 3 Twitch).
     */
    public void setPlatformCommentCount(int value, int platform) {
        // The platform argument is ignored here; this panel holds a single count.
        if (historyPanel != null) {
            historyPanel.setCommentCount(value);
        }
    }

    /**
     * The audience count of a platform.
     */
    public void setPlatformAudienceCount(int count, int platform) {
        if (floatingMenu != null) {
            floatingMenu.setAudienceCount(count);
        }
    }

    /**
     * The live status of a platform; only several platforms at once show it.
     */
    public void setPlatformStatus(int status, int platform) {
    }

    @Override
    public void onMessages(List<ChatItem> list) {
        // Poll callbacks arrive on the poll threads; each hands its work to the UI thread and
        // checks the window there, because a reset may have dropped it in between.
        ThreadUtils.runOnUiThread(() -> {
            if (commentWindow != null) {
                commentWindow.addMessages(list);
            }
        });
    }

    @Override
    public void onCommentTotal(int count) {
        ThreadUtils.runOnUiThread(() -> {
            if (floatingMenu != null) {
                floatingMenu.setCommentCount(count);
            }
        });
    }

    @Override
    public void onCommentCount(int count, int platform) {
        // Goes through the overridable setter on the UI thread, so an override runs there too and
        // gets the platform.
        ThreadUtils.runOnUiThread(() -> setPlatformCommentCount(count, platform));
    }

    @Override
    public void onAudienceCount(int count, int platform) {
        ThreadUtils.runOnUiThread(() -> setPlatformAudienceCount(count, platform));
    }

    @Override
    public void onPlatformStatus(int status, int platform) {
        ThreadUtils.runOnUiThread(() -> setPlatformStatus(status, platform));
    }
}
