/*
 * Screen where the user picks at least two of YouTube, Facebook and Twitch, checks each linked
 * account and title, and starts one multicast live stream. onCreate takes the shared
 * MulticastState and MulticastLiveController from LiveManager, binds the three platform rows, and
 * wires checkboxes, account observers and view-model observers so each selection change reaches
 * the saved preferences, the config and the Start button. Start hands off to the controller, whose
 * listener callbacks send per-platform status back through the view model into each row's loading
 * icon and state text. A small tip queue shows guide bubbles one at a time. On close the activity
 * removes its listeners and releases LiveManager unless a live is running or paused.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.FeatureFlags;
import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screen.recorder.utils.ReplaceGlideCacheKey;
import com.valravan.videorecording.screen.recorder.main.account.PlatformAccountManager;
import com.valravan.videorecording.screen.recorder.main.account.facebook.FacebookLoginManager;
import com.valravan.videorecording.screen.recorder.main.account.twitch.TwitchAccountManager;
import com.valravan.videorecording.screen.recorder.main.account.twitch.TwitchTokenUtils;
import com.valravan.videorecording.screen.recorder.main.account.viewmodel.LoginInfoViewModel;
import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.valravan.videorecording.screen.recorder.main.guidebubble.GuideBubbleWindow;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.status.Status;
import com.valravan.videorecording.screen.recorder.main.live.common.country.UsaChecker;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.dialog.WithdrawDialog;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookJsonUtils;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookPrefs;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookAccount;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookNamedAudience;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.stream.FacebookLiveStreamer;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.MultiCastPreferences;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.report.MulticastEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.controller2.MulticastLiveController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.ui.InterceptClickEventLinearLayout;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.viewmodel.MultiCastViewModel;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.live.TwitchLiveController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.YoutubeAuthorizationActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.analytics.YoutubeReport;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.controller.YouTubeLiveController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.live.YoutubeTargetFilter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.YoutubeDialogs;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.live.tools.analytics.LiveToolsEvents;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.valravan.videorecording.screenrecorder.member.MemberResponse;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

public class MultiCastCreateLiveActivity extends QuitBroadcastActivity implements View.OnClickListener {

    private static final String TAG = "mltcstlvnfsttngctvty";

    /**
     * Multicast settings object handed out by LiveManager.selectPlatform. The enabled observers
     * set or clear platforms 1, 2 and 4 on it, trackStartLive reads them back, and the editor and
     * settings screens receive this same instance.
     */
    private MulticastState multiCastConfig;
    /**
     * Keeps guide bubbles to one at a time. It is created first in onCreate because initViews
     * already enqueues tips.
     */
    private TipQueue tipQueue;
    private TextView liveStartButton;
    private ImageView liveSettingsButton;
    private ImageView liveCloseButton;
    /**
     * Built lazily by getLoadingAnimation and shared by the loading icons of all rows.
     */
    private RotateAnimation rotateAnimation;
    /**
     * Set by startStreaming; onLiveStarted subtracts it from the current time to report how many
     * whole seconds the check took.
     */
    private long startTimeMillis;
    private InterceptClickEventLinearLayout multiPlatformContainer;
    private TextView liveStreamStatusText;
    private TextView liveStreamSyncTip;
    private MultiCastViewModel viewModel;
    private LoginInfoViewModel loginInfoViewModel;
    /**
     * Controller from LiveManager.getPlatformService that runs the stream. It can outlive this
     * screen while a live is running, which is why every listener added in registerListeners is
     * removed again in onDestroy.
     */
    private MulticastLiveController multiCastLiveManager;

    /**
     * Overwritten in initFacebookViews from MultiCastPreferences.isShowFloatingMenu. When false
     * the Facebook row is hidden, its view fields stay null and its account observer is never
     * registered.
     */
    private boolean facebookAvailable = true;
    /**
     * Limits the sync-tip show report to one per activity instance, whether the tip first appears
     * through initSyncTip or through the YouTube enabled observer.
     */
    private boolean syncTipShown = false;
    /**
     * Set when the user taps a row's link-channel button. The next account callback for that
     * platform forces the checkbox on instead of restoring the saved choice, then clears the flag.
     */
    private boolean youtubeLoginPending;
    private boolean facebookLoginPending;
    private boolean twitchLoginPending;

    /**
     * YouTube row views, bound in initYoutubeViews from the shared row layout using the same ids
     * as the other two rows.
     */
    private CheckBox youtubeCheckBox;
    private ImageView youtubeIcon;
    private ViewGroup youtubeAvatarContainer;
    private ImageView youtubeAvatar;
    private TextView youtubeNickName;
    private TextView youtubeAddChannelButton;
    private ViewGroup youtubeTitleContainer;
    private TextView youtubeLiveTitle;
    private ViewGroup youtubeLoadingContainer;
    private ImageView youtubeLoadingIcon;
    private TextView youtubeStateText;
    private View youtubeTitleLayout;

    /**
     * Facebook row views. They all stay null when facebookAvailable is false, which is why the
     * helper methods below check for null.
     */
    private CheckBox facebookCheckBox;
    private ImageView facebookIcon;
    private ViewGroup facebookAvatarContainer;
    private ImageView facebookAvatar;
    private TextView facebookNickName;
    private TextView facebookAddChannelButton;
    private ViewGroup facebookTitleContainer;
    private TextView facebookLiveTitle;
    private ViewGroup facebookLoadingContainer;
    private ImageView facebookLoadingIcon;
    private TextView facebookStateText;
    private View facebookTitleLayout;

    /**
     * Twitch row views; initTwitchViews binds them unconditionally.
     */
    private CheckBox twitchCheckBox;
    private ImageView twitchIcon;
    private ViewGroup twitchAvatarContainer;
    private ImageView twitchAvatar;
    private TextView twitchNickName;
    private TextView twitchAddChannelButton;
    private ViewGroup twitchTitleContainer;
    private TextView twitchLiveTitle;
    private ViewGroup twitchLoadingContainer;
    private ImageView twitchLoadingIcon;
    private TextView twitchStateText;
    private View twitchTitleLayout;

    /**
     * Handles both clickable views of the YouTube row by id. Linking sets youtubeLoginPending
     * before starting the login, so the account callback that follows ticks the box. The title
     * opens the YouTube editor with the shared config, and its result comes back through
     * onActivityResult.
     */
    private View.OnClickListener youtubeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.platform_add_channel_btn:
                    youtubeLoginPending = true;
                    YouTubeLoginManager.getInstance(MultiCastCreateLiveActivity.this).login(null);
                    MulticastEventReporter.reportLinkChannel("youtube");
                    EventReporter.clickLinkChannel("youtube");
                    break;
                case R.id.platform_live_title_tv:
                    MultiCastYoutubeEditorActivity.start(MultiCastCreateLiveActivity.this, 1,
                            multiCastConfig);
                    MulticastEventReporter.reportInfoEdit("youtube");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Same pattern for the Facebook row. It is attached only when that row is shown.
     */
    private View.OnClickListener facebookClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.platform_add_channel_btn:
                    facebookLoginPending = true;
                    FacebookLoginManager.getInstance().login(null);
                    MulticastEventReporter.reportLinkChannel("facebook");
                    EventReporter.clickLinkChannel("facebook");
                    break;
                case R.id.platform_live_title_tv:
                    MultiCastFacebookEditorActivity.start(MultiCastCreateLiveActivity.this, 2,
                            multiCastConfig);
                    MulticastEventReporter.reportInfoEdit("facebook");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Same pattern for the Twitch row.
     */
    private View.OnClickListener twitchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.platform_add_channel_btn:
                    twitchLoginPending = true;
                    TwitchAccountManager.getInstance().login(null);
                    MulticastEventReporter.reportLinkChannel("twitch");
                    EventReporter.clickLinkChannel("twitch");
                    break;
                case R.id.platform_live_title_tv:
                    MultiCastTwitchEditorActivity.start(MultiCastCreateLiveActivity.this, 3,
                            multiCastConfig);
                    MulticastEventReporter.reportInfoEdit("twitch");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * This is the controller's state listener, whatever its name suggests. It drives the
     * live-enabled flag, which the observer in onCreate turns into a busy Start button. Prepared
     * switches the button to Connecting and locks the platform list; stopped restores them.
     */
    private BaseLiveSession.LiveStateListener networkListener = new BaseLiveSession.LiveStateListener() {
        @Override
        public void onPrepared() {
            viewModel.setLiveEnabled(true);
        }

        @Override
        public void onLiving() {
        }

        @Override
        public void onPaused() {
        }

        @Override
        public void onStopped() {
            viewModel.setLiveEnabled(false);
        }
    };

    /**
     * Event listener for the stream as a whole. Each failure path shows a message in the shared
     * status line under the rows. It reports the same reason string twice, once to each reporter.
     */
    private BaseLiveSession.LiveEventListener liveStateListener = new BaseLiveSession.LiveEventListener() {
        @Override
        public void onLiveEnded() {
            liveStreamStatusText.setVisibility(View.VISIBLE);
            liveStreamStatusText.setText(R.string.durec_stream_server_connection_lost);
            MulticastEventReporter.reportLiveFailByRtmp("onConnectServerFailed");
            EventReporter.reportMulticastLiveFail("rtmp", "onConnectServerFailed");
        }

        @Override
        public void onLiveError(Exception e) {
            // A null exception, or a null or empty message, shows the generic try-later text on
            // screen instead.
            String errorMessage = e == null ? "" : e.getMessage();
            liveStreamStatusText.setVisibility(View.VISIBLE);
            liveStreamStatusText.setText(TextUtils.isEmpty(errorMessage) ? getString(R.string
                    .durec_try_later) : errorMessage);
            MulticastEventReporter.reportLiveFailByRtmp("onMediaFailed:" + errorMessage);
            EventReporter.reportMulticastLiveFail("rtmp", "onMediaFailed:" + errorMessage);
        }

        @Override
        public void onLiveStarted() {
            // The elapsed time is truncated to whole seconds. A start at 10,000 ms and this
            // callback at 14,700 ms give 4700 / 1000 = 4.
            int checkingTime = (int) ((System.currentTimeMillis() - startTimeMillis) / 1000);
            MulticastEventReporter.reportCheckingTime(checkingTime);
            EventReporter.reportMulticastCheckingTime(checkingTime);
            // Live has started, so the screen closes. finish() keeps LiveManager, since the live is
            // running.
            finish();
        }

        @Override
        public void onLiveStopped() {
            // The screen text asks for a permission, and the reported reason is
            // onNeedMobilePermission.
            liveStreamStatusText.setVisibility(View.VISIBLE);
            liveStreamStatusText.setText(R.string.durec_no_permission_tip);
            MulticastEventReporter.reportLiveFailByRtmp("onNeedMobilePermission");
            EventReporter.reportMulticastLiveFail("rtmp", "onNeedMobilePermission");
        }

        @Override
        public void onNetworkStatus(Status status, String msg) {
        }
    };

    /**
     * Failure callbacks from the YouTube side of the controller. Each one marks the YouTube row
     * failed with status 3 and then writes a reason into the row's state text. The status observer
     * also writes a generic failure text, so the specific message stays only if that observer has
     * already run when setText is called here. Some cases also open a dialog or the authorization
     * screen.
     */
    private YouTubeLiveController.LiveStateListener youtubeListener = new YouTubeLiveController.LiveStateListener() {
        @Override
        public void onNeedEnable() {
            viewModel.setYoutubeStatus(3);
            youtubeStateText.setText(R.string.durec_fail_to_conenct);
            YoutubeDialogs.showVerificationDialog(MultiCastCreateLiveActivity.this);
            MulticastEventReporter.reportFetchPlatformInfoFail("youtube", "onNeedUserEnabled");
            EventReporter.reportMulticastFetchPlatformInfoFail("youtube", "onNeedUserEnabled");
        }

        @Override
        public void onQuotaExceeded() {
            viewModel.setYoutubeStatus(3);
            youtubeStateText.setText(R.string.durec_live_enabled__by_youtube_reason);
            MulticastEventReporter.reportFetchPlatformInfoFail("youtube", "onQuotaExceeded");
            EventReporter.reportMulticastFetchPlatformInfoFail("youtube", "onQuotaExceeded");
        }

        @Override
        public void onServerError() {
            viewModel.setYoutubeStatus(3);
            youtubeStateText.setText(R.string.durec_live_enabled__by_youtube_reason);
            MulticastEventReporter.reportFetchPlatformInfoFail("youtube", "onServerError");
            EventReporter.reportMulticastFetchPlatformInfoFail("youtube", "onServerError");
        }

        @Override
        public void onInvalidTitle(String msg) {
            // A null or empty message falls back to the generic YouTube connection error;
            // onInvalidDesc uses the same rule.
            String error = TextUtils.isEmpty(msg) ? getString(R.string.durec_failed_to_connect_youtube) : msg;
            viewModel.setYoutubeStatus(3);
            youtubeStateText.setText(error);
            MulticastEventReporter.reportFetchPlatformInfoFail("youtube", "onInvalidTitle");
            EventReporter.reportMulticastFetchPlatformInfoFail("youtube", "onInvalidTitle");
        }

        @Override
        public void onInvalidDesc(String msg) {
            String error = TextUtils.isEmpty(msg) ? getString(R.string.durec_failed_to_connect_youtube) : msg;
            viewModel.setYoutubeStatus(3);
            youtubeStateText.setText(error);
            MulticastEventReporter.reportFetchPlatformInfoFail("youtube", "onInvalidDesc");
            EventReporter.reportMulticastFetchPlatformInfoFail("youtube", "onInvalidDesc");
        }

        @Override
        public void onInvalidEndTime(String msg) {
            // Unlike the other cases, this one reports the dialog as shown and opens the
            // fix-problem dialog before it marks the row failed. It shows msg exactly as given.
            MulticastEventReporter.reportYoutubeConfusionDialogShow();
            YoutubeDialogs.showFixProblemDialog(MultiCastCreateLiveActivity.this);
            viewModel.setYoutubeStatus(3);
            youtubeStateText.setText(msg);
            MulticastEventReporter.reportFetchPlatformInfoFail("youtube", "onInvalidEndTime");
            EventReporter.reportMulticastFetchPlatformInfoFail("youtube", "onInvalidEndTime");
        }

        @Override
        public void onNullError() {
            viewModel.setYoutubeStatus(3);
            youtubeStateText.setText(R.string.durec_failed_to_connect_youtube);
            YoutubeDialogs.showConnectFailedDialog(MultiCastCreateLiveActivity.this);
            LiveToolsEvents.reportCreateFailDialogShow();
            // If the LiveToolsPrefs Rcyff option is on, this failure turns it off and reports a
            // repair start-live failure.
            if(LiveToolsPrefs.isRcyffEnabled()){
                LiveToolsPrefs.setRcyffEnabled(false);
                LiveToolsEvents.reportRepairStartLiveFail();
            }
            MulticastEventReporter.reportFetchPlatformInfoFail("youtube", "onUserEnabledFailed");
            EventReporter.reportMulticastFetchPlatformInfoFail("youtube", "onUserEnabledFailed");
        }

        @Override
        public void onTimeout() {
            viewModel.setYoutubeStatus(3);
            youtubeStateText.setText(R.string.durec_failed_to_connect_youtube);
            MulticastEventReporter.reportFetchPlatformInfoFail("youtube", "onTimeout");
            EventReporter.reportMulticastFetchPlatformInfoFail("youtube", "onTimeout");
        }

        @Override
        public void onNeedAuth(Intent intent) {
            viewModel.setYoutubeStatus(3);
            youtubeStateText.setText(R.string.durec_fail_to_conenct);
            // Passes the authorization Intent from the controller to YoutubeAuthorizationActivity,
            // tagged with the live_stream_create source.
            YoutubeAuthorizationActivity.fromSource(MultiCastCreateLiveActivity.this, intent,
                    "live_stream_create");
            MulticastEventReporter.reportFetchPlatformInfoFail("youtube", "onNeedUserAuth");
            EventReporter.reportMulticastFetchPlatformInfoFail("youtube", "onNeedUserAuth");
        }

        @Override
        public void onAccountEmpty() {
            viewModel.setYoutubeStatus(3);
            youtubeStateText.setText(R.string.durec_account_happen_problem_prompt);
            MulticastEventReporter.reportFetchPlatformInfoFail("youtube", "onAccountEmpty");
            EventReporter.reportMulticastFetchPlatformInfoFail("youtube", "onAccountEmpty");
        }

        @Override
        public void onOtherError(String msg) {
            // Only null falls back to the generic text here. An empty message is shown and
            // reported unchanged.
            String error = msg == null ? getString(R.string.durec_failed_to_connect_youtube) : msg;
            viewModel.setYoutubeStatus(3);
            youtubeStateText.setText(error);
            MulticastEventReporter.reportFetchPlatformInfoFail("youtube", "onOtherException:" + error);
            EventReporter.reportMulticastFetchPlatformInfoFail("youtube", "onOtherException:" + error);
        }
    };

    /**
     * Facebook failure callbacks. Each marks the Facebook row failed with status 3 and sets a
     * reason. The login and permission cases also change account state.
     */
    private FacebookLiveStreamer.LiveStateListener facebookListener =
            new FacebookLiveStreamer.LiveStateListener() {
                @Override
                public void onNeedLogin() {
                    // Logs the Facebook account out before marking the row failed.
                    FacebookLoginManager.getInstance().logout(false);
                    viewModel.setFacebookStatus(3);
                    facebookStateText.setText(R.string.durec_account_happen_problem_prompt);
                    MulticastEventReporter.reportFetchPlatformInfoFail("facebook", "onNeedLogin");
                    EventReporter.reportMulticastFetchPlatformInfoFail("facebook", "onNeedLogin");
                }

                @Override
                public void onTimeout() {
                    viewModel.setFacebookStatus(3);
                    facebookStateText.setText(R.string.durec_failed_to_connect_facebook);
                    MulticastEventReporter.reportFetchPlatformInfoFail("facebook", "onTimeout");
                    EventReporter.reportMulticastFetchPlatformInfoFail("facebook", "onTimeout");
                }

                @Override
                public void onLackPermission() {
                    viewModel.setFacebookStatus(3);
                    facebookStateText.setText(R.string.durec_no_publish_permission_in_page);
                    // Resets the saved privacy and target, and clears the account and targets held
                    // in the config.
                    clearFacebookSession();
                    MulticastEventReporter.reportFetchPlatformInfoFail("facebook", "onLackLivePermission");
                    EventReporter.reportMulticastFetchPlatformInfoFail("facebook", "onLackLivePermission");
                }

                @Override
                public void onStartFailed(Exception exception) {
                    viewModel.setFacebookStatus(3);
                    facebookStateText.setText(R.string.durec_failed_to_connect_facebook);
                    // A null exception reports an empty reason.
                    String message = exception == null ? "" : exception.getMessage();
                    MulticastEventReporter.reportFetchPlatformInfoFail("facebook",
                            "onOtherException:" + message);
                    EventReporter.reportMulticastFetchPlatformInfoFail("facebook",
                            "onOtherException:" + message);
                }
            };

    /**
     * Twitch failure callbacks, mirroring the Facebook ones. A required login logs out first, and
     * every case marks the Twitch row failed.
     */
    private TwitchLiveController.LiveStateListener twitchListener = new TwitchLiveController.LiveStateListener() {

        @Override
        public void onLoginRequired() {
            TwitchAccountManager.getInstance().logout(false);
            viewModel.setTwitchStatus(3);
            twitchStateText.setText(R.string.durec_twitch_live_need_login);
            MulticastEventReporter.reportFetchPlatformInfoFail("twitch", "onNeedLogin");
            EventReporter.reportMulticastFetchPlatformInfoFail("twitch", "onNeedLogin");
        }

        @Override
        public void onTimeout() {
            viewModel.setTwitchStatus(3);
            twitchStateText.setText(R.string.durec_fail_to_connect_twitch);
            MulticastEventReporter.reportFetchPlatformInfoFail("twitch", "onTimeout");
            EventReporter.reportMulticastFetchPlatformInfoFail("twitch", "onTimeout");
        }

        @Override
        public void onStartFailed(Exception exception) {
            viewModel.setTwitchStatus(3);
            twitchStateText.setText(R.string.durec_fail_to_connect_twitch);
            String message = exception == null ? "" : exception.getMessage();
            MulticastEventReporter.reportFetchPlatformInfoFail("twitch", "onOtherException:" + message);
            EventReporter.reportMulticastFetchPlatformInfoFail("twitch", "onOtherException:" + message);
        }
    };

    /**
     * Per-platform progress from the controller while a multicast starts. updateStatus maps it
     * onto each row's status: starting is 1, started is 2, stopped is 4. onFinished shows the
     * generic connection failure in the shared status line.
     */
    private MulticastLiveController.MulticastStateListener multiCastEventListener = new
            MulticastLiveController.MulticastStateListener() {
                @Override
                public void onPlatformStarting(int platformType) {
                    updateStatus(platformType, 1);
                    // A new attempt hides any message left in the shared status line by an earlier
                    // failure.
                    liveStreamStatusText.setVisibility(View.GONE);
                }

                @Override
                public void onPlatformStarted(int platformType) {
                    updateStatus(platformType, 2);
                }

                @Override
                public void onFinished() {
                    liveStreamStatusText.setVisibility(View.VISIBLE);
                    liveStreamStatusText.setText(R.string.durec_fail_to_conenct);
                }

                @Override
                public void onPlatformStopped(int platformType) {
                    updateStatus(platformType, 4);
                }

                // platform types: 1 = YouTube, 2 = Facebook, 4 = Twitch
                private void updateStatus(int platformType, int status) {
                    // Platform types other than 1, 2 and 4 match no case, so no row changes.
                    switch (platformType) {
                        case 1:
                            viewModel.setYoutubeStatus(status);
                            break;
                        case 2:
                            viewModel.setFacebookStatus(status);
                            break;
                        case 4:
                            viewModel.setTwitchStatus(status);
                            break;
                    }
                }
            };

    /**
     * Only the failure callback does anything on this screen; the ready callback is empty.
     */
    private MulticastLiveController.StreamAddressListener fetchUrlListener = new MulticastLiveController.
            StreamAddressListener() {
        @Override
        public void onStreamAddressReady() {
        }

        @Override
        public void onStreamAddressFailed(String msg) {
            Logger.info(TAG, "onFetchStreamUrlFailed:" + msg);
            liveStreamStatusText.setVisibility(View.VISIBLE);
            // Formats durec_server_connection_lost with the app name. The raw msg goes only to the
            // log and the two reports.
            String message = getString(R.string.durec_server_connection_lost, getString(R.string.app_name));
            liveStreamStatusText.setText(message);
            MulticastEventReporter.reportLiveFailByRecorder(msg);
            EventReporter.reportMulticastLiveFail("recorder", msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_multicast_create_layout);
        // The order matters. multiCastConfig and viewModel must exist before initViews,
        // because view setup reads the config and registers LiveData observers.
        tipQueue = new TipQueue(this);
        // selectPlatform must run before getPlatformService on the next line, whose result the
        // code casts to the multicast controller.
        multiCastConfig = (MulticastState) LiveManager.selectPlatform(LiveManager.Platform.MULTICAST);
        multiCastLiveManager = (MulticastLiveController) LiveManager.getPlatformService();
        viewModel = ViewModelProviders.of(this).
                get(MultiCastViewModel.class);
        initViews();
        // Start begins disabled. refreshStartEnabled, run by the platform enabled observers,
        // raises it only when two or more platforms are on.
        viewModel.setAnyEnabled(false);
        viewModel.observeAnyEnabled(this, enabled -> {
            if (enabled == null) {
                return;
            }
            liveStartButton.setEnabled(enabled);
        });
        // The live-enabled flag drives the busy look of Start. This observer and the one above
        // both write the button's enabled state, so whichever fires last decides it.
        viewModel.observeLiveEnabled(this, enabled -> {
            if (enabled == null) {
                return;
            }
            setStartButtonBusy(enabled);
        });
        // Listeners are added only after every view is bound, because their callbacks write into
        // those views.
        registerListeners();
    }

    /**
     * Platform rows are bound first because initSyncTip reads youtubeCheckBox, the login observers
     * write into row views, and both tips need their anchor views. The shared views come next
     * because initSyncTip also needs liveStreamSyncTip.
     */
    private void initViews() {
        initYoutubeViews();
        initFacebookViews();
        initTwitchViews();
        liveStartButton = (TextView) findViewById(R.id.live_start_button);
        liveSettingsButton = (ImageView) findViewById(R.id.live_settings);
        liveCloseButton = (ImageView) findViewById(R.id.live_close);
        multiPlatformContainer = (InterceptClickEventLinearLayout) findViewById
                (R.id.multi_platform_container);
        liveStreamStatusText = (TextView) findViewById(R.id.live_stream_status);
        liveStreamSyncTip = (TextView) findViewById(R.id.live_stream_sync_tip);
        liveStartButton.setOnClickListener(this);
        liveCloseButton.setOnClickListener(this);
        liveSettingsButton.setOnClickListener(this);
        initSyncTip();
        initLoginViewModel();
        // The note is enqueued before the add-channel tip, so it is offered first when both can
        // show. Its anchor is facebookCheckBox, so with the Facebook row hidden it is dropped at
        // enqueue.
        showMultiPlatformNote();
        showAddChannelTip();
    }

    /**
     * Binds the YouTube row and wires three flows. The checkbox saves its state and feeds the view
     * model. The enabled observer passes that on to the config, Start and the sync tip. The title
     * and status observers repaint the row.
     */
    private void initYoutubeViews() {
        View youtubeView = findViewById(R.id.platform_youtube);
        youtubeCheckBox = (CheckBox) youtubeView.findViewById(R.id.platform_live_check_box);
        youtubeIcon = (ImageView) youtubeView.findViewById(R.id.platform_platform_icon);
        youtubeAvatarContainer = (ViewGroup) youtubeView.findViewById(R.id.platform_avatar_name_container);
        youtubeAvatar = (ImageView) youtubeView.findViewById(R.id.platform_avatar_iv);
        youtubeNickName = (TextView) youtubeView.findViewById(R.id.platform_nick_name);
        youtubeAddChannelButton = (TextView) youtubeView.findViewById(R.id.platform_add_channel_btn);
        youtubeTitleContainer = (ViewGroup) youtubeView.findViewById(R.id.platform_title_and_loading_container);
        youtubeLiveTitle = (TextView) youtubeView.findViewById(R.id.platform_live_title_tv);
        youtubeLoadingContainer = (ViewGroup) youtubeView.findViewById(R.id.platform_loading_container);
        youtubeStateText = (TextView) youtubeView.findViewById(R.id.platform_start_live_state_tv);
        youtubeLoadingIcon = (ImageView) youtubeView.findViewById(R.id.platform_start_live_loading);
        youtubeTitleLayout = youtubeView.findViewById(R.id.platform_live_title_container);
        youtubeIcon.setImageResource(R.drawable.durec_multi_platform_youtube_icon);
        // This runs on every change, including setChecked calls from setCheckBoxEnabled and
        // applyYoutubeChecked, so the saved preference follows the box.
        youtubeCheckBox.setOnCheckedChangeListener((button, checked) -> {
            Logger.info(TAG, "mYtbCheckBox.isChecked() = " + checked);
            MultiCastPreferences.getInstance().setYoutubeChecked(checked);
            viewModel.setYoutubeEnabled(checked);
        });
        // The click listener fires only for user taps, after the toggle, so isChecked gives the
        // new state and programmatic changes are not reported.
        youtubeCheckBox.setOnClickListener(view -> MulticastEventReporter.reportSelectPlatform("youtube",
                youtubeCheckBox.isChecked()));
        youtubeAddChannelButton.setOnClickListener(youtubeClickListener);
        youtubeLiveTitle.setOnClickListener(youtubeClickListener);
        youtubeAddChannelButton.setText(getChannelLinkLabel());
        // Recounts the enabled platforms for Start, then sets or clears platform 1 in the config,
        // which trackStartLive reads later.
        viewModel.observeYoutubeEnabled(this, enabled -> {
            if (enabled == null) {
                return;
            }
            refreshStartEnabled();
            if (enabled) {
                multiCastConfig.enablePlatform(1);
            } else {
                multiCastConfig.disablePlatform(1);
            }
            // The sync tip is visible only when FeatureFlags.featureD is on, the device is in the
            // USA and YouTube is enabled. Its show report fires once per instance through
            // syncTipShown.
            if (FeatureFlags.featureD && enabled && UsaChecker.isInUsa()) {
                liveStreamSyncTip.setVisibility(View.VISIBLE);
                if (!syncTipShown) {
                    YoutubeReport.reportRushGamingShow();
                    syncTipShown = true;
                }
            } else {
                liveStreamSyncTip.setVisibility(View.GONE);
            }
        });
        viewModel.observeYoutubeTitle(this, title -> {
            setLiveTitle(youtubeLiveTitle, title);
        });
        // The default title is set after the title observer is registered, so that observer paints
        // it into the row.
        updateLiveTitle();
        viewModel.observeYoutubeStatus(this, status -> {
            if (status == null) {
                return;
            }
            updatePlatformStatus(youtubeLoadingContainer, youtubeLoadingIcon,
                    youtubeStateText, status);
        });
    }

    /**
     * Picks the default YouTube title and pushes it to the view model. A language channel whose
     * avatar URL YoutubeTargetFilter does not treat as an others target gives the game-category
     * template with the channel nickname and app name. No channel, or an others target, gives the
     * live-with-app text.
     */
    private void updateLiveTitle() {
        MemberResponse.MemberInfo channel = LiveSettings.getInstance().getLanguageChannel();
        String live_with_app = getString(R.string.durec_live_with_app, getString(R.string.app_name));
        String defaultTitle = (channel != null && !YoutubeTargetFilter.isOthersTarget(channel.avatarUrl)) ?
                getString(R.string.durec_youtube_live_title_with_game_category_default,
                        channel.nickname, getString(R.string.app_name)): live_with_app;
        viewModel.setYoutubeTitle(defaultTitle);
    }

    /**
     * Binds the Facebook row only when MultiCastPreferences.isShowFloatingMenu allows it, and
     * records that choice on the config's Facebook entry through setLive. When it is off, Facebook
     * is disabled in the view model and the row is hidden before any view is bound, so every
     * Facebook view field stays null.
     */
    private void initFacebookViews() {
        View container = this.findViewById(R.id.platform_facebook);
        facebookAvailable = MultiCastPreferences.getInstance().isShowFloatingMenu();
        multiCastConfig.facebook.setLive(facebookAvailable);
        if (!facebookAvailable) {
            viewModel.setFacebookEnabled(false);
            container.setVisibility(View.GONE);
            return;
        }
        facebookCheckBox = (CheckBox) container.findViewById(R.id.platform_live_check_box);
        facebookIcon = (ImageView) container.findViewById(R.id.platform_platform_icon);
        facebookAvatarContainer = (ViewGroup) container.findViewById(R.id.platform_avatar_name_container);
        facebookAvatar = (ImageView) container.findViewById(R.id.platform_avatar_iv);
        facebookNickName = (TextView) container.findViewById(R.id.platform_nick_name);
        facebookAddChannelButton = (TextView) container.findViewById(R.id.platform_add_channel_btn);
        facebookTitleContainer = (ViewGroup) container.findViewById(R.id.platform_title_and_loading_container);
        facebookLiveTitle = (TextView) container.findViewById(R.id.platform_live_title_tv);
        facebookLoadingContainer = (ViewGroup) container.findViewById(R.id.platform_loading_container);
        facebookStateText = (TextView) container.findViewById(R.id.platform_start_live_state_tv);
        facebookLoadingIcon = (ImageView) container.findViewById(R.id.platform_start_live_loading);
        facebookTitleLayout = container.findViewById(R.id.platform_live_title_container);
        facebookIcon.setImageResource(R.drawable.durec_multi_platform_facebook_icon);
        // Same save-and-forward as the YouTube box, for Facebook.
        facebookCheckBox.setOnCheckedChangeListener((button, checked) -> {
            Logger.info(TAG, "mFbCheckBox.isChecked() = " + checked);
            MultiCastPreferences.getInstance().setFacebookChecked(checked);
            viewModel.setFacebookEnabled(checked);
        });
        facebookCheckBox.setOnClickListener(view -> MulticastEventReporter.reportSelectPlatform("facebook",
                facebookCheckBox.isChecked()));
        facebookAddChannelButton.setOnClickListener(facebookClickListener);
        facebookLiveTitle.setOnClickListener(facebookClickListener);
        facebookAddChannelButton.setText(getChannelLinkLabel());
        // The hint is the initial title; onActivityResult falls back to the same text when no
        // Facebook title is saved.
        facebookLiveTitle.setText(R.string.durec_fb_live_title_hint);
        // Passes the Facebook selection to the config as platform 2 and recounts for Start. Unlike
        // YouTube, there is no sync tip here.
        viewModel.observeFacebookEnabled(this, enabled -> {
            if (enabled == null) {
                return;
            }
            refreshStartEnabled();
            if (enabled) {
                multiCastConfig.enablePlatform(2);
            } else {
                multiCastConfig.disablePlatform(2);
            }
        });
        viewModel.observeFacebookTitle(this, title -> {
            setLiveTitle(facebookLiveTitle, title);
        });
        viewModel.observeFacebookStatus(this, status -> {
            if (status == null) {
                return;
            }
            updatePlatformStatus(facebookLoadingContainer, facebookLoadingIcon,
                    facebookStateText, status);
        });
    }

    /**
     * Binds the Twitch row the same way. This row is never hidden, and its initial title is the
     * live-with-app text that onActivityResult also uses as its fallback.
     */
    private void initTwitchViews() {
        View container = this.findViewById(R.id.platform_twitch);
        twitchCheckBox = (CheckBox) container.findViewById(R.id.platform_live_check_box);
        twitchIcon = (ImageView) container.findViewById(R.id.platform_platform_icon);
        twitchAvatarContainer = (ViewGroup) container.findViewById(R.id.platform_avatar_name_container);
        twitchAvatar = (ImageView) container.findViewById(R.id.platform_avatar_iv);
        twitchNickName = (TextView) container.findViewById(R.id.platform_nick_name);
        twitchAddChannelButton = (TextView) container.findViewById(R.id.platform_add_channel_btn);
        twitchTitleContainer = (ViewGroup) container.findViewById(R.id.platform_title_and_loading_container);
        twitchLiveTitle = (TextView) container.findViewById(R.id.platform_live_title_tv);
        twitchLoadingContainer = (ViewGroup) container.findViewById(R.id.platform_loading_container);
        twitchStateText = (TextView) container.findViewById(R.id.platform_start_live_state_tv);
        twitchLoadingIcon = (ImageView) container.findViewById(R.id.platform_start_live_loading);
        twitchTitleLayout = container.findViewById(R.id.platform_live_title_container);
        twitchIcon.setImageResource(R.drawable.durec_multi_platform_twitch_icon);
        twitchCheckBox.setOnCheckedChangeListener((button, checked) -> {
            Logger.info(TAG, "mTwitchCheckBox.isChecked() = " + checked);
            MultiCastPreferences.getInstance().setTwitchChecked(checked);
            viewModel.setTwitchEnabled(checked);
        });
        twitchCheckBox.setOnClickListener(view -> MulticastEventReporter.reportSelectPlatform("twitch",
                twitchCheckBox.isChecked()));
        twitchAddChannelButton.setOnClickListener(twitchClickListener);
        twitchLiveTitle.setOnClickListener(twitchClickListener);
        twitchAddChannelButton.setText(getChannelLinkLabel());
        twitchLiveTitle.setText(getString(R.string.durec_live_with_app, getString(R.string.app_name)));
        // Passes the Twitch selection to the config as platform 4 and recounts for Start.
        viewModel.observeTwitchEnabled(this, enabled -> {
            if (enabled == null) {
                return;
            }
            refreshStartEnabled();
            if (enabled) {
                multiCastConfig.enablePlatform(4);
            } else {
                multiCastConfig.disablePlatform(4);
            }
        });
        viewModel.observeTwitchTitle(this, title -> {
            setLiveTitle(twitchLiveTitle, title);
        });
        viewModel.observeTwitchStatus(this, status -> {
            if (status == null) {
                return;
            }
            updatePlatformStatus(twitchLoadingContainer, twitchLoadingIcon,
                    twitchStateText, status);
        });
    }

    /**
     * Builds the account view model with a factory over PlatformAccountManager and watches three
     * streams. observeAccountInfo drives the YouTube row, observeAccountStatus drives the Facebook
     * row (only when shown) and observeAccountUpdates drives the Twitch row. A null value means no
     * linked account.
     */
    private void initLoginViewModel() {
        loginInfoViewModel = ViewModelProviders.of(this,
                new LoginInfoViewModel.LoginInfoViewModelFactory(PlatformAccountManager.getInstance(this))).
                get(LoginInfoViewModel.class);
        loginInfoViewModel.observeAccountInfo(this, info -> {
            // Each callback re-runs showAddChannelTip because the set of logged-in platforms may
            // have changed. It also resets the row status to 0, which hides any earlier check
            // result.
            updateYoutubeState(info != null);
            if (info != null) {
                loadAvatar(youtubeAvatar, info.getAvatarUrl());
                setNickName(youtubeNickName, info.getName());
            }
            showAddChannelTip();
            updatePlatformStatus(youtubeLoadingContainer, youtubeLoadingIcon,
                    youtubeStateText, 0);
        });
        if (facebookAvailable) {
            loginInfoViewModel.observeAccountStatus(this, info -> {
                updateFacebookState(info != null);
                if (info != null) {
                    loadAvatar(facebookAvatar, info.getAvatarUrl());
                    setNickName(facebookNickName, info.getName());
                }
                showAddChannelTip();
                updatePlatformStatus(facebookLoadingContainer, facebookLoadingIcon,
                        facebookStateText, 0);
            });
        }
        loginInfoViewModel.observeAccountUpdates(this, info -> {
            updateTwitchState(info != null);
            if (info != null) {
                // The Twitch token is copied into the config before the row is filled, so the
                // config holds the current token from TwitchTokenUtils.
                syncTwitchAccount();
                loadAvatar(twitchAvatar, info.getAvatarUrl());
                setNickName(twitchNickName, info.getName());
            }
            showAddChannelTip();
            updatePlatformStatus(twitchLoadingContainer, twitchLoadingIcon,
                    twitchStateText, 0);
        });
    }

    /**
     * Builds the sync tip once, behind the same feature and country gate as the YouTube observer.
     * The companion app's name inside the formatted text becomes a clickable span. A tap launches
     * that app by package name when it is installed, otherwise offers a download dialog, and
     * reports the click either way.
     */
    private void initSyncTip() {
        if (FeatureFlags.featureD && UsaChecker.isInUsa()) {
            liveStreamSyncTip.setVisibility(youtubeCheckBox
                    .isChecked() ? View.VISIBLE : View.GONE);
            String mainString = getString(R.string.rush_gaming_app_name);
            String rawString = getString(R.string.durec_livestream_sync_tip, mainString);
            SpannableString string = new SpannableString(rawString);
            // The span covers the first occurrence of the name, with an exclusive end. A name 8
            // characters long found at index 12 gives a span from 12 to 20.
            int startIndex = rawString.indexOf(mainString);
            int endIndex = startIndex + mainString.length();
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (PackageUtils.isPackageInstalled(MultiCastCreateLiveActivity.this, "tv.live.gaming.rush")) {
                        PackageUtils.launchApp(MultiCastCreateLiveActivity.this, "tv.live.gaming.rush");
                    } else {
                        String appName = getString(R.string
                                .rush_gaming_app_name);
                        String downloadDialogContent = getString(R.string.durec_rush_gaming_download_dialog_msg,
                                appName, appName);
                        new WithdrawDialog(MultiCastCreateLiveActivity.this).setMessageText(downloadDialogContent).
                                setData("tv.live.gaming.rush", "MultiCastCreateLive").show();
                    }
                    YoutubeReport.reportRushGamingClick();
                }

                // Underlines the link and clears any shadow from the text paint.
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(true);
                    ds.clearShadowLayer();
                }
            };
            string.setSpan(clickableSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            liveStreamSyncTip.setText(string);
            // LinkMovementMethod lets the TextView pass taps to the ClickableSpan. The transparent
            // highlight hides the tap highlight on the link.
            liveStreamSyncTip.setMovementMethod(LinkMovementMethod.getInstance());
            liveStreamSyncTip.setHighlightColor(getResources().getColor(R.color.durec_transparent));
            // Reports the first show here when YouTube is already checked; the YouTube enabled
            // observer covers later toggles.
            if (youtubeCheckBox.isChecked() && !syncTipShown) {
                YoutubeReport.reportRushGamingShow();
                syncTipShown = true;
            }
        } else {
            liveStreamSyncTip.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the current Twitch access token from TwitchTokenUtils into the config's Twitch entry,
     * and does nothing while the config is null.
     */
    private void syncTwitchAccount() {
        if (multiCastConfig != null) {
            multiCastConfig.twitch.setAccessToken(TwitchTokenUtils.getAccessToken());
        }
    }

    /**
     * Queues the multiple-platform note under the Facebook checkbox. It shows only while the
     * notify-go preference is set, and showing it clears that preference, so it appears at most
     * once until the preference is set again.
     */
    private void showMultiPlatformNote() {
        tipQueue.enqueue(new Tip(facebookCheckBox, R.string.durec_multiple_platform_note) {
            @Override
            boolean canShow() {
                return MultiCastPreferences.getInstance().isNotifyGoEnabled();
            }

            @Override
            void show(GuideBubbleWindow popupManager) {
                super.show(popupManager);
                MultiCastPreferences.getInstance().setNotifyGoEnabled(false);
            }
        });
    }

    /**
     * Queues a prompt to link one more channel. It shows only when exactly one platform is logged
     * in and the notify-other-go preference is set, and showing it clears that preference. The
     * anchor is the YouTube link button unless YouTube is the logged-in platform; then it is the
     * Facebook link button, or the Twitch one when Facebook is hidden.
     */
    private void showAddChannelTip() {
        boolean facebookReady = FacebookLoginManager.getInstance().isLoggedIn();
        boolean youtubeReady = YouTubeLoginManager.getInstance(this).isLoggedIn();
        boolean twitchReady = TwitchAccountManager.getInstance().isLoggedIn();
        // Logged-in states are captured now and read later by canShow. With only Twitch logged in,
        // multiplePlatform and notOnePlatform are both false, so the tip may show, anchored to the
        // YouTube link button.
        boolean multiplePlatform = (facebookReady && youtubeReady) || (facebookReady && twitchReady) || (youtubeReady && twitchReady);
        boolean notOnePlatform = !facebookReady && !youtubeReady && !twitchReady;
        View anchor = youtubeAddChannelButton;
        // Example: YouTube logged in alone gives the Facebook link button as anchor when that row
        // is shown, and the Twitch link button when it is hidden.
        if (!notOnePlatform && !multiplePlatform) {
            if (youtubeReady && !facebookReady) {
                anchor = facebookAvailable ? facebookAddChannelButton : twitchAddChannelButton;
            }
        }
        tipQueue.enqueue(new Tip(anchor, R.string.durec_one_more_channel_indicator) {
            @Override
            boolean canShow() {
                return MultiCastPreferences.getInstance().isNotifyOtherGoEnabled()
                        && !multiplePlatform && !notOnePlatform;
            }

            // Unlike the default Tip.show, this one passes a custom point from calcTipAnchor.
            @Override
            void show(GuideBubbleWindow popupManager) {
                popupManager.addItem(new GuideBubbleWindow.GuideBubbleItem.GuideBubbleItemBuilder()
                        .setText(getString(textResId))
                        .setGravity(Gravity.BOTTOM)
                        .setPoint(calcTipAnchor(anchorView))
                        .setView(anchorView)
                        .build());
                popupManager.show();
                MultiCastPreferences.getInstance().setNotifyOtherGoEnabled(false);
            }
        });
    }

    /**
     * Moves the bubble point halfway from the anchor's x toward the centre of the platform
     * container, keeping the anchor's y. With a container 1080 wide the centre is 540, and an
     * anchor at x = 100 gives (540 - 100) / 2 + 100 = 320, using integer division.
     */
    private Point calcTipAnchor(View anchorView) {
        int parentCenter = findViewById(R.id.multi_platform_container).getWidth() / 2;
        Point offset = DensityUtil.getViewLocation(anchorView);
        offset.x = (parentCenter - offset.x) / 2 + offset.x;
        return offset;
    }

    /**
     * Applies a YouTube login change to the row. Without a login the box is unchecked and
     * disabled. With one it is enabled, and it is checked either because the user just tapped link
     * or from the saved preference. The pending flag is cleared here whether or not a login
     * arrived. Avatar and title show only with a login, and the link button only without one.
     */
    private void updateYoutubeState(boolean hasLogin) {
        setCheckBoxEnabled(youtubeCheckBox, hasLogin);
        boolean checked;
        if (youtubeLoginPending) {
            checked = true;
            youtubeLoginPending = false;
        } else {
            checked = MultiCastPreferences.getInstance().isYoutubeChecked();
        }
        applyYoutubeChecked(hasLogin, checked);
        youtubeAvatarContainer.setVisibility(hasLogin ? View.VISIBLE : View.GONE);
        youtubeAddChannelButton.setVisibility(hasLogin ? View.GONE : View.VISIBLE);
        youtubeTitleLayout.setVisibility(hasLogin ? View.VISIBLE : View.GONE);
    }

    /**
     * Same rules as updateYoutubeState, for Facebook. It runs only when the Facebook row is shown,
     * because its observer is registered only then.
     */
    private void updateFacebookState(boolean hasLogin) {
        setCheckBoxEnabled(facebookCheckBox, hasLogin);
        boolean checked;
        if (facebookLoginPending) {
            checked = true;
            facebookLoginPending = false;
        } else {
            checked = MultiCastPreferences.getInstance().isFacebookChecked();
        }
        applyFacebookChecked(hasLogin, checked);
        facebookAvatarContainer.setVisibility(hasLogin ? View.VISIBLE : View.GONE);
        facebookAddChannelButton.setVisibility(hasLogin ? View.GONE : View.VISIBLE);
        facebookTitleLayout.setVisibility(hasLogin ? View.VISIBLE : View.GONE);
    }

    /**
     * Same rules as updateYoutubeState, for Twitch.
     */
    private void updateTwitchState(boolean hasLogin) {
        setCheckBoxEnabled(twitchCheckBox, hasLogin);
        boolean checked;
        if (twitchLoginPending) {
            checked = true;
            twitchLoginPending = false;
        } else {
            checked = MultiCastPreferences.getInstance().isTwitchChecked();
        }
        applyTwitchChecked(hasLogin, checked);
        twitchAvatarContainer.setVisibility(hasLogin ? View.VISIBLE : View.GONE);
        twitchAddChannelButton.setVisibility(hasLogin ? View.GONE : View.VISIBLE);
        twitchTitleLayout.setVisibility(hasLogin ? View.VISIBLE : View.GONE);
    }

    /**
     * Here enabled means the live flag from networkListener. True disables Start, relabels it
     * Connecting, disables the platform container and hides settings with INVISIBLE, so the layout
     * keeps its space. False restores all four.
     */
    private void setStartButtonBusy(boolean enabled) {
        liveStartButton.setEnabled(!enabled);
        liveStartButton.setText(enabled ? R.string.durec_common_Connecting
                : R.string.durec_common_start);
        multiPlatformContainer.setEnabled(!enabled);
        liveSettingsButton.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Unchecks before disabling, so a logged-out platform cannot stay selected. The uncheck goes
     * through the change listener, which also clears the saved choice and the view-model flag. A
     * null box means the row was never bound.
     */
    private void setCheckBoxEnabled(CheckBox checkBox, boolean enabled) {
        if (checkBox == null) {
            return;
        }
        if (!enabled) {
            checkBox.setChecked(false);
        }
        checkBox.setEnabled(enabled);
    }

    /**
     * The choice is applied only when an account exists; without one, setCheckBoxEnabled has
     * already cleared the box.
     */
    private void applyYoutubeChecked(boolean hasAccount, boolean checked) {
        if (youtubeCheckBox == null) {
            return;
        }
        if (hasAccount) {
            youtubeCheckBox.setChecked(checked);
        }
    }

    /**
     * Facebook counterpart; the null check covers the hidden row.
     */
    private void applyFacebookChecked(boolean hasAccount, boolean checked) {
        if (facebookCheckBox == null) {
            return;
        }
        if (hasAccount) {
            facebookCheckBox.setChecked(checked);
        }
    }

    private void applyTwitchChecked(boolean hasAccount, boolean checked) {
        if (twitchCheckBox == null) {
            return;
        }
        if (hasAccount) {
            twitchCheckBox.setChecked(checked);
        }
    }

    /**
     * A null view means a hidden row. An empty URL shows the default avatar directly. Otherwise
     * the image is loaded with a cache signature built from the URL, and the default avatar serves
     * as both placeholder and error image.
     */
    private void loadAvatar(ImageView view, String url) {
        if (view == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            view.setImageResource(R.drawable.durec_live_default_icon_big);
            return;
        }
        RecorderGlide.with(MultiCastCreateLiveActivity.this)
                .load(url)
                .signature(new ReplaceGlideCacheKey(url))
                .placeholder(R.drawable.durec_live_default_icon_big)
                .error(R.drawable.durec_live_default_icon_big)
                .into(view);
    }

    /**
     * This and setLiveTitle skip null views because the Facebook row's views may never be bound.
     */
    private void setNickName(TextView textView, String nickName) {
        if (textView == null) {
            return;
        }
        textView.setText(nickName);
    }

    private void setLiveTitle(TextView textView, String title) {
        if (textView == null) {
            return;
        }
        textView.setText(title);
    }

    // Starting a multicast needs at least two selected platforms.
    private void refreshStartEnabled() {
        // Example: YouTube and Twitch on with Facebook off gives 2, so anyEnabled becomes true.
        // Turning Twitch off gives 1, and Start is disabled again. A hidden Facebook row counts 0
        // because initFacebookViews sets it to false.
        int enabledCount = 0;
        enabledCount += viewModel.isYoutubeEnabled() ? 1 : 0;
        enabledCount += viewModel.isFacebookEnabled() ? 1 : 0;
        enabledCount += viewModel.isTwitchEnabled() ? 1 : 0;
        if (enabledCount >= 2) {
            viewModel.setAnyEnabled(true);
        } else {
            viewModel.setAnyEnabled(false);
        }
    }

    // status: 0 = idle, 1 = checking, 2 = checked, 3 = failed, 4 = cancelled
    private void updatePlatformStatus(View container,
                                      ImageView loadingIcon,
                                      TextView stateText,
                                      int status) {
        // A null icon or text means the row was never bound. Status 0 uses INVISIBLE, so the row
        // keeps its height. Status 1 shows the spinning loading icon with the checking text.
        // Statuses 2, 3 and 4 swap in the success, failed or cancelled icon, stop the spin, and
        // set a matching text and colour. Other values leave the row untouched.
        if (loadingIcon == null || stateText == null) {
            return;
        }
        switch (status) {
            case 0:
                container.setVisibility(View.INVISIBLE);
                break;
            case 1:
                container.setVisibility(View.VISIBLE);
                loadingIcon.setImageResource(R.drawable.durec_multi_live_start_loading_icon);
                // Every row reuses the one animation instance from getLoadingAnimation.
                loadingIcon.startAnimation(getLoadingAnimation());
                stateText.setText(R.string.durec_checking);
                stateText.setTextColor(0xFF535353);
                break;
            case 2:
                container.setVisibility(View.VISIBLE);
                loadingIcon.setImageResource(R.drawable.durec_multi_live_start_success_icon);
                loadingIcon.clearAnimation();
                stateText.setText(R.string.durec_checked);
                stateText.setTextColor(0xFF569F3C);
                break;
            case 3:
                container.setVisibility(View.VISIBLE);
                loadingIcon.setImageResource(R.drawable.durec_multi_live_start_failed_icon);
                loadingIcon.clearAnimation();
                stateText.setText(R.string.durec_fail_to_conenct);
                stateText.setTextColor(0xFFEE2C2C);
                break;
            case 4:
                container.setVisibility(View.VISIBLE);
                loadingIcon.setImageResource(R.drawable.durec_multi_live_start_cancelled_icon);
                loadingIcon.clearAnimation();
                stateText.setText(R.string.durec_multicast_cancel);
                stateText.setTextColor(0xFF535353);
                break;
            default:
                break;

        }
    }

    /**
     * Label for each link-channel button: a plus sign and two spaces before the localized text.
     */
    private String getChannelLinkLabel() {
        return "+  " + getResources().getString(R.string.durec_link_channel);
    }


    /**
     * Lazily creates one rotation about the view's centre, from 0 to 360 degrees in 1000 ms with a
     * linear interpolator. It restarts without end and keeps its final frame through setFillAfter.
     */
    private RotateAnimation getLoadingAnimation() {
        if (rotateAnimation == null) {
            rotateAnimation = new RotateAnimation(0, 360,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setRepeatMode(Animation.RESTART);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
        }
        return rotateAnimation;
    }

    /**
     * Plain explicit Intent with no extras; the screen reads its state from LiveManager in
     * onCreate.
     */
    public static void start(final Context context) {
        Intent intent = new Intent(context, MultiCastCreateLiveActivity.class);
        context.startActivity(intent);
    }

    /**
     * Refuses to start without a network and shows a long toast. On mobile data it asks for
     * confirmation first: confirm starts and dismisses, cancel only dismisses. On other networks
     * it starts at once and reports which platforms are enabled.
     */
    private void onStartClicked() {
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            ToastUtil.showLongToastRes(R.string.durec_network_error);
            return;
        }
        // network kind 4: mobile data
        if (NetworkUtils.getNetworkKind(this) == 4) {
            showConfirmDialog(this, getString(R.string.durec_use_mobile_network_with_live_stream), (
                    dialog, which) -> {
                startStreaming();
                dialog.dismiss();
            }, (dialog, which) -> dialog.dismiss());
        } else {
            startStreaming();
            trackStartLive();
        }
    }

    /**
     * The timestamp is taken before startLive so that onLiveStarted measures the whole check.
     */
    private void startStreaming() {
        startTimeMillis = System.currentTimeMillis();
        multiCastLiveManager.startLive();
    }

    /**
     * Reads platforms 1, 2 and 4 from the config, which the enabled observers keep in step with
     * the checkboxes. It sends the same three flags to both reporters.
     */
    private void trackStartLive() {
        boolean enableYoutube = multiCastConfig.isPlatformEnabled(1);
        boolean enableFacebook = multiCastConfig.isPlatformEnabled(2);
        boolean enableTwitch = multiCastConfig.isPlatformEnabled(4);
        MulticastEventReporter.reportStartClick(enableYoutube, enableFacebook, enableTwitch);
        EventReporter.clickMulticastStart(enableYoutube, enableFacebook, enableTwitch);
    }

    /**
     * Handles the screen-level buttons; each row's buttons have their own listeners.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.live_start_button:
                onStartClicked();
                break;
            case R.id.live_settings:
                // Opens the settings screen on the shared config.
                MultiCastSettingActivity.start(this, multiCastConfig);
                MulticastEventReporter.reportSettingsClick();
                break;
            case R.id.live_close:
                handleExit();
                break;
            default:
                break;
        }
    }

    /**
     * super.finish() runs first. LiveManager is then released only if no live is running or paused.
     */
    @Override
    public void finish() {
        super.finish();
        if (multiCastLiveManager != null && !multiCastLiveManager.isLiveOrPaused()) {
            LiveManager.release(this);
        }
    }

    /**
     * Back and close first stop a start in progress. The screen closes only when nothing is
     * starting, so a second tap after the stop exits.
     */
    private void handleExit() {
        if (multiCastLiveManager != null && !multiCastLiveManager.isStopped()) {
            multiCastLiveManager.stopLive();
        } else {
            finish();
        }
    }


    /**
     * Builds a cancelable confirm dialog from the common emoji layout, with the title hidden, the
     * warning icon and the given message. The positive and negative handlers must dismiss it
     * themselves.
     */
    private void showConfirmDialog(Context context,
                                   String message,
                                   DialogInterface.OnClickListener positive,
                                   DialogInterface.OnClickListener negative) {
        View customView = LayoutInflater.from(context).
                inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        View emojiTitle = customView.findViewById(R.id.emoji_title);
        emojiTitle.setVisibility(View.GONE);
        ImageView emojiIcon = (ImageView) customView.findViewById(R.id.emoji_icon);
        emojiIcon.setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_emoji_dialog_warn);
        TextView emojiMessage = (TextView) customView.findViewById(R.id.emoji_message);
        emojiMessage.setText(message);
        new CustomDialog.CustomDialogBuilder(context).
                setCustomView(customView).
                setPositiveButton(R.string.durec_common_confirm, positive).
                setNegativeButton(R.string.durec_common_cancel, negative).
                setCancelable(true).
                show();
    }

    /**
     * Adds seven listeners to the controller. unregisterListeners removes the same seven, so the
     * two lists must change together.
     */
    private void registerListeners() {
        multiCastLiveManager.addStateListener(networkListener);
        multiCastLiveManager.addEventListener(liveStateListener);
        multiCastLiveManager.addYoutubeListener(youtubeListener);
        multiCastLiveManager.addFacebookListener(facebookListener);
        multiCastLiveManager.addTwitchListener(twitchListener);
        multiCastLiveManager.addEventListener(multiCastEventListener);
        multiCastLiveManager.addStreamListener(fetchUrlListener);
    }

    private void unregisterListeners() {
        multiCastLiveManager.removeStateListener(networkListener);
        multiCastLiveManager.removeEventListener(liveStateListener);
        multiCastLiveManager.removeYoutubeListener(youtubeListener);
        multiCastLiveManager.removeFacebookListener(facebookListener);
        multiCastLiveManager.removeTwitchListener(twitchListener);
        multiCastLiveManager.removeEventListener(multiCastEventListener);
        multiCastLiveManager.removeStreamListener(fetchUrlListener);
    }

    /**
     * Listeners are removed here rather than in finish, so callbacks keep reaching the screen
     * until it is destroyed. The tip queue is then released so its dismiss listener cannot bring
     * up more bubbles.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterListeners();
        if (tipQueue != null) {
            tipQueue.release();
        }
    }

    @Override
    public void onBackPressed() {
        handleExit();
    }

    @Override
    protected String getQuitAffinity() {
        return "multicast";
    }

    @Override
    public String getActivityAlias() {
        return "multicast_liveinfo_setting";
    }

    /**
     * Resets the saved Facebook privacy to EVERYONE and the saved target to
     * FacebookJsonUtils.defaultTargetJson. Then, if the config and its Facebook entry exist, it
     * clears their live target, account and target list.
     */
    private void clearFacebookSession() {
        FacebookPrefs.getInstance().setPrivacy("EVERYONE");
        FacebookPrefs.getInstance().setLiveTarget(FacebookJsonUtils.defaultTargetJson());
        if (multiCastConfig != null && multiCastConfig.facebook != null) {
            multiCastConfig.facebook.setLiveTarget((FacebookNamedAudience) null);
            multiCastConfig.facebook.setAccount((FacebookAccount) null);
            multiCastConfig.facebook.setTargets(null);
        }
    }

    /**
     * Any OK result, whatever its request code, reloads all three titles from the config's
     * accountInfo. An empty YouTube title recomputes the default through updateLiveTitle. Empty
     * Facebook and Twitch titles fall back to the same texts their rows start with.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || viewModel == null || multiCastConfig == null) {
            return;
        }
        String youtubeTitle = multiCastConfig.accountInfo.getYoutubeTitle();
        String facebookTitle = multiCastConfig.accountInfo.getFacebookTitle();
        String twitchTitle = multiCastConfig.accountInfo.getTwitchTitle();
        if (TextUtils.isEmpty(youtubeTitle)) {
            updateLiveTitle();
        } else {
            viewModel.setYoutubeTitle(youtubeTitle);
        }
        if (TextUtils.isEmpty(facebookTitle)) {
            viewModel.setFacebookTitle(getString(R.string.durec_fb_live_title_hint));
        } else {
            viewModel.setFacebookTitle(facebookTitle);
        }
        if (TextUtils.isEmpty(twitchTitle)) {
            viewModel.setTwitchTitle(getString(R.string.durec_live_with_app, getString(R.string.app_name)));
        } else {
            viewModel.setTwitchTitle(twitchTitle);
        }
    }

    /**
     * One guide bubble: a string and the view it points at. canShow is checked only when the queue
     * reaches the tip, so it sees the preferences as they are at that moment. The default show
     * places the bubble below the anchor.
     */
    abstract class Tip {
        int textResId;
        View anchorView;

        Tip(View anchorView, int textResId) {
            this.textResId = textResId;
            this.anchorView = anchorView;
        }

        abstract boolean canShow();

        void show(GuideBubbleWindow popupManager) {
            popupManager.addItem(new GuideBubbleWindow.GuideBubbleItem.GuideBubbleItemBuilder()
                    .setText(getString(textResId))
                    .setGravity(Gravity.BOTTOM)
                    .setView(anchorView)
                    .build());
            popupManager.show();
        }
    }

    /**
     * Shows tips one by one on a single GuideBubbleWindow. Dismissing the window, including by a
     * touch outside it, calls showNext, so pending tips follow each other.
     */
    private class TipQueue {

        GuideBubbleWindow popupManager;
        /**
         * Tips wait here until their anchor is visible and their canShow has been checked.
         */
        List<Tip> pendingTips = new ArrayList<>(5);

        TipQueue(Context context) {
            popupManager = new GuideBubbleWindow(context);
            popupManager.setDismissOnTouchOutside(true);
            popupManager.setDismissListener(popupWindow -> showNext());
        }

        void enqueue(Tip tip) {
            // the anchor is missing when its platform is hidden
            if (tip.anchorView == null) {
                return;
            }
            // Adding through the anchor's post moves the tip onto the UI thread's message queue,
            // so the anchor has normally been laid out by the time calcTipAnchor reads its
            // position.
            tip.anchorView.post(() -> {
                pendingTips.add(tip);
                if (!popupManager.isShowing()) {
                    showNext();
                }
            });
        }

        /**
         * Walks the pending tips in order. Tips whose anchor is not visible are skipped but kept
         * for a later pass. Visible tips are consumed, and the first one whose canShow is true is
         * shown and ends the pass. Example: a queue of [note visible with canShow false,
         * add-channel visible with canShow true] drops the note, shows add-channel and removes
         * both.
         */
        void showNext() {
            // No bubble is shown for a finishing or destroyed activity.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (popupManager.isShowing()) {
                return;
            }
            if (pendingTips.isEmpty()) {
                return;
            }
            List<Tip> consumedTips = new ArrayList<>(pendingTips.size());
            for (Tip tip : pendingTips) {
                if (tip.anchorView.getVisibility() != View.VISIBLE) {
                    continue;
                }
                consumedTips.add(tip);
                if (tip.canShow()) {
                    tip.show(popupManager);
                    break;
                }
            }
            pendingTips.removeAll(consumedTips);
        }

        /**
         * Clears the queue and removes the dismiss listener before dismissing, so this dismiss
         * does not call showNext.
         */
        void release() {
            pendingTips.clear();
            popupManager.setDismissListener(null);
            popupManager.dismiss();
        }
    }
}
