/*
 * Facebook live presenter. It prepares the broadcast through a LiveShareController, passes
 * failures on to registered LiveStateListeners and sends stats events. fetchLiveInfo creates the
 * controller once and gives it a listener. On success that listener calls onFetchSuccess. Each
 * failure callback notifies the listeners, calls onFetchFailed and logs a fail event with a
 * reason. An invalid token also logs out and starts a new login. When the live ends, the viewer
 * and comment totals are read from the pollers before they are disposed, and the result screen
 * opens with them. Stream quality comes from the saved resolution name.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.stream;

import android.content.Context;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.account.facebook.FacebookLoginManager;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.StateListener;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseApiRequest;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.LiveCategory;
import com.valravan.videorecording.screen.recorder.main.live.platforms.base.LivePlatformPresenter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.activity.FacebookCreateLiveActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.activity.FacebookLiveResultActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookJsonUtils;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookPrefs;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.chat.FacebookChatPoller;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookAccount;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookNamedAudience;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request.LiveShareController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.target.LiveToolsDialog;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.target.ViewerCountPoller;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.LivePublisher;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FacebookLiveStreamer extends LivePlatformPresenter {

    private FacebookLiveSession liveSession;
    private Set<LiveStateListener> listeners;
    /**
     * Created lazily in fetchLiveInfo; the release methods check for null because they can run
     * before any fetch.
     */
    protected LiveShareController liveManager;

    public FacebookLiveStreamer(FacebookLiveSession liveSession) {
        super(liveSession);
        this.liveSession = liveSession;
        // A set over a ConcurrentHashMap lets a listener be added or removed while the loops below
        // iterate, without ConcurrentModificationException.
        listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
    }

    @Override
    public void fetchLiveInfo() {
        if (liveManager == null) {
            liveManager = new LiveShareController(liveSession);
        }
        // The listener is set on every call, even when an existing controller is reused.
        liveManager.setListener(new LiveShareController.Listener() {
            @Override
            public void onStarted() {
                // The live video is created and shared: streaming can start. The token-invalid
                // path below starts the login flow.
                onFetchSuccess();
            }

            @Override
            public void onAccessTokenInvalid() {
                Logger.info("fbstrm", "onNeedLogin");
                // Listeners hear about the login need first; then the current session is cleared
                // before the new login starts.
                for (LiveStateListener listener : listeners) {
                    listener.onNeedLogin();
                }

                FacebookLoginManager.getInstance().logout(false);
                FacebookLoginManager.getInstance().login(new StateListener() {
                    @Override
                    public void onStart() {
                        FacebookCreateLiveActivity.start(DuRecorderApplication.getAppContext());
                    }

                    @Override
                    public void onProgress(int state) {
                        // Each progress update resets the selected platform to UNSELECTED.
                        LiveManager.selectPlatform(LiveManager.Platform.UNSELECTED);

                        if (state == 103) {
                            ToastUtil.showLongToastText("Facebook not open");
                        }
                    }
                });


                // The fetch is marked failed right after the login flow starts, without waiting
                // for it to finish.
                onFetchFailed();
                logFailure("onNeedLogin");
            }

            @Override
            public void onTimeout() {
                Logger.info("fbstrm", "Live start live TimeOut");
                for (LiveStateListener listener : listeners) {
                    listener.onTimeout();
                }
                onFetchFailed();
                logFailure("onTimeout");
            }


            @Override
            public void onLackPermission() {
                for (LiveStateListener listener : listeners) {
                    listener.onLackPermission();
                }
                onFetchFailed();
                logFailure("onLackLivePermission");
            }

            @Override
            public void onException(Exception exception) {
                Logger.info("fbstrm", "onLiveStartFailed" + state);

                // failures are only reported while the live is still prepared
                if (state != LiveState.PREPARED) {
                    return;
                }
                Logger.info("fbstrm", "live life exception");

                for (LiveStateListener listener : listeners) {
                    listener.onStartFailed(exception);
                }
                onFetchFailed();
                // A null exception logs the reason as "onLiveStartFailed:" with an empty message.
                logFailure("onLiveStartFailed:" + (exception != null ? exception.getMessage() : ""));
            }

        });

    }

    /**
     * All start failures share one event name; only the reason string tells them apart.
     */
    private void logFailure(String reason) {
        EventReporter.reportFailEvent("facebook_live_start_fail", reason);
    }

    @Override
    protected void onLiveEnded(Context context) {
        // The ids passed to the result screen come from the config's getVideoUrl and
        // getThumbnailUrl values.
        BaseApiRequest apiConfig = config;
        String broadcastId = apiConfig.getVideoUrl();
        String liveVideoId = apiConfig.getThumbnailUrl();

        int watchCount = 0;
        // Each poller's total is read before dispose; a null poller leaves its count at 0.
        ViewerCountPoller viewerCountPoller = (ViewerCountPoller) LiveManager.getDataProvider();
        if (viewerCountPoller != null) {
            watchCount = viewerCountPoller.getLastCount();
            viewerCountPoller.dispose();
        }

        int commentCount = 0;
        FacebookChatPoller chatPoller = (FacebookChatPoller) LiveManager.getCommentService();
        if (chatPoller != null) {
            commentCount = chatPoller.getChatTotal();
            chatPoller.dispose();
        }

        LiveToolsDialog.refresh();

        FacebookLiveResultActivity.start(context, broadcastId, liveVideoId, watchCount, commentCount);
    }

    @Override
    protected boolean isAudioEnabled() {
        return FacebookPrefs.getInstance().isLiveNotifyAllowed();
    }

    @Override
    public void onPublishEncodeStart(LivePublisher publisher) {
        super.onPublishEncodeStart(publisher);
        LiveEventReporter.reportFacebookConnectSuccess();

        // The audience label from reportRetry is sent as the privacy value of the event.
        String retryCount = reportRetry();
        LiveEventReporter.reportPrivacy("Facebook", retryCount);
        LiveEventReporter.reportStartSuccess("Facebook");
        EventReporter.reportSuccessEvent("facebook_publishing_stream_success");
    }

    /**
     * Turns the saved live target into an audience label. A FacebookNamedAudience named "Cooking"
     * gives "page_Cooking", and a FacebookAccount gives "group_" plus its name. The string "SELF"
     * gives "only me". Any other string, any other type, or null gives "public".
     */
    private String reportRetry() {
        String retry = "";
        Object target = FacebookJsonUtils.jsonToTarget(FacebookPrefs.getInstance().getLiveTarget());
        if (target instanceof FacebookNamedAudience) {
            retry += "page_" + ((FacebookNamedAudience) target).name;
        } else if (target instanceof FacebookAccount) {
            retry += "group_" + ((FacebookAccount) target).name;
        } else if (target instanceof String) {
            String targetString = (String) target;
            if ("ALL_FRIENDS".equals(targetString)) {
                retry += ("" + "friends");
            } else if ("FRIENDS_OF_FRIENDS".equals(targetString)) {
                retry += ("" + "friends of friends");
            } else if ("SELF".equals(targetString)) {
                retry += ("" + "only me");
            } else {
                retry += ("" + "public");
            }
        } else {
            retry += ("" + "public");
        }
        return retry;
    }

    @Override
    protected void onLiveMessage(String statusCode) {
        LiveEventReporter.reportFacebookConnectFailure(statusCode);
    }

    @Override
    protected void onLiveError(String statusCode, Throwable throwable) {
        LiveEventReporter.reportException("Facebook", statusCode,throwable);
    }

    @Override
    protected LiveCategory createStreamConfig() {
        String quality = FacebookPrefs.getInstance().getResolution();
        // With no saved resolution the default config is used; otherwise the saved name is looked
        // up in CONFIGS.
        if (quality == null) {
            return LiveCategory.getDefault();
        }
        return LiveCategory.CONFIGS.get(quality);
    }

    @Override
    protected void releasePublisher() {
        // The base release runs first, then any pending controller request is cancelled.
        super.releasePublisher();
        if (liveManager != null) {
            liveManager.cancelRequest();
        }
    }

    @Override
    protected void releasePublisherOnStop() {
        super.releasePublisherOnStop();
        if (liveManager != null) {
            liveManager.start();
        }
    }

    /**
     * Adding the same listener twice keeps a single entry, since listeners is a set.
     */
    public void addListener(LiveStateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LiveStateListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected String getLiveTag() {
        return "Facebook";
    }

    /**
     * Called only from the failure paths that fetchLiveInfo sets up, once for each registered
     * listener.
     */
    public interface LiveStateListener {
        void onNeedLogin();

        void onStartFailed(Exception exception);

        void onTimeout();

        void onLackPermission();
    }
}
