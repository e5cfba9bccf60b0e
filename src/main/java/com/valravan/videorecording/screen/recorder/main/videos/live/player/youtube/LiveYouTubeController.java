/*
 * Drives the overlay controls of the live-stream player: the title, the subscribe and donate
 * buttons, the watcher count, a comment box, and a scrolling chat overlay drawn by a DanmakuView.
 * Four flags (liveMode, controllerShown, commentOn, commentEnabled) are combined in updateLayout,
 * which runs on every live-mode or fullscreen change and decides which views show and whether the
 * overlay runs. Chat messages go from showComments onto a background thread, then through
 * addDanmaku and buildMessage into the overlay view, but only after the view's ready callback has
 * fired. Clicks arrive at onClick and go on to the LiveControllerListener owner, and typing a
 * comment first goes through requestCommentLogin. The soft-keyboard watcher runs only in
 * fullscreen and keeps hide from removing the controls while the keyboard is up.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.player.youtube;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.StateListener;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.CenteredImageSpan;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.YoutubeChannelFetcher;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.videos.live.SoftKeyboardWatcher;
import com.valravan.videorecording.screen.recorder.main.videos.live.detail.chat.model.ChatMessage;
import com.valravan.videorecording.screen.recorder.main.videos.live.stats.LiveEvents;
import com.valravan.videorecording.screen.recorder.main.videos.youtube.controller.YouTubeControllerView;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.List;

import master.flame.danmaku.a.c_2;
import master.flame.danmaku.b.a.a.f_2;
import master.flame.danmaku.b.a.a.k;
import master.flame.danmaku.b.a.d_2;
import master.flame.danmaku.b.a.l;
import master.flame.danmaku.ui.widget.DanmakuView;

public class LiveYouTubeController extends YouTubeControllerView {

    private static final String TAG = "yctouollbeou";
    private TextView titleView;
    private View subscribeButton;
    private TextView subscribeText;
    private ImageView subscribeIcon;
    private ProgressBar subscribeLoading;
    private View donateButton;
    private View timeControlBar;
    private View commentControlBar;
    private TextView watcherNumber;
    private View commentEditPanel;
    private EditText commentEdit;
    private View commentSendButton;
    private ImageView commentToggle;
    private View liveIndicator;
    private ImageView fullScreenButton;
    private DanmakuView danmakuView;
    private View controlPanel;
    private View headPanel;
    private View reloadButton;

    /**
     * False until bindViews calls setLiveModeEnabled(true) from the constructor; updateLayout uses
     * it to choose between the live and the non-live layout.
     */
    private boolean liveMode = false;
    /**
     * Set only in setFullScreenIcon, so it tracks the fullscreen state rather than whether the
     * controls are currently visible.
     */
    private boolean controllerShown = false;
    /**
     * Whether the user has the chat overlay toggled on; it starts true through
     * setCommentToggleState in bindViews. The overlay is switched through setDanmakuRunning(true)
     * only when this, commentEnabled, liveMode and controllerShown are all true.
     */
    private boolean commentOn = false;
    /**
     * Set by setCommentFuncEnabled; when false, the comment bar is hidden and setDanmakuRunning
     * gets false whatever commentOn holds.
     */
    private boolean commentEnabled = true;
    /**
     * Kept so that updateLayout can reapply them on every fullscreen change; a button shows only
     * when its flag and controllerShown are both true.
     */
    private boolean donateVisible;
    private boolean subscribeVisible;

    private master.flame.danmaku.b.a.a.d_2 danmakuContext;
    /**
     * Created on the first host message in buildMessage and reused for every later one.
     */
    private ImageSpan liveIconSpan;


    /**
     * Set true only by the overlay view's ready callback; canShowDanmaku refuses every message
     * until then.
     */
    private boolean danmakuReady = false;
    /**
     * Handed to the overlay view in bindViews together with danmakuContext; addDanmaku also reads
     * from it when sizing each message.
     */
    private master.flame.danmaku.b.b.a_2 danmakuParser = new master.flame.danmaku.b.b.a_2() {
        @Override
        protected l a() {
            return new f_2();
        }
    };

    private SoftKeyboardWatcher liveHelper;

    /**
     * Registered on danmakuContext in bindViews; both callbacks do nothing.
     */
    private master.flame.danmaku.b.a.a.b_2.a_2 danmakuListener = new master.flame.danmaku.b.a.a.b_2.a_2() {
        @Override
        public void a(d_2 danmaku) {

        }

        @Override
        public void a(d_2 danmaku, boolean fromWorkerThread) {

        }
    };

    /**
     * May be null; onClick and onCommentSubmitted check for null before each forward.
     */
    private LiveControllerListener liveListener;
    /**
     * True while the soft keyboard is up. hide uses it to keep the controls on screen
     * during typing.
     */
    private boolean commentFocused = false;

    /**
     * Order matters: bindViews needs the inflated layout, and liveHelper must exist before
     * setFullScreenIcon runs, because that method calls start or stop on it.
     */
    public LiveYouTubeController(Context context) {
        super(context);
        setContentLayout(R.layout.durec_youtube_live_player_controller_layout);
        bindViews();
        initLiveHelper();
    }

    /**
     * Looks up the child views, wires the overlay and its settings, and registers the click, text
     * and editor listeners. It then sets the starting state: live mode on, watcher count "0",
     * comments toggled on.
     */
    private void bindViews() {
        titleView = (TextView) findViewById(R.id.media_controller_title);
        subscribeButton = findViewById(R.id.media_controller_subscribe_btn);
        subscribeText = (TextView) findViewById(R.id.media_controller_subscribe_text);
        subscribeIcon = (ImageView) findViewById(R.id.media_controller_subscribe_icon);
        subscribeLoading = (ProgressBar) findViewById(R.id.media_controller_sub_loading);
        donateButton = findViewById(R.id.media_controller_donate_btn);
        timeControlBar = findViewById(R.id.media_controller_time_control_bar);
        commentControlBar = findViewById(R.id.media_controller_comment_control_bar);
        watcherNumber = (TextView) findViewById(R.id.media_controller_watcher_number);
        commentEditPanel = findViewById(R.id.media_controller_comment_edit_panel);
        commentEdit = (EditText) findViewById(R.id.media_controller_comment_edit);
        commentSendButton = findViewById(R.id.media_controller_comment_send);
        commentToggle = (ImageView) findViewById(R.id.media_controller_comment_toggle);
        liveIndicator = findViewById(R.id.media_controller_live_indicator);
        fullScreenButton = (ImageView) findViewById(R.id.media_controller_full_screen);
        danmakuView = (DanmakuView) findViewById(R.id.media_controller_comment_panel);
        controlPanel = findViewById(R.id.media_controller_control_panel);
        headPanel = findViewById(R.id.media_controller_head_panel);
        reloadButton = findViewById(R.id.media_controller_reload);

        danmakuView.a(true);
        // The ready callback is the only place that marks the overlay usable and calls start on
        // it.
        danmakuView.setCallback(new c_2.a_2() {
            @Override
            public void a(master.flame.danmaku.b.a.f_2 times) {
            }

            @Override
            public void a() {
                Logger.info(TAG, "Danmaku has ready....");
                danmakuReady = true;
                danmakuView.start();
            }

            @Override
            public void a(d_2 danmakuItem) {
            }

            @Override
            public void b() {
            }

        });
        danmakuContext = master.flame.danmaku.b.a.a.d_2.a();
        danmakuContext.a(2, new float[]{3f}).a(1.2f).a(new k(), danmakuListener).a(false);
        danmakuView.a(danmakuParser, danmakuContext);

        reloadButton.setOnClickListener(this);
        commentToggle.setOnClickListener(this);
        subscribeButton.setOnClickListener(this);
        donateButton.setOnClickListener(this);
        commentSendButton.setOnClickListener(this);
        commentEdit.addTextChangedListener(new TextWatcher() {

            // Records that the box was empty before an edit. Example: typing "a" into an empty box
            // logs one comment-entry event and clears the flag, so typing "b" logs nothing. Typing
            // only a space keeps the flag set, so the next visible character logs the event.
            private boolean wasEmpty = false;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                if (commentEdit.getText().toString().length() == 0) {
                    wasEmpty = true;
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Each text change counts as user interaction and is reported through
                // notifyInteract.
                notifyInteract(commentEdit);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String content = editable.toString().trim();
                // Whitespace-only text hides the send button; for example, "  " trims to length 0.
                commentSendButton.setVisibility(content.length() > 0 ? View.VISIBLE : View.GONE);
                if (wasEmpty && commentEdit.getText().toString().trim().length() > 0) {
                    wasEmpty = false;
                    LiveEvents.trackCommentEnter("player");
                }
            }
        });
        commentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    // Only the keyboard's send action submits; returning false leaves the event to
                    // default handling.
                    case EditorInfo.IME_ACTION_SEND:
                        onCommentSubmitted();
                    default:
                }
                return false;
            }
        });

        // 登录过才能发评论
        if (!YouTubeLoginManager.getInstance(getContext()).isLoggedIn()) {
            // When isLoggedIn() is false the box starts with TYPE_NULL, so no keyboard opens. A
            // tap then goes through onClick to requestCommentLogin, which may switch it to
            // TYPE_CLASS_TEXT.
            commentEdit.setInputType(InputType.TYPE_NULL);
        }
        commentEdit.setOnClickListener(this);
        // The cursor stays hidden until the keyboard watcher reports the keyboard shown.
        commentEdit.setCursorVisible(false);

        // setLiveModeEnabled runs updateLayout; with controllerShown still false, this hides the
        // fullscreen-only views and calls setDanmakuRunning(false).
        setLiveModeEnabled(true);
        setWatcherText("0");
        setCommentToggleState(true);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * The views change at once only in live fullscreen; otherwise only the flag is stored, and
     * updateLayout applies it on the next change. Here the bar becomes INVISIBLE and keeps its
     * space, unlike the GONE used in updateLayout.
     */
    public void setCommentFuncEnabled(boolean enabled) {
        commentEnabled = enabled;
        if (liveMode && controllerShown) {
            commentControlBar.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
            setDanmakuRunning(enabled && commentOn);
        }
    }

    public void setCommentListVisible(boolean visible) {
        // Sets the visibility of the comment edit panel; INVISIBLE keeps its layout space.
        commentEditPanel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * TYPE_NULL stops the box from opening a keyboard, and TYPE_CLASS_TEXT allows plain text
     * entry.
     */
    public void setCommentEditViewEnabled(boolean enabled) {
        commentEdit.setInputType(enabled ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
    }

    public void setLiveModeEnabled(boolean enable) {
        liveMode = enable;
        updateLayout();
    }

    public void setWatcherText(String count) {
        // count is the format argument of the watcher string, so callers pass text that is already
        // formatted.
        watcherNumber.setText(getContext().getString(R.string.durec_number_watcher, count));
    }

    /**
     * Re-enables the button that onClick disabled when the subscribe request started, swaps the
     * spinner back for the icon and text, and tints the spinner to match the chosen style.
     */
    public void setSubscribed(boolean subscribed) {
        subscribeButton.setEnabled(true);
        if (subscribed) {
            subscribeButton.setBackgroundResource(R.drawable.durec_youtube_live_player_subscribed_bg_selector);
            subscribeIcon.setImageResource(R.drawable.durec_youtube_live_player_subscribed_icon_selector);
            subscribeText.setTextColor(getResources().getColorStateList(R.color.durec_youtube_live_player_common_textbtn_text_color_reverse));
            subscribeText.setText(R.string.durec_common_subscribed);
            subscribeLoading.getIndeterminateDrawable().setColorFilter(getContext().getResources().getColor(R.color.text_light_gray),
                    PorterDuff.Mode.SRC_IN);
        } else {
            subscribeButton.setBackgroundResource(R.drawable.durec_youtube_live_player_common_textbtn_bg_selector);
            subscribeIcon.setImageResource(R.drawable.durec_youtube_live_player_subscribe_icon_selector);
            subscribeText.setTextColor(getResources().getColorStateList(R.color.durec_youtube_live_player_common_textbtn_text_color));
            subscribeText.setText(R.string.durec_common_subscribe);
            subscribeLoading.getIndeterminateDrawable().setColorFilter(getContext().getResources().getColor(R.color.durec_white),
                    PorterDuff.Mode.SRC_IN);
        }
        setSubscribeLoading(false);
    }

    private void setSubscribeLoading(boolean loading) {
        subscribeLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
        subscribeIcon.setVisibility(loading ? View.GONE : View.VISIBLE);
        subscribeText.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    /**
     * Outside fullscreen only the flag changes, and updateLayout applies it on the next fullscreen
     * switch.
     */
    public void setSubscribeVisible(boolean visible) {
        subscribeVisible = visible;
        if (controllerShown) {
            subscribeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Follows the same pattern as setSubscribeVisible.
     */
    public void setDonateVisible(boolean visible) {
        donateVisible = visible;
        if (controllerShown) {
            donateButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public View getSubscribeView() {
        return subscribeButton;
    }

    public void setHeadPadding(int headPadding) {
        // Sets only the top padding; left, right and bottom are reset to 0.
        headPanel.setPadding(0, headPadding, 0, 0);
    }

    /**
     * This is the only writer of controllerShown, so it decides the fullscreen-only views,
     * keyboard watching and overlay state. The keyboard watcher runs only while fullscreen.
     */
    @Override
    public void setFullScreenIcon(boolean isFullscreen) {
        super.setFullScreenIcon(isFullscreen);
        controllerShown = isFullscreen;
        if (isFullscreen) {
            liveHelper.start(2);
        } else {
            liveHelper.stop();
        }
        updateLayout();
    }

    /**
     * A null or empty list returns before any thread starts. Messages go one at a time on a
     * background thread with a 50 ms pause after each, so 20 messages take about a second.
     * canShowDanmaku is checked for each message, so leaving fullscreen midway drops the rest of
     * the list.
     */
    public void showComments(final List<ChatMessage> messages) {
        if (messages == null || messages.size() == 0) {
            return;
        }

        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < messages.size(); i++) {
                    ChatMessage chatMessage = messages.get(i);
                    if (chatMessage != null && !TextUtils.isEmpty(chatMessage.text)
                            && canShowDanmaku()) {
                        boolean isOwn = isOwnMessage(chatMessage);
                        boolean isHost = isHostMessage(chatMessage);
                        addDanmaku(isOwn, isHost, chatMessage.text);
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException exp) {
                        exp.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * A message counts as the user's own when its author id equals the channel id stored in
     * LiveSettings; TextUtils.equals also treats two null ids as equal.
     */
    private boolean isOwnMessage(ChatMessage chatMessage) {
        Logger.info(TAG, "msg = " + chatMessage.text +
                " msg.userid = " + chatMessage.authorId + " curUserId = " + LiveSettings.getInstance().getChannelId());
        return TextUtils.equals(chatMessage.authorId, LiveSettings.getInstance().getChannelId());
    }

    /**
     * Host messages are those whose author id equals the robot channel id from LiveToolsPrefs.
     */
    private boolean isHostMessage(ChatMessage chatMessage) {
        String robotId = LiveToolsPrefs.getRobotChannelId(true);
        return TextUtils.equals(chatMessage.authorId, robotId);
    }

    /**
     * Shows only the control panel, moves focus to the comment box and always returns true.
     */
    @Override
    public boolean show() {
        controlPanel.setVisibility(View.VISIBLE);
        commentEdit.requestFocus();
        return true;
    }

    // Keep the controller shown while the comment keyboard is up in live mode
    @Override
    public boolean hide() {
        if (liveMode && commentFocused) {
            return false;
        }
        controlPanel.setVisibility(View.GONE);
        return true;
    }

    /**
     * In live mode any request to show the play button is ignored; in other modes, showing it also
     * hides the reload button.
     */
    @Override
    public void setPlayButtonVisible(boolean visible) {
        if (liveMode && visible) {
            return;
        }

        super.setPlayButtonVisible(visible);

        if (visible) {
            setReloadButtonVisible(false);
        }
    }

    /**
     * The reload and play buttons exclude each other. Each call that shows one hides the other,
     * and the hiding calls never call back, so the two methods cannot recurse.
     */
    public void setReloadButtonVisible(boolean visible) {
        reloadButton.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (visible) {
            setPlayButtonVisible(false);
        }
    }

    /**
     * Recomputes every state-dependent view from the four flags. In live fullscreen, the title,
     * the watcher count and the comment bar (if enabled) show, and the live badge hides. In live
     * mode outside fullscreen only the badge shows. In non-live mode the time bar shows, the live
     * parts hide, setDanmakuRunning gets false and the keyboard closes.
     */
    private void updateLayout() {
        boolean isFullscreen = controllerShown;
        boolean isLiveMode = liveMode;
        boolean isCommentOn = commentOn;
        boolean isCommentEnabled = commentEnabled;

        fullScreenButton.setImageResource(isFullscreen ? R.drawable.durec_live_player_fullscreen_reverse_selector
                : R.drawable.durec_live_player_fullscreen_selector);
        titleView.setVisibility(isFullscreen ? View.VISIBLE : View.GONE);
        subscribeButton.setVisibility(subscribeVisible && isFullscreen ? View.VISIBLE : View.GONE);
        donateButton.setVisibility(donateVisible && isFullscreen ? View.VISIBLE : View.GONE);
        if (isLiveMode) {
            timeControlBar.setVisibility(View.GONE);
            watcherNumber.setVisibility(isFullscreen ? View.VISIBLE : View.GONE);
            commentControlBar.setVisibility(isCommentEnabled && isFullscreen ? View.VISIBLE : View.GONE);
            liveIndicator.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
            setDanmakuRunning(isCommentEnabled && isCommentOn && isFullscreen);
            setPlayButtonVisible(false);
        } else {
            timeControlBar.setVisibility(View.VISIBLE);
            watcherNumber.setVisibility(View.GONE);
            commentControlBar.setVisibility(View.GONE);
            liveIndicator.setVisibility(View.GONE);
            setDanmakuRunning(false);
            hideKeyboard();
        }
    }

    /**
     * updateLayout, setCommentFuncEnabled and setCommentToggleState all go through this one
     * switch, so they drive the overlay view with the same pair of calls.
     */
    private void setDanmakuRunning(boolean run) {
        if (run) {
            danmakuView.f();
        } else {
            danmakuView.g();
        }
    }

    public void setLiveControllerListener(LiveControllerListener listener) {
        liveListener = listener;
    }

    /**
     * The flag and icon always update; the overlay is switched here only in live fullscreen with
     * comments enabled, and otherwise updateLayout applies it later.
     */
    private void setCommentToggleState(boolean on) {
        commentOn = on;
        commentToggle.setImageResource(on ? R.drawable.durec_live_comment_on_selector
                : R.drawable.durec_live_comment_off_selector);
        if (liveMode && controllerShown && commentEnabled) {
            setDanmakuRunning(on);
        }
    }

    /**
     * Called from the showComments background thread. It adds nothing when danmakuContext yields a
     * null item or the text is empty. The three branches set different field values for own, host
     * and other messages, and only host messages take a colour from resources and get the robot
     * icon from buildMessage.
     */
    private void addDanmaku(boolean isOwn, boolean isHost, String text) {
        d_2 danmaku = danmakuContext.t.a(1);
        if (danmaku == null || danmakuView == null) {
            return;
        }
        if (TextUtils.isEmpty(text)) {
            return;
        }

        danmaku.b = buildMessage(isHost, text);
        danmaku.m = 5;
        danmaku.x = true;
        danmaku.d(danmakuView.getCurrentTime());
        danmaku.k = 25 * (danmakuParser.b().f() - 0.6f);
        danmaku.f = Color.WHITE;

        if (isOwn) {
            danmaku.n = 1;
            danmaku.l = Color.GREEN;
        } else if (isHost) {
            danmaku.i = 0;
            danmaku.n = 1;
            danmaku.f = getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_live_chat_message_color);
        } else {
            danmaku.n = 0;
        }

        danmakuView.a(danmaku);
    }

    /**
     * For host messages the text gets the prefix "icon ", and the image span covers indexes 0 to
     * 4, the four letters, so the icon replaces the word and the trailing space separates it from
     * the text. Example: "hi" becomes "icon hi", shown as the icon followed by " hi".
     */
    private SpannableStringBuilder buildMessage(boolean isHost, String text) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String TAG = "icon ";
        if (isHost) {
            ssb.append(TAG);
            if (liveIconSpan == null) {
                liveIconSpan = new CenteredImageSpan(getContext(), R.drawable.durec_robot_message_icon,
                        0x1);
            }
            ssb.setSpan(liveIconSpan, 0, TAG.length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        ssb.append(text);
        return ssb;
    }


    /**
     * Messages are queued only in live fullscreen after the ready callback; commentOn and
     * commentEnabled are not checked here.
     */
    private boolean canShowDanmaku() {
        return liveMode && controllerShown && danmakuReady;
    }

    /**
     * Hides the send button and hands the EditText itself to the listener; this class neither
     * clears the box nor sends the text.
     */
    private void onCommentSubmitted() {
        commentSendButton.setVisibility(View.GONE);
        if (liveListener != null) {
            liveListener.onCommentSend(commentEdit);
        }
    }

    private void requestCommentLogin() {
        // When isLoggedIn() is false, login is started. On start the box becomes editable and
        // channel info is fetched. Progress codes 1001 and 1005 show the must-log-in toast and
        // record the failure.
        if (!YouTubeLoginManager.getInstance(getContext()).isLoggedIn()) {
            YouTubeLoginManager.getInstance(getContext())
                    .login(new StateListener() {
                        @Override
                        public void onStart() {
                            commentEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                            fetchChannelInfo();
                        }

                        @Override
                        public void onProgress(int progress) {
                            if (progress == 1001 || progress == 1005) {
                                ToastUtil.showLongToastRes(R.string.durec_need_log_in_to_comment);
                                LiveEvents.trackCommentSendFailReason("player", "Not login");
                            }
                        }
                    });
        } else {
            // When already logged in, the box becomes editable, and the channel id is fetched only
            // when none is stored, since isOwnMessage compares against it.
            commentEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            if (TextUtils.isEmpty(LiveSettings.getInstance().getChannelId())) {
                fetchChannelInfo();
            }
        }
    }

    /**
     * All three callbacks only log; nothing in this class stores the result.
     */
    private void fetchChannelInfo() {
        YoutubeChannelFetcher.fetchChannelId(new YoutubeChannelFetcher
                .ChannelIdCallback() {
            @Override
            public void onChannelIdResult(YoutubeChannelFetcher.ChannelIdResult result) {
                Logger.info(TAG, "get channel info success...");
            }

            @Override
            public void onAuthFailed() {
                Logger.info(TAG, "get channel info failed...");
            }

            @Override
            public void onError(Exception e) {
                Logger.info(TAG, "get channel info exception...");
            }
        });
    }

    /**
     * Keyboard visibility toggles commentFocused, which hide checks, and the cursor; each change
     * also counts as interaction.
     */
    private void initLiveHelper() {
        liveHelper = new SoftKeyboardWatcher(this);
        liveHelper.setKeyboardListener(new SoftKeyboardWatcher.KeyboardListener() {
            @Override
            public void onKeyboardShown() {
                commentFocused = true;
                commentEdit.setCursorVisible(true);
                notifyInteract(commentEdit);
            }

            @Override
            public void onKeyboardHidden() {
                commentFocused = false;
                commentEdit.setCursorVisible(false);
                notifyInteract(commentEdit);
            }
        });
    }

    /**
     * Also clears commentFocused and the cursor directly, so hide stops holding the controls even
     * if no keyboard-hidden callback follows.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        commentFocused = false;
        commentEdit.setCursorVisible(false);
    }

    /**
     * Calls the parent handler first, then routes the views of this class.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.media_controller_comment_edit:
                requestCommentLogin();
                break;
            case R.id.media_controller_comment_toggle:
                setCommentToggleState(!commentOn);
                // commentOn already holds the new state here, so switching comments on logs
                // "hide_show".
                LiveEvents.trackCommentShow(commentOn ? "hide_show" : "show_hide");
                break;
            case R.id.media_controller_subscribe_btn:
                // The button stays disabled with the spinner until setSubscribed runs, which is
                // the only place that enables it again.
                subscribeButton.setEnabled(false);
                setSubscribeLoading(true);
                if (liveListener != null) {
                    liveListener.onSubscribeClick(v);
                }
                break;
            case R.id.media_controller_donate_btn:
                if (liveListener != null) {
                    liveListener.onDonateClick(v);
                }
                break;
            case R.id.media_controller_comment_send:
                // The keyboard closes before the listener receives the box.
                hideKeyboard();
                onCommentSubmitted();
                break;
            case R.id.media_controller_reload:
                reloadButton.setVisibility(View.GONE);
                if (liveListener != null) {
                    liveListener.onReloadClick(v);
                }
                break;
        }
    }

    /**
     * Implemented by the owner of the player; each click is forwarded with its view, and comment
     * sending passes the box itself so that the owner can read the text.
     */
    public interface LiveControllerListener {
        void onSubscribeClick(View v);

        void onCommentSend(EditText commentEdit);

        void onReloadClick(View v);

        void onDonateClick(View v);
    }
}
