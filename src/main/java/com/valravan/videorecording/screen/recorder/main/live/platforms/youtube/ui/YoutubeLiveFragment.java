/*
 * Connects the YouTube live panel to the chat and viewer pollers that LiveManager provides. Text
 * typed into the ChatInputWindow goes to YouTubeChatPoller.sendMessage with this fragment as the
 * ResultCallback, and onResult or onError passes the outcome back to the window. The
 * Context-taking lifecycle hooks from BaseLiveFragment set when the pollers run. onAttach shows
 * the input window and starts chat, and onStart starts the viewer poller, plus chat while a
 * broadcast is live. onPause and onStop stop chat only when the fragment is no longer started or
 * attached and no broadcast is live. Each cast requires LiveManager to hold YouTube
 * implementations, or it throws ClassCastException.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.ui;

import android.content.Context;

import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.ChatItem;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.ResultCallback;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.BaseLiveFragment;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.chatinput.ChatInputWindow;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.chat.YouTubeChatPoller;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.live.YoutubeViewerPoller;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;

public class YoutubeLiveFragment extends BaseLiveFragment implements ResultCallback {

    /**
     * Sends typed text through the current chat service; if no service exists, the text is dropped
     * with no callback.
     */
    private ChatInputWindow.ChatInputListener statusListener = new ChatInputWindow.ChatInputListener() {
        @Override
        public void onInputClicked() {
        }

        @Override
        public void onSendText(String text) {
            YouTubeChatPoller service = (YouTubeChatPoller) LiveManager.getCommentService();
            if (service != null) {
                service.sendMessage(text, YoutubeLiveFragment.this);
            }
        }
    };

    /**
     * While not streaming, the input panel is hidden, so comments can be read but not sent.
     */
    @Override
    protected void onCommentsShown(boolean streaming) {
        LiveEventReporter.reportCommentsShow("YouTube");
        if (chatInputWindow != null) {
            chatInputWindow.setPanelHidden(!streaming);
        }
    }

    @Override
    protected void onShow() {
        // The flag is cleared before refresh, so a cover change causes only one refresh, not one
        // on every show.
        if (LiveSettings.getInstance().getLiveCoverFlag()) {
            LiveSettings.getInstance().setLiveCoverFlag(false);
            refresh();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The same window is kept across attaches and only its listener and visibility change.
        if (chatInputWindow == null) {
            chatInputWindow = new ChatInputWindow(context);
        }

        // The listener is set again on every attach because onPause clears it.
        chatInputWindow.setListener(statusListener);
        chatInputWindow.show();

        YouTubeChatPoller service = (YouTubeChatPoller) LiveManager.getCommentService();
        if (service != null) {
            service.start(this);
        }
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
        if (chatInputWindow != null && chatInputWindow.isShowing()) {
            chatInputWindow.dismiss();
            // The listener is cleared only when the window was showing; a hidden window keeps its
            // listener.
            chatInputWindow.setListener(null);
        }

        // Chat keeps polling while the fragment is still started, so a pause alone does not stop
        // it.
        if (!isStarted()) {
            YouTubeChatPoller service = (YouTubeChatPoller) LiveManager.getCommentService();
            if (service != null) {
                service.stop();
            }
        }
    }

    @Override
    public void onStart(Context context) {
        super.onStart(context);

        YoutubeViewerPoller dataProvider = (YoutubeViewerPoller) LiveManager.getDataProvider();
        if (dataProvider != null) {
            dataProvider.start(YoutubeLiveFragment.this);
        }

        // The chat poller starts only during a live broadcast; the viewer poller starts in every
        // case.
        if (LiveManager.isLiving()) {
            YouTubeChatPoller service = (YouTubeChatPoller) LiveManager.getCommentService();
            if (service != null) {
                service.start(YoutubeLiveFragment.this);
            }
        }
    }

    @Override
    public void onStop(Context context) {
        super.onStop(context);
        YoutubeViewerPoller dataProvider = (YoutubeViewerPoller) LiveManager.getDataProvider();
        if (dataProvider != null) {
            dataProvider.stop();
        }

        // Chat keeps running after a stop while the fragment is attached or a broadcast is live.
        if (!isAttached()) {
            if (!LiveManager.isLiving()) {
                YouTubeChatPoller service = (YouTubeChatPoller) LiveManager.getCommentService();
                if (service != null) {
                    service.stop();
                }
            }
        }
    }

    /**
     * Called by the chat service when a sent message succeeds.
     */
    @Override
    public void onResult(ChatItem o) {
        if (chatInputWindow != null) {
            chatInputWindow.onSendSuccess(o);
        }
    }

    /**
     * ext is passed to the window unchanged along with the exception.
     */
    @Override
    public void onError(int ext, Exception e) {
        if (chatInputWindow != null) {
            chatInputWindow.onSendFailed(ext, e);
        }
    }
}
