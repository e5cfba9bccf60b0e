/*
 * Shows one YouTube video or live stream in an embedded player, together with channel info,
 * subscribe and donate buttons, and either live chat or playback comments. onCreate reads a
 * LiveVideoInfo from the launching intent and then builds, in order, the player, the page views,
 * and the network, keyboard, login-broadcast and rotation watchers; later steps rely on mPlayer
 * and mLiveVideoInfo set by earlier ones. mLiveVideoInfo.channelInfo is shared mutable state:
 * subscribe checks, subscribe toggles, broadcasts and the donate loader all write into it, then
 * repaint both the page and the player controls from it. onResume restarts playback based on
 * mNeedStartPlay and pausedByUser, which the play button, the mobile-data dialog and the network
 * callbacks set. Delivered orientation changes switch the page between fullscreen and normal
 * layout; the fullscreen button only requests a rotation.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.config.DebugConfig;
import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.valravan.videorecording.screen.recorder.main.common.FloatingToolController;
import com.valravan.videorecording.screen.recorder.main.common.LiveStatus;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.guidebubble.GuideBubbleWindow;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.StateListener;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeStreamConfig;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.camera.CameraManager;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.videos.live.SoftKeyboardWatcher;
import com.valravan.videorecording.screen.recorder.main.videos.live.report.AnalyticsLogger;
import com.valravan.videorecording.screen.recorder.main.videos.live.channel.ChannelVideosActivity;
import com.valravan.videorecording.screen.recorder.main.videos.live.channel.DonateInfoLoader;
import com.valravan.videorecording.screen.recorder.main.videos.live.channel.donate.DonateWebActivity;
import com.valravan.videorecording.screen.recorder.main.videos.live.detail.chat.model.ChatListener;
import com.valravan.videorecording.screen.recorder.main.videos.live.detail.chat.model.ChatMessage;
import com.valravan.videorecording.screen.recorder.main.videos.live.detail.chat.model.LiveChatPresenter;
import com.valravan.videorecording.screen.recorder.main.videos.live.detail.chat.ui.LiveChatView;
import com.valravan.videorecording.screen.recorder.main.videos.live.detail.comment.PlaybackCommentView;
import com.valravan.videorecording.screen.recorder.main.videos.live.detail.helper.LiveStatusChecker;
import com.valravan.videorecording.screen.recorder.main.videos.live.detail.helper.OrientationMonitor;
import com.valravan.videorecording.screen.recorder.main.videos.live.detail.helper.RotationObserver;
import com.valravan.videorecording.screen.recorder.main.videos.live.detail.helper.SubscribeLimitHelper;
import com.valravan.videorecording.screen.recorder.main.videos.live.detail.helper.SubscribeReminder;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.DonateInfo;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.valravan.videorecording.screen.recorder.main.videos.live.player.youtube.LiveYouTubeController;
import com.valravan.videorecording.screen.recorder.main.videos.live.player.youtube.YouTubeLivePlayer;
import com.valravan.videorecording.screen.recorder.main.videos.live.stats.LiveEvents;
import com.valravan.videorecording.screen.recorder.main.videos.youtube.activity.BaseYouTubeActivity;
import com.valravan.videorecording.screen.recorder.main.videos.youtube.network.NetworkChangeReceiver;
import com.valravan.videorecording.screen.recorder.main.videos.youtube.player.BaseYouTubePlayerView;
import com.valravan.videorecording.screen.recorder.main.videos.youtube.player.DuYouTubePlayer;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.valravan.videorecording.screenrecorder.module.share.ShareDialogHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.LinkedList;
import java.util.List;

public class LiveDetailActivity extends BaseYouTubeActivity
        implements View.OnClickListener {

  private static final String sModule = "lda";
  private View mRootView;
  private LiveVideoInfo mLiveVideoInfo;
  /**
   * Origin code passed by the caller and read in parseIntent; it is -1 when absent. openChannel
   * checks it for the value 10.
   */
  private int mFrom = -1;
  private TextView mViewerCount;
  private ImageView mAuthorAvatar;
  private TextView mSubscriberCount;
  private TextView mSubscribe;
  private ProgressBar mSubLoading;
  private LiveChatPresenter mCommentSender;
  private ChatListener mCommentCallback;
  CommentPanelController mCommentPanelController;
  LiveChatView mLiveChatView;
  private View mDonate;
  /**
   * Set when the user pauses with the play button and cleared when they play. It stops onResume
   * and a Wi-Fi reconnect from restarting a video the user paused, and it chooses between play and
   * pause after a resume seek.
   */
  private boolean pausedByUser;
  /**
   * Mirrors the system auto-rotate setting reported by RotationObserver; applyOrientation uses it
   * to choose between sensor-based and fixed orientation requests.
   */
  private boolean mScreenRotateEnabled;
  /**
   * Set by applyOrientation and cleared by the gravity callback once it hands orientation back to
   * the system; while it is false, further sensor readings are ignored.
   */
  private boolean mAutoRotateEnabled;

  /** 屏幕旋转传感器，用以控制Activity横竖屏 */
  private RotationObserver mRotationObserver;
  /** 重力感应 */
  private OrientationMonitor mGravityObserver;
  private FrameLayout mEditPanel;
  private EditText mCommentEdit;
  private View mCommentSend;
  private View mCommentSendLoading;
  private LiveStatusChecker mLiveStatusChecker;
  /**
   * True from toggleSubscribe until a result handler runs. While it is true, login broadcasts are
   * ignored so that a reload does not overwrite the pending change.
   */
  private boolean mSubscribing;
  private String mPendingSubscribeSource;
  boolean mChatEnabled;
  YouTubeLivePlayer mPlayer;
  private RelativeLayout mContentPanel;
  private PlaybackCommentView mPlaybackCommentView;
  private View mRetryLayout;
  private View mRetry;
  private SoftKeyboardWatcher mKeyboardWatcher;
  private FrameLayout mCommentPanelContainer;
  /**
   * Boxed so that null can mean no network callback has run yet. Each callback compares the new
   * network with this value to find the transition, then overwrites it.
   */
  private Integer mNetworkType;
  private NetworkChangeReceiver mNetworkObserver;
  /**
   * Playback offset in ms saved by pausePlayer. The next successful load seeks to it when it is
   * positive and shorter than the duration, then resets it to 0.
   */
  private int mResumePosition;
  /**
   * True only between a successful video load and the next pause by onPause, error or release.
   * togglePlay and the network handlers use it to choose between play() and a full
   * initialize-and-load.
   */
  private boolean mPlayerReady;
  private boolean mMobileNetDialogShowing;
  private CustomDialog mMobileNetDialog;
  private FrameLayout mSubscribeLayout;
  /**
   * Makes the next successful load get tracked. It is cleared on that load and set again by the
   * reload button, so each retry is reported once.
   */
  private boolean mShouldInitializePlayer = true;
  /**
   * Counts back presses made in fullscreen; setFullscreen resets it on every layout switch.
   */
  private int backCount;
  /**
   * Total playing time in ms, summed from PLAYING to PAUSED/STOP intervals and reported and zeroed
   * in reportWatchTime.
   */
  private long mVideoPlayTime = 0;
  /**
   * Wall-clock time of onCreate. It is used once for the live load-duration metric and then set to
   * -1 so later loads do not report again.
   */
  private long mEnterTime = -1;

  private ImageView mShare;
  /**
   * Shows the send button only while the trimmed text is non-empty. It also tracks a comment-enter
   * event each time the box goes from empty to holding non-blank text. Example: typing into an
   * empty box sets wasEmpty before the change and fires the event after it. Typing only spaces
   * keeps the button invisible and leaves wasEmpty set, so the first real character still fires
   * the event.
   */
  private TextWatcher mCommentTextWatcher = new TextWatcher() {
    private boolean wasEmpty = false;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      if(mCommentEdit.getText().toString().length() == 0){
        wasEmpty = true;
      }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      String inputString = mCommentEdit.getText().toString();
      if (inputString.trim().length() > 0) {
        mCommentSend.setVisibility(View.VISIBLE);
      } else {
        mCommentSend.setVisibility(View.INVISIBLE);
      }
    }

    @Override
    public void afterTextChanged(Editable s) {
      if(wasEmpty) {
        String inputString = mCommentEdit.getText().toString();
        if (inputString.trim().length() > 0) {
          wasEmpty = false;
          LiveEvents.trackCommentEnter("page");
        }
      }
    }
  };
  /**
   * Receives reply results from the playback comment view. Success and failure both clear
   * mCommentSending, hide the spinner and re-enable the box. Only success clears the text and
   * restores the normal hint, so a failed reply stays in the box for another try.
   */
  private PlaybackCommentView.PlaybackCommentCallback mPlaybackCommentCallback =
      new PlaybackCommentView.PlaybackCommentCallback() {
        @Override public void onReplyPending(String user) {
          // The keyboard is forced open so the user can type the reply at once; onKeyboardHidden
          // switches the mode back to always hidden.
          setSoftInputAlwaysVisible();
          mCommentEdit.requestFocus();
          mCommentEdit.setHint(getString(R.string.durec_reply_to_somebody, user));
        }

        @Override public void onReplySucceeded() {
          mCommentSending = false;
          mCommentSendLoading.setVisibility(View.GONE);
          updateCommentHint();
          mCommentEdit.setText("");
          mCommentEdit.setEnabled(true);
          reportCommentSent("page");
        }

        @Override public void onReplyFailed() {
          mCommentSending = false;
          mCommentSendLoading.setVisibility(View.GONE);
          mCommentSend.setVisibility(View.VISIBLE);
          ToastUtil.showLongToastRes(R.string.durec_fail_to_send_comment);
          mCommentEdit.setEnabled(true);
          LiveEvents.trackCommentSendFail("page");
        }

        // Comments cannot be loaded for this video, so the edit panel and the player's comment
        // list are hidden and the player's comment controls are turned off.
        @Override public void onLoadForbidden() {
          mCommentPanelController.onCommentDisabled();
          mPlayer.setCommentFuncEnabled(false);
        }
      };
  /**
   * When true, onResume rebuilds the player and loads the video, unless the user paused or the
   * video ended. Network loss and a cancelled mobile-data dialog clear it.
   */
  private boolean mNeedStartPlay;
  private boolean mKeyboardShown = false;

  /**
   * Listens on the app-local broadcast bus for login changes and for subscribe changes made on
   * other pages.
   */
  private BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (TextUtils.equals(action, "action_youtube_login")) {
        boolean loggedIn = intent.getBooleanExtra("extra_youtube_login", false);
        // Ignores broadcasts that arrive before the views and player exist, or while a subscribe
        // request is running.
        if (mSubscribe == null || mPlayer == null || mSubscribing) {
          return;
        }
        if (loggedIn) {
          // Logging in reloads subscribe state, subscriber count and donate info from scratch. The
          // counter restarts, so donate stays hidden until both the subscribe check and the donate
          // load finish again.
          mLoadedCount = 0;
          loadSubscribeState();
          loadSubscriberCount();
          loadDonateInfo();
        } else {
          // After a logout the button shows as not subscribed, and text input is blocked in both
          // the page box and the player.
          mLiveVideoInfo.channelInfo.subscribeState = false;
          mSubscribe.setEnabled(true);
          mSubscribe.setVisibility(View.VISIBLE);
          updateSubscribeButton();
          mCommentEdit.setInputType(InputType.TYPE_NULL);
          mPlayer.setCommentEditViewEnabled(false);
        }
      } else if (TextUtils.equals(action, "action_subscribe_state_change")) {
        boolean subscribed = intent.getBooleanExtra("extra_subscribe_state", false);
        // Only broadcasts for the channel shown on this page apply.
        if (!TextUtils.equals(intent.getStringExtra("extra_channel_id"),
            mLiveVideoInfo.channelInfo.channelId)) {
          return;
        }
        if (subscribed) {
          // The count changes only when the local state differs from the broadcast, so a repeated
          // broadcast is not counted twice. With 10 subscribers and state false, a subscribed
          // broadcast gives 11; a second identical one leaves 11.
          if (!mLiveVideoInfo.channelInfo.subscribeState) {
            mLiveVideoInfo.channelInfo.subscribeCount += 1;
          }
          updateSubscribeState(true, false);
        } else {
          if (mLiveVideoInfo.channelInfo.subscribeState) {
            mLiveVideoInfo.channelInfo.subscribeCount -= 1;
          }
          onUnsubscribed(true);
        }
      }
    }
  };

  /**
   * Opens the page with no origin code, so mFrom stays -1.
   */
  public static void start(Context context, Bundle bundle) {
    startWithFrom(context, bundle, -1);
  }

  /**
   * The bundle must carry a LiveVideoInfo under "liveInfo" that has a channel; otherwise onCreate
   * finishes the activity at once.
   */
  public static void startWithFrom(Context context, Bundle bundle, int from) {
    Intent starter = new Intent(context, LiveDetailActivity.class);
    if (bundle != null) {
      starter.putExtra("bundle", bundle);
    }
    starter.putExtra("from", from);
    context.startActivity(starter);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_live_detail_activity);
    // Taken before any loading, so the live load-duration metric covers the whole page setup.
    mEnterTime = System.currentTimeMillis();

    // Every later step reads mLiveVideoInfo, so parsing comes first.
    if (!parseIntent(getIntent())) {
      finish();
      return;
    }
    // Without the YouTube app, the video is opened by URL outside this page and this page closes.
    if (!checkYoutubeInstalled()) {
      finish();
      return;
    }

    // The player is built before findViews because findViews ends by configuring the comment
    // panel, which calls into mPlayer directly.
    initPlayer();

    findViews();

    // Network watching starts only once the views exist, because its callbacks pause, release and
    // reload the player and can show a dialog.
    initNetworkDetector();

    initKeyboardWatcher();

    registerLoginReceiver();

    initScreenRotateObserver();
  }

  /**
   * 1. 获取Bundle
   * 2. 解析出liveVideo信息
   *
   */
  private boolean parseIntent(Intent intent) {
    if (intent == null) {
      return false;
    }
    Bundle bundle = intent.getBundleExtra("bundle");
    if (bundle == null) {
      return false;
    }
    mLiveVideoInfo = bundle.getParcelable("liveInfo");
    // A channel is required; most of the page reads mLiveVideoInfo.channelInfo without null checks.
    if (mLiveVideoInfo == null || mLiveVideoInfo.channelInfo == null) {
      return false;
    }
    mFrom = intent.getIntExtra("from", -1);
    if (DebugConfig.DEBUG) {
      Logger.info(sModule, "mLiveVideoInfo:" + mLiveVideoInfo + " mFrom:" + mFrom);
    }

    // Chat is enabled from this setting. initLiveChat can still clear it when the stream has no
    // chat id.
    mChatEnabled = LiveSettings.getInstance().isLiveCheckEnabled();

    return true;
  }

  private boolean checkYoutubeInstalled() {
    // Returns false after launching the watch URL, so onCreate finishes; true leaves this page to
    // embed the player.
    boolean installed = PackageUtils.isPackageInstalled(this, "com.google.android.youtube");
    if (!installed) {
      String url = "https://www.youtube.com/watch?v=" + mLiveVideoInfo.videoId;
      PackageUtils.openUrlQuietly(this, url);
    }

    return installed;
  }

  private void initPlayer() {
    mPlayer = findViewById(R.id.live_player);
    if (SystemUtils.isFlyme()) {
      mPlayer.applyHeadPadding();
    }

    // The fullscreen button only requests a new orientation. The layout itself switches in
    // onConfigurationChanged once the rotation is delivered.
    mPlayer.setOnFullscreenClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        applyOrientation(!mFullscreen);

        LiveEvents.trackFullscreen();
        Logger.info(sModule, "fullscreen click listener:" + mFullscreen);
      }
    });

    // A failed player initialization shows the result name in a toast and tracks it; a null result
    // is tracked with no name.
    mPlayer.setOnInitialResultListener(new BaseYouTubePlayerView.InitialResultListener() {
      @Override public void onResult(YouTubeInitializationResult result) {
        if (result != YouTubeInitializationResult.SUCCESS) {
          if (result != null) {
            String name = result.name();
            ToastUtil.showToastText(getString(R.string.durec_error_youtubeplayer, name));
            LiveEvents.trackVideoLoadFail(name);
          } else {
            LiveEvents.trackVideoLoadFail(null);
          }
        }
      }
    });
    mPlayer.setOnVideoLoadedListener(new BaseYouTubePlayerView.VideoLoadedListener() {
      @Override public void onLoaded() {
        AnalyticsLogger.logShowOnce(mLiveVideoInfo.videoId, mLiveVideoInfo.channelInfo.channelId);
        if (DebugConfig.DEBUG) {
          Logger.info(sModule,
              "video id = " + mLiveVideoInfo.videoId + " channel id = " + mLiveVideoInfo.channelInfo.channelId);
        }
        mPlayerReady = true;
        // Restores the position saved by the last pause. For example, a saved 45,000 ms in a
        // 120,000 ms video seeks to 45,000 and resets the saved value; a saved 0 or a value past
        // the end is left alone. After the seek, play or pause follows the user's last choice.
        if (mResumePosition > 0
            && mResumePosition < mPlayer.getDurationMs()) {
          mPlayer.seekTo(mResumePosition);
          mResumePosition = 0;
          if (!pausedByUser) {
            mPlayer.play();
          } else {
            mPlayer.pause();
          }
        }
        // On the first load after entry or after a reload, success is tracked. For live videos the
        // time since onCreate is also tracked: entering at 1,000 ms and loading at 3,300 ms
        // reports 2,300 ms.
        if (mShouldInitializePlayer) {
          mShouldInitializePlayer = false;
          LiveEvents.trackVideoLoadSuccess();
          // 直播埋点
          if (mLiveVideoInfo.isLiving && mEnterTime > 0) {
            LiveEvents.trackVideoLoadDuration(System.currentTimeMillis() - mEnterTime);
            mEnterTime = -1;
          }
        }
      }
    });
    mPlayer.setOnVideoErrorListener(new BaseYouTubePlayerView.VideoErrorListener() {
      @Override public void onError(String reason) {
        // Saves the position through pausePlayer and marks the player not ready, so the next play
        // press re-initializes it.
        pausePlayer();
        mPlayerReady = false;
        LiveEvents.trackVideoLoadFail(reason);
      }
    });
    mPlayer.setOnBackClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // In fullscreen the back button goes through onBackPressed, which first returns to
        // portrait; outside fullscreen it closes the page.
        if (mFullscreen) {
          onBackPressed();
        } else {
          finish();
        }
      }
    });
    mPlayer.setOnPlayClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Logger.info(sModule, "Play button clicked, isPlaying:" + mPlayer.isVideoPlaying()
            + " videoLoaded:" + mPlayerReady);
        togglePlay();
      }
    });
    mPlayer.setOnPlayStateChangedListener(new BaseYouTubePlayerView.PlayStateChangedListener() {
      @Override public void onStateChanged(BaseYouTubePlayerView.PlayState state) {
        // The first PLAYING state schedules the subscribe reminder.
        if (state == BaseYouTubePlayerView.PlayState.PLAYING && mFirstPlay) {
          mFirstPlay = false;
          Logger.info(sModule, "play.......");
          scheduleSubscribeGuide();
        }
        // Each PLAYING state records a start time, and PAUSED or STOP add the elapsed part to
        // mVideoPlayTime: playing at 10,000 ms and pausing at 70,000 ms adds 60,000. The zero
        // check keeps a second pause or stop from adding again.
        if (state == BaseYouTubePlayerView.PlayState.PLAYING) {
          mPlayStartTime = SystemClock.elapsedRealtime();
        } else if (state == BaseYouTubePlayerView.PlayState.PAUSED
            || state == BaseYouTubePlayerView.PlayState.STOP) {
          if(mPlayStartTime != 0){
            mVideoPlayTime += (SystemClock.elapsedRealtime() - mPlayStartTime);
            mPlayStartTime = 0;
          }
        }
      }
    });
    mPlayer.setLiveControllerListener(new LiveYouTubeController.LiveControllerListener() {
      // Comments typed in the fullscreen controller go through the live chat presenter, when one
      // exists, with "player" as the source. The box is cleared before sending.
      @Override public void onCommentSend(EditText editText) {
        if (!NetworkUtils.isNetworkConnected(getBaseContext())) {
          ToastUtil.showLongToastRes(R.string.durec_fail_to_send_comment);
          return;
        }
        String message = editText.getText().toString().trim();
        editText.setText("");

        if (mCommentSender != null) {
          mCommentSender.sendComment(LiveDetailActivity.this, message, "player");
        }
        LiveEvents.trackCommentSend("player");
        EventReporter.clickLiveDetailButton("player", mLiveVideoInfo.isLiving);
      }

      @Override public void onSubscribeClick(View view) {
        ensureLoginThenToggle("player");
      }

      // Marks the next load for tracking, then plays, or re-initializes if the player is not
      // ready.
      @Override public void onReloadClick(View view) {
        mShouldInitializePlayer = true;
        togglePlay();
        LiveEvents.trackVideoRetry(mLiveVideoInfo.isLiving ? "live" : "video");
      }

      @Override public void onDonateClick(View view) {
        donate("player");
      }
    });
    mPlayer.setOnControllerVisibilityListener(
        new DuYouTubePlayer.ControllerVisibilityListener() {
          // The reminder bubble is anchored to the player controls, so it is dismissed when they
          // hide.
          @Override public void onVisibilityChanged(boolean visible) {
            if (!visible) {
              dismissSubscribeGuide();
            }
          }
        });
    mPlayer.setLiveMode(mLiveVideoInfo.isLiving);
    mPlayer.setVideoTitle(mLiveVideoInfo.videoTitle);
  }

  /**
   * With a loaded video, this flips between play and pause and records the user's choice.
   * Otherwise it starts a fresh initialize-and-load with autoplay on, and sets mNeedStartPlay so a
   * later onResume also reloads.
   */
  private void togglePlay() {
    if (mPlayerReady) {
      if (mPlayer.isVideoPlaying()) {
        pausedByUser = true;
        pausePlayer();
      } else {
        pausedByUser = false;
        mPlayer.play();
      }
    } else {
      mPlayer.setAutoPlay(true);
      mPlayer.initialize();
      playVideo();
      mNeedStartPlay = true;
      pausedByUser = false;
    }
  }

  private void enterFullscreenWindow() {
    // Stops floating tool features and suspends the camera overlay while the video fills the
    // screen.
    Context context = DuRecorderApplication.getAppContext();
    FloatingToolController.stopFeatures(2);
    // The GIF window (feature 8) is stopped only when LiveStatus.sKeepGifWindow is false.
    if (!LiveStatus.sKeepGifWindow) {
      FloatingToolController.stopFeatures(8);
    }
    FloatingToolController.stopFeatures(4);
    FloatingToolController.stopFeatures(32);
    CameraManager.getInstance(context).suspend();
  }

  private void showFloatingControls() {
    // Restarts the floating tool features with the menu closed, then refreshes the camera overlay.
    Bundle bundle = new Bundle();
    bundle.putBoolean("open_menu", false);
    bundle.putString("from", "player");
    bundle.putString("brush_type", "drag");
    FloatingToolController.startFeatures(62, bundle);
    CameraManager.getInstance(this).refresh();
  }

  private boolean mFullscreen;
  private boolean mFirstPlay = true;
  /**
   * True while a comment send is in progress; the keyboard-hidden handler keeps a pending reply
   * target while it is set.
   */
  private boolean mCommentSending;

  /**
   * Applies the window flag, content panel visibility and global LiveStatus flag for the chosen
   * mode. On leaving fullscreen, floating controls come back only while the app is not stopped.
   * The keyboard watcher runs only outside fullscreen, where the edit panel is used.
   */
  private void setFullscreen(boolean fullscreen) {
    backCount = 0;
    mFullscreen = fullscreen;
    if (mFullscreen) {
      getWindow().setFlags(
          WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN
      );
      mContentPanel.setVisibility(View.GONE);

      LiveStatus.sDetailFullscreen = true;
      enterFullscreenWindow();
    } else {

      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      mContentPanel.setVisibility(View.VISIBLE);

      LiveStatus.sDetailFullscreen = false;
      if (!DuRecorderApplication.isStopped()) {
        showFloatingControls();
      }
    }
    if (mKeyboardWatcher != null) {
      if (mFullscreen) {
        mKeyboardWatcher.stop();
      } else {
        mKeyboardWatcher.start();
      }
    }
  }

  /**
   * Binds the page views, then starts the chat and the three async loads. CommentPanelController
   * is created last, after initChat may have cleared mChatEnabled, so it sees the final value.
   */
  private void findViews() {

    mRootView = findViewById(R.id.live_root);

    mContentPanel = findViewById(R.id.live_content_panel);
    mCommentPanelContainer = findViewById(R.id.live_chat_comment_panel);

    mRetryLayout = findViewById(R.id.live_retry_layout);
    mRetry = findViewById(R.id.refresh);
    mRetry.setOnClickListener(this);
    TextView title = findViewById(R.id.live_detail_title);
    title.setText(mLiveVideoInfo.videoTitle);
    mViewerCount = findViewById(R.id.live_detail_number);

    mShare = findViewById(R.id.live_detail_share_btn);
    mShare.setOnClickListener(this);

    mAuthorAvatar = findViewById(R.id.live_detail_author_image);
    int avatarRightSlashVisibility = isOwnerIdentity(mLiveVideoInfo.channelInfo.userIdentity) ? View.VISIBLE : View.INVISIBLE;
    findViewById(R.id.live_detail_v).setVisibility(avatarRightSlashVisibility);
    RecorderGlide.with(this)
        .load(mLiveVideoInfo.channelInfo.avatarUrl)
        .placeholder(R.drawable.durec_live_default_icon_big)
        .error(R.drawable.durec_live_default_icon_big)
        .into(mAuthorAvatar);
    mAuthorAvatar.setOnClickListener(this);
    TextView author = findViewById(R.id.live_detail_author_name);
    author.setText(mLiveVideoInfo.channelInfo.channelName);
    mSubscriberCount = findViewById(R.id.live_detail_author_subscribe_number);
    mSubscribe = (TextView)findViewById(R.id.live_detail_subscribe_btn);
    mSubscribe.setOnClickListener(this);
    mSubscribeLayout = findViewById(R.id.live_detail_sub_layout);
    mSubLoading = findViewById(R.id.live_detail_sub_loading);

    mDonate = findViewById(R.id.live_detail_donate_btn);
    mDonate.setOnClickListener(this);
    mEditPanel = findViewById(R.id.live_detail_edit_panel);

    mCommentEdit = findViewById(R.id.comment_edittext);
    // 评论input focus状态处理
    if (!isLoggedIn()) {
      mCommentEdit.setInputType(InputType.TYPE_NULL);
    }
    // Focus stays on the box, but the cursor stays hidden until requestCommentInput enables input.
    mCommentEdit.requestFocus();
    mCommentEdit.setCursorVisible(false);
    mCommentEdit.addTextChangedListener(mCommentTextWatcher);
    mCommentEdit.setOnClickListener(this);
    mCommentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
          sendComment();
          return true;
        }
        return false;
      }
    });

    mCommentSend = findViewById(R.id.comment_send_btn);
    mCommentSend.setOnClickListener(this);
    mCommentSendLoading = findViewById(R.id.comment_send_loading);

    // When offline at entry, the retry layout replaces the content and the box is disabled;
    // retryLoad reverses this once a network is back.
    if (!NetworkUtils.isNetworkConnected(this)) {
      mContentPanel.setVisibility(View.GONE);
      mRetryLayout.setVisibility(View.VISIBLE);
      mCommentEdit.setEnabled(false);

      LiveEvents.trackPageLoadFail("No network");
    }

    initChat();

    updateCommentHint();

    // Donate stays hidden until both the subscribe check and the donate load have counted in
    // mLoadedCount.
    loadSubscribeState();
    loadSubscriberCount();
    loadDonateInfo();

    mCommentPanelController = new CommentPanelController();
    mCommentPanelController.onScreenChanged(mChatEnabled);

    if (!mChatEnabled && mPlaybackCommentView != null) {
      mPlaybackCommentView.enableDelete();
    }
  }

  private boolean isOwnerIdentity(int userIdentity) {
    // True for any identity from 200 to 299, e.g. 200 or 204; 301 or 404 hide the mark.
    return userIdentity / 100 == 2;
  }

  private void initChat() {
    // Live videos get the live chat panel and others the playback comment list; switchToVod swaps
    // the first for the second if the stream ends.
    if (mLiveVideoInfo.isLiving) {
      initLiveChat();
    } else {
      initVodChat();
    }
  }

  private void initLiveChat() {
    mLiveChatView = new LiveChatView(this);
    mLiveChatView.setOnChatItemDeleteListener(new LiveChatView.OnChatItemDeleteListener() {
      @Override public void onChatItemDelete(ChatMessage message) {
        if (mCommentSender != null) {
          mCommentSender.deleteMessage(message);
        }
        LiveEvents.trackCommentDelete();
      }
    });
    mCommentPanelContainer.addView(mLiveChatView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    // With no chat id in liveUrl there is nothing to poll. In that case the panel shows no
    // comments and mChatEnabled is cleared, which makes CommentPanelController hide the edit panel
    // and comment list.
    if (!TextUtils.isEmpty(mLiveVideoInfo.liveUrl)) {
      mCommentCallback = new CommentActionCallback() {
        private boolean firstUpdate;

        @Override public void onChatDisabled() {
          // Chat callbacks check isDestroyed and mLiveChatView because updates can arrive after
          // the page closes or after switchToVod drops the live view.
          if (isDestroyed() || mLiveChatView == null) {
            return;
          }
          mLiveChatView.showNoComments();
          mCommentPanelController.onCommentDisabled();
          mPlayer.setCommentFuncEnabled(false);
        }

        @Override public void onChatUpdated(LinkedList<ChatMessage> messages,
            List<ChatMessage> newAdded) {
          if (isDestroyed() || mLiveChatView == null) {
            return;
          }

          // The first update only marks the page as loaded. Later updates push just the newly
          // added messages to the player overlay and re-enable its comment controls.
          if (!firstUpdate) {
            firstUpdate = true;
            LiveEvents.trackPageLoadSuccess();
          } else {
            mPlayer.showComments(newAdded);
            mPlayer.setCommentFuncEnabled(true);
          }

          // An empty chat invites the first comment when chat is enabled; otherwise it shows no
          // comments.
          if (messages.isEmpty()) {
            if (mChatEnabled) {
              mLiveChatView.showBeFirstComment();
            } else {
              mLiveChatView.showNoComments();
            }
          } else {
            mLiveChatView.showMessages(messages);
          }
          mCommentPanelController.onCommentEnabled();
        }
      };
      // The presenter is created here but started in onStart, where its listener is attached.
      mCommentSender = new LiveChatPresenter();
      mCommentSender.setLiveChatId(mLiveVideoInfo.liveUrl);
    } else {
      mLiveChatView.showNoComments();

      mChatEnabled = false;
    }
  }

  private void initVodChat() {
    // Built only once; retryLoad reloads comments into this same view.
    if (mPlaybackCommentView == null) {
      mPlaybackCommentView = new PlaybackCommentView(this);
      mPlaybackCommentView.loadComments(mLiveVideoInfo.videoId);
      mPlaybackCommentView.setOnPlaybackCommentCallback(mPlaybackCommentCallback);
      mCommentPanelContainer.addView(mPlaybackCommentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }
  }

  private void showEditPanel() {
    // Both panel methods return early when already in the target state. The content panel gets a
    // bottom margin only while the edit panel is shown, so the edit panel does not cover it.
    if (mEditPanel.getVisibility() == View.VISIBLE) {
      return;
    }
    mEditPanel.setVisibility(View.VISIBLE);

    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentPanel.getLayoutParams();
    lp.bottomMargin = getResources().getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_detail_content_margin_bottom);
    mContentPanel.setLayoutParams(lp);
  }

  private void hideEditPanel() {
    if (mEditPanel.getVisibility() == View.GONE) {
      return;
    }
    mEditPanel.setVisibility(View.GONE);

    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentPanel.getLayoutParams();
    lp.bottomMargin = 0;
    mContentPanel.setLayoutParams(lp);
  }

  private void showCommentList() {
    mPlayer.setCommentListVisible(true);
  }

  private void hideCommentList() {
    mPlayer.setCommentListVisible(false);
  }

  private void updateCommentHint() {
    if (mLiveVideoInfo.isLiving) {
      mCommentEdit.setHint(R.string.durec_say_something_to_live);
    } else {
      mCommentEdit.setHint(R.string.durec_say_something_to_video);
    }
  }

  private int mLoadedCount = 0;
  private long mPlayStartTime;

  /**
   * Hides and disables the button until the check returns. A result marks the channel as not self.
   * An error marks it as self, which hides the subscribe layout and the donate button and drops
   * the reminder. Both outcomes count toward mLoadedCount.
   */
  private void loadSubscribeState() {
    mSubscribe.setVisibility(View.GONE);
    mSubscribe.setEnabled(false);
    SubscribeManager.checkSubscription(mLiveVideoInfo.channelInfo.channelId,
        new SubscribeManager.SubscriptionCheckCallback() {
          @Override public void onResult(boolean subscribed) {
            mLoadedCount++;
            mLiveVideoInfo.channelInfo.subscribeState = subscribed;
            mLiveVideoInfo.channelInfo.isSelf = false;
            updateSubscribeButton();
            updateDonateVisibility();
          }

          @Override public void onError() {
            mLoadedCount++;
            dismissSubscribeGuide();
            mLiveVideoInfo.channelInfo.subscribeState = false;
            mLiveVideoInfo.channelInfo.isSelf = true;
            updateSubscribeButton();
            updateDonateVisibility();
          }
        });
  }

  /**
   * Repaints the page button from channelInfo: a hidden layout when isSelf, otherwise the grey
   * subscribed style or the white subscribe style with a matching spinner tint. It then mirrors
   * the state to the player and ends the loading state, which also makes the button visible again.
   */
  private void updateSubscribeButton() {
    mSubscribe.setEnabled(true);
    if (mLiveVideoInfo.channelInfo.isSelf) {
      mSubscribeLayout.setVisibility(View.GONE);
    } else {
      mSubscribeLayout.setVisibility(View.VISIBLE);
    }
    if (mLiveVideoInfo.channelInfo.subscribeState) {
      mSubscribe.setCompoundDrawablesWithIntrinsicBounds(getDrawable(
          R.drawable.durec_live_detail_subscribe_del_icon), null, null, null);
      mSubscribeLayout.setBackgroundResource(R.drawable.durec_live_detail_subscribed_btn_bg);
      mSubscribe.setText(R.string.durec_common_subscribed);
      mSubscribe.setTextColor(Color.parseColor("#888888"));
      mSubLoading.getIndeterminateDrawable().setColorFilter(
          getResources().getColor(R.color.text_light_gray), PorterDuff.Mode.SRC_IN);
    } else {
      mSubscribe.setCompoundDrawablesWithIntrinsicBounds(getDrawable(
          R.drawable.durec_live_detail_subscribe_add_icon), null, null, null);
      mSubscribeLayout.setBackgroundResource(R.drawable.durec_live_detail_subscribe_btn_bg);
      mSubscribe.setText(R.string.durec_common_subscribe);
      mSubscribe.setTextColor(Color.parseColor("#ffffff"));
      mSubLoading.getIndeterminateDrawable().setColorFilter(
          getResources().getColor(R.color.durec_white), PorterDuff.Mode.SRC_IN);
    }
    updatePlayerSubscribe();
    setSubscribeLoading(false);
  }

  private void updatePlayerSubscribe() {
    if (mPlayer != null) {
      mPlayer.setSubscribeVisible(!mLiveVideoInfo.channelInfo.isSelf);
      mPlayer.setSubscribed(mLiveVideoInfo.channelInfo.subscribeState);
    }
  }

  private void loadSubscriberCount() {
    // Starts hidden. When LiveSettings turns this off, the count stays hidden. Otherwise the
    // stream config is fetched on a new thread and applied on the UI thread; a null result leaves
    // the count hidden.
    mSubscriberCount.setVisibility(View.INVISIBLE);
    if (!LiveSettings.getInstance().isVideoSendEnabled()) {
      mLiveVideoInfo.channelInfo.subscribeHide = true;
      refreshSubscriberText();
      return;
    }

    new Thread(() -> {
      YouTubeStreamConfig.StreamOptions options =
          YouTubeStreamConfig.getStreamConfig(mLiveVideoInfo.channelInfo.channelId);
      if (options != null) {
        ThreadUtils.runOnUiThread(() -> {
          mLiveVideoInfo.channelInfo.subscribeHide = options.enabled;
          mLiveVideoInfo.channelInfo.subscribeCount = options.startDelayMillis;
          refreshSubscriberText();
        });
      }
    }).start();
  }

  private void refreshSubscriberText() {
    if (mLiveVideoInfo.channelInfo.subscribeHide) {
      mSubscriberCount.setVisibility(View.INVISIBLE);
    } else {
      mSubscriberCount.setVisibility(View.VISIBLE);
      // Negative counts show as 0: a count of 0 that an unsubscribe decrements to -1 still
      // displays 0.
      long count = Math.max(0L, mLiveVideoInfo.channelInfo.subscribeCount);
      mSubscriberCount.setText(getString(R.string.durec_number_subscriber, String.valueOf(count)));
    }
  }

  private void setSoftInputAlwaysVisible() {
    Window window = getWindow();
    if (window != null) {
      // Used when starting a reply, so the keyboard opens together with the box.
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
  }

  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.hideSoftInputFromWindow(mCommentEdit.getWindowToken(),
          InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  private void setSoftInputAlwaysHidden() {
    Window window = getWindow();
    if (window != null) {
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
  }

  /**
   * Single click handler for the page views wired in findViews; it tells them apart by identity.
   */
  @Override public void onClick(View v) {
    if (v == mShare) {
      share();
    }
    else if (v == mSubscribe) {
      ensureLoginThenToggle("page");
    }
    else if (v == mCommentSend) {
      sendComment();
    }
    else if (v == mCommentEdit) {
      requestCommentInput();
    }
    else if (v == mRetry) {
      retryLoad();
    }
    else if (v == mAuthorAvatar) {
      openChannel();
    }
    else if (v == mDonate) {
      donate("page");
    }
  }

  private void donate(String source) {
    // Does nothing unless the channel has donate info with a URL; the source string tells the
    // tracker whether the page or the player started it.
    if (mLiveVideoInfo.channelInfo.donateInfo == null || TextUtils.isEmpty(mLiveVideoInfo.channelInfo.donateInfo.url)) {
      return;
    }
    DonateWebActivity.start(this, mLiveVideoInfo.channelInfo.donateInfo.url,
        mLiveVideoInfo.channelInfo.channelName, "打赏主播页");
    LiveEvents.trackDonateWatchClick(source);
  }

  private void openChannel() {
    // When the page was started with origin 10, it closes instead of opening another channel page.
    if (mFrom == 10) {
      finish();
      return;
    }
    ChannelVideosActivity.start(this, mLiveVideoInfo.channelInfo, mLiveVideoInfo.videoId);
  }

  private void sendComment() {
    // Offline sends fail with a toast. Live comments go through the chat presenter, and the box is
    // cleared at once. Playback comments disable the box and show a spinner until
    // mPlaybackCommentCallback reports the reply result. A blank message returns after hiding the
    // keyboard without sending.
    if (!NetworkUtils.isNetworkConnected(this)) {
      ToastUtil.showLongToastRes(R.string.durec_fail_to_send_comment);
      return;
    }
    mCommentSending = true;
    hideKeyboard();

    String message = mCommentEdit.getText().toString().trim();
    if (TextUtils.isEmpty(message)) {
      return;
    }

    if (mLiveVideoInfo.isLiving) {
      mCommentSender.sendComment(this, message, "page");
      mCommentEdit.setText("");
    } else {
      mCommentSend.setVisibility(View.INVISIBLE);
      mCommentSendLoading.setVisibility(View.VISIBLE);
      mCommentEdit.setEnabled(false);
      mPlaybackCommentView.replyTo(message);
    }
    LiveEvents.trackCommentSend("page");
    EventReporter.clickLiveDetailButton("page", mLiveVideoInfo.isLiving);
  }

  private void ensureLoginThenToggle(final String from) {
    // When offline, the toast matches the action that would have run: a cancel-subscribe failure
    // when subscribed, a subscribe failure otherwise.
    if (!NetworkUtils.isNetworkConnected(DuRecorderApplication.getAppContext())) {
      if (mLiveVideoInfo.channelInfo.subscribeState) {
        ToastUtil.showLongToastRes(R.string.durec_fail_to_cancel_subscribe);
      } else {
        ToastUtil.showLongToastRes(R.string.durec_fail_to_subscribe);
      }
      return;
    }
    YouTubeLoginManager manager = YouTubeLoginManager.getInstance(getApplicationContext());
    // When isLoggedIn() is false, login runs first and the toggle happens in its onStart; when it
    // is true, the toggle runs directly.
    if (!manager.isLoggedIn()) {
      manager.login(new StateListener() {
        @Override public void onStart() {
          toggleSubscribe(from);
        }

        // Login failed: codes 1001 and 1005 show the need-login toast, and every failure is
        // tracked as a failed subscribe or unsubscribe according to the current state.
        @Override public void onProgress(int error) {
          Logger.info(sModule, "添加删除订阅失败，登录失败");
          if (error == 1001 || error == 1005) {
            ToastUtil.showLongToastRes(R.string.durec_need_log_in_to_subscribe);
          }
          if (mLiveVideoInfo.channelInfo.subscribeState) {
            LiveEvents.trackUnsubscribeFail();
          } else {
            LiveEvents.trackSubscribeFail();
          }
        }
      });
      return;
    }
    toggleSubscribe(from);
  }

  private void setSubscribeLoading(boolean loading) {
    // The spinner and the button swap places; INVISIBLE keeps the button's space while loading.
    mSubLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
    mSubscribe.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
  }

  private void toggleSubscribe(final String from) {
    // Marks a request as in flight, disables the button and shows the spinner; the current
    // subscribeState picks unsubscribe or subscribe. Each result handler, and the limit path, ends
    // in updateSubscribeState or onUnsubscribed, which clear mSubscribing and redraw.
    mSubscribing = true;
    mPendingSubscribeSource = from;
    mSubscribe.setEnabled(false);
    setSubscribeLoading(true);
    if (mLiveVideoInfo.channelInfo.subscribeState) {
      SubscribeManager.unsubscribe(mLiveVideoInfo.channelInfo.channelId, new SubscribeManager.SubscribeCallback() {
        @Override public void onSuccess(String status) {
          mLiveVideoInfo.channelInfo.subscribeCount -= 1;
          onUnsubscribed(true);
          ToastUtil.showLongToastRes(R.string.durec_cancel_to_subscription_youtuber);
          LiveEvents.trackUnsubscribeSuccess();
          EventReporter.reportLiveDetailSubscribeSuccess(from, mLiveVideoInfo.videoId,
              mLiveVideoInfo.channelInfo.channelId, mLiveVideoInfo.channelInfo.isOwner(), false);
        }

        @Override public void onFailure(boolean needLogin) {
          onUnsubscribed(false);
          ToastUtil.showLongToastRes(R.string.durec_fail_to_cancel_subscribe);
          LiveEvents.trackUnsubscribeFail();
        }
      });
      LiveEvents.trackUnsubscribe(from);
      EventReporter.clickLiveDetailState(from, false);
    } else {
      // When SubscribeLimitHelper refuses, the button is restored unchanged and no request is
      // sent.
      if (!SubscribeLimitHelper.checkLimit(this, mLiveVideoInfo.channelInfo.channelId)) {
        updateSubscribeState(false, mLiveVideoInfo.channelInfo.isSelf);
        return;
      }
      SubscribeManager.subscribe(mLiveVideoInfo.channelInfo.channelId, new SubscribeManager.SubscribeCallback() {
        @Override public void onSuccess(String status) {
          mLiveVideoInfo.channelInfo.subscribeCount += 1;
          updateSubscribeState(true, false);
          ToastUtil.showLongToastRes(R.string.durec_success_to_subscribed_youtuber);
          LiveEvents.trackSubscribeSuccess();
          LiveEvents.trackSubscribeSuccessNew(mLiveVideoInfo.videoId, mLiveVideoInfo.channelInfo.channelId,
              mPendingSubscribeSource, mLiveVideoInfo.channelInfo.isOwner());
          AnalyticsLogger.logClick(mLiveVideoInfo.videoId, mLiveVideoInfo.channelInfo.channelId);
          EventReporter.reportLiveDetailSubscribeSuccess(from, mLiveVideoInfo.videoId,
              mLiveVideoInfo.channelInfo.channelId, mLiveVideoInfo.channelInfo.isOwner(), true);
        }

        @Override public void onFailure(boolean needLogin) {
          // A failure that needs login is stored as isSelf, which hides the subscribe layout.
          updateSubscribeState(false, needLogin);
          ToastUtil.showLongToastRes(R.string.durec_fail_to_subscribe);
          LiveEvents.trackSubscribeFail();
        }
      });
      LiveEvents.trackSubscribe(from);
      dismissSubscribeGuide();
      EventReporter.clickLiveDetailState(from, true);
    }
  }

  private void updateSubscribeState(boolean subscribed, boolean unavailable) {
    // Clears the in-flight flag, stores the new state, then redraws the count and the button. The
    // unavailable flag is stored as isSelf, so true hides the subscribe layout and donate.
    mSubscribing = false;

    mLiveVideoInfo.channelInfo.isSelf = unavailable;
    mLiveVideoInfo.channelInfo.subscribeState = subscribed;

    refreshSubscriberText();
    updateSubscribeButton();
  }

  private void onUnsubscribed(boolean success) {
    // success true means the channel is now unsubscribed; false keeps the subscribed state and
    // only redraws.
    mSubscribing = false;

    mLiveVideoInfo.channelInfo.subscribeState = !success;

    refreshSubscriberText();
    updateSubscribeButton();
  }

  private void share() {
    String title = getString(R.string.app_name);
    String content;
    // Live streams share the channel's /live URL built from channelId, while videos share the
    // watch URL for videoId. Both add the app name and the app link.
    if (mLiveVideoInfo.isLiving) {
      String url = "https://www.youtube.com/channel/" + mLiveVideoInfo.channelInfo.channelId + "/live";
      String videoTitle = mLiveVideoInfo.videoTitle + " : ";
      String filmUrl = url + " ";
      String shareContent = getString(R.string.durec_live_detail_share_content, title);
      content = videoTitle + filmUrl + shareContent + "https://share.example/app";
    } else {
      String url = "https://www.youtube.com/watch?v=" + mLiveVideoInfo.videoId;
      String tip = getString(R.string.durec_feed_video_share_text,
          mLiveVideoInfo.videoTitle, url, title, "https://share.example/app");
      content = tip;
    }
    MediaNavigator.shareText(this, content, new ShareDialogHelper.ShareListener() {
      @Override public void onShared(String which, String path, String source) {
        LiveEvents.trackVideoShare(which);
      }

      @Override public void onCancel() {

      }
    });
    LiveEvents.trackVideoShareClick();
  }

  private void requestCommentInput() {
    // Logged-out users go through login first, and the box becomes a text field with a visible
    // cursor once login starts. Codes 1001 and 1005 show the need-login toast.
    YouTubeLoginManager youtubeLogin = YouTubeLoginManager.getInstance(this);
    if (!youtubeLogin.isLoggedIn()) {
      youtubeLogin.login(new StateListener() {
        @Override public void onStart() {
          mCommentEdit.setInputType(InputType.TYPE_CLASS_TEXT);
          mCommentEdit.setCursorVisible(true);
        }

        @Override public void onProgress(int error) {
          if (error == 1001
              || error == 1005
          ) {
            ToastUtil.showLongToastRes(R.string.durec_need_log_in_to_comment);
            LiveEvents.trackCommentSendFailReason("page", " Not login");
          }
        }
      });
    } else {
      mCommentEdit.setInputType(InputType.TYPE_CLASS_TEXT);
      mCommentEdit.setCursorVisible(true);
    }
  }

  private void retryLoad() {
    // Only when online: the content comes back, the box is re-enabled, and the three loads rerun
    // with the counter reset. Playback comments reload too. The retry is tracked even when still
    // offline.
    if (NetworkUtils.isNetworkConnected(this)) {
      mContentPanel.setVisibility(View.VISIBLE);
      mRetryLayout.setVisibility(View.GONE);
      mCommentEdit.setEnabled(true);

      mLoadedCount = 0;
      loadSubscribeState();
      loadSubscriberCount();
      loadDonateInfo();

      // 视频点播聊天需要重新加载
      if (!mLiveVideoInfo.isLiving) {
        mPlaybackCommentView.loadComments(mLiveVideoInfo.videoId);
      }
    }
    LiveEvents.trackPageRetry();
  }

  private boolean isLoggedIn() {
    return YouTubeLoginManager.getInstance(this).isLoggedIn();
  }

  private void initNetworkDetector() {
    // network types: 4 = mobile, 1 = wifi, -1 = no network
    mNetworkObserver = new NetworkChangeReceiver() {
      @Override protected void onMobileConnected() {
        // On the first callback, if the network is mobile: ask if the dialog was never answered.
        // If the last answer was watch and nothing is loaded, mark the video to start on resume. A
        // cancel answer leaves it stopped.
        if (mNetworkType == null) {
          Logger.info(sModule, "在移动网络下，进入该界面");
          if (!AppPrefs.isMandatoryOnboardingDone()) {
            Logger.info(sModule, "  之前没有弹出过移动网络对话框");
            showMobileNetworkDialog(LiveDetailActivity.this);
          } else {
            Logger.info(sModule, "  之前弹出过移动对话框");
            if (!mPlayerReady) {
              if (AppPrefs.getMandatoryCallbackCount() == 1) {
                Logger.info(sModule, "  用户之前点击的观看：");
                mNeedStartPlay = true;
              } else {
                Logger.info(sModule, "  用户之前点击的取消,不做处理");
              }
            }
          }
        } else if (mNetworkType == 1 || mNetworkType == -1) {
          Logger.info(sModule, "wifi 切换到 mobile / 无效网络切换到mobile");
          if (!AppPrefs.isMandatoryOnboardingDone()) {
            Logger.info(sModule, "未展示过移动网络对话框");
            if (mPlayerReady) {
              Logger.info(sModule, "视频已经加载,暂停");
              pausePlayer();
            } else {
              releasePlayer();
            }
            Logger.info(sModule, "展示移动网络对话框");
            showMobileNetworkDialog(LiveDetailActivity.this);
            mNeedStartPlay = false;
          } else {
            Logger.info(sModule, "展示过移动网络对话框");
            int type = AppPrefs.getMandatoryCallbackCount();
            if (type == 0) {
              Logger.info(sModule, "  上次点击的是cancel");
              ToastUtil.showToastRes(R.string.durec_use_mobile_network_prompt);
              if (mPlayerReady) {
                pausePlayer();
              }
              releasePlayer();
              mNeedStartPlay = false;
            } else {
              if (type == 1) {
                Logger.info(sModule, "  上次点击的是观看");
              }
            }
          }
        } else {
          if (mNetworkType == 4) {
            Logger.info(sModule, "之前的网络和现在的都是移动网络");
          }
        }
        mNetworkType = 4;
      }

      @Override protected void onWifiConnected() {
        if (mNetworkType == null) {
          Logger.info(sModule, "第一次进入网络是wifi");
        } else if (mNetworkType == 4 || mNetworkType == -1) {
          Logger.info(sModule, "mobile切wifi / 无效网络切换到wifi");
          // Moving to Wi-Fi from mobile or no network closes any open data dialog and resumes.
          // Autoplay follows pausedByUser; an unloaded player is released and reloaded, and a
          // loaded one plays. Every Wi-Fi callback sets mNeedStartPlay.
          if (mMobileNetDialogShowing) {
            mMobileNetDialog.dismiss();
          }
          if (pausedByUser) {
            mPlayer.setAutoPlay(false);
          } else {
            mPlayer.setAutoPlay(true);
          }
          if (!mPlayerReady) {
            releasePlayer();
            mPlayer.initialize();
            playVideo();
          } else {
            mPlayer.play();
          }
        } else {
          if (mNetworkType == 1) {
            Logger.info(sModule, "之前和当前的网络是wifi");
          }
        }
        mNeedStartPlay = true;
        mNetworkType = 1;
      }

      @Override protected void onNetworkLost() {
        // Losing the network shows an error toast, and tracks a load failure when it happens on
        // entry. Clearing mNeedStartPlay stops onResume from restarting playback.
        if (mNetworkType == null) {
          Logger.info(sModule, "无效网络进入该界面");
          ToastUtil.showToastRes(R.string.durec_network_error);
          LiveEvents.trackVideoLoadFail("当前网络不可用");
        } else if (mNetworkType == 4) {
          Logger.info(sModule, "mobile切换到无效网络");
          ToastUtil.showToastRes(R.string.durec_network_error);
        } else if (mNetworkType == 1) {
          Logger.info(sModule, "wifi切换的无效网络");
          ToastUtil.showToastRes(R.string.durec_network_error);
        }
        mNetworkType = -1;
        mNeedStartPlay = false;
      }
    };
    mNetworkObserver.register(this);
    mNetworkObserver.handleNetworkChange(this);
  }

  private void showMobileNetworkDialog(Context context) {
    // Warns about watching on mobile data. The cancel listener pauses when loaded, releases the
    // player and stores 0; the watch button plays, or starts a fresh load, and stores 1. Both
    // buttons mark the dialog as answered. Dismissing with back reaches the cancel listener
    // without marking it answered, so the dialog can appear again.
    mMobileNetDialogShowing = true;
    View view = LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
    TextView tipTitle = view.findViewById(R.id.emoji_title);
    tipTitle.setVisibility(View.GONE);

    TextView tipMsg = view.findViewById(R.id.emoji_message);
    ImageView tipIcon = view.findViewById(R.id.emoji_icon);
    tipMsg.setText(R.string.durec_mobile_network_watch_video_prompt);
    tipIcon.setImageResource(R.drawable.durec_emoji_dialog_warn);

    mMobileNetDialog = new CustomDialog.CustomDialogBuilder(context)
        .setCustomView(view)
        .setCancelable(true)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            if (mPlayerReady) {
              pausePlayer();
            }
            releasePlayer();

            AppPrefs.setMandatoryCallbackCount(0);
            dialog.dismiss();
            mMobileNetDialogShowing = false;
            mNeedStartPlay = false;
          }
        })
        .setPositiveButton(R.string.durec_common_watch, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            if (mPlayerReady) {
              mPlayer.play();
            } else {
              mPlayer.setAutoPlay(true);
              mPlayer.initialize();
              playVideo();
              mNeedStartPlay = true;
            }
            AppPrefs.setMandatoryCallbackCount(1);
            AppPrefs.setMandatoryOnboardingDone(true);
            dialog.dismiss();
            mMobileNetDialogShowing = false;
          }
        })
        .setNegativeButton(R.string.durec_common_cancel, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            AppPrefs.setMandatoryOnboardingDone(true);
            dialog.cancel();
          }
        })
        .create();

    mMobileNetDialog.show();
  }

  private void initKeyboardWatcher() {
    // Keyboard state drives the donate button and the pending reply. When the keyboard hides, any
    // unsent reply target is dropped and the hint restored, unless a send is in progress.
    mKeyboardWatcher = new SoftKeyboardWatcher(getWindow().getDecorView());
    mKeyboardWatcher.setKeyboardListener(new SoftKeyboardWatcher.KeyboardListener() {
      @Override public void onKeyboardShown() {
        mKeyboardShown = true;
        setDonateVisibility(View.GONE);
      }

      @Override public void onKeyboardHidden() {
        mKeyboardShown = false;
        if (mPlaybackCommentView != null && !mCommentSending && mPlaybackCommentView.clearPendingReply()) {
          updateCommentHint();
          mCommentEdit.setText("");
        }
        setSoftInputAlwaysHidden();
        setDonateVisibility(View.VISIBLE);
      }
    });
    mKeyboardWatcher.start();
  }

  private void playVideo() {
    if (mPlayer != null) {
      // Loads by videoId; this alone does not initialize, so callers run initialize first when
      // needed.
      mPlayer.loadVideoId(mLiveVideoInfo.videoId);
    }
  }

  private void pausePlayer() {
    if (mPlayer != null) {
      mPlayer.pause();
      // Saves the current position so the next load can seek back to it.
      mResumePosition = mPlayer.getCurrentTimeMs();
    }
  }

  private void releasePlayer() {
    if (mPlayer != null) {
      // mPlayerReady is cleared even when there is no player, so play presses take the initialize
      // path.
      mPlayer.release();
    }
    mPlayerReady = false;
  }

  private void registerLoginReceiver() {
    IntentFilter filter = new IntentFilter("action_youtube_login");
    filter.addAction("action_subscribe_state_change");
    // Registered with LocalBroadcastManager, so only broadcasts sent inside this app arrive;
    // unregistered in onDestroy.
    LocalBroadcastManager.getInstance(this).registerReceiver(mLoginReceiver, filter);
  }

  private void unregisterLoginReceiver() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoginReceiver);
  }

  @Override protected void onResume() {
    mNetworkObserver.setActive(true);
    if (mPlayer != null) {
      Logger.info(sModule, "Activity resume:\nneedInitial:" + mNeedStartPlay + " pausedByUser:" + pausedByUser
          + " isCompleted:" + mPlayer.isEnded());
      // Restarts only when a start is pending, the user did not pause and the video has not ended.
      // The player is released and rebuilt because onPause marked it not ready.
      if (mNeedStartPlay && !pausedByUser && !mPlayer.isEnded()) {
        mPlayer.setAutoPlay(true);
        releasePlayer();
        mPlayer.initialize();
        playVideo();
      }
    }
    super.onResume();

  }

  @Override protected void onPause() {
    Logger.info(sModule, "Activity pause");
    mNetworkObserver.setActive(false);
    // Marks the player not ready and saves the position unless the video ended, so resume goes
    // through a fresh load that seeks back.
    mPlayerReady = false;
    if (mPlayer != null && !mPlayer.isEnded()) {
      pausePlayer();
    }
    super.onPause();
  }

  @Override protected void onStart() {
    super.onStart();
    // Chat polling and the live status checker run only between onStart and onStop. The fullscreen
    // flag and floating-tool state are reapplied because onStop resets them.
    if (mCommentSender != null) {
      mCommentSender.setListener(mCommentCallback);
      mCommentSender.start();
    }
    initHandler();
    if (mFullscreen) {
      LiveStatus.sDetailFullscreen = true;
      enterFullscreenWindow();
    } else {
      LiveStatus.sDetailFullscreen = false;
    }
  }

  private void initHandler() {
    // The checker is created once and restarted on every onStart. Its updates set the viewer text,
    // watchers while live and views otherwise. When a live stream stops being live, the page
    // switches to playback mode; isLiving is updated afterwards, so the switch happens only on
    // that transition.
    if (mLiveStatusChecker == null) {
      mLiveStatusChecker = new LiveStatusChecker(mLiveVideoInfo.videoId);
      mLiveStatusChecker.setListener(new LiveStatusChecker.Listener() {
        @Override public void onStatusChanged(String count, boolean living) {
          if (living) {
            mPlayer.setWatcherCount(count);
            mViewerCount.setText(getString(R.string.durec_number_watcher, count));
          } else {
            mViewerCount.setText(getString(R.string.durec_number_view, count));
          }
          if (!living && mLiveVideoInfo.isLiving) {
            switchToVod();
          }

          mLiveVideoInfo.isLiving = living;
        }
      });
    }
    mLiveStatusChecker.start();
  }

  private void switchToVod() {
    // Replaces the live chat view and presenter with the playback comment list and puts the player
    // in non-live mode.
    mCommentPanelContainer.removeView(mLiveChatView);
    mLiveChatView = null;

    if (mCommentSender != null) {
      mCommentSender.release();
      mCommentSender = null;
    }

    initVodChat();
    updateCommentHint();
    mPlayer.setLiveMode(false);
  }

  @Override protected void onStop() {
    Logger.info(sModule, "Activity stop");
    // While hidden, polling stops and the fullscreen flag is left false; floating controls return
    // unless the app is stopped.
    super.onStop();
    if (mCommentSender != null) {
      mCommentSender.stop();
    }
    if (mLiveStatusChecker != null) {
      mLiveStatusChecker.stop();
    }
    LiveStatus.sDetailFullscreen = false;
    if (!DuRecorderApplication.isStopped()) {
      showFloatingControls();
    }
  }

  private void applyOrientation(boolean landscape) {
    // With system auto-rotate on, sensor variants let the device turn to either side of the chosen
    // orientation; with it off, a fixed orientation is used. Setting mAutoRotateEnabled re-arms
    // the gravity check so it can later hand control back to the system.
    if (landscape) {
      if (mScreenRotateEnabled) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

      } else {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }
    } else {
      if (mScreenRotateEnabled) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
      } else {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
    }
    mAutoRotateEnabled = true;
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Logger.info(sModule,
        "当前屏幕方向:" + newConfig.orientation + " 当前Activity方向:" + getRequestedOrientation());
    // Landscape puts the player in fullscreen, hides the edit panel and shows the player's comment
    // list when comments are allowed. Portrait reverses this and refocuses the comment box.
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      mPlayer.setFullscreen(true);

      if (mCommentPanelController != null) {
        mCommentPanelController.onKeyboardShown();
      }

      setFullscreen(true);
    } else {
      mPlayer.setFullscreen(false);

      if (mCommentPanelController != null) {
        mCommentPanelController.onKeyboardHidden();
      }

      mCommentEdit.requestFocus();

      setFullscreen(false);
    }
  }

  private void initScreenRotateObserver() {
    // Turning system auto-rotate on starts the gravity monitor. Turning it off stops the monitor
    // and converts sensor-based requests to fixed ones.
    mRotationObserver = new RotationObserver(new Handler(), this);
    mRotationObserver.setListener(new RotationObserver.Listener() {
      @Override public void onAutoRotateChanged(boolean enabled) {
        mScreenRotateEnabled = enabled;
        Logger.info(sModule, "屏幕旋转开关为:" + enabled);
        if (enabled) {
          initAutoRotate();
        } else {
          stopAutoRotate();
          // 恢复旋转模式
          restoreRequestedOrientation();
        }
      }

      private void restoreRequestedOrientation() {
        Logger.info(sModule, "关闭旋转后，将横竖屏参数还原不依赖重力感应");
        int activityOrientation = getRequestedOrientation();
        if (activityOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (activityOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
      }
    });
    mRotationObserver.register();
  }

  private void stopScreenRotateObserver() {
    if (mRotationObserver != null) {
      mRotationObserver.unregister();
    }
  }

  private void initAutoRotate() {
    mGravityObserver = new OrientationMonitor(this);
    mGravityObserver.setCallback(new OrientationMonitor.OrientationListener() {
      @Override public void onRotation(int orientation) {
        // Each reading is ignored while auto-rotate is off, or after control was already returned
        // to the system.
        if (!mScreenRotateEnabled) {
          return;
        }

        // 手动偏转后不依赖重力感应
        if (!mAutoRotateEnabled) {
          return;
        }

        applyAutoRotate(orientation);
      }

      /**
       * 根据当前屏幕方向和重力感应方向，判断是否需要重置Activity表旋转
       */
      private void applyAutoRotate(int orientation) {
        int screenOrientation = getResources().getConfiguration().orientation;
        // A reading of 0 or 180 while in landscape, or 90 or 270 while in portrait, disagrees with
        // the current screen orientation. The request is then released to UNSPECIFIED once, and
        // the check stays off until applyOrientation runs again.
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
          if (orientation == 0 || orientation == 180) {
            Logger.info(sModule, "手动横屏后，满足条件，将screenOrientation重新设置为unspecified");
            mAutoRotateEnabled = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
          }
        } else if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
          if (orientation == 90 || orientation == 270) {
            Logger.info(sModule, "手动竖屏后，满足条件，将screenOrientation重新设置为unspecified");
            mAutoRotateEnabled = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
          }
        }
      }
    });
    mGravityObserver.start();
  }

  private void stopAutoRotate() {
    if (mGravityObserver != null) {
      mGravityObserver.stop();
    }
  }

  @Override protected void onDestroy() {
    Logger.info(sModule, "Activity destroy");
    // Watch time is reported before the presenter and checker are released. Pending subscribe
    // calls are cancelled, and the network, login, rotation, gravity and keyboard watchers are all
    // stopped or unregistered.
    dismissSubscribeGuide();
    if (mNetworkObserver != null) {
      mNetworkObserver.unregister(this);
    }
    reportWatchTime();
    if (mCommentSender != null) {
      mCommentSender.release();
      mCommentSender = null;
    }
    if (mLiveStatusChecker != null) {
      mLiveStatusChecker.release();
    }
    if (mKeyboardWatcher != null) {
      mKeyboardWatcher.stop();
    }
    SubscribeManager.cancel();
    unregisterLoginReceiver();
    stopScreenRotateObserver();
    stopAutoRotate();
    super.onDestroy();
  }

  @Override public void onBackPressed() {
    // In fullscreen, the first back press only asks for portrait. setFullscreen resets the counter
    // when the rotation arrives, and if no rotation follows, the second press leaves.
    if (mPlayer != null && backCount == 0 && mFullscreen) {
      applyOrientation(false);
      backCount++;
    } else {
      super.onBackPressed();
      backCount = 0;
    }
  }

  private void reportWatchTime() {
    // Reports only when some playback was measured, then zeroes the total. The label joins the ids
    // and the mode with no separator before the flag: video v1 on channel c9, live, not owner
    // gives "v1_c9_live1". The analytics value is capped at 86400 seconds, so 90,500 ms reports
    // 90.
    if (mVideoPlayTime > 0) {
      LiveEvents.trackWatchDuration(mLiveVideoInfo.videoId + "_" + mLiveVideoInfo.channelInfo.channelId + "_"
          + (mLiveVideoInfo.isLiving ? "live" : "video") + (mLiveVideoInfo.channelInfo.isOwner() ? "0" : "1"),
          mVideoPlayTime);
      AnalyticsLogger.logShowWithValue(mLiveVideoInfo.videoId, Math.min(mVideoPlayTime / 1000L, 86400L));
      EventReporter.reportLiveDetailVideoPlayDuration(mLiveVideoInfo.videoId, mLiveVideoInfo.isLiving,
          mLiveVideoInfo.channelInfo.channelName, mVideoPlayTime / 1000L);
    }
    mVideoPlayTime = 0;
  }

  @Override public String getPageName() {
    return "直播详情页";
  }

  public void reportCommentSent(String source) {
    // The label takes the form videoId_channelId_source_flag, with flag 0 for the owner, e.g.
    // "v1_c9_page_0".
    LiveEvents.trackCommentSendSuccess("" + mLiveVideoInfo.videoId + "_"
            + mLiveVideoInfo.channelInfo.channelId + "_" + source
            + "_" + (mLiveVideoInfo.channelInfo.isOwner() ? "0" : "1"));
    EventReporter.reportLiveDetailPublishCommentSuccess(source, mLiveVideoInfo.isLiving);
  }

  /**
   * Shared result handling for the live chat presenter; the anonymous subclass in initLiveChat
   * adds the chat-update and chat-disabled cases.
   */
  abstract class CommentActionCallback implements ChatListener {
    @Override public void onMessageDeleted() {
      ToastUtil.showLongToastRes(R.string.durec_comment_delete);
    }

    @Override public void onDeleteFailed() {
      ToastUtil.showLongToastRes(R.string.durec_fail_to_delete_comment);
    }

    @Override public void onMessageSendFailed(String error) {
      ToastUtil.showLongToastRes(R.string.durec_fail_to_send_comment);
      LiveEvents.trackCommentSendFail(error);
    }

    @Override public void onMessageSent(String message) {
      AnalyticsLogger.logSecondaryClick(mLiveVideoInfo.videoId, mLiveVideoInfo.channelInfo.channelId);
      reportCommentSent(message);
    }
  }

  /**
   * Chooses between the page's edit panel and the player's comment list from three flags:
   * panelVisible (chat enabled for the page), commentEnabled (the last load allowed comments) and
   * keyboardShown. onKeyboardHidden sets keyboardShown and onKeyboardShown clears it; the activity
   * calls them on portrait and on landscape.
   */
  class CommentPanelController {
    /**
     * 当前页面是否支持评论
     */
    private boolean panelVisible;

    /**
     * 输入状态
     */
    private boolean keyboardShown = true;

    /**
     * 评论池是否可写
     */
    private boolean commentEnabled = true;

    /**
     * 进入评论界面, 评论开关决定界面状态
     */
    void onScreenChanged(boolean commentEnabled) {
      // A page without chat hides both views, and the later show methods do nothing while
      // panelVisible is false.
      panelVisible = commentEnabled;

      if (!panelVisible) {
        hideEditPanel();
        hideCommentList();
      }
    }

    void onKeyboardShown() {
      keyboardShown = false;

      hideEditPanel();
      if (panelVisible && commentEnabled) {
        showCommentList();
      }
    }

    void onKeyboardHidden() {
      keyboardShown = true;

      if (panelVisible && commentEnabled) {
        showEditPanel();
      }
      hideCommentList();
    }

    void onCommentDisabled() {
      commentEnabled = false;

      hideEditPanel();
      hideCommentList();
    }

    void onCommentEnabled() {
      // Shows the view the current mode calls for: the edit panel when keyboardShown is true,
      // otherwise the player's comment list.
      commentEnabled = true;
      if (panelVisible) {
        if (keyboardShown) {
          showEditPanel();
        } else {
          showCommentList();
        }
      }
    }
  }

  private void loadDonateInfo() {
    // Hidden until loaded. Only success counts toward mLoadedCount, so a failed load keeps donate
    // hidden until a retry or a login reload succeeds.
    setDonateVisibility(View.GONE);
    DonateInfoLoader.loadDonateInfo(mLiveVideoInfo.channelInfo.channelId, new DonateInfoLoader.DonateInfoCallback() {
      @Override public void onSuccess(DonateInfo info) {
        mLiveVideoInfo.channelInfo.donateInfo = info;
        mLoadedCount++;
        updateDonateVisibility();
      }

      @Override public void onError(VolleyError error) {

      }
    });
  }

  private void updateDonateVisibility() {
    // Keeps the page button and the player button in step with canDonate.
    if (canDonate()) {
      setDonateVisibility(View.VISIBLE);
      mPlayer.setDonateVisible(true);
    } else {
      setDonateVisibility(View.GONE);
      mPlayer.setDonateVisible(false);
    }
  }

  private void setDonateVisibility(int visibility) {
    // Showing is delayed 200 ms and skipped if the keyboard is up by then; hiding is immediate.
    // canDonate is checked first, so a show request never overrides a state that should stay
    // hidden.
    if (visibility == View.VISIBLE) {
      if (!canDonate()) {
        return;
      }
      // shown with a delay, and not while the keyboard is up
      mDonate.postDelayed(() -> {
        if (!mKeyboardShown) {
          mDonate.setVisibility(visibility);
        }
      }, 200L);
    } else {
      mDonate.setVisibility(visibility);
    }
  }

  private boolean canDonate() {
    DonateInfo info = mLiveVideoInfo.channelInfo.donateInfo;
    // Requires at least two completed loads (the subscribe check and the donate info), a channel
    // that is not the user's own, and donate info that allows donating and has a URL. Example: the
    // subscribe check finishing (1) and then donate loading (2) gives true; if the donate load
    // fails, the count stays at 1.
    return mLoadedCount >= 2
        && !mLiveVideoInfo.channelInfo.isSelf
        && info != null
        && info.canDonate
        && !TextUtils.isEmpty(info.url);
  }

  private SubscribeReminder mSubscribeGuide;
  private GuideBubbleWindow mSubGuideWindow;

  private void scheduleSubscribeGuide() {
    // 不提示已订阅的用户
    if (mLiveVideoInfo.channelInfo.isSelf || mLiveVideoInfo.channelInfo.subscribeState) {
      return;
    }
    // Started on first playback; the reminder calls showSubscribeGuide later.
    mSubscribeGuide = new SubscribeReminder();
    mSubscribeGuide.start(() -> showSubscribeGuide());
  }

  private void showSubscribeGuide() {
    mSubGuideWindow = new GuideBubbleWindow(this);
    GuideBubbleWindow.GuideBubbleItem item = new GuideBubbleWindow.GuideBubbleItem.GuideBubbleItemBuilder()
        .setText(getString(R.string.durec_subscribe_streamer))
        .setGravity(Gravity.BOTTOM)
        .build();
    // The bubble points at the player's subscribe control in fullscreen and at the page button
    // otherwise.
    if (mFullscreen) {
      item.setView(mPlayer.getSubscribeView());
      mSubGuideWindow.setFullscreenMode(true);
    } else {
      item.setView(mSubscribe);
    }
    mSubGuideWindow.addItem(item);
    mSubGuideWindow.show();
  }

  private void dismissSubscribeGuide() {
    // Stops any pending reminder and closes an open bubble. It is called when the player controls
    // hide, on a subscribe, on a failed subscribe check and in onDestroy.
    if (mSubscribeGuide != null) {
      mSubscribeGuide.stop();
    }
    if (mSubGuideWindow != null) {
      mSubGuideWindow.dismiss();
    }
  }
}
