/*
 * Shows the screen where the user edits a stream title, picks a category and starts a live
 * broadcast through the session held by LiveManager. onCreate writes the stored token, language
 * and category into the shared TamagoAuthRequest. It then binds the views to a TamagoViewModel,
 * whose loading, status, error and category values drive the controls. onStart registers three
 * session listeners and onDestroy removes them. The state listener locks the UI on prepare and
 * applies the hasError/errorMessage fields, filled by the failure callbacks, on stop. A successful
 * start saves the title and closes the screen, and finish() releases LiveManager unless the
 * session is live or paused.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.activity;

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
import com.valravan.videorecording.screen.recorder.main.account.viewmodel.LoginInfoViewModel;
import com.valravan.videorecording.screen.recorder.main.common.LiveStatus;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.status.Status;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.util.TamagoJsonParser;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.util.TamagoLiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.ui.CategoryPickerDialog;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.model.TamagoCategory;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.request.TamagoAuthRequest;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.live.TamagoLiveSession;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class TamagoCreateLiveActivity extends QuitBroadcastActivity implements View.OnClickListener {
    /**
     * Request object returned by LiveManager.selectPlatform. The token, language, game id and
     * stream name are written into it here, and it is passed to the settings screen.
     */
    private TamagoAuthRequest liveConfig;
    /**
     * Session used for startLive/stopLive and for the isLiveOrPaused check in finish(); listeners
     * are attached to it in onStart.
     */
    private TamagoLiveSession liveManager;
    private EditText streamNameInput;
    private TamagoViewModel viewModel;
    /**
     * Title length seen at the previous text change, so a title entry is reported only when the
     * field goes from empty to non-empty.
     */
    private int lastNameLength = 0;

    private ImageView avatarView;

    /**
     * Opens the screen in a new task by sending a PendingIntent; if that PendingIntent is
     * cancelled, the exception is swallowed and nothing opens.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, TamagoCreateLiveActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException e) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_tamago_create_live_layout);

        // Both casts assume LiveManager returns the TAMAGO implementations; any other type throws
        // ClassCastException here.
        liveConfig = (TamagoAuthRequest) LiveManager.selectPlatform(LiveManager.Platform.TAMAGO);
        liveConfig.setAccessToken(TamagoLiveSettings.getInstance().getCcsToken());
        liveConfig.setLanguage(TamagoLiveSettings.getInstance().getLanguageCode());
        liveManager = (TamagoLiveSession) LiveManager.getPlatformService();

        streamNameInput = (EditText) findViewById(R.id.live_stream_name);
        avatarView = (ImageView) findViewById(R.id.live_account_photo);

        TextView startLiveView = (TextView) findViewById(R.id.live_start_button);
        View settingsButton = findViewById(R.id.live_settings);
        View closeButton = findViewById(R.id.live_close);
        TextView statusView = (TextView) findViewById(R.id.live_stream_status);
        final View loadingView = findViewById(R.id.loading_view);
        View gameCategoryViewRoot = findViewById(R.id.live_stream_category_container);
        TextView gameCategoryView = (TextView) findViewById(R.id.live_stream_category_tv);

        startLiveView.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        gameCategoryViewRoot.setOnClickListener(this);

        // The saved title is restored before the watcher is attached, so restoring it fires no
        // report by itself.
        restoreStreamName();
        // The hint is also the default title: startLive sends the hint text when the field is
        // empty.
        streamNameInput.setHint(getString(R.string.durec_live_with_app, getString(R.string.app_name)));
        streamNameInput.setOnClickListener(this);

        streamNameInput.addTextChangedListener(new TextWatcher() {
            @SuppressLint("StringFormatInvalid")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: typing the first character turns length 0 into 1 and reports once;
                // clearing the field to 0 and typing again reports again.
                if (lastNameLength == 0 && streamNameInput.length() != 0) {
                    TamagoReporter.reportTitleClick();
                }
                lastNameLength = streamNameInput.length();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        registerLogoutReceiver();

        // Loading true locks settings, start, title and category and spins the loading view; false
        // unlocks them. statusView is not hidden on false, so the last status, such as a failure
        // message, stays visible.
        viewModel = ViewModelProviders.of(this).get(TamagoViewModel.class);
        viewModel.observeLoading(this, isStart -> {
            if (Boolean.TRUE.equals(isStart)) {
                settingsButton.setVisibility(View.GONE);
                startLiveView.setVisibility(View.INVISIBLE);
                statusView.setVisibility(View.VISIBLE);
                streamNameInput.setEnabled(false);
                gameCategoryViewRoot.setClickable(false);

                // A full counter-clockwise turn about the view's centre every 500 ms at constant
                // speed, repeating until clearAnimation; the old animation is cleared first so the
                // spin restarts from zero.
                RotateAnimation rotateAnimation = new RotateAnimation(0f, -360f, Animation
                        .RELATIVE_TO_SELF,
                        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(500);
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                loadingView.clearAnimation();
                loadingView.startAnimation(rotateAnimation);
                loadingView.setVisibility(View.VISIBLE);

            } else {
                settingsButton.setVisibility(View.VISIBLE);
                startLiveView.setVisibility(View.VISIBLE);
                streamNameInput.setEnabled(true);
                gameCategoryViewRoot.setClickable(true);

                loadingView.clearAnimation();
                loadingView.setVisibility(View.GONE);
            }
        });
        viewModel.observeStatus(this, statusView::setText);
        // The start label switches to retry after a failed attempt. It only changes while the
        // button is shown, and the button is INVISIBLE during loading, so the label updates only
        // after loading has been cleared.
        viewModel.observeError(this, isError -> {
            if (startLiveView.isShown()) {
                if (Boolean.TRUE.equals(isError)) {
                    startLiveView.setText(R.string.durec_common_retry);
                } else {
                    startLiveView.setText(R.string.durec_common_start);
                }
            }
        });
        viewModel.observeCategory(this, s -> {
            gameCategoryView.setText(s);
            gameCategoryView.requestLayout();
        });

        // Restores the saved category JSON. When parseGroup yields null, the label shows the
        // choose-category prompt and the game id falls back to "9".
        String categoryStr = TamagoLiveSettings.getInstance().getCategory();
        TamagoCategory category = TamagoJsonParser.parseGroup(categoryStr);

        if (category == null) {
            // 初始化category
            viewModel.setCategory(getString(R.string.durec_live_choose_category));
            liveConfig.setGameId("9");
            Logger.info("tmgcla", "category is null.");
        } else {
            viewModel.setCategory(category.categoryName);
            liveConfig.setGameId(String.valueOf(category.categoryId));

            Logger.info("tmgcla", "category is " + category.categoryName);
        }

        // 直播个人信息 - 头像
        loadAccountAvatar();

        TamagoReporter.reportLiveCreateShow();
    }

    /**
     * True only while LiveManager's current selection is TAMAGO; startLive returns early and
     * onResume finishes the screen otherwise.
     */
    private static boolean isTamagoSelected() {
        if (!LiveManager.isSelected(LiveManager.Platform.TAMAGO)) {
            return false;
        }
        return true;
    }

    /**
     * A null login info shows the default icon; otherwise the avatar URL is loaded, with that same
     * icon as placeholder and error image.
     */
    private void loadAccountAvatar() {
        LoginInfoViewModel viewModel = ViewModelProviders.of(this, new LoginInfoViewModel
                .LoginInfoViewModelFactory(PlatformAccountManager.getInstance(this)))
                .get(LoginInfoViewModel.class);
        viewModel.observeLoginInfo(this, loginInfo -> {
            if (loginInfo != null) {
                RecorderGlide.with(this)
                        .load(loginInfo.getAvatarUrl())
                        .placeholder(R.drawable.durec_live_default_icon_big)
                        .error(R.drawable.durec_live_default_icon_big)
                        .into(avatarView);
            } else {
                avatarView.setImageResource(R.drawable.durec_live_default_icon_big);
            }

        });
    }

    /**
     * Puts the cursor after the restored title so further typing appends to it.
     */
    private void restoreStreamName() {
        String lastStreamName = TamagoLiveSettings.getInstance().getLiveTitle();
        streamNameInput.setText(lastStreamName);
        streamNameInput.setSelection(lastStreamName.length());
    }

    /**
     * Asks for confirmation before streaming: only the positive button calls startLive, while
     * cancelling just reports and closes the dialog.
     */
    private void showMobileDataDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView) view.findViewById(R.id.emoji_icon)).setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_emoji_dialog_warn);
        ((TextView) view.findViewById(R.id.emoji_message)).setText(R.string.durec_use_mobile_network_with_live_stream);
        new CustomDialog.CustomDialogBuilder(context)
                .setCustomView(view)
                .setPositiveButton(R.string.durec_common_confirm, (dialog, which) -> {
                    startLive();
                    dialog.dismiss();
                    TamagoReporter.reportMobileDialogOk();
                })
                .setNegativeButton(R.string.durec_common_cancel, (dialog, which) -> {
                    dialog.dismiss();
                    TamagoReporter.reportMobileDialogCancel();
                })
                .setCancelable(true)
                .show();
        TamagoReporter.reportMobileDialogShow();
    }

    /**
     * Example: an empty field sends the hint set in onCreate as the stream name. The name is set
     * on liveConfig before the session's startLive is called.
     */
    private void startLive() {
        if (!isTamagoSelected()) {
            return;
        }

        String name = streamNameInput.getText().toString();
        if (TextUtils.isEmpty(name)) {
            name = streamNameInput.getHint().toString();
        }
        Logger.info("tmgcla", "Start live:" + name);
        liveConfig.setStreamName(name);
        liveManager.startLive();

    }

    // Button click
    @Override
    public void onClick(View v) {
        // The start path checks, in order, that no recording is running, that a network is
        // available and what kind it is; each failing check shows a toast and returns without
        // starting.
        int id = v.getId();
        if (id == R.id.live_start_button) {
            TamagoReporter.reportStartLiveClick();
            if (LiveStatus.recording) {
                ToastUtil.showToastRes(R.string.durec_can_not_start_live_while_record);
                return;
            }

            if (!NetworkUtils.isNetworkAvailable(this, false)) {
                ToastUtil.showToastRes(R.string.durec_failed_to_stream_live_with_no_network);
                return;
            }

            // Network kind 4 goes through the confirmation dialog first; any other kind starts at
            // once.
            if (NetworkUtils.getNetworkKind(this) == 4) {
                showMobileDataDialog(this);
            } else {
                startLive();
            }
        } else if (id == R.id.live_settings) {
            TamagoLiveSettingActivity.launch(this, liveConfig);
            TamagoReporter.reportSettingClick();
        } else if (id == R.id.live_close) {
            closeLive("close");
        } else if (id == R.id.live_stream_category_container) {
            // show dialog
            CategoryPickerDialog dialog = new CategoryPickerDialog(this);
            dialog.setSelectionListener(item -> {
                if (item instanceof TamagoCategory) {
                    TamagoCategory category = (TamagoCategory) item;
                    Logger.info("tmgcla", "category is " + category.categoryName);

                    viewModel.setCategory(category.categoryName);
                    liveConfig.setGameId(String.valueOf(category.categoryId));

                    String categoryJson = TamagoJsonParser.groupToJson(category);
                    TamagoLiveSettings.getInstance().setCategory(categoryJson);
                    TamagoReporter.reportCategorySelectSuccess();
                } else {
                    Logger.info("tmgcla", "selected item is not GameType!!!");
                }
            });
            dialog.show();
            TamagoReporter.reportGameCategoryClick();
        }
    }

    /**
     * While an attempt is loading, close and back cancel it through stopLive and keep the screen
     * open; otherwise they finish it. The from argument is "close" or "back" for the report.
     */
    private void closeLive(String from) {
        if (viewModel.isLoading()) {
            liveManager.stopLive();
            TamagoReporter.reportStartLiveFail("userCancel");
        } else {
            TamagoReporter.reportCloseClick(from);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the screen leaves once another platform has become selected.
        if (!isTamagoSelected()) {
            Logger.info("tmgcla", "Current platform is not Tamago, quit!");
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listeners are added on each start; they are removed only in onDestroy.
        liveManager.addListener(liveEventListener);
        liveManager.addStateListener(stateListener);
        liveManager.addEventListener(connectListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterLogoutReceiver();
        liveManager.removeListener(liveEventListener);
        liveManager.removeStateListener(stateListener);
        liveManager.removeEventListener(connectListener);
    }

    @Override
    public void finish() {
        super.finish();
        // Releases LiveManager when leaving without a live or paused session; an active session is
        // left in place. The null check covers finish() running before onCreate assigned the
        // session.
        if (liveManager != null && !liveManager.isLiveOrPaused()) {
            LiveManager.release(this);
        }
    }

    /**
     * These are filled in by the event listeners during a failed attempt and applied to the UI
     * only in onStopped. onPrepared resets them for each new attempt.
     */
    private boolean hasError = false;
    private String errorMessage = null;

    private BaseLiveSession.LiveStateListener stateListener = new BaseLiveSession.LiveStateListener() {
        @Override
        public void onPrepared() {
            // Each new attempt turns loading on, shows the connecting status and clears the error
            // state left by the previous attempt.
            viewModel.setLoading(true);
            viewModel.setStatus(getString(R.string.durec_connecting_to_tamago));
            viewModel.setError(false);
            hasError = false;
            errorMessage = null;
        }

        @Override
        public void onLiving() {
            // Loading stays true while live, so the controls remain locked until onLiveStarted or
            // onStartSuccess finishes the screen.
            viewModel.setLoading(true);
            viewModel.setStatus("");
            viewModel.setError(false);
        }

        @Override
        public void onPaused() {

        }

        @Override
        public void onStopped() {
            // Applies what the failure callbacks collected. After onLiveError, for example, the
            // label becomes retry and the failure text is shown. A user cancel with no failure
            // event gives no error and an empty status.
            viewModel.setLoading(false);
            viewModel.setError(hasError);
            viewModel.setStatus(errorMessage);
        }
    };

    private BaseLiveSession.LiveEventListener connectListener = new BaseLiveSession.LiveEventListener() {
        @Override
        public void onLiveStopped() {
            // Failure callbacks only record the error here; the UI takes it up later in onStopped.
            hasError = true;
            errorMessage = getString(R.string.durec_no_permission_tip);
        }

        @Override
        public void onLiveEnded() {
            hasError = true;
            errorMessage = getString(R.string.durec_failed_to_connect_tamago);
        }

        @Override
        public void onLiveError(Exception e) {
            // Unlike onLiveStopped and onLiveEnded, this failure also shows a toast at once.
            ToastUtil.showToastRes(R.string.durec_failed_to_connect_tamago);
            hasError = true;
            errorMessage = getString(R.string.durec_failed_to_connect_tamago);
        }

        @Override
        public void onLiveStarted() {
            // Saves the title as typed, which may be empty even when the hint was streamed, then
            // closes the screen.
            String streamName = streamNameInput.getText().toString();
            TamagoLiveSettings.getInstance().setLiveTitle(streamName);
            finish();
        }

        @Override
        public void onNetworkStatus(Status status, String msg) {
        }
    };

    private TamagoLiveSession.LiveStateListener liveEventListener = new TamagoLiveSession
            .LiveStateListener() {

        @Override
        public void onStartSuccess() {
            finish();
        }

        @Override
        public void onTimeout() {
            handleStartFailure();
        }

        // Can not live!!!
        @Override
        public void onStartFailed(Exception e) {
            handleStartFailure();
        }

        // Shared by onTimeout and onStartFailed: shows a toast and sets the same error fields as
        // the event listener, which onStopped then applies.
        private void handleStartFailure() {
            Logger.info("tmgcla", "failed to live start");
            ToastUtil.showToastRes(R.string.durec_failed_to_connect_tamago);
            hasError = true;
            errorMessage = getString(R.string.durec_failed_to_connect_tamago);
        }
    };


    /**
     * Closes this screen when the settings screen's logout sends LIVE_LOGOUT through
     * LocalBroadcastManager; it is registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("LIVE_LOGOUT".equals(intent.getAction())) {
                TamagoReporter.reportCloseClick("other");
                finish();
            }
        }
    };

    private void registerLogoutReceiver() {
        IntentFilter filter = new IntentFilter("LIVE_LOGOUT");
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, filter);
    }

    private void unregisterLogoutReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
    }

    @Override
    public void onBackPressed() {
        closeLive("back");
    }

    @Override
    public String getActivityAlias() {
        return "TamagoCreateLiveActivity";
    }

    @Override
    protected String getQuitAffinity() {
        // Returns the same "tamago" affinity as TamagoLiveSettingActivity.
        return "tamago";
    }
}
