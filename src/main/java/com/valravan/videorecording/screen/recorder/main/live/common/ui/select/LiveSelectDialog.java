/*
 * Presents a window dialog of live-stream platform buttons and turns a tap into the start of that
 * platform's create-live screen. initViews inflates the layout, wires every button to onClick and
 * reads the YouTube and Twitch enable flags once from AppPrefs. onClick first calls
 * LiveManager.release when the tapped platform is not the selected one. Then, depending on the
 * platform, it checks an enable flag and the network, and either starts the create-live activity
 * directly or begins a login. That login's StateListener starts the activity on onStart only while
 * LiveManager reports UNSELECTED, and resets the selection to UNSELECTED on onProgress. The dialog
 * dismisses itself after a click unless a check returns early.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.ui.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.account.facebook.FacebookLoginManager;
import com.valravan.videorecording.screen.recorder.main.account.tamago.TamagoLoginManager;
import com.valravan.videorecording.screen.recorder.main.account.twitch.TwitchAccountManager;
import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.StateListener;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.activity.FacebookCreateLiveActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity.MultiCastCreateLiveActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.report.MulticastEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.TamagoApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.activity.TamagoCreateLiveActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.model.TamagoLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.activity.TwitchCreateLiveActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.YoutubeCreateLiveActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.livereport.LiveReporter;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.ui.WindowDialog;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * Package-private; the dialog is its own click listener, so all five platform views share one
 * onClick that dispatches on view id.
 */
class LiveSelectDialog extends WindowDialog implements View.OnClickListener {
    /**
     * Context the dialog was built with; it inflates the layout, resolves strings, decides the
     * window type and starts the Facebook, multicast and tamago activities.
     */
    private Context context;
    /**
     * Captured once in initViews from AppPrefs; a later change to the preference does not reach an
     * already built dialog, whose click handler keeps using this value.
     */
    private boolean twitchEnabled;
    /**
     * Same rule as twitchEnabled, for the YouTube button.
     */
    private boolean youtubeEnabled;
    /**
     * This view and twitchView are cast to ImageView in initViews, so the layout must give both
     * ids an ImageView.
     */
    private View youtubeView;
    private View facebookView;
    private View twitchView;
    /**
     * The click target is the multicast container itself, not an inner icon.
     */
    private View multiView;
    private View tamagoView;

    /**
     * The context field must be stored before initViews runs, since initViews inflates and reads
     * strings through it.
     */
    public LiveSelectDialog(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    protected void initViews() {
        // Inflated with no parent; the finished tree goes to the dialog through setView only after
        // every listener and the optional reorder are in place.
        View view = LayoutInflater.from(context).inflate(R.layout.durec_select_dialog_layout, null);
        youtubeView = view.findViewById(R.id.durec_live_platform_youtube);
        youtubeView.setOnClickListener(this);
        // The enable flag is read and the icon chosen in one call, so the icon and the click
        // behaviour agree for this dialog's lifetime.
        youtubeEnabled = setYoutubeIcon((ImageView) youtubeView);
        facebookView = view.findViewById(R.id.durec_live_platform_facebook);
        facebookView.setOnClickListener(this);
        twitchView = view.findViewById(R.id.durec_live_platform_twitch);
        twitchView.setOnClickListener(this);
        multiView = view.findViewById(R.id.durec_live_platform_multi_container);
        multiView.setOnClickListener(this);
        twitchEnabled = setTwitchIcon((ImageView) twitchView);
        tamagoView = view.findViewById(R.id.durec_live_platform_tamago);
        tamagoView.setOnClickListener(this);
        setTitle(context.getString(R.string.durec_choose_platform));
        setCloseVisible(true);
        setCanceledOnTouchOutside(true);
        // With the tamago preference on, the Twitch container moves from the bottom row to the end
        // of the top row and the tamago container is made visible; this show report fires once per
        // constructed dialog, not per show call.
        if (AppPrefs.isTmgLiveEnabled()) {
            LinearLayout topLayout = (LinearLayout) view.findViewById(R.id.durec_live_container_top);
            LinearLayout twitchLayout = (LinearLayout) view.findViewById(R.id.durec_live_platform_twitch_container);
            LinearLayout bottomLayout = (LinearLayout) view.findViewById(R.id.durec_live_container_bottom);
            LinearLayout tamagoLayout = (LinearLayout) view.findViewById(R.id.durec_live_platform_tamago_container);
            // A view can have only one parent, so it must leave the bottom row before addView,
            // which would otherwise throw IllegalStateException.
            bottomLayout.removeView(twitchLayout);
            topLayout.addView(twitchLayout);
            tamagoLayout.setVisibility(View.VISIBLE);
            LiveSelectReporter.reportShow();
        }
        setView(view);
    }

    @Override
    public synchronized void show() {
        super.show();
        reportDialogShow();
        LiveReporter.recoverFromForceStop();
    }

    @Override
    protected int getWindowType() {
        // An Activity context gets window type 2; any other context keeps the base class type.
        return context instanceof Activity ? 2 : super.getWindowType();
    }

    /**
     * Returns the AppPrefs flag it used so initViews can store it; true picks the selector
     * drawable, false the disabled one.
     */
    private boolean setYoutubeIcon(ImageView view) {
        boolean enabled = AppPrefs.isYoutubeLiveEnabled();
        if (enabled) {
            view.setImageResource(R.drawable.durec_icon_youtube_selector);
        } else {
            view.setImageResource(R.drawable.durec_icon_youtube_disabled);
        }
        return enabled;
    }

    private boolean setTwitchIcon(ImageView view) {
        // Twitch enablement comes from AppPrefs.isRecordEnabledAlt, not from a Twitch-named
        // preference.
        boolean enabled = AppPrefs.isRecordEnabledAlt();
        if (enabled) {
            view.setImageResource(R.drawable.durec_icon_twitch_selector);
        } else {
            view.setImageResource(R.drawable.durec_icon_twitch_disabled);
        }
        return enabled;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.durec_live_platform_youtube) {
            if (!LiveManager.isSelected(LiveManager.Platform.YOUTUBE)) {
                releaseLive();
            }
            if (!youtubeEnabled) {
                ToastUtil.showToastText(context
                        .getString(R.string.durec_live_disabled,
                                context.getString(R.string.durec_common_youtube)));
                reportClick("YouTube_no");
                return;
            }

            // Reporting comes before the network check, so a tap with no network still counts as
            // YouTube_ok.
            reportClick("YouTube_ok");
            EventReporter.clickLiveSelectButton("youtube");

            if (!hasNetwork()) {
                ToastUtil.showLongToastRes(R.string.durec_failed_to_stream_live_with_no_network);
                return;
            }

            if (YouTubeLoginManager.getInstance(context).isLoggedIn()) {
                // Already logged in: the activity starts at once with the application context.
                YoutubeCreateLiveActivity.start(DuRecorderApplication.getAppContext(), false);
            } else {
                // Not logged in: cancelLogin then login on the same manager, and the activity is
                // started only from the listener below.
                YouTubeLoginManager.getInstance(context).cancelLogin();
                YouTubeLoginManager.getInstance(context).login(new StateListener() {
                    @Override
                    public void onStart() {
                        // Launches only if LiveManager still reports UNSELECTED, so a platform
                        // selected in the meantime blocks this start.
                        if (LiveManager.isSelected(LiveManager.Platform.UNSELECTED)) {
                            YoutubeCreateLiveActivity.start(DuRecorderApplication.getAppContext(), false);
                        }
                    }

                    @Override
                    public void onProgress(int code) {
                        // Any progress code resets the selection to UNSELECTED.
                        LiveManager.selectPlatform(LiveManager.Platform.UNSELECTED);
                    }
                });
            }
        } else if (id == R.id.durec_live_platform_facebook) {
            if (!LiveManager.isSelected(LiveManager.Platform.FACEBOOK)) {
                releaseLive();
            }
            reportClick("Facebook");

            EventReporter.clickLiveSelectButton("facebook");

            if (!hasNetwork()) {
                ToastUtil.showLongToastRes(R.string.durec_failed_to_stream_live_with_no_network);
                return;
            }

            if (FacebookLoginManager.getInstance().isLoggedIn()) {
                // Unlike the YouTube and Twitch paths, this activity starts with the dialog's own
                // context.
                FacebookCreateLiveActivity.start(context);
            } else {
                FacebookLoginManager.getInstance().cancelLogin();
                FacebookLoginManager.getInstance().login(new StateListener() {
                    @Override
                    public void onStart() {
                        if (LiveManager.isSelected(LiveManager.Platform.UNSELECTED)) {
                            FacebookCreateLiveActivity.start(context);
                        }
                    }

                    @Override
                    public void onProgress(int code) {
                        LiveManager.selectPlatform(LiveManager.Platform.UNSELECTED);
                        // Code 103 adds a fixed English toast on top of the reset; other codes
                        // only reset.
                        if (code == 103) {
                            ToastUtil.showLongToastText("Facebook not open");
                        }
                    }
                });
            }
        } else if (id == R.id.durec_live_platform_twitch) {
            if (!LiveManager.isSelected(LiveManager.Platform.TWITCH)) {
                releaseLive();
            }
            if (!twitchEnabled) {
                ToastUtil.showToastText(context
                        .getString(R.string.durec_live_disabled,
                                context.getString(R.string.durec_common_twitch)));
                reportClick("Twitch_no");
                return;
            }

            reportClick("Twitch_ok");
            EventReporter.clickLiveSelectButton("twitch");
            if (!hasNetwork()) {
                ToastUtil.showLongToastRes(R.string.durec_failed_to_stream_live_with_no_network);
                return;
            }


            // Twitch has no logged-in shortcut: every enabled tap with network cancels and
            // restarts login, and the activity opens only from onStart.
            TwitchAccountManager instance = TwitchAccountManager.getInstance();
            instance.cancelLogin();
            instance.login(new StateListener() {
                @Override
                public void onStart() {
                    if (LiveManager.isSelected(LiveManager.Platform.UNSELECTED)) {
                        TwitchCreateLiveActivity.start(DuRecorderApplication.getAppContext());
                    }
                }

                @Override
                public void onProgress(int code) {
                    LiveManager.selectPlatform(LiveManager.Platform.UNSELECTED);
                }
            });

        } else if (id == R.id.durec_live_platform_multi_container) {
            // Multicast has no enable flag or network check; it reads the three login states only
            // to report them and always opens the multicast activity.
            if (!LiveManager.isSelected(LiveManager.Platform.MULTICAST)) {
                releaseLive();
            }
            boolean isYoutubeLogin = YouTubeLoginManager.getInstance(context).isLoggedIn();
            boolean isFaceBookLogin = FacebookLoginManager.getInstance().isLoggedIn();
            boolean isTwitchLogin = TwitchAccountManager.getInstance().isLoggedIn();

            MulticastEventReporter.reportLiveSelectDialog(isYoutubeLogin, isFaceBookLogin, isTwitchLogin);
            EventReporter.clickMulticast(isYoutubeLogin, isFaceBookLogin, isTwitchLogin);

            Intent intent = new Intent(context, MultiCastCreateLiveActivity.class);
            // startActivity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        } else if (id == R.id.durec_live_platform_tamago) {
            if (!LiveManager.isSelected(LiveManager.Platform.TAMAGO)) {
                releaseLive();
            }
            LiveSelectReporter.reportPlatformClick();

            if (!hasNetwork()) {
                ToastUtil.showLongToastRes(R.string.durec_failed_to_stream_live_with_no_network);
                return;
            }

            // Three outcomes: logged in with a valid token starts the activity, logged in with an
            // invalid token refreshes it first, and not logged in runs a fresh login.
            boolean isTamagoLoggedIn = TamagoLoginManager.getInstance().isLoggedIn();

            if (isTamagoLoggedIn) {
                boolean isTamagoTokenValid = TamagoLoginManager.getInstance().isTokenValid();
                if (isTamagoTokenValid) {
                    TamagoCreateLiveActivity.start(context);
                } else {
                    refreshTamagoToken();
                }
            } else {
                loginTamago();
            }
        }

        // Reached by every branch that did not return early, including those that have only begun
        // a login or token refresh.
        dismiss();
    }

    /**
     * Clears the manager's callback with resetCallback, where the other platforms call
     * cancelLogin, then logs in with the same onStart and onProgress rule as the click branches.
     */
    private void loginTamago() {
        TamagoLoginManager.getInstance().resetCallback();
        TamagoLoginManager.getInstance().login(new StateListener() {
            @Override
            public void onStart() {
                if (LiveManager.isSelected(LiveManager.Platform.UNSELECTED)) {
                    TamagoCreateLiveActivity.start(context);
                }
            }

            @Override
            public void onProgress(int code) {
                LiveManager.selectPlatform(LiveManager.Platform.UNSELECTED);
            }
        });
    }

    // Falls back to a fresh login when the token cannot be refreshed.
    private void refreshTamagoToken() {
        TamagoApi.refreshAccessToken(new TamagoApi.RefreshTokenCallback() {
            @Override
            public void onTokenRefreshed(TamagoLiveSession session) {
                // The returned session is not used here; the activity opens only while LiveManager
                // reports UNSELECTED.
                if (LiveManager.isSelected(LiveManager.Platform.UNSELECTED)) {
                    TamagoCreateLiveActivity.start(context);
                }
            }

            @Override
            public void onError(int statusCode, VolleyError error) {
                // Status code and error are ignored; any failure leads to login.
                loginTamago();
            }
        });
    }

    private void releaseLive() {
        // Calls LiveManager.release with the dialog context; callers run it only when their
        // platform is not the selected one.
        LiveManager.release(context);
    }

    private boolean hasNetwork() {
        // Checks with the application context, so the result does not depend on the dialog's
        // context.
        return NetworkUtils.isNetworkAvailable(DuRecorderApplication.getAppContext(), false);
    }

    private void reportDialogShow() {
        // Logs under key live_details with value live_choose_dialog and no extra field.
        ReportUtils.reportKeyValue("live_details", "live_choose_dialog", null);
    }

    private void reportClick(String platform) {
        // Labels passed here are YouTube_ok, YouTube_no, Facebook, Twitch_ok and Twitch_no.
        ReportUtils.reportKeyValue("live_details", "live_choose_click", platform);
    }
}
