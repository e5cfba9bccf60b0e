/*
 * Runs the screen where the user names a Facebook live stream, picks where it goes (a privacy
 * level, a page or a group) and starts or stops it. onCreate selects the Facebook platform in
 * LiveManager, takes its session and streamer, restores the saved target and group list from
 * FacebookPrefs, and wires the views. Taps on start go through a network check to startLive.
 * Progress then arrives on three streamer listeners, which set retryNeeded and errorRes and redraw
 * the controls through updateUi. The chosen target is written both to liveSession and to
 * FacebookPrefs, so the two must be changed together whenever it changes.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.activity;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.account.PlatformAccountManager;
import com.valravan.videorecording.screen.recorder.main.account.viewmodel.LoginInfoViewModel;
import com.valravan.videorecording.screen.recorder.main.common.LiveStatus;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.status.Status;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookAccount;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookNamedAudience;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.PrivacyText;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookJsonUtils;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookPrefs;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.stream.FacebookLiveStreamer;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.target.LiveTargetDialog;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.ui.adapter.target.SubTarget;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class FacebookCreateLiveActivity extends QuitBroadcastActivity implements View.OnClickListener {

    private static final String TAG = "fbcla";
    /**
     * Session of the selected Facebook platform; it holds the title, avatar, live target (page)
     * and account (group) that the streamer reads.
     */
    private FacebookLiveSession liveSession;
    /**
     * Platform service from LiveManager that starts and stops the stream and reports back through
     * the listeners added in onStart.
     */
    private FacebookLiveStreamer streamer;

    private EditText titleInput;
    private ImageView accountPhoto;
    private TextView startButton;
    private View settingsView;
    private View closeView;

    private TextView promptText;
    private View loadingView;

    private RelativeLayout targetContainer;
    private ImageView targetIcon;
    private CardView targetAvatarContainer;
    private TextView targetText;

    private FacebookLiveSettingModel settingModel;
    /**
     * Title length after the last edit; a change from 0 to non-zero marks the first edit for
     * reporting.
     */
    private int lastTitleLength = 0;
    /**
     * Set by failure callbacks so that the start button reads Retry and the click is reported as a
     * retry.
     */
    private boolean retryNeeded = false;
    /**
     * String resource shown in the prompt when the stream stops; -1 means no message, which
     * updateUi turns into empty text.
     */
    private int errorRes = -1;

    /**
     * Group list for the target dialog; index 0 is always the fixed add-group entry, with saved
     * and newly chosen groups after it.
     */
    private List<SubTarget> targets;
    /**
     * Page items for the target dialog, replaced wholesale whenever the dialog reports loaded
     * pages.
     */
    private List<SubTarget> pageItems;


    /**
     * Launches this screen in a new task by sending a PendingIntent; if that intent has been
     * cancelled, the exception is ignored and nothing opens.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, FacebookCreateLiveActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {

        }

    }

    /**
     * True only while Facebook is the platform selected in LiveManager; startLive and onResume
     * both check it.
     */
    private static boolean isFacebookPlatform() {
        return LiveManager.isSelected(LiveManager.Platform.FACEBOOK);
    }

    /**
     * Builds the screen. getTargetItems must run before restoreTargetItems, because it creates the
     * targets list and its add-group entry, and restoreTargetItems appends to that list without a
     * null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_facebook_create_live_layout);
        liveSession = (FacebookLiveSession) LiveManager.selectPlatform(LiveManager.Platform.FACEBOOK);
        streamer = (FacebookLiveStreamer) LiveManager.getPlatformService();
        settingModel = new FacebookLiveSettingModel();

        titleInput = findViewById(R.id.live_stream_name);
        accountPhoto = findViewById(R.id.live_account_photo);
        startButton = findViewById(R.id.live_start_button);
        settingsView = findViewById(R.id.live_settings);
        closeView = findViewById(R.id.live_close);

        promptText = findViewById(R.id.live_stream_prompt);
        loadingView = findViewById(R.id.loading_view);

        targetContainer = findViewById(R.id.live_stream_target_container);
        targetIcon = findViewById(R.id.live_stream_target_icon);
        targetAvatarContainer = findViewById(R.id.live_stream_target_avatar_container);
        targetText = findViewById(R.id.live_stream_target);

        startButton.setOnClickListener(this);
        settingsView.setOnClickListener(this);
        closeView.setOnClickListener(this);
        targetContainer.setOnClickListener(this);

        getTargetItems();
        restoreTargetItems();
        restoreTarget();

        titleInput.setHint(getString(R.string.durec_fb_live_title_hint));
        titleInput.setOnClickListener(this);
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @SuppressLint("StringFormatInvalid")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Strips '<' and '>' from the title, e.g. "a<b>" becomes "ab". Setting the cleaned
                // text fires this callback again, but the second pass finds nothing to strip, so
                // it stops there. The cursor is then moved to the end.
                String currentString = removeIllegalChars(s.toString());
                if (!TextUtils.equals(currentString, s.toString())) {
                    ToastUtil.showLongToastText(getString(R.string.durec_rename_video_dialog_illegal_tip, "< >"));
                    titleInput.setText(currentString);
                    titleInput.setSelection(titleInput.length());
                }
                if (lastTitleLength == 0 && titleInput.length() != 0) {
                    LiveEventReporter.reportTitleEdit("Facebook");
                }
                lastTitleLength = titleInput.length();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        registerLogoutReceiver();
        observeAccount();
    }

    /**
     * Follows the logged-in account: when one is present, its avatar URL is copied into the
     * session and loaded into the account photo with a default placeholder; when it is null, the
     * default icon is shown.
     */
    private void observeAccount() {
        ViewModelProviders.of(this, new LoginInfoViewModel.LoginInfoViewModelFactory(PlatformAccountManager.getInstance(this))).get(LoginInfoViewModel.class).observeLoginInfo(this, accountModel -> {
            if (accountModel != null) {
                liveSession.setAvatarUrl(accountModel.getAvatarUrl());
                RecorderGlide.with(FacebookCreateLiveActivity.this)
                        .load(accountModel.getAvatarUrl())
                        .placeholder(R.drawable.durec_live_default_icon_big)
                        .error(R.drawable.durec_live_default_icon_big).into(accountPhoto);
            } else {
                accountPhoto.setImageResource(R.drawable.durec_live_default_icon_big);
            }
        });
    }


    /**
     * Applies the target saved in FacebookPrefs to the label, avatar and session. A page becomes
     * the live target, with no account. A privacy string is saved again as the privacy, with no
     * target or account. Anything else, including an unreadable value, falls back to "EVERYONE".
     */
    private void restoreTarget() {
        Object targetLocal = FacebookJsonUtils.jsonToTarget(FacebookPrefs.getInstance().getLiveTarget());
        if (targetLocal instanceof FacebookNamedAudience) {
            FacebookNamedAudience pageLocal = (FacebookNamedAudience) targetLocal;
            Logger.info(TAG, "targetLocal is page = " + pageLocal.toString());
            targetText.setText(pageLocal.name);
            targetAvatarContainer.setVisibility(View.VISIBLE);
            loadAvatar(pageLocal.avatarUrl);
            liveSession.setLiveTarget(pageLocal);
            liveSession.setAccount(null);
        } else if (targetLocal instanceof FacebookAccount) {
            FacebookAccount groupLocal = (FacebookAccount) targetLocal;
            Logger.info(TAG, "targetLocal is group = " + groupLocal.toString());
            resetToEveryone();
            Logger.info(TAG, "set group to public privacy...");
        } else if (targetLocal instanceof String) {
            targetText.setText(PrivacyText.privacyLabel(this, (String) targetLocal));
            FacebookPrefs.getInstance().setPrivacy((String) targetLocal);
            targetAvatarContainer.setVisibility(View.INVISIBLE);
            Logger.info(TAG, "targetLocal is privacy = " + targetLocal);
            liveSession.setAccount(null);
            liveSession.setLiveTarget(null);
        } else {
            targetText.setText(PrivacyText.privacyLabel(this, "EVERYONE"));
            FacebookPrefs.getInstance().setPrivacy("EVERYONE");
            targetAvatarContainer.setVisibility(View.INVISIBLE);
            Logger.info(TAG, "targetLocal is unknown ! !");
            liveSession.setAccount(null);
            liveSession.setLiveTarget(null);
        }
    }

    /**
     * Adds the groups saved by saveTargetItems after the add-group entry; a null result from the
     * JSON parse adds nothing.
     */
    private void restoreTargetItems() {
        List<SubTarget> list = FacebookJsonUtils.jsonToGroups(FacebookPrefs.getInstance().getLiveGroupTarget());
        if (list != null) {
            targets.addAll(list);
        }
    }

    /**
     * Writes the whole targets list, including the add-group entry, back to FacebookPrefs;
     * onDestroy calls it.
     */
    private void saveTargetItems() {
        if (targets != null) {
            FacebookPrefs.getInstance().setLiveGroupTarget(FacebookJsonUtils.groupsToJson(targets));
        }
    }

    /**
     * Shows a target's avatar in the small icon, using the small default icon both while loading
     * and on error.
     */
    private void loadAvatar(String avatarUrl) {
        RecorderGlide.with(this).load(avatarUrl).error(R.drawable.durec_live_default_icon_small).placeholder(R.drawable.durec_live_default_icon_small).into(targetIcon);
    }


    /**
     * Returns the string with every '<' and '>' removed; other characters are kept as they are.
     */
    public static String removeIllegalChars(final String s) {
        String regex = "[<>]";
        Pattern p = Pattern.compile(regex);
        Matcher matcher = p.matcher(s);
        return matcher.replaceAll("");
    }


    /**
     * With no network it only shows a toast. Otherwise it starts at once, or asks first through
     * showMobileDataDialog, which calls startLive only on confirm.
     */
    private void checkNetworkAndStart() {
        if (!NetworkUtils.isNetworkAvailable(this, false)) {
            ToastUtil.showLongToastRes(R.string.durec_failed_to_stream_live_with_no_network);
            return;
        }
        // on a mobile network, ask before going live
        if (NetworkUtils.getNetworkKind(this) == 4) {
            showMobileDataDialog(this);
            LiveEventReporter.reportNoWifiPrompt("Facebook");
        } else {
            startLive();
        }
    }

    /**
     * Builds a warning dialog from the shared emoji layout with its title hidden. Confirm starts
     * the stream and cancel only closes the dialog; both report the choice.
     */
    private void showMobileDataDialog(final Context context) {
        View customView = LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        customView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView) customView.findViewById(R.id.emoji_icon)).setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_emoji_dialog_warn);
        ((TextView) customView.findViewById(R.id.emoji_message)).setText(R.string.durec_use_mobile_network_with_live_stream);

        new CustomDialog.CustomDialogBuilder(context).setCustomView(customView).setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startLive();
                dialog.dismiss();
                LiveEventReporter.reportNoWifiConfirm("Facebook");
            }
        }).setNegativeButton(R.string.durec_common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                LiveEventReporter.reportNoWifiCancel("Facebook");
            }
        }).setCancelable(true).show();
    }

    /**
     * Does nothing if another platform has been selected. Otherwise it clears the retry flag,
     * shows "connecting" with the spinner, stores the title in the session and asks the streamer
     * to start. The result comes back through the listeners.
     */
    private void startLive() {
        if (!isFacebookPlatform()) {
            return;
        }
        String title = titleInput.getText().toString();
        retryNeeded = false;
        updateUi(true, R.string.durec_connecting_to_facebook);
        Logger.info(TAG, "Start live:" + title);
        liveSession.setTitle(title);
        streamer.startLive();
    }

    /**
     * Switches the controls between the connecting state (isLive true: start and settings hidden,
     * inputs disabled, spinner running) and the idle state. It then sets the prompt to res, or
     * clears it when res is negative.
     */
    private void updateUi(boolean isLive, int res) {
        Logger.info(TAG, "updateUI " + isLive);
        if (isLive) {
            settingsView.setVisibility(View.GONE);
            startButton.setVisibility(View.INVISIBLE);
            promptText.setVisibility(View.VISIBLE);
            titleInput.setEnabled(false);
            targetContainer.setEnabled(false);
            showLoadingAnimation();
        } else {
            startButton.setVisibility(View.VISIBLE);
            settingsView.setVisibility(View.VISIBLE);
            titleInput.setEnabled(true);
            targetContainer.setEnabled(true);
            loadingView.clearAnimation();
            loadingView.setVisibility(View.GONE);
        }
        if (res >= 0) {
            promptText.setText(res);
        } else {
            promptText.setText("");
        }
        // When isLive is true the start button is invisible, so isShown is false and its label is
        // only refreshed in the idle state, where it reads Retry or Start from retryNeeded.
        int resText = retryNeeded ? R.string.durec_common_retry : R.string.durec_common_start;
        if (startButton.isShown()) {
            startButton.setText(resText);
        }
    }

    /**
     * Spins the loading view endlessly around its centre, one turn counter-clockwise every 500 ms.
     * Any earlier animation is cleared first, so repeated calls do not stack.
     */
    public void showLoadingAnimation() {
        RotateAnimation anim = new RotateAnimation(0f, -360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(500);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        loadingView.clearAnimation();
        loadingView.startAnimation(anim);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Dispatches taps by view identity. A start tap is reported as a retry or a first start. It is
     * refused while LiveStatus.recording is set, so a recording and a stream never run together.
     */
    @Override
    public void onClick(View v) {
        if (v == startButton) {
            if (retryNeeded) {
                LiveEventReporter.reportRetry("Facebook");
            } else {
                LiveEventReporter.reportStartClick("Facebook");
                EventReporter.clickStartLive("facebook_live_create");
            }
            if (LiveStatus.recording) {
                ToastUtil.showLongToastRes(R.string.durec_can_not_start_live_while_record);
            } else {
                checkNetworkAndStart();
            }
        } else if (v == settingsView) {
            FacebookLiveSettingActivity.start(this, liveSession);
            LiveEventReporter.reportLiveSettings("Facebook");
        } else if (v == closeView) {
            handleClose();
        } else if (v == targetContainer) {
            // The dialog gets the saved target, so it can mark the current choice, and both lists:
            // pages first, then groups. Its choices come back through targetListener.
            LiveTargetDialog dialog = new LiveTargetDialog(this, liveSession, FacebookJsonUtils.jsonToTarget(FacebookPrefs.getInstance().getLiveTarget()));
            dialog.setListener(targetListener);
            dialog.setItems(getPickerItems(), getTargetItems());
            dialog.show();
            LiveEventReporter.reportPrivacyChange();
        }
    }

    /**
     * Serialises a target for FacebookPrefs, falling back to the default target JSON when
     * targetToJson returns null.
     */
    private String toTargetJson(Object target) {
        JSONObject object = FacebookJsonUtils.targetToJson(target);
        if (object != null) {
            return object.toString();
        }
        return FacebookJsonUtils.defaultTargetJson();
    }

    /**
     * Returns true when a group with this id is already in the list. A null list or an empty id
     * also returns true, so the caller then adds nothing.
     */
    private boolean hasGroup(List<SubTarget> targets, String groupId) {
        if (targets == null || TextUtils.isEmpty(groupId)) {
            return true;
        }
        for (SubTarget item : targets) {
            if (item.data instanceof FacebookAccount && groupId.equals(((FacebookAccount) item.data).id)) {
                Logger.info(TAG, "has add this group 2 list");
                return true;
            }
        }
        Logger.info(TAG, "list do not contain this group");
        return false;
    }

    /**
     * Makes a group the target: the session account is set and the page target cleared, so only
     * one of the two is ever set. The choice is also saved as the live target. A null account
     * changes nothing.
     */
    private void showGroupTarget(FacebookAccount account) {
        if (account == null) {
            return;
        }
        targetText.setText(account.name);
        targetText.requestLayout();
        targetAvatarContainer.setVisibility(View.VISIBLE);
        loadAvatar(account.avatarUrl);
        liveSession.setLiveTarget(null);
        liveSession.setAccount(account);
        FacebookPrefs.getInstance().setLiveTarget(toTargetJson(account));
    }

    /**
     * Creates the targets list lazily, seeded with the add-group entry (id 5, icon resource as
     * data), and returns the same list on later calls.
     */
    private List<SubTarget> getTargetItems() {
        if (targets == null) {
            targets = new ArrayList<>();
            SubTarget target = new SubTarget();
            target.id = 5;
            target.displayName = getString(R.string.durec_add_group);
            target.data = R.drawable.durec_fb_live_add_group_icon;
            targets.add(target);
        }
        return targets;
    }

    /**
     * Returns the page list, creating an empty one if no pages have been loaded yet.
     */
    private List<SubTarget> getPickerItems() {
        if (pageItems == null) {
            pageItems = new ArrayList<>();
        }
        return pageItems;
    }

    /**
     * A visible start button means no stream is connecting, so the screen just closes. Otherwise
     * the close stops the stream instead, and onStopped then restores the idle controls.
     */
    private void handleClose() {
        LiveEventReporter.reportTitleClose("Facebook", !streamer.isStopped());
        if (startButton.getVisibility() == View.VISIBLE) {
            finish();
        } else {
            streamer.stopLive();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isFacebookPlatform()) {
            Logger.info(TAG, "Current platform is not facebook, quit!");
            finish();
        }
    }

    /**
     * The three listeners added here are removed in onDestroy.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamer.addListener(streamerListener);
        streamer.addStateListener(stateListener);
        streamer.addEventListener(eventListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterLogoutReceiver();
        streamer.removeListener(streamerListener);
        streamer.removeStateListener(stateListener);
        streamer.removeEventListener(eventListener);
        // Saved last, so that groups added while the screen was open are kept for the next visit.
        saveTargetItems();
    }


    /**
     * After finishing, the platform is released only when the stream is neither live nor paused,
     * so closing the screen once the broadcast is running leaves it running.
     */
    @Override
    public void finish() {
        super.finish();
        if (streamer != null && !streamer.isLiveOrPaused()) {
            LiveManager.release(this);
        }
    }

    private void registerLogoutReceiver() {
        final IntentFilter intentFilter = new IntentFilter("LIVE_LOGOUT");
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, intentFilter);
    }

    private void unregisterLogoutReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
    }

    /**
     * Closes this screen when a "LIVE_LOGOUT" broadcast is sent through LocalBroadcastManager; it
     * is registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("LIVE_LOGOUT".equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    public void onBackPressed() {
        handleClose();
    }

    /**
     * Applies the choice made in LiveTargetDialog. Each callback clears the prompt and updates, in
     * one step, the label, avatar visibility, session target or account, and the saved live
     * target.
     */
    private LiveTargetDialog.TargetListener targetListener = new LiveTargetDialog.TargetListener() {


        @Override
        public void onTargetSelected(Object target, String content) {
            promptText.setText("");
            showGroupTarget((FacebookAccount) target);
        }

        // A privacy level: the string is saved both as the privacy and as the live target, and
        // both the page target and the account are cleared.
        @Override
        public void onTextSelected(Object target, String content) {
            promptText.setText("");
            FacebookPrefs.getInstance().setPrivacy((String) target);
            FacebookPrefs.getInstance().setLiveTarget(toTargetJson(target));
            Logger.info(TAG, "saved privacy is = " + FacebookPrefs.getInstance().getPrivacy());
            targetText.setText(content);
            targetAvatarContainer.setVisibility(View.INVISIBLE);
            liveSession.setLiveTarget(null);
            liveSession.setAccount(null);
            targetText.requestLayout();
        }

        // A page: it becomes the session's live target and the account is cleared, so the stream
        // goes to the page rather than a group.
        @Override
        public void onItemSelected(Object model, String content) {
            promptText.setText("");
            targetText.setText(content);
            targetAvatarContainer.setVisibility(View.VISIBLE);
            FacebookNamedAudience page = (FacebookNamedAudience) model;
            loadAvatar(page.avatarUrl);
            liveSession.setLiveTarget(page);
            FacebookPrefs.getInstance().setLiveTarget(toTargetJson(model));
            liveSession.setAccount(null);
            targetText.requestLayout();
        }

        @Override
        public void onNoSelection() {
            resetToEveryone();
        }

        @Override
        public void onLoginRequired() {

        }

        @Override
        public void onPagesLoaded(List<SubTarget> items) {
            pageItems = items;
        }

        // A group: it is shown and set as the target, and if not already listed it is inserted at
        // index 1, just after the add-group entry.
        @Override
        public void onGroupSelected(final FacebookAccount model) {
            if (model != null) {
                Logger.info(TAG, "onGroupSelected:" + model);
                promptText.setText("");
                showGroupTarget(model);
                if (!hasGroup(targets, model.id)) {
                    SubTarget subTarget = new SubTarget();
                    subTarget.id = 4;
                    subTarget.displayName = model.name;
                    subTarget.data = model;
                    targets.add(1, subTarget);
                }
            }
        }
    };


    /**
     * Returns everything to the "EVERYONE" privacy: prefs, label, hidden avatar, and a session
     * with no target, no account and no live video id.
     */
    private void resetToEveryone() {
        FacebookPrefs.getInstance().setPrivacy("EVERYONE");
        FacebookPrefs.getInstance().setLiveTarget(FacebookJsonUtils.defaultTargetJson());
        targetText.setText(PrivacyText.privacyLabel(this, "EVERYONE"));
        targetText.requestLayout();
        targetAvatarContainer.setVisibility(View.INVISIBLE);
        liveSession.setLiveTarget(null);
        liveSession.setAccount(null);
        liveSession.setLiveVideoId(null);
    }

    /**
     * Drops the group that the session is using from the targets list, matching the first group
     * entry by id. It returns early when the session has no account or the list does not exist.
     */
    private void removeSelectedGroup() {
        if (!liveSession.hasAccount()) {
            return;
        }
        if (targets == null) {
            return;
        }
        FacebookAccount selected = liveSession.getAccount();
        SubTarget find = null;
        for (SubTarget target : targets) {
            // items of type 4 hold a group
            if (target.id == 4) {
                FacebookAccount group = (FacebookAccount) target.data;
                if (selected.id.equals(group.id)) {
                    find = target;
                    break;
                }
            }
        }
        if (find != null) {
            targets.remove(find);
        }
    }

    @Override
    public String getActivityAlias() {
        return "FacebookCreateLiveActivity";
    }

    @Override
    protected String getQuitAffinity() {
        return "facebook";
    }

    /**
     * Start-phase results from the streamer. Failures set retryNeeded and errorRes, and the idle
     * UI is redrawn later by onStopped.
     */
    private FacebookLiveStreamer.LiveStateListener streamerListener = new FacebookLiveStreamer.LiveStateListener() {
        @Override
        public void onNeedLogin() {
            finish();
        }

        @Override
        public void onStartFailed(Exception e) {
            ToastUtil.showLongToastRes(R.string.durec_failed_to_connect_facebook);
            Logger.info(TAG, "failed to live start");
            retryNeeded = true;
            errorRes = R.string.durec_failed_to_connect_facebook;
        }

        @Override
        public void onTimeout() {
            ToastUtil.showLongToastRes(R.string.durec_failed_to_connect_facebook);
            Logger.info(TAG, "failed to live start");
            retryNeeded = true;
            errorRes = R.string.durec_failed_to_connect_facebook;
        }

        // The group is removed and the message chosen before resetToEveryone clears the account:
        // while the account is still set, the group-permission message is used; without one, the
        // publish-permission message is used. retryNeeded is false, so the button reads Start.
        @Override
        public void onLackPermission() {
            Logger.info(TAG, " lack live permission");
            removeSelectedGroup();
            retryNeeded = false;
            if (liveSession.hasAccount()) {
                errorRes = R.string.durec_no_permission_to_live_in_group;
            } else {
                errorRes = R.string.durec_facebook_live_lack_publish_permission;
            }
            resetToEveryone();
        }
    };


    /**
     * Session state changes: onPrepared clears any earlier error, and onLiving and onStopped bring
     * back the idle controls.
     */
    BaseLiveSession.LiveStateListener stateListener = new BaseLiveSession.LiveStateListener() {

        @Override
        public void onPrepared() {
            retryNeeded = false;
            errorRes = -1;
        }

        @Override
        public void onLiving() {
            Logger.info(TAG, "live start");
            updateUi(false, R.string.durec_success_to_connected_facebook);
        }

        // Shows errorRes, as set by whichever failure callback ran before the stop, or an empty
        // prompt when it is still -1.
        @Override
        public void onStopped() {
            updateUi(false, errorRes);
        }

        @Override
        public void onPaused() {

        }
    };


    /**
     * Stream events; every one except onLiveStarted marks a retry and sets the message for the
     * next stop.
     */
    BaseLiveSession.LiveEventListener eventListener = new BaseLiveSession.LiveEventListener() {
        @Override
        public void onLiveEnded() {
            Logger.info(TAG, "onConnectServerFailed");
            retryNeeded = true;
            errorRes = R.string.durec_failed_to_connect_facebook;
        }

        // Once the broadcast starts, the screen closes; finish then skips releasing the platform
        // because the stream is live.
        @Override
        public void onLiveStarted() {
            finish();
        }

        @Override
        public void onNetworkStatus(Status status, String info) {

        }

        @Override
        public void onLiveError(Exception e) {
            ToastUtil.showLongToastRes(R.string.durec_failed_to_connect_facebook);
            Logger.info(TAG, "failed to live start");
            retryNeeded = true;
            errorRes = R.string.durec_failed_to_connect_facebook;
        }

        // A stop reported here is shown with the permission tip, and the button offers a retry.
        @Override
        public void onLiveStopped() {
            retryNeeded = true;
            errorRes = R.string.durec_no_permission_tip;
        }
    };
}
