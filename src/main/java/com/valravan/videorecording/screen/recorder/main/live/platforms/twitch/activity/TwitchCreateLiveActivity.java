/*
 * Runs the Twitch pre-stream screen. It checks for an access token, selects Twitch through
 * LiveManager, restores the saved title and category, and wires the start, settings, close and
 * category controls. A start tap passes recording and network checks, sometimes a confirmation
 * dialog, and then startLive passes the title to the LiveConfig and asks the TwitchLiveController
 * to start. Three listeners attached in onStart get the controller callbacks. Failure callbacks
 * store a pending error in two fields, and onStopped publishes it to the TwitchViewModel, whose
 * observers switch the UI between idle, connecting and retry. finish releases the LiveManager
 * session unless the controller is live or paused.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.activity;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.account.PlatformAccountManager;
import com.valravan.videorecording.screen.recorder.main.account.twitch.TwitchTokenUtils;
import com.valravan.videorecording.screen.recorder.main.account.viewmodel.LoginInfoViewModel;
import com.valravan.videorecording.screen.recorder.main.common.LiveStatus;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.status.Status;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchLiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchUserParser;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request.LiveConfig;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.live.TwitchLiveController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.ui.CategorySearchDialog;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.model.StreamCredentials;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * Twitch Live
 */
public class TwitchCreateLiveActivity extends QuitBroadcastActivity implements View.OnClickListener {

    /**
     * Title field. Its text is restored from TwitchLiveSettings chat info and saved back there
     * once the live has started.
     */
    private EditText streamNameInput;
    /**
     * Length after the previous edit, so a title edit is reported only when the text goes from
     * empty to non-empty.
     */
    private int lastTextLength = 0;
    private ImageView accountPhoto;
    /**
     * Holds the living, status text, retry and category values that the observers in onCreate
     * render.
     */
    private TwitchViewModel viewModel;
    /**
     * Config returned by LiveManager.selectPlatform for Twitch; it receives the access token, the
     * category token as stream key, and the title before a start.
     */
    private LiveConfig streamController;
    /**
     * Twitch service from LiveManager; stays null when onCreate exits early without a token, which
     * is why onDestroy and finish check it.
     */
    private TwitchLiveController liveController;

    @Override
    protected String getQuitAffinity() {
        return "twitch";
    }

    /**
     * Starts the screen through a PendingIntent; NEW_TASK lets the caller be a non-activity
     * context, and a CanceledException is swallowed, so nothing opens in that case.
     */
    public static void start(Context context) {
        Intent activity = new Intent(context, TwitchCreateLiveActivity.class);
        activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            PendingIntent.getActivity(context, 2, activity, PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException e1) {
        }
    }

    /**
     * Checked before each start and on every resume, so the screen closes once another platform
     * has been selected.
     */
    private static boolean isTwitchSelected() {
        return LiveManager.isSelected(LiveManager.Platform.TWITCH);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // access token failure, invalid access token
        if (TextUtils.isEmpty(TwitchTokenUtils.getAccessToken())) {
            finish();
            return;
        }
        // The layout is inflated only after the token check, so an early finish leaves every view
        // and controller field unset.
        setContentView(R.layout.durec_twitch_create_live_layout);
        streamController = (LiveConfig) LiveManager.selectPlatform(LiveManager.Platform.TWITCH);
        // Passes the same token that was just checked as non-empty to the config.
        streamController.setAccessToken(TwitchTokenUtils.getAccessToken());
        liveController = (TwitchLiveController) LiveManager.getPlatformService();
        final TextView startView = findViewById(R.id.live_start_button);
        final View settingView = findViewById(R.id.live_settings);
        final View closeView = findViewById(R.id.live_close);
        final TextView statusView = findViewById(R.id.live_stream_status);
        final View loadingView = findViewById(R.id.loading_view);
        streamNameInput = findViewById(R.id.live_stream_name);
        accountPhoto = findViewById(R.id.live_account_photo);
        final View categoryContainer = findViewById(R.id.live_stream_category_container);
        final TextView categoryView = findViewById(R.id.live_stream_category_tv);
        startView.setOnClickListener(this);
        settingView.setOnClickListener(this);
        closeView.setOnClickListener(this);
        categoryContainer.setOnClickListener(this);
        // The saved title is filled in before the TextWatcher is attached, so restoring it never
        // counts as a user edit.
        restoreStreamName();
        // The hint doubles as the fallback title, because startLive sends it when the field is
        // empty.
        streamNameInput.setHint(getString(R.string.durec_live_with_app, getString(R.string.app_name)));
        streamNameInput.setOnClickListener(this);
        streamNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @SuppressLint("StringFormatInvalid")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: typing "a" into an empty field reports once; further keystrokes keep
                // lastTextLength above zero, so no report follows until the field is cleared and
                // typed into again.
                if (lastTextLength == 0 && streamNameInput.length() != 0) {
                    LiveEventReporter.reportTitleEdit("Twitch");
                }
                lastTextLength = streamNameInput.length();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        registerLogoutReceiver();

        viewModel = ViewModelProviders.of(this).get(TwitchViewModel.class);
        // While sharing, settings and start are hidden, the title and category are locked, and a
        // spinner runs; otherwise the controls come back and the spinner stops.
        viewModel.observeLiving(this, sharing -> {
            if (Boolean.TRUE.equals(sharing)) {
                settingView.setVisibility(View.GONE);
                startView.setVisibility(View.INVISIBLE);
                statusView.setVisibility(View.VISIBLE);
                streamNameInput.setEnabled(false);
                categoryContainer.setClickable(false);
                // One full counter-clockwise turn about the view's centre every 500 ms, repeated
                // forever at constant speed; clearAnimation first drops any spinner already
                // running.
                RotateAnimation rotateAnimation = new RotateAnimation(0f, -360f, Animation.RELATIVE_TO_SELF,
                        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(500);
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                loadingView.clearAnimation();
                loadingView.startAnimation(rotateAnimation);
                loadingView.setVisibility(View.VISIBLE);
            } else {
                settingView.setVisibility(View.VISIBLE);
                startView.setVisibility(View.VISIBLE);
                streamNameInput.setEnabled(true);
                categoryContainer.setClickable(true);
                loadingView.clearAnimation();
                loadingView.setVisibility(View.GONE);
            }
        });
        viewModel.observeStatusText(this, statusView::setText);
        // Changes the label only while the start button is shown, which the living observer
        // prevents during a stream.
        viewModel.observeRetry(this, loading -> {
            if (startView.isShown()) {
                if (Boolean.TRUE.equals(loading)) {
                    startView.setText(R.string.durec_common_retry);
                } else {
                    startView.setText(R.string.durec_common_start);
                }
            }
        });
        viewModel.observeCategory(this, category -> {
            categoryView.setText(category);
            categoryView.requestLayout();
        });

        // The saved category JSON is parsed back; null means none was chosen, so the prompt text
        // is shown and the stream key is cleared. Otherwise the token is both the shown category
        // and the stream key.
        StreamCredentials category = TwitchUserParser.fromJson(TwitchLiveSettings.getInstance().getCategory());
        LiveConfig liveController = streamController;
        if (category == null) {
            viewModel.setCategory(getString(R.string.durec_live_choose_category));
            liveController.setStreamKey(null);
            Logger.info("twcla", "category is null.");
        } else {
            viewModel.setCategory(category.token);
            liveController.setStreamKey(category.token);
            Logger.info("twcla", "category is " + category.token);
        }
        loadAccountPhoto();
    }

    /**
     * Observes login info: an avatar URL loads through Glide with the default icon as placeholder
     * and error image, and null info shows the default icon directly.
     */
    private void loadAccountPhoto() {
        LoginInfoViewModel loginInfoViewModel = ViewModelProviders.of(this, new LoginInfoViewModel.LoginInfoViewModelFactory(PlatformAccountManager.getInstance(this))).get(LoginInfoViewModel.class);
        loginInfoViewModel.observeLoginInfo(this, accountInfo -> {
            if (accountInfo != null) {
                RecorderGlide.with(this)
                        .load(accountInfo.getAvatarUrl())
                        .placeholder(R.drawable.durec_live_default_icon_big)
                        .error(R.drawable.durec_live_default_icon_big)
                        .into(accountPhoto);
            } else {
                accountPhoto.setImageResource(R.drawable.durec_live_default_icon_big);
            }
        });
    }

    /**
     * Puts the saved title into the field and moves the cursor to its end.
     */
    private void restoreStreamName() {
        String name = TwitchLiveSettings.getInstance()
                .getChatInfo();
        streamNameInput.setText(name);
        streamNameInput.setSelection(name.length());
    }

    /**
     * Shown for network kind 4: Confirm starts the live and Cancel only closes the dialog, and
     * each choice is reported.
     */
    private void showMobileNetworkDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        View emojiTitle = view.findViewById(R.id.emoji_title);
        emojiTitle.setVisibility(View.GONE);
        ImageView dialogIcon = view.findViewById(R.id.emoji_icon);
        dialogIcon.setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_emoji_dialog_warn);
        TextView emojiMessage = view.findViewById(R.id.emoji_message);
        emojiMessage.setText(R.string.durec_use_mobile_network_with_live_stream);
        // Being cancelable, the dialog can also close without either button, and then neither
        // startLive nor a report runs.
        new CustomDialog.CustomDialogBuilder(context)
                .setCustomView(view)
                .setPositiveButton(R.string.durec_common_confirm, (dialog, which) -> {
                    startLive();
                    dialog.dismiss();
                    LiveEventReporter.reportNoWifiConfirm("Twitch");
                })
                .setNegativeButton(R.string.durec_common_cancel, (dialog, which) -> {
                    dialog.dismiss();
                    LiveEventReporter.reportNoWifiCancel("Twitch");
                })
                .setCancelable(true).show();
    }

    /**
     * The platform guard also covers the dialog's confirm path; a blank field falls back to the
     * hint, so a title is always set before the controller starts.
     */
    private void startLive() {
        if (!isTwitchSelected()) return;
        String title = streamNameInput.getText().toString();
        if (TextUtils.isEmpty(title)) {
            title = streamNameInput.getHint()
                    .toString();
        }
        Logger.info("twcla", "Start live:" + title);
        streamController.setTitle(title);
        liveController.startLive();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.live_start_button) {
            // A retry tap is reported apart from a first start. The checks then run in order:
            // recording blocks, no network blocks, kind 4 asks for confirmation, and anything else
            // starts at once.
            if (viewModel.isRetry()) {
                LiveEventReporter.reportRetry("Twitch");
            } else {
                LiveEventReporter.reportStartClick("Twitch");
                EventReporter.clickStartLive("twitch_live_create");
            }

            if (LiveStatus.recording)
                ToastUtil.showLongToastRes(R.string.durec_can_not_start_live_while_record);
            else if (!NetworkUtils.isNetworkAvailable(this, false))
                ToastUtil.showLongToastRes(R.string.durec_failed_to_stream_live_with_no_network);
            else if (NetworkUtils.getNetworkKind(this) == 4) {
                showMobileNetworkDialog(this);
                LiveEventReporter.reportNoWifiPrompt("Twitch");
            } else
                startLive();
        } else if (id == R.id.live_settings) {
            // The settings screen is handed the same LiveConfig that startLive later uses.
            TwitchLiveSettingActivity.start(this, streamController);
            LiveEventReporter.reportLiveSettings("Twitch");
        } else if (id == R.id.live_close) {
            stopLive();
        } else if (id == R.id.live_stream_category_container) {
            // A pick updates the shown category, the stream key and the saved JSON together, so
            // the next onCreate restores it; a pick that is not StreamCredentials is only logged.
            CategorySearchDialog categoryPicker = new CategorySearchDialog(this);
            categoryPicker.setListener(selected -> {
                if (selected instanceof StreamCredentials) {
                    StreamCredentials c = (StreamCredentials) selected;
                    Logger.info("twcla", "category is " + c.token);
                    viewModel.setCategory(c.token);
                    streamController.setStreamKey(c.token);
                    TwitchLiveSettings.getInstance().setCategory(TwitchUserParser.toJson(c));
                } else {
                    Logger.info("twcla", "selected item is not GameInfo!!!");
                }
            });
            categoryPicker.show();
            LiveEventReporter.reportCategory("Twitch");
        }
    }

    /**
     * Shared by the close button and back. While living, only the controller is stopped and the
     * screen stays open for the stop callbacks; otherwise the activity closes.
     */
    private void stopLive() {
        LiveEventReporter.reportTitleClose("Twitch", !liveController.isStopped());
        if (viewModel.isLiving()) {
            liveController.stopLive();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isTwitchSelected()) {
            Logger.info("twcla", "Current platform is not twitch, quit!");
            finish();
        }
    }

    @Override
    protected void onStart() {
        // Attaches the start, state and event listeners each time the activity becomes visible.
        super.onStart();
        liveController.addListener(liveStartListener);
        liveController.addStateListener(liveStateListener);
        liveController.addEventListener(liveErrorListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterLogoutReceiver();
        // the controller is not set when onCreate quit early
        if (liveController != null) {
            liveController.removeListener(liveStartListener);
            liveController.removeStateListener(liveStateListener);
            liveController.removeEventListener(liveErrorListener);
        }
    }

    /**
     * Reached from close or back, logout, a login-required callback and a successful start; the
     * session is kept whenever the controller reports live or paused.
     */
    @Override
    public void finish() {
        super.finish();
        // release the live session when it is not live
        if (liveController != null && !liveController.isLiveOrPaused()) {
            LiveManager.release(this);
        }

    }

    /**
     * Listens for the local "LIVE_LOGOUT" action; it is registered only after onCreate passes the
     * token check.
     */
    private void registerLogoutReceiver() {
        IntentFilter intentFilter = new IntentFilter("LIVE_LOGOUT");
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(logoutReceiver, intentFilter);
    }

    private void unregisterLogoutReceiver() {
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(logoutReceiver);
    }

    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("LIVE_LOGOUT".equals(intent.getAction())) // 退出登录时，关闭当前页面
                finish();
        }
    };

    @Override
    public void onBackPressed() {
        stopLive();
    }

    @Override
    public String getActivityAlias() {
        return "TwitchCreateLiveActivity";
    }

    /**
     * Holds the last failure until the state listener reports a stop; onPrepared clears it, so
     * only failures from the current attempt reach the stop handler.
     */
    private boolean hasPendingError = false;
    /**
     * Status text shown when the session stops; null when no failure came before the stop.
     */
    private String pendingErrorMessage = null;

    /**
     * Maps session states to view-model values: prepared and living show the connecting and
     * connected texts with retry off, and prepared also discards errors left from an earlier
     * attempt.
     */
    private BaseLiveSession.LiveStateListener liveStateListener = new BaseLiveSession.LiveStateListener() {
        @Override
        public void onPrepared() {
            viewModel.setLiving(true);
            viewModel.setStatusText(getString(R.string.durec_connect_to_twitch));
            viewModel.setRetry(false);
            hasPendingError = false;
            pendingErrorMessage = null;
        }

        @Override
        public void onLiving() {
            viewModel.setLiving(true);
            viewModel.setStatusText(getString(R.string.durec_success_to_connect_twitch));
            viewModel.setRetry(false);
        }

        @Override
        public void onPaused() {

        }

        // Publishes the pending failure. After an error, the label becomes retry and its message
        // is shown; without one, start returns and the status text is null. The fields stay set
        // until the next onPrepared.
        @Override
        public void onStopped() {
            viewModel.setLiving(false);
            viewModel.setRetry(hasPendingError);
            viewModel.setStatusText(pendingErrorMessage);
        }
    };

    /**
     * Each failure callback stores a message for onStopped, and onLiveError also shows a toast at
     * once.
     */
    private BaseLiveSession.LiveEventListener liveErrorListener = new BaseLiveSession.LiveEventListener() {
        @Override
        public void onLiveStopped() {
            hasPendingError = true;
            pendingErrorMessage = getString(R.string.durec_no_permission_tip);
        }

        @Override
        public void onLiveEnded() {
            hasPendingError = true;
            pendingErrorMessage = getString(R.string.durec_fail_to_connect_twitch);
        }

        @Override
        public void onLiveError(Exception e) {
            ToastUtil.showLongToastRes(R.string.durec_fail_to_connect_twitch);
            hasPendingError = true;
            pendingErrorMessage = getString(R.string.durec_fail_to_connect_twitch);
        }

        // Saves the raw field text as the next default, so an empty field stores an empty title
        // even though the hint was sent, then closes the screen.
        @Override
        public void onLiveStarted() {
            String name = streamNameInput.getText()
                    .toString();
            TwitchLiveSettings.getInstance()
                    .setChatInfo(name);
            finish();
        }

        @Override
        public void onNetworkStatus(Status videoStatus, String message) {

        }
    };

    /**
     * Start-phase callbacks: a login request closes the screen, while a timeout and a failed start
     * share showStartFailure.
     */
    private TwitchLiveController.LiveStateListener liveStartListener = new TwitchLiveController.LiveStateListener() {
        @Override
        public void onLoginRequired() {
            finish();
        }

        @Override
        public void onTimeout() {
            showStartFailure();
        }

        @Override
        public void onStartFailed(Exception e) {
            showStartFailure();
        }

        // Shows a toast now and leaves the same message pending, so the stop that follows turns
        // the button into retry.
        private void showStartFailure() {
            Logger.info("twcla", "failed to live start");
            ToastUtil.showLongToastRes(R.string.durec_fail_to_connect_twitch);
            hasPendingError = true;
            pendingErrorMessage = getString(R.string.durec_fail_to_connect_twitch);
        }
    };
}
