/*
 * Runs the YouTube create-live screen. The user edits a title and a description, picks a privacy
 * target and a category, and then starts a stream through the YouTube controller that LiveManager
 * supplies. onCreate binds the views, restores the saved text, adds input sanitizers and starts a
 * member stats load. onStart adds three controller callbacks and onDestroy removes them. Those
 * callbacks set retryNeeded and errorMessage, which setLoadingState later shows when the live
 * state listener reports a stop. Local broadcasts handle logout, auth results and VIP status
 * changes, and GuideQueue shows one guide bubble at a time and waits while isStarting is true.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.FeatureFlags;
import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.account.PlatformAccountManager;
import com.valravan.videorecording.screen.recorder.main.account.viewmodel.LoginInfoViewModel;
import com.valravan.videorecording.screen.recorder.main.common.LiveStatus;
import com.valravan.videorecording.screen.recorder.main.guidebubble.GuideBubbleWindow;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.status.Status;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.common.country.UsaChecker;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.dialog.LiveItemPicker;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.dialog.WithdrawDialog;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.analytics.YoutubeReport;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.YoutubeLiveToolActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.LiveChatHelper;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.controller.YouTubeLiveController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.live.YoutubePlatform;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.live.YoutubeTargetFilter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.BroadcastSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.RedHotFlags;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.YoutubeDialogs;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.YoutubeLiveHelper;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.util.YoutubeStatusText;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.ui.YoutubePrivacyDialog;
import com.valravan.videorecording.screen.recorder.main.live.tools.BdussManager;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.live.tools.VipStatusNotifier;
import com.valravan.videorecording.screen.recorder.main.live.tools.analytics.LiveToolsEvents;
import com.valravan.videorecording.screen.recorder.main.live.tools.chat.ChatServiceManager;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.DateUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.request.vportal.ShareVideoRequest;
import com.valravan.videorecording.screenrecorder.member.MemberResponse;
import com.valravan.videorecording.screenrecorder.member.MemberStatsResponse;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YoutubeCreateLiveActivity extends QuitBroadcastActivity implements View.OnClickListener {

    private static final String TAG = "ytbcla";

    private EditText streamNameInput;
    private EditText streamDescInput;

    private TextView syncTipView;
    private TextView startButton;
    private TextView statusText;
    private TextView targetText;
    private TextView categoryText;

    private View settingsButton;
    private View settingsDot;
    private View toolButton;
    private View toolDot;
    private View closeButton;
    private View loadingView;
    private View loadingUi;
    private View targetContainer;
    private View categoryContainer;
    private View vipIndicator;
    private View vipHostView;

    private FrameLayout accountPhotoLayout;
    private ImageView accountPhoto;
    /**
     * Built once in onCreate from the app name and the current date. getStreamDesc appends it to
     * the end of the description it returns, and maxDescLength reserves room for it.
     */
    private String titleSuffix;

    /**
     * Gives the stream key whose text appears as the privacy target. It also receives the value
     * picked in the privacy dialog through setLatencyMode.
     */
    private LatencyPresenter streamTargetHelper;

    private YouTubeLiveController liveController;
    private BroadcastSettings broadcastSettings;

    /**
     * Set by the controller callbacks. When true, setLoadingState labels the start button with the
     * retry string, and a start click is reported as a retry instead of a start.
     */
    private boolean retryNeeded = false;
    /**
     * Message stored by a failure callback. liveCallback.onStopped passes it to setLoadingState,
     * and onPrepared clears it, so each attempt starts with no stale error.
     */
    private String errorMessage = null;
    /**
     * Taken from the "relogin" extra. onNewIntent resets the form only when it is true.
     */
    private boolean relogin;
    /**
     * Mirrors the loading flag last passed to setLoadingState. While it is true, GuideQueue shows
     * nothing and VIP updates leave the hidden vipHostView alone.
     */
    private boolean isStarting = false;
    /**
     * Null until saved settings or the category picker supply a value. When null, the default
     * title hint is used and startLive does not call setLanguage.
     */
    private MemberResponse.MemberInfo selectedCategory;
    private YoutubeCreateLiveActivity.GuideQueue guideQueue;

    /**
     * Checked before each start and in onResume. onResume closes the screen when another platform
     * has become the selected one.
     */
    private static boolean isYoutubeSelected() {
        return LiveManager.isSelected(LiveManager.Platform.YOUTUBE);
    }

    /**
     * A null intent leaves the previous relogin value in place. An intent without the extra sets
     * it to false.
     */
    private void readReloginExtra(Intent intent) {
        if (intent != null) {
            relogin = intent.getBooleanExtra("relogin", false);
            Logger.info(TAG, "reward reLogin:" + relogin);
        }
    }

    /**
     * Created lazily on the first loadLiveSession call and reused afterwards. The VIP host click
     * checks it for null and for isRunning.
     */
    private ShareVideoRequest liveSessionLoader;

    /**
     * The channel id is read only when the request is first built. Reloads after a relogin reuse
     * that same request object and so keep the channel id from the first call.
     */
    private void loadLiveSession() {
        if (liveSessionLoader == null) {
            String channelId = LiveToolsPrefs.getChannelId();
            liveSessionLoader = new ShareVideoRequest(new BaseRequest.Listener<MemberStatsResponse>() {
                @Override
                public void onSuccess(MemberStatsResponse status) {
                    // Null stats only hide the loading overlay. Otherwise the new stats go to
                    // VipStatusNotifier before the overlay is hidden and the robot reauthorize
                    // check runs.
                    MemberStatsResponse.MemberStats memberStats = status.stats;
                    if (memberStats == null) {
                        loadingUi.setVisibility(View.GONE);
                        return;
                    }
                    VipStatusNotifier.notifyStatusChanged(memberStats);
                    loadingUi.setVisibility(View.GONE);
                    showReauthorizeDialog();
                }

                @Override
                public void onFailure(String error) {
                    // Hiding the overlay here clears the spinner that the VIP host click shows
                    // while this request is still running.
                    loadingUi.setVisibility(View.GONE);
                }
            }, channelId);
        }
        // The saved live settings are reset only when the account has changed, and this happens
        // before every load, including reloads after relogin.
        if (BdussManager.isAccountChanged()) LiveToolsPrefs.resetLiveSettings();
        liveSessionLoader.start();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context launch the screen. FLAG_UPDATE_CURRENT
     * makes the PendingIntent carry this call's relogin extra instead of one left from an earlier
     * send. A CanceledException is swallowed, so the caller gets no signal that nothing was
     * launched.
     */
    public static void start(Context context, boolean relogin) {
        Intent intent = new Intent(context, YoutubeCreateLiveActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("relogin", relogin);
        try {
            PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException e) {
            // ignore
        }
    }

    /**
     * The settings red dot shows if either flag holds. Tapping settings hides it and clears only
     * the sub-tab flag.
     */
    private boolean shouldShowSettingsDot() {
        return RedHotFlags.hasNewSubTabs() || YoutubeLiveHelper.isLiveEnabled();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In onCreate the flag is only stored and logged. onNewIntent is the place that acts on
        // it.
        readReloginExtra(getIntent());

        setContentView(R.layout.durec_youtube_create_live_layout);
        guideQueue = new YoutubeCreateLiveActivity.GuideQueue(this);
        // Both casts assume that YouTube is the platform LiveManager selects here and serves as
        // the platform service. startLive fills broadcastSettings and then calls liveController.
        broadcastSettings = (BroadcastSettings) LiveManager.selectPlatform(LiveManager.Platform.YOUTUBE);
        liveController = (YouTubeLiveController) LiveManager.getPlatformService();
        // Created before targetText is filled, because its stream key provides that text.
        streamTargetHelper = new LatencyPresenter(this);

        streamNameInput = findViewById(R.id.live_stream_name);
        streamDescInput = findViewById(R.id.live_stream_desc);
        accountPhotoLayout = findViewById(R.id.live_account_photo_layout);
        accountPhoto = findViewById(R.id.live_account_photo);
        startButton = findViewById(R.id.live_start_button);
        settingsButton = findViewById(R.id.live_settings);
        settingsDot = findViewById(R.id.live_settings_dot);
        toolButton = findViewById(R.id.live_tool);
        toolDot = findViewById(R.id.live_tool_dot);
        closeButton = findViewById(R.id.live_close);
        statusText = findViewById(R.id.live_stream_status);
        loadingView = findViewById(R.id.loading_view);
        loadingUi = findViewById(R.id.loading_ui);
        targetContainer = findViewById(R.id.live_stream_target_container);
        targetText = findViewById(R.id.live_stream_target);
        categoryContainer = findViewById(R.id.live_stream_category_container);
        categoryText = findViewById(R.id.live_stream_category);
        syncTipView = findViewById(R.id.live_stream_sync_tip);

        settingsDot.setVisibility(shouldShowSettingsDot() ? View.VISIBLE : View.GONE);
        toolDot.setVisibility(RedHotFlags.hasNewTabs() ? View.VISIBLE : View.GONE);

        // The target and category labels come from saved state. A null category shows the "choose
        // category" prompt.
        targetText.setText(YoutubeStatusText.getStatusText(this, streamTargetHelper.getStreamKey()));
        selectedCategory = LiveSettings.getInstance().getLanguageChannel();
        categoryText.setText(selectedCategory == null ? getString(R.string.durec_live_choose_category) : selectedCategory.nickname);

        startButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        toolButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        targetContainer.setOnClickListener(this);
        categoryContainer.setOnClickListener(this);

        // The name and description are restored before the text watchers are added, so restoring
        // does not count as a user edit. updateTitleHint must run after selectedCategory is
        // assigned above.
        restoreStreamName();
        updateTitleHint();
        restoreStreamDesc();

        streamNameInput.setOnClickListener(this);
        streamNameInput.addTextChangedListener(new TextWatcher() {

            // Reports the first title edit once per watcher, which means once per activity
            // instance.
            private boolean hasLogged = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @SuppressLint("StringFormatInvalid")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Angle brackets are removed and the field is rewritten with the cursor at the
                // end. The rewrite calls this watcher again, but the stripped text then matches,
                // so it stops after one extra pass. Example: typing "a<b" leaves "ab" and shows
                // the illegal-character toast.
                String validText = stripAngleBrackets(s.toString());
                if (!TextUtils.equals(validText, s.toString())) {
                    ToastUtil.showLongToastText(getString(R.string.durec_rename_video_dialog_illegal_tip, "< >"));
                    streamNameInput.setText(validText);
                    streamNameInput.setSelection(streamNameInput.length());
                }
                if (!hasLogged){
                    hasLogged = true;
                    LiveEventReporter.reportTitleEdit("YouTube");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The date goes into the suffix once, at creation. A screen left open across midnight
        // keeps the earlier date.
        final String dateString = DateUtils.getDateString();
        final String appName = getString(R.string.app_name);
        titleSuffix = getString(R.string.durec_live_title_suffix, appName, dateString);

        // Below API 23 the description field is hidden and gets no length filter or watcher. The
        // restored text stays in it and getStreamDesc still reads it.
        if (Build.VERSION.SDK_INT < 23) {
            streamDescInput.setVisibility(View.GONE);

        } else {
            // The user's limit leaves room for the suffix added at send time. Example: a
            // 40-character suffix gives 5000 - (2 + 40) = 4958 characters.
            final int maxLength = maxDescLength();
            streamDescInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
            streamDescInput.addTextChangedListener(new TextWatcher() {

                private boolean hasLogged = false;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @SuppressLint("StringFormatInvalid")
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String validText = stripAngleBrackets(s.toString());
                    if (!TextUtils.equals(validText, s.toString())) {
                        ToastUtil.showLongToastText(getString(R.string.durec_rename_video_dialog_illegal_tip, "< >"));
                        streamDescInput.setText(validText);
                        streamDescInput.setSelection(streamDescInput.length());
                    }
                    if (!hasLogged){
                        hasLogged = true;
                        LiveEventReporter.reportDescriptionEdit("YouTube");
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            streamDescInput.setHint(R.string.durec_ytb_live_description);
        }

        // Registered for the whole life of the activity and removed in onDestroy, so logout and
        // auth results arrive even while the screen is stopped.
        registerLogoutReceiver();
        vipIndicator = findViewById(R.id.live_vip_indicator);
        // Tapping the verified indicator only records an analytics event.
        vipIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveEventReporter.reportVerificationEnterClick("verified");
            }
        });
        vipHostView = findViewById(R.id.live_vip_host);
        // The click is recorded first, which permanently stops the request-VIP guide. If the stats
        // request is still running, the overlay is shown and the request's callbacks hide it.
        // Otherwise requestVip decides where to go. A null loader ignores the tap, although
        // onCreate builds the loader.
        vipHostView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveToolsPrefs.markRequestVipClicked();

                if (liveSessionLoader == null) return;
                if (liveSessionLoader.isRunning()) {
                    loadingUi.setVisibility(View.VISIBLE);
                } else {
                    requestVip();
                }
            }
        });

        // The guides are queued after the views are bound, and their shows are posted to the UI
        // thread. They therefore run after onCreate returns.
        setupSyncTip();
        loadLiveSession();
        showToolsGuide();
        loadAccountPhoto();
    }

    /**
     * The sync tip appears only when the feature flag is on and the USA check passes. In every
     * other case the view is gone and no show is reported.
     */
    private void setupSyncTip() {
        if (!FeatureFlags.usaSyncMsgEnabled || !UsaChecker.isInUsa()) {
            syncTipView.setVisibility(View.GONE);
            return;
        }

        syncTipView.setVisibility(View.VISIBLE);

        final String rushGaming = getString(R.string.rush_gaming_app_name);
        final String text = getString(R.string.durec_livestream_sync_tip, rushGaming);
        SpannableString ss = new SpannableString(text);
        // Only the app name inside the tip text is clickable.
        int start = text.indexOf(rushGaming);
        int end = start + rushGaming.length();
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // An installed app is launched directly. Otherwise a dialog shows the package name
                // and the "YoutubeCreateLive" source. The click is reported in both cases.
                if (PackageUtils.isPackageInstalled(YoutubeCreateLiveActivity.this, "tv.live.gaming.rush")) {
                    PackageUtils.launchApp(YoutubeCreateLiveActivity.this, "tv.live.gaming.rush");
                } else {
                    String appName = getString(R.string.rush_gaming_app_name);
                    String content = getString(R.string.durec_rush_gaming_download_dialog_msg, appName, appName);
                    new WithdrawDialog(YoutubeCreateLiveActivity.this).setMessageText(content).setData("tv.live.gaming.rush", "YoutubeCreateLive").show();
                }
                YoutubeReport.reportRushGamingClick();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Draws the link underlined and without a shadow, in place of the default span
                // look.
                ds.setUnderlineText(true);
                ds.clearShadowLayer();
            }

        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        syncTipView.setText(ss);
        // ClickableSpan gets taps only when the TextView has LinkMovementMethod. The transparent
        // highlight stops a colored box from appearing while the link is pressed.
        syncTipView.setMovementMethod(LinkMovementMethod.getInstance());
        syncTipView.setHighlightColor(getResources().getColor(R.color.durec_transparent));

        YoutubeReport.reportRushGamingShow();
    }

    /**
     * The title that connectCallback.onLiveStarted stored with setClientToken is put back, with
     * the cursor at its end.
     */
    private void restoreStreamName() {
        String streamName = LiveSettings.getInstance().getClientToken();
        streamNameInput.setText(streamName);
        streamNameInput.setSelection(streamName.length());
    }

    /**
     * The description that connectCallback.onLiveStarted stored with setClientId is put back.
     */
    private void restoreStreamDesc() {
        String streamDesc = LiveSettings.getInstance().getClientId();
        streamDescInput.setText(streamDesc);
    }

    /**
     * The hint also serves as the fallback title, because getStreamName returns it when the field
     * is blank. A category that is not an "others" target gives a hint with its nickname and the
     * app name. No category, or an "others" one, gives the plain app hint.
     */
    private void updateTitleHint() {
        if (selectedCategory == null) {
            streamNameInput.setHint(getString(R.string.durec_live_with_app, getString(R.string.app_name)));
        } else {
            if (!YoutubeTargetFilter.isOthersTarget(this.selectedCategory.avatarUrl)) {
                streamNameInput.setHint(getString(R.string.durec_youtube_live_title_with_game_category_default, selectedCategory.nickname, getString(R.string.app_name)));
            } else {
                streamNameInput.setHint(getString(R.string.durec_live_with_app, getString(R.string.app_name)));
            }
            streamNameInput.requestLayout();
        }
    }

    /**
     * The observer follows this activity's lifecycle. Null user info shows the default icon.
     * Otherwise Glide loads the avatar as a circle and uses the default icon while loading and on
     * error.
     */
    private void loadAccountPhoto() {
        final PlatformAccountManager accountManager = PlatformAccountManager.getInstance(this);
        final LoginInfoViewModel loginInfoViewModel = ViewModelProviders.of(this, new LoginInfoViewModel.LoginInfoViewModelFactory(accountManager))
                .get(LoginInfoViewModel.class);
        loginInfoViewModel.observeLoginInfo(this, userInfo -> {
            if (userInfo != null) {
                RecorderGlide.with(YoutubeCreateLiveActivity.this).load(userInfo.getAvatarUrl()).circleCrop()
                        .placeholder(R.drawable.durec_live_default_icon_big).error(R.drawable.durec_live_default_icon_big)
                        .into(accountPhoto);
            } else {
                accountPhoto.setImageResource(R.drawable.durec_live_default_icon_big);
            }
        });
    }

    /**
     * Runs after a successful stats load. The dialog appears only when the message-robot flag and
     * the reauthorize flag are both set.
     */
    private void showReauthorizeDialog() {
        boolean isMessageRobot = LiveToolsPrefs.isMessageRobot();
        boolean isNeedReauthorize = LiveToolsPrefs.isRobotReauthorize();

        if (!isMessageRobot || !isNeedReauthorize) {
            return;
        }

        View customView = LayoutInflater.from(this).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        ImageView icon = customView.findViewById(R.id.emoji_icon);
        icon.setImageResource(R.drawable.durec_share_guide_dialog_img);
        View emoji_title = customView.findViewById(R.id.emoji_title);
        emoji_title.setVisibility(View.GONE);
        TextView message = customView.findViewById(R.id.emoji_message);
        String robotName = getResources().getString(R.string.durec_message_robot_name);
        message.setText(getResources().getString(R.string.durec_message_robot_re_authorize_message, robotName));

        final CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(this).setTitle((String) null)
            .setCustomView(customView).setCancelable(true)
            // re-authorize
            .setPositiveButton(R.string.durec_common_ok, (dialog, which) -> {
                    // The dialog closes before the live chat id request. Success clears only the
                    // reauthorize flag, so the robot stays on. An error code turns the robot off
                    // and shows the failure toast.
                    dialog.dismiss();
                    LiveChatHelper.requestLiveChatId(new LiveChatHelper.LiveChatIdCallback() {
                        @Override
                        public void onSuccess(String chatId) {
                            Logger.info(TAG, "add moderator success!");
                            LiveToolsPrefs.setRobotReauthorize(false);
                        }

                        @Override
                        public void onErrorCode(int errorCode) {
                            Logger.info(TAG, "add moderator failed!");
                            LiveToolsPrefs.setMessageRobot(false);
                            ToastUtil.showToastRes(R.string.durec_message_robot_re_authorize_fail);
                        }
                    });
        }).setNegativeButton(R.string.durec_common_cancel, (dialog, which) -> {
            // Cancelling has the same result as a failed reauthorization: the robot is turned off
            // and the failure toast shows.
            LiveToolsPrefs.setMessageRobot(false);
            ToastUtil.showToastRes(R.string.durec_message_robot_re_authorize_fail);
            dialog.dismiss();
        });

        builder.create().show();
        }

        /**
         * shouldShow sets the Ltg flag the first time the queue checks it. The tools guide can
         * therefore pass only once across launches, even if the user dismisses it straight away.
         */
        private void showToolsGuide() {
            guideQueue.enqueueGuide(new GuideItem(toolButton, R.string.durec_live_tools_guidance) {
                @Override
                boolean shouldShow() {
                    boolean guideNotShown = !LiveToolsPrefs.isLtgEnabled();
                    if (guideNotShown) {
                        LiveToolsPrefs.enableLtg();
                        return true;
                    }
                    return false;
                }
            });
        }

        /**
         * Both VIP guides are queued on vipHostView. They appear one after another, and only if
         * that view is visible when the queue reaches them.
         */
        private void showVipGuides() {
            showVipEmbedGuide();
            showVipRequestGuide();
        }

        /**
         * The "shown" flag is written in showGuide, not in shouldShow, so it is recorded only when
         * the bubble actually appears.
         */
        private void showVipEmbedGuide() {
            guideQueue.enqueueGuide(new GuideItem(vipHostView, R.string.durec_vip_live_embed_error) {
                @Override
                void showGuide(GuideBubbleWindow popup) {
                    super.showGuide(popup);
                    Logger.error(TAG, "request vip LiveEmbed showed");
                    LiveToolsPrefs.setLiveEmbedErrorShown(true);
                }

                @Override
                boolean shouldShow() {
                    // status 2: request in review
                    boolean inReview = LiveToolsPrefs.getVipStatus() == 2;
                    boolean liveEmbed = LiveToolsPrefs.isLiveEmbed();
                    boolean liveEmbedShown = LiveToolsPrefs.isLiveEmbedErrorShown();
                    return inReview &&!liveEmbed && !liveEmbedShown;
                }
            });
        }

        /**
         * Every check while the host has never been clicked increases the stored counter. The
         * guide appears only after that counter reaches its threshold, so on early resumes it is
         * checked and dropped.
         */
        private void showVipRequestGuide() {
            guideQueue.enqueueGuide(new GuideItem(vipHostView, R.string.anchor_application_guide) {
                @Override
                boolean shouldShow() {
                    if (LiveToolsPrefs.isRequestVipClicked()) {
                        return false;
                    }
                    LiveToolsPrefs.incrementVipToastCheckCount();
                    if (!LiveToolsPrefs.isVipToastCheckCountReached()) {
                        return false;
                    }
                    Logger.error(TAG, "request vip Guide showed");
                    return true;
                }
            });
        }

        /**
         * The "not passed" tip is marked as shown when it is checked, so it can appear only once.
         */
        private void showAnchorNotPassed() {
            guideQueue.enqueueGuide(new GuideItem(vipHostView, R.string.anchor_application_not_passed) {
                @Override
                boolean shouldShow() {
                    if (LiveToolsPrefs.isVipGrantFailedTipsShown()) {
                        return false;
                    }
                    LiveToolsPrefs.setVipGrantFailedTipsShown(true);
                    return true;
                }
            });
        }

        /**
         * Anchored on vipIndicator, so the queue holds it back until the indicator is visible. It
         * is marked as shown when it is checked, so it appears once.
         */
        private void showAnchorPassed() {
            guideQueue.enqueueGuide(new GuideItem(vipIndicator, R.string.anchor_application_passed) {
                @Override
                boolean shouldShow() {
                    if (LiveToolsPrefs.isVipGrantedTipsShown()) {
                        return false;
                    }
                    LiveToolsPrefs.markVipGrantedTipsShown();
                    return true;
                }
            });
        }

        /**
         * Missing extras default to 1. Example: old 2 and new 4 queues the "not passed" tip. New 3
         * shows the indicator and queues the "passed" tip. The final visibility of the indicator
         * and host then comes from the stored VIP grant, which can override the indicator change
         * made just above.
         */
        private BroadcastReceiver vipStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int vipStatus = intent.getIntExtra("status", 1);
                int vipStatusOld = intent.getIntExtra("status_old", 1);
                // 2: in review, 3: verified, 4: rejected
                if (vipStatusOld == 2 && vipStatus == 4) {
                    showAnchorNotPassed();
                } else if (vipStatus == 3) {
                    vipIndicator.setVisibility(View.VISIBLE);
                    showAnchorPassed();
                }
                boolean vipGranted = LiveToolsPrefs.isVipGranted();
                // While a start is in progress the host stays hidden, as setLoadingState set it.
                // setLoadingState(false) applies the grant state later.
                if (!isStarting) {
                    vipHostView.setVisibility(vipGranted ? View.GONE : View.VISIBLE);
                }
                showVipGuides();
                vipIndicator.setVisibility(vipGranted ? View.VISIBLE : View.GONE);
            }
    };

    /**
     * Every '<' and '>' is removed and all other characters are kept. Example: "<b>x" becomes
     * "bx". The pattern is compiled again on each call.
     */
    public static String stripAngleBrackets(String string) {
        Pattern p = Pattern.compile("[<>]");
        Matcher m = p.matcher(string);
        string = m.replaceAll("");
        return string;
    }

    /**
     * Reserves the two-newline separator and the suffix inside the 5000-character total that
     * getStreamDesc produces.
     */
    private int maxDescLength() {
        return 5000 - ("\n\n" + titleSuffix).length();
    }

    /**
     * With no network, only a toast shows and nothing starts. On mobile data the start waits for
     * the user to confirm in a dialog. Any other kind of network starts at once.
     */
    private void startLiveWithNetworkCheck() {
        if (!NetworkUtils.isNetworkAvailable(this, false)) {
            ToastUtil.showLongToastRes(R.string.durec_failed_to_stream_live_with_no_network);
            return;
        }
        // network kind 4: mobile data
        if (NetworkUtils.getNetworkKind(this) == 4) {
            showMobileDataDialog(this);
            LiveEventReporter.reportNoWifiPrompt("YouTube");
        } else {
            startLive();
        }
    }

    /**
     * Confirm calls startLive before closing the dialog. Cancel only closes it and reports, so the
     * form stays idle.
     */
    private void showMobileDataDialog(Context context) {
        View customView = LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        View emoji_title = customView.findViewById(R.id.emoji_title);
        emoji_title.setVisibility(View.GONE);
        ImageView icon = customView.findViewById(R.id.emoji_icon);
        icon.setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_emoji_dialog_warn);
        TextView message = customView.findViewById(R.id.emoji_message);
        message.setText(R.string.durec_use_mobile_network_with_live_stream);
        CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(context)
            .setCustomView(customView)
            .setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startLive();
                    dialog.dismiss();
                    LiveEventReporter.reportNoWifiConfirm("YouTube");
                }
            })
            .setNegativeButton(R.string.durec_common_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    LiveEventReporter.reportNoWifiCancel("YouTube");
                }
            }).setCancelable(true);
        builder.show();
    }

    /**
     * Returns without changing the UI if YouTube is no longer selected. A stored channel id first
     * triggers an async chat service connect. The result of liveController.startLive comes back
     * through the three callbacks, not as a return value.
     */
    private void startLive() {
        if (!YoutubeCreateLiveActivity.isYoutubeSelected()) {
            return;
        }
        if (!TextUtils.isEmpty(LiveToolsPrefs.getChannelId())) {
            ChatServiceManager.getInstance().connectAsync(LiveToolsPrefs.getChannelId(), null);
        }

        String streamName = getStreamName();
        final String streamDesc = getStreamDesc();
        Logger.info(TAG, "Start live:" + streamName + " \n desc:" + streamDesc);

        // Clears the retry state before entering loading, so the label is correct if the attempt
        // ends without any callback setting it.
        retryNeeded = false;
        setLoadingState(true, getString(R.string.durec_connect_to_youtube));
        broadcastSettings.setTitle(streamName);
        broadcastSettings.setDescription(streamDesc);

        // The saved resolution goes to setAudience and the saved live quality goes to setLicense,
        // as these setters stand.
        String resolution = LiveSettings.getInstance().getResolution();
        Logger.info(TAG, "resolution:" + resolution);
        broadcastSettings.setAudience(resolution);

        String latencyPreference = LiveSettings.getInstance().getLiveQuality();
        Logger.info(TAG, "latency preference:" + latencyPreference);
        broadcastSettings.setLicense(latencyPreference);

        // Without a category, setLanguage is not called and broadcastSettings keeps whatever value
        // it already had.
        if (selectedCategory != null) {
            broadcastSettings.setLanguage(selectedCategory.id);
        }
        liveController.startLive();
    }

    /**
     * Surrounding spaces are trimmed. Example: "  " is blank, so the hint becomes the title, and "
     * My game " becomes "My game".
     */
    private String getStreamName() {
        String streamName = streamNameInput.getText().toString().trim();
        return TextUtils.isEmpty(streamName) ? streamNameInput.getHint().toString() : streamName;
    }

    /**
     * Builds text + donation + suffix with blank lines between them, and skips any part that is
     * empty. Example: text "Hi" with donation gives "Hi\n\n<donation>\n\n<suffix>". Empty text
     * without donation gives just the suffix.
     */
    private String getStreamDesc() {
        String streamDes = streamDescInput.getText().toString();
        boolean isDonationEnabled = LiveToolsPrefs.isDonationSetupComplete();
        final String donation = getString(R.string.donation_link_template_in_live_desc, LiveToolsPrefs.getRdlu());
        String finalDesc = streamDes;
        if (isDonationEnabled) {
            if (TextUtils.isEmpty(finalDesc)) {
                finalDesc = donation;
            } else {
                finalDesc += "\n\n" + donation;
            }
        }
        if (TextUtils.isEmpty(finalDesc)) {
            return titleSuffix;
        }
        return finalDesc + "\n\n" + titleSuffix;
    }

    /**
     * Loading hides the action buttons and disables every input. Leaving loading shows them again,
     * sets vipHostView from the stored grant, stops the spinner and shows the next queued guide.
     * An empty or null message clears the status line.
     */
    private void setLoadingState(boolean loading, String message) {
        isStarting = loading;
        if (loading) {
            settingsButton.setVisibility(View.INVISIBLE);
            toolButton.setVisibility(View.INVISIBLE);
            vipHostView.setVisibility(View.INVISIBLE);
            startButton.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.VISIBLE);
            streamNameInput.setEnabled(false);
            streamDescInput.setEnabled(false);
            targetContainer.setEnabled(false);
            categoryContainer.setEnabled(false);
            // The status text stays visible after loading ends, so the success or error message
            // remains on screen.
            showLoadingAnimation();

        } else {
            startButton.setVisibility(View.VISIBLE);
            settingsButton.setVisibility(View.VISIBLE);
            toolButton.setVisibility(View.VISIBLE);
            boolean vipGranted = LiveToolsPrefs.isVipGranted();
            vipHostView.setVisibility(vipGranted ? View.GONE : View.VISIBLE);
            streamNameInput.setEnabled(true);
            streamDescInput.setEnabled(true);
            targetContainer.setEnabled(true);
            categoryContainer.setEnabled(true);
            loadingView.clearAnimation();
            loadingView.setVisibility(View.GONE);
            // Guides held back while isStarting was true are shown now, since isStarting was set
            // to false above.
            guideQueue.showNextGuide();
        }
        if (!TextUtils.isEmpty(message)) {
            statusText.setText(message);
        } else {
            statusText.setText("");
        }
        // While loading, the start button is invisible and isShown() is false. The label therefore
        // changes only when a call ends loading, and it then reflects retryNeeded.
        int text = retryNeeded ? R.string.durec_common_retry : R.string.durec_common_start;
        if (startButton.isShown()) {
            startButton.setText(text);
        }
    }

    /**
     * One full counter-clockwise turn every 500 ms, repeated with a linear interpolator. Any
     * earlier animation is cleared first so that rotations do not stack.
     */
    public void showLoadingAnimation() {
        RotateAnimation rotateAnimation = new RotateAnimation(0f, -360f, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(500L);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        loadingView.clearAnimation();
        loadingView.startAnimation(rotateAnimation);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Each target opens its own screen or dialog and reports the tap. Tapping settings or tools
     * also clears its red-dot flag so the dot stays hidden on later launches.
     */
    @Override
    public void onClick(View v) {
        if (v == startButton) {
            if (retryNeeded) {
                LiveEventReporter.reportRetry("YouTube");
            } else {
                LiveEventReporter.reportStartClick("YouTube");
                EventReporter.clickStartLive("youtube_live_create");
            }
            // The start or retry event is reported before this check, so a start blocked by an
            // active recording is still counted.
            if (LiveStatus.recording) {
                ToastUtil.showLongToastRes(R.string.durec_can_not_start_live_while_record);
                return;
            }

            startLiveWithNetworkCheck();

        } else if (v == settingsButton) {
            settingsDot.setVisibility(View.GONE);
            RedHotFlags.clearNewSubTabs();

            YoutubeLiveSettingActivity.start(this);
            LiveEventReporter.reportLiveSettings("YouTube");

        } else if (v == closeButton) {

            exitLive();

        } else if (v == targetContainer) {

            // The dialog opens with the current stream key selected, and the choice comes back
            // through targetSelectListener.
            YoutubePrivacyDialog dialog = new YoutubePrivacyDialog(this);
            dialog.setTitleResId(R.string.durec_live_status).setSelectedPrivacy(streamTargetHelper.getStreamKey())
                .setItemListener(targetSelectListener);
            dialog.show();

            LiveEventReporter.reportPrivacyChange();

        } else if (v == categoryContainer) {

            // Picks are delivered to categorySelectListener.
            YoutubePlatform platform = new YoutubePlatform(this);
            platform.setListener(categorySelectListener);
            platform.show();

            YoutubeReport.reportGameCategoryClick("youtube");

        } else if (v == toolButton) {
            YoutubeLiveToolActivity.start(this);
            toolDot.setVisibility(View.GONE);
            RedHotFlags.clearNewTabs();

            LiveToolsEvents.reportCreateLiveToolsClick();
        }
    }

    /**
     * The picked item is cast to MemberInfo. It updates the label and the title hint, and it is
     * saved so the next onCreate restores it.
     */
    private LiveItemPicker.SearchListener categorySelectListener = new LiveItemPicker.SearchListener() {
        @Override
        public void onItemSelected(Object item) {
            MemberResponse.MemberInfo language = (MemberResponse.MemberInfo) item;
            selectedCategory = language;
            categoryText.setText(selectedCategory.nickname);
            updateTitleHint();
            LiveSettings.getInstance().setLanguageChannel(language);
        }
    };

    /**
     * Shows the chosen label and passes its value to streamTargetHelper, whose key onCreate and
     * onNewIntent read for the target text.
     */
    private YoutubePrivacyDialog.OnItemClickListener targetSelectListener = new YoutubePrivacyDialog.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position, YoutubePrivacyDialog.SelectedPrivacy privacy) {
            targetText.setText(privacy.label);
            streamTargetHelper.setLatencyMode(privacy.value);
        }
    };

    /**
     * LIVE_LOGOUT closes the screen. LIVE_AUTH is handled only when "from" is "live_stream_create"
     * or "avatar_manager". A granted auth refreshes the title and description and starts the
     * controller again. A refusal shows a toast and returns the UI to idle with the start label.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("LIVE_LOGOUT".equals(action)) {
                YoutubeCreateLiveActivity.this.finish();
            } else if (TextUtils.equals(action, "LIVE_AUTH")) {
                String from = intent.getStringExtra("from");
                Logger.info(TAG, "action_live_auth:" + from);
                if (TextUtils.equals(from, "live_stream_create")
                        || TextUtils.equals(from, "avatar_manager")) {
                    boolean authResult = intent.getBooleanExtra("auth_result", false);
                    Logger.info(TAG, "LiveStreamManager, action_live_auth:" + authResult);
                    if (authResult) {
                        final String title = YoutubeCreateLiveActivity.this.getStreamName();
                        final String description = YoutubeCreateLiveActivity.this.getStreamDesc();
                        // The title and description are read before the null check, but nothing is
                        // applied to a null settings object.
                        if (YoutubeCreateLiveActivity.this.broadcastSettings == null) return;
                        YoutubeCreateLiveActivity.this.broadcastSettings.setTitle(title);
                        YoutubeCreateLiveActivity.this.broadcastSettings.setDescription(description);
                        // The restart needs a non-empty title. Because getStreamName falls back to
                        // the hint, it is empty only when both the field and the hint are empty.
                        if (!TextUtils.isEmpty(title) && YoutubeCreateLiveActivity.this.liveController != null) {
                            YoutubeCreateLiveActivity.this.liveController.startLive();
                        }
                    } else {
                        Logger.info(TAG, "onLiveAuthFailed");
                        final String appName = getString(R.string.app_name);
                        ToastUtil.showToastText(getString(R.string.durec_obtail_permission_prompt, appName, appName));
                        retryNeeded = false;
                        YoutubeCreateLiveActivity.this.setLoadingState(false, null);
                    }
                }
            }
        }
    };

    private void registerLogoutReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("LIVE_LOGOUT");
        filter.addAction("LIVE_AUTH");
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, filter);
    }

    private void unregisterLogoutReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
    }

    /**
     * A visible start button means no start is in progress, so the screen closes. Otherwise
     * stopLive is called, and the stop callback later restores the form through setLoadingState.
     */
    private void exitLive() {
        LiveEventReporter.reportTitleClose("YouTube", !liveController.isStopped());

        if (startButton.getVisibility() == View.VISIBLE) {
            this.finish();
        } else {
            liveController.stopLive();
        }
    }

    /**
     * For a relogin the stats are loaded again and the form is cleared to its defaults. The title
     * hint is not rebuilt here, and a null category shows the search prompt instead of the choose
     * prompt.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readReloginExtra(intent);
        if (relogin) {
            loadLiveSession();
            streamNameInput.setText("");
            streamDescInput.setText("");
            statusText.setText("");
            startButton.setText(R.string.durec_common_start);
            targetText.setText(YoutubeStatusText.getStatusText(this, streamTargetHelper.getStreamKey()));
            selectedCategory = LiveSettings.getInstance().getLanguageChannel();
            categoryText.setText(selectedCategory == null ? getString(R.string.durec_live_search_category) : selectedCategory.nickname);
        }
    }

    /**
     * Removes the receiver and the controller callbacks, then closes any showing guide.
     * clearGuides also removes the dismiss listener so that closing does not start another guide.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterLogoutReceiver();
        liveController.removeListener(authCallback);
        liveController.removeStateListener(liveCallback);
        liveController.removeEventListener(connectCallback);
        if (guideQueue != null) {
            guideQueue.clearGuides();
        }
    }

    /**
     * LiveManager is released only if the controller is neither live nor paused. Closing this
     * screen after onLiveStarted therefore leaves the stream running.
     */
    @Override
    public void finish() {
        super.finish();
        if (this.liveController != null && !this.liveController.isLiveOrPaused()) {
            LiveManager.release(this);
        }
    }

    @Override
    public void onBackPressed() {
        exitLive();
    }

    /**
     * Drives the UI from session state. onLiving ends loading with a success message. onStopped
     * ends it with the stored error. onPrepared resets both error fields.
     */
    BaseLiveSession.LiveStateListener liveCallback = new BaseLiveSession.LiveStateListener() {
        @Override
        public void onLiving() {
            Logger.info(TAG, "live start");
            setLoadingState(false,getString(R.string.durec_success_to_connected_youtube));
        }

        @Override
        public void onPaused() {

        }

        @Override
        public void onStopped() {
            setLoadingState(false, errorMessage);
        }

        @Override
        public void onPrepared() {
            retryNeeded = false;
            errorMessage = null;
        }
    };

    /**
     * onLiveStarted saves the typed title and description, as setClientToken and setClientId, for
     * restoreStreamName and restoreStreamDesc. It then closes the screen. The error callbacks only
     * record retry and message state, which onStopped displays.
     */
    BaseLiveSession.LiveEventListener connectCallback = new BaseLiveSession.LiveEventListener() {
        @Override
        public void onLiveStarted() {
            String token = streamNameInput.getText().toString();
            String id = streamDescInput.getText().toString();
            LiveSettings.getInstance().setClientToken(token);
            LiveSettings.getInstance().setClientId(id);
            finish();
        }

        @Override
        public void onNetworkStatus(Status quality, String msg) {

        }

        @Override
        public void onLiveError(Exception e) {
            // Marks the attempt as retryable but leaves errorMessage unchanged.
            retryNeeded = true;
            LiveEventReporter.reportChooseChannel();
        }

        @Override
        public void onLiveEnded() {
            Logger.info(TAG, "onConnectServerFailed");
            retryNeeded = true;
            errorMessage = getString(R.string.durec_failed_to_connect_youtube);
        }

        @Override
        public void onLiveStopped() {
            retryNeeded = true;
            errorMessage = getString(R.string.durec_no_permission_tip);
        }
    };


    /**
     * Each failure sets errorMessage and retryNeeded for the next onStopped to display. Dialog,
     * auth and account cases clear the message and the retry flag. Connection, quota and invalid
     * input cases keep a message and ask for a retry.
     */
    YouTubeLiveController.LiveStateListener authCallback = new YouTubeLiveController.LiveStateListener() {
        @Override
        public void onNullError() {
            String error = getString(R.string.durec_failed_to_connect_youtube);
            YoutubeDialogs.showConnectFailedDialog(YoutubeCreateLiveActivity.this);
            LiveToolsEvents.reportRepairStartLiveFail();
            // A failed start also turns the Rcyff option off if it was on, and reports that
            // change.
            if (LiveToolsPrefs.isRcyffEnabled()) {
                LiveToolsPrefs.setRcyffEnabled(false);
                LiveToolsEvents.reportRepairSwitchOff();
            }
            errorMessage = error;
            ToastUtil.showLongToastText(errorMessage);
            Logger.info(TAG, "failed to live start");
            retryNeeded = true;
        }

        @Override
        public void onTimeout() {
            String error = getString(R.string.durec_failed_to_connect_youtube);
            errorMessage = error;
            ToastUtil.showToastText(errorMessage);
            retryNeeded = true;
        }

        @Override
        public void onQuotaExceeded() {
            String error = getString(R.string.durec_live_enabled__by_youtube_reason);
            errorMessage = error;
            ToastUtil.showToastText(errorMessage);
            Logger.info(TAG, "failed to live start");
            retryNeeded = true;
        }

        @Override
        public void onNeedEnable() {
            YoutubeDialogs.showVerificationDialog(YoutubeCreateLiveActivity.this);
            errorMessage = null;
            retryNeeded = false;
        }

        @Override
        public void onServerError() {
            errorMessage = null;
            ToastUtil.showToastRes(R.string.durec_live_enabled__by_youtube_reason);
            retryNeeded = false;
        }

        @Override
        public void onInvalidTitle(String msg) {
            String error = TextUtils.isEmpty(msg) ? getString(R.string.durec_failed_to_connect_youtube) : msg;
            errorMessage = error;
            ToastUtil.showLongToastText(errorMessage);
            retryNeeded = true;
        }

        @Override
        public void onInvalidDesc(String msg) {
            String error = TextUtils.isEmpty(msg) ? getString(R.string.durec_failed_to_connect_youtube) : msg;
            errorMessage = error;
            ToastUtil.showLongToastText(errorMessage);
            retryNeeded = true;
        }

        // The parameter hides the errorMessage field, so this case shows the fix dialog and
        // changes neither the stored message nor retryNeeded.
        @Override
        public void onInvalidEndTime(String errorMessage) {
            YoutubeDialogs.showFixProblemDialog(YoutubeCreateLiveActivity.this);
            YoutubeReport.reportFixTimeDialogShow();
        }

        @Override
        public void onNeedAuth(Intent intent) {
            // Opens the authorization screen with the "live_stream_create" source. logoutReceiver
            // accepts that source in the LIVE_AUTH broadcast that resumes the start.
            YoutubeAuthorizationActivity.fromSource(YoutubeCreateLiveActivity.this, intent, "live_stream_create");
            errorMessage = null;
            retryNeeded = false;
        }

        @Override
        public void onAccountEmpty() {
            ToastUtil.showToastRes(R.string.durec_account_happen_problem_prompt);
            errorMessage = null;
            retryNeeded = false;
        }

        @Override
        public void onOtherError(String cause) {
            String error = cause == null ? getString(R.string.durec_failed_to_connect_youtube) : cause;
            errorMessage = error;
            ToastUtil.showLongToastText(errorMessage);
            Logger.info(TAG, "failed to live start");
            retryNeeded = true;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with request code 1 ends loading and reports success. Any other result
        // changes nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                retryNeeded = false;
                setLoadingState(false, null);
                LiveEventReporter.reportStartSuccess("YouTube");
            }
        }
    }

    @Override
    protected void onStart() {
        // Listeners are added on every onStart but removed only in onDestroy.
        super.onStart();
        liveController.addListener(authCallback);
        liveController.addStateListener(liveCallback);
        liveController.addEventListener(connectCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers the VIP receiver and refreshes the VIP views on each resume. It then
        // finishes the screen if YouTube is no longer selected.
        registerVipReceiverAndUpdate();
        if (!isYoutubeSelected()) {
            Logger.info(TAG, "Current platform is not youtube, quit!");
            finish();
        }

        checkRobotAvailable();
    }

    /**
     * Matches the receiver's own handling: vipHostView is left alone during a start. The indicator
     * and the "passed" tip follow the stored grant, and the VIP guides are queued again on each
     * resume.
     */
    private void registerVipReceiverAndUpdate() {
        LocalBroadcastManager.getInstance(this).registerReceiver(vipStatusReceiver,
                new IntentFilter("com.screenshot.REC.screen.recorder.free.durecorder.action.VIP_REQUEST_STATUS_CHANGED"));
        boolean vipGranted = LiveToolsPrefs.isVipGranted();
        if (!isStarting) {
            vipHostView.setVisibility(vipGranted ? View.GONE : View.VISIBLE);
        }
        showVipGuides();
        vipIndicator.setVisibility(vipGranted ? View.VISIBLE : View.GONE);
        if (vipGranted) {
            showAnchorPassed();
        }
    }

    /**
     * The toast shows once, because the flag is cleared as soon as it has been shown.
     */
    private void checkRobotAvailable() {
        if (LiveToolsPrefs.isTraEnabled()) {
            ToastUtil.showToastRes(R.string.durec_robot_available_toast);
            LiveToolsPrefs.setTraEnabled(false);
        }
    }

    /**
     * A granted VIP shows only a toast. Otherwise the status is reported, and the request screen
     * opens if the VIP guide was already applied, or the guide screen opens if not.
     */
    private void requestVip() {
        if (LiveToolsPrefs.isVipGranted()) {
            ToastUtil.showToastRes(R.string.durec_vip_gained);
            return;
        }
        int vipStatus = LiveToolsPrefs.getVipStatus();
        reportVipStatus(vipStatus);
        if (LiveToolsPrefs.isVipGuideApplied()) {
            RequestVipActivity.start(this);
        } else {
            RequestVipGuideActivity.start(this);
        }
    }

    /**
     * Maps 2, 3 and 4 to their report names. Any other value is reported as "initial".
     */
    private void reportVipStatus(int status) {
        String statusText;
        switch (status) {
            case 2:
                statusText = "inReview";
                break;
            case 3:
                statusText = "verified";
                break;
            case 4:
                statusText = "rejected";
                break;
            default:
                statusText = "initial";
                break;
        }
        LiveEventReporter.reportVerificationEnterClick(statusText);
    }

    private void unregisterVipReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(vipStatusReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters the VIP receiver while the screen is not visible.
        unregisterVipReceiver();
    }

    /**
     * Holds guides in the order they were queued and shares one bubble window. Dismissing a bubble
     * triggers showNextGuide, so queued guides appear one after another.
     */
    private class GuideQueue {
        List<YoutubeCreateLiveActivity.GuideItem> pendingGuides = new ArrayList<>(10);
        GuideBubbleWindow guidePopup;

        GuideQueue(Context context) {
            guidePopup = new GuideBubbleWindow(context);
            guidePopup.setDismissOnTouchOutside(true);
            // Closing the bubble by a touch outside it also leads to the next guide through this
            // listener.
            guidePopup.setDismissListener(window -> showNextGuide());
        }

        void enqueueGuide(YoutubeCreateLiveActivity.GuideItem guide) {
            // View.post runs the add on the UI thread after the current work, and it is held until
            // the anchor view is attached. A guide queued during onCreate therefore waits for the
            // layout.
            guide.anchorView.post(() -> {
                this.pendingGuides.add(guide);
                if (!this.guidePopup.isShowing()) {
                    this.showNextGuide();
                }
            });
        }

        /**
         * Scans the queue in order. Guides whose anchor is not visible stay queued. Visible ones
         * that are checked are removed whether they show or not. The scan stops at the first one
         * that shows. Example: [A hidden, B declines, C shows, D] removes B and C, shows C, and
         * keeps A and D.
         */
        void showNextGuide() {
            if (isFinishing() || isDestroyed()) return;
            if (this.guidePopup.isShowing()) {
                return;
            }
            if (isStarting || this.pendingGuides.isEmpty()) {
                return;
            }
            List<YoutubeCreateLiveActivity.GuideItem> items = new ArrayList<>(this.pendingGuides.size());
            for (YoutubeCreateLiveActivity.GuideItem item : this.pendingGuides) {
                if (item.anchorView.getVisibility() != View.VISIBLE) {
                    continue;
                }
                items.add(item);
                if (!item.shouldShow()) {
                    continue;
                }
                item.showGuide(this.guidePopup);
                break;
            }
            this.pendingGuides.removeAll(items);
        }

        /**
         * The listener is removed before the dismiss, so closing does not pull in the next guide
         * after the activity has gone.
         */
        void clearGuides() {
            this.pendingGuides.clear();
            this.guidePopup.setDismissListener(null);
            this.guidePopup.dismiss();
        }
    }

    /**
     * A queued hint bubble tied to an anchor view. Subclasses decide in shouldShow whether it may
     * appear, and they may update stored flags there.
     */
    abstract class GuideItem {
        View anchorView;
        int messageRes;

        GuideItem(View anchorView, int messageRes) {
            this.anchorView = anchorView;
            this.messageRes = messageRes;
        }

        /**
         * Adds one bubble item below the anchor with the text from the message resource, then
         * shows the window.
         */
        void showGuide(GuideBubbleWindow popup) {
            popup.addItem(
                    new GuideBubbleWindow.GuideBubbleItem.GuideBubbleItemBuilder().setText(getString(messageRes))
                            .setGravity(Gravity.BOTTOM)
                            .setView(anchorView)
                            .build()
            );
            popup.show();
        }

        /**
         * Called once per check of a visible anchor. A false result drops the guide from the
         * queue.
         */
        abstract boolean shouldShow();
    }

    /**
     * Returns the affinity key "youtube" to the quit-broadcast base class.
     */
    @Override
    protected String getQuitAffinity() {
        return "youtube";
    }


    /**
     * Returns the alias "create live" for this screen.
     */
    @Override
    public String getActivityAlias() {
        return "create live";
    }
}
