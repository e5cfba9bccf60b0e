/*
 * Plays one video URL from the launching Intent in an embedded player view, or one item of a
 * playlist fetched through PlaylistUtils, and shows its title, description, an optional uploader
 * card and an optional app recommendation card below it. onCreate parses the Intent. If the
 * YouTube app is missing it opens the URL externally; otherwise it wires the player callbacks,
 * binds the views and registers a network receiver. The shared flags videoLoaded,
 * playerInitialized, needInitial and pausedByUser carry state between player callbacks, network
 * callbacks, the mobile-data dialog and lifecycle methods. Watch time builds up between PLAYING
 * and PAUSED or STOP states and is reported when the video switches and on destroy.
 */
package com.valravan.videorecording.screen.recorder.main.videos.youtube.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.common.CommonIntentFactory;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.common.RoundedCornersTransform;
import com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.data.ExtraInfoData;
import com.valravan.videorecording.screen.recorder.main.videos.feed.FeedReporter;
import com.valravan.videorecording.screen.recorder.main.videos.feed.VideoFeedItem;
import com.valravan.videorecording.screen.recorder.main.videos.youtube.PlaylistUtils;
import com.valravan.videorecording.screen.recorder.main.videos.youtube.controller.YouTubeControllerView.VideoSwitchListener;
import com.valravan.videorecording.screen.recorder.main.videos.youtube.network.NetworkChangeReceiver;
import com.valravan.videorecording.screen.recorder.main.videos.youtube.player.BaseYouTubePlayerView;
import com.valravan.videorecording.screen.recorder.main.videos.youtube.player.BaseYouTubePlayerView.PlayStateChangedListener;
import com.valravan.videorecording.screen.recorder.main.videos.youtube.player.BaseYouTubePlayerView.PlayState;
import com.valravan.videorecording.screen.recorder.main.videos.youtube.player.DuYouTubePlayer;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.valravan.videorecording.screenrecorder.module.share.ShareDialogHelper.ShareListener;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.List;

/**
 * Loading never starts in onCreate; it starts from onResume once needInitial is set, or from the
 * play button, the mobile-data dialog or a switch to wifi.
 */
public class YouTubePlayerActivity extends BaseYouTubeActivity {

    private static final String TAG = "CustomYouTubePlayer";

    /**
     * Filled from Intent extras only when the launch source is "userVideo"; bindUserInfo shows the
     * name, avatar and count in the user card.
     */
    private int userId;
    private String userName;
    private String avatarUrl;
    private int videoCount;

    /**
     * URL passed to loadFromUrl. It comes from the Intent data URI for a single video, or from the
     * current playlist item, and is also used in the share text.
     */
    private String videoPath;
    private String videoTitle, videoDesc;

    /**
     * Value of the "from" extra. "videoFeed" turns on the feed reports and the label and id
     * extras, and "userVideo" turns on the user card.
     */
    private String fromSource;
    /**
     * Non-null only when has_app_recommend is set and the app_pkg package is not installed;
     * bindAppRecommend shows the card only in that case.
     */
    private ExtraInfoData appRecommend;

    private LinearLayout rootLayout;
    private DuYouTubePlayer player;
    private TextView titleView, descView;
    private ImageView shareView;
    private CardView adCard;
    private ScrollView contentScroll;

    /**
     * Last state applied by setFullscreenUi; the player's fullscreen button requests the opposite
     * of it.
     */
    private boolean fullscreen;

    /**
     * Stays true until the first PLAYING state, so the success events fire once per activity and
     * error reports are tagged "beginning" or "middle".
     */
    private boolean firstPlay = true;
    /**
     * playStartTime holds the elapsedRealtime of the last PLAYING state, or 0 when no interval is
     * open; watchedDuration is the closed total in ms. Example: PLAYING at 10000 and PAUSED at
     * 25000 add 15000.
     */
    private long playStartTime = 0;
    private long watchedDuration = 0;

    /**
     * Set by the loaded callback and cleared on error and in onPause; it decides whether resuming
     * means play() or a full initialize-and-load.
     */
    private boolean videoLoaded;
    /**
     * True only after a SUCCESS init result; switchVideo re-initializes the player when this is
     * false.
     */
    private boolean playerInitialized = false;

    /**
     * -1 means no id; reportPlayDuration sends the per-video duration only when this is positive.
     */
    private int videoId = -1;
    private String labelName;

    private NetworkChangeReceiver networkListener;

    // Last seen network: 1 = wifi, 4 = mobile, -1 = no network, null = not yet known
    private Integer lastNetworkType;
    /**
     * needInitial tells onResume to rebuild and reload the player. pausedByUser keeps automatic
     * resume paths from restarting a video the user paused. networkDialogShowing marks the
     * mobile-data dialog as open.
     */
    private boolean networkDialogShowing, needInitial, pausedByUser;

    private CustomDialog networkDialog;

    /**
     * Counts back presses since fullscreen last changed, so the first back in fullscreen only
     * leaves fullscreen.
     */
    private int backPressCount;


    /**
     * Set when a load starts; reportLoadTime measures from here to the loaded callback.
     */
    private long loadStartTime = 0;

    private ImageView avatarView;
    private TextView userNameView, userVideoCountView;
    private CardView userCard;

    /**
     * playlistIndex selects the current item of playlist. pendingSeekMs is a position in ms
     * applied once the next load finishes.
     */
    private List<VideoFeedItem> playlist;
    private int playlistIndex;
    private int pendingSeekMs;

    /**
     * Returns false only when the Intent or its data URI is null. The URI is required even in
     * playlist mode, where videoPath comes from the item instead.
     */
    private boolean parseIntent(Intent intent) {
        if (intent == null) {
            return false;
        }

        Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }

        fromSource = intent.getStringExtra("from");

        // The default -1 and any non-positive key skip the lookup. A positive key reads the list
        // and then passes the same key to PlaylistUtils.remove.
        long playlistKey = intent.getLongExtra("playlist_key", -1);
        if (playlistKey > 0) {
            playlist = PlaylistUtils.getList(playlistKey);
            PlaylistUtils.remove(playlistKey);
        }
        // play_index defaults to 0. An index outside the list makes loadCurrentPlaylistItem return
        // early, leaving videoPath unset.
        playlistIndex = intent.getIntExtra("play_index", 0);
        if (playlist != null && !playlist.isEmpty()) {
            loadCurrentPlaylistItem();
        } else {
            Logger.info(TAG, "Host:" + uri.getHost() + " " + uri.getQueryParameter("v"));

            videoPath = uri.toString();
            Logger.info(TAG, "Video path;" + videoPath);
            videoTitle = intent.getStringExtra("title");
            videoDesc = intent.getStringExtra("description");

            boolean hasAppRecommend = intent.getBooleanExtra("has_app_recommend", false);
            String appPkgValue = intent.getStringExtra("app_pkg");
            // The recommendation is built only when the flag is set and the named package is not
            // installed.
            if (hasAppRecommend && !PackageUtils.isPackageInstalled(this, appPkgValue)) {
                appRecommend = new ExtraInfoData();
                appRecommend.action = new ExtraInfoData.Action();
                appRecommend.action.jump = new CommonIntentFactory.ActionData();
                appRecommend.action.jump.data = intent.getStringExtra("app_url");
                appRecommend.icon = intent.getStringExtra("app_icon");
                appRecommend.title = intent.getStringExtra("app_name");
                appRecommend.shortDesc = intent.getStringExtra("app_desc");
                appRecommend.showAdMark = intent.getBooleanExtra("show_ad_mark", false);
            }
            if (TextUtils.equals(fromSource, "userVideo")) {
                userId = intent.getIntExtra("userId", 0);
                userName = intent.getStringExtra("userName");
                avatarUrl = intent.getStringExtra("avatarUrl");
                videoCount = intent.getIntExtra("videoCount", 0);
            }
        }
        // Runs after both branches. For feed launches the video_id extra (default -1) therefore
        // replaces the id that loadCurrentPlaylistItem took from the item, until the next switch
        // reloads it.
        if (TextUtils.equals(fromSource, "videoFeed")) {
            labelName = intent.getStringExtra("labelName");
            videoId = intent.getIntExtra("video_id", -1);
        }

        return true;
    }

    /**
     * Copies the item at playlistIndex into the fields used for playback and display. A null list
     * or out-of-range index leaves the previous values. skipSecond 12 gives pendingSeekMs 12000,
     * which onLoaded seeks to.
     */
    private void loadCurrentPlaylistItem() {
        if (playlist == null || playlistIndex < 0 || playlistIndex >= playlist.size()) {
            return;
        }
        VideoFeedItem item = playlist.get(playlistIndex);
        videoPath = item.videoUrl;
        Logger.info(TAG, "Video path;" + videoPath);
        videoTitle = item.name;
        videoDesc = item.description;
        pendingSeekMs = item.skipSecond * 1000;
        videoId = item.id;
    }

    /**
     * False on the first item. For example, index 0 gives false and index 1 gives true.
     */
    private boolean hasPrevious() {
        return playlist != null && !playlist.isEmpty() && playlistIndex > 0;
    }

    /**
     * For a list of 3, index 1 gives true and index 2 gives false. The range checks keep
     * playlist.get(playlistIndex + 1) in bounds in the completion callback.
     */
    private boolean hasNext() {
        return playlist != null && !playlist.isEmpty() && playlistIndex >= 0 && playlistIndex < playlist.size() - 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On Flyme the fullscreen flag is set before super.onCreate and stays set, because
        // setFullscreenUi never toggles the flag on that system.
        if (SystemUtils.isFlyme()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_youtube_player_activity);

        boolean intentAvaliable = parseIntent(getIntent());
        if (!intentAvaliable) {
            finish();
            return;
        }

        // Without the YouTube app the URL is handed to an external opener, and the activity
        // finishes before any player or view setup.
        if (!PackageUtils.isPackageInstalled(this, "com.google.android.youtube")) {
            PackageUtils.openUrlQuietly(this, videoPath);
            finish();
            return;
        }

        // initPlayer runs before initViews, and initViews must run before the network listener,
        // because the network callbacks touch player, views and dialog fields. handleNetworkChange
        // runs right after register, so the first callback sees lastNetworkType null.
        reportVideoEvent("play_youtube");
        initPlayer();
        initViews();
        initNetworkListener();
        networkListener.register(this);
        networkListener.handleNetworkChange(this);
    }

    /**
     * Wires every player callback to the activity's shared flags, then sets the previous and next
     * controls from the current playlist position.
     */
    private void initPlayer() {
        player = (DuYouTubePlayer) findViewById(R.id.durec_youtube_player);
        player.setOnFullscreenClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only requests the change. The UI and the fullscreen field are updated later by
                // the FullscreenChangedListener.
                player.setFullscreen(!fullscreen);
                reportVideoEvent("play_fullscreen");
            }
        });
        player.setOnInitialResultListener(new BaseYouTubePlayerView.InitialResultListener() {
            @Override
            public void onResult(YouTubeInitializationResult result) {
                // On failure a named result is reported and shown in a toast, while a null result
                // is reported without detail. playerInitialized stays false so switchVideo
                // re-initializes.
                if (result != YouTubeInitializationResult.SUCCESS) {
                    String error = null;
                    if (result != null) {
                        error = result.name();
                        reportVideoDetails("play_youtube_fail", error);
                        String errorText = getString(R.string.durec_error_youtubeplayer, error);
                        ToastUtil.showToastText(errorText);
                    } else {
                        reportVideoEvent("play_youtube_fail");
                    }
                    playerInitialized = false;
                } else {
                    // Reapplies the current fullscreen state to the freshly initialized player.
                    player.setFullscreen(fullscreen);
                    playerInitialized = true;
                }
            }
        });
        player.setOnVideoLoadedListener(new BaseYouTubePlayerView.VideoLoadedListener() {
            @Override
            public void onLoaded() {
                reportLoadTime();
                videoLoaded = true;
                // Seeks only to a saved position inside the video. A pending 12000 with duration
                // 300000 seeks, then plays or pauses according to pausedByUser; a pending value
                // past the duration is left as is.
                if (pendingSeekMs > 0 && pendingSeekMs < player.getDurationMs()) {
                    player.seekTo(pendingSeekMs);
                    pendingSeekMs = 0;
                    if (!pausedByUser) {
                        player.play();
                    } else {
                        player.pause();
                    }
                }
            }
        });
        player.setOnVideoErrorListener(new BaseYouTubePlayerView.VideoErrorListener() {
            @Override
            public void onError(String error) {
                // Clearing videoLoaded makes the next play click or wifi reconnect initialize and
                // load again instead of calling play().
                videoLoaded = false;
                reportVideoDetails("play_youtube_fail", error);
                if (TextUtils.equals(fromSource, "videoFeed")) {
                    // Tagged "beginning" if the video never reached PLAYING, otherwise "middle".
                    reportVideoDetails("video_play_fail", (firstPlay ? "beginning" : "middle") + "_" + error);
                }
            }
        });
        player.setOnFullscreenChangedListener(new BaseYouTubePlayerView.FullscreenChangedListener() {
            @Override
            public void onChanged(boolean fullscreen) {
                Logger.info(TAG, "Fullscreen changed, fullscreen = " + fullscreen);
                // Resets the back counter so the two-step back in onBackPressed starts fresh after
                // each fullscreen change.
                backPressCount = 0;
                setFullscreenUi(fullscreen);
            }
        });
        player.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In fullscreen the back button goes through onBackPressed, which first leaves
                // fullscreen.
                if (fullscreen) {
                    onBackPressed();
                } else {
                    finish();
                }
            }
        });
        player.setOnPlayClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info(TAG, "Play button clicked, isPlaying:" + player.isVideoPlaying() + " videoLoaded:" + videoLoaded);
                // Once loaded, the button toggles play and pause and records pausedByUser. Before
                // a load it initializes with autoplay and starts loading, and sets needInitial so
                // onResume reloads after a pause.
                if (videoLoaded) {
                    if (player.isVideoPlaying()) {
                        pausedByUser = true;
                        pausePlayer();
                    } else {
                        pausedByUser = false;
                        player.play();
                    }
                } else {
                    player.setAutoPlay(true);
                    player.initialize();
                    startPlayback();
                    needInitial = true;
                    pausedByUser = false;
                }
            }
        });
        player.setOnPlayStateChangedListener(new PlayStateChangedListener() {
            @Override
            public void onStateChanged(PlayState state) {
                // Success events are sent only for the first PLAYING state.
                if (state == PlayState.PLAYING
                        && firstPlay) {
                    reportVideoEvent("play_youtube_suc");
                    if (TextUtils.equals(fromSource, "videoFeed")) {
                        reportVideoEvent("video_play_suc");
                    }
                    firstPlay = false;
                }
                // PLAYING opens a timing interval. PAUSED or STOP closes it, and the playStartTime
                // check stops a second close from adding time twice.
                if (state == PlayState.PLAYING) {
                    playStartTime = SystemClock.elapsedRealtime();
                } else if (state == PlayState.PAUSED
                        || state == PlayState.STOP) {
                    if (playStartTime != 0) {
                        watchedDuration += SystemClock.elapsedRealtime() - playStartTime;
                        playStartTime = 0;
                    }
                }
            }
        });
        player.setOnControllerVisibilityListener(new DuYouTubePlayer.ControllerVisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean isVisible) {
            }
        });
        player.setOnVideoCompletedListener(new BaseYouTubePlayerView.VideoCompletedListener() {
            @Override
            public void onCompleted() {
                if (TextUtils.equals(fromSource, "videoFeed")) {
                    reportVideoDetails("video_end", videoTitle + "_" + labelName);
                }
                // Only shows the auto-next prompt with the next item's name and image. The actual
                // switch arrives through the VideoSwitchListener.
                if (hasNext()) {
                    VideoFeedItem nextItem = playlist.get(playlistIndex + 1);
                    player.showAutoNext(nextItem.name, nextItem.imgUrl);
                    reportVideoEvent("next_auto_show");
                }
            }
        });
        player.setControllerState(hasPrevious(), hasNext());
        player.setOnVideoSwitchListener(new VideoSwitchListener() {
            @Override
            public void onVideoSwitch(boolean isNext, int source) {
                // Moves the index by one with no range check of its own; the controller is enabled
                // only from hasPrevious and hasNext. Sources 1 to 4 map to the four report events,
                // and any other source reports nothing.
                playlistIndex = isNext ? playlistIndex + 1 : playlistIndex - 1;
                switchVideo();
                if (source == 1) {
                    reportVideoEvent("video_play_previous");
                } else if (source == 2) {
                    reportVideoEvent("video_play_next");
                } else if (source == 3) {
                    reportVideoEvent("next_auto_click");
                } else if (source == 4) {
                    reportVideoEvent("next_auto_play");
                }
            }
        });
        player.setOnAutoNextCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportVideoEvent("next_auto_cancel");
            }
        });
    }

    /**
     * Closes the open watch interval and reports it before loadCurrentPlaylistItem. In this order
     * the duration goes out under the old video's title and id; reversed, it would be credited to
     * the new one.
     */
    private void switchVideo() {
        if (playStartTime != 0) {
            watchedDuration += SystemClock.elapsedRealtime() - playStartTime;
            playStartTime = 0;
        }
        reportPlayDuration();
        loadCurrentPlaylistItem();
        bindVideoInfo();
        player.setControllerState(hasPrevious(), hasNext());
        player.reset();
        player.setAutoPlay(true);
        // A player whose init failed, or was marked uninitialized by onPause, is released and
        // initialized again before loading.
        if (!playerInitialized) {
            stopPlayer();
            player.initialize();
        }
        startPlayback();
    }

    /**
     * Sends only for feed launches with time recorded. The per-video report is in seconds, so
     * 15500 ms is sent as 15. Zeroing the total stops onDestroy from sending it again after a
     * switch.
     */
    private void reportPlayDuration() {
        if (TextUtils.equals(fromSource, "videoFeed")
                && watchedDuration != 0) {
            ReportUtils.reportDuration("feed_details", "videoplay_duration", videoTitle + "_" + labelName, watchedDuration);
            if (videoId > 0) {
                FeedReporter.reportDuration(videoId, watchedDuration / 1000);
            }
            watchedDuration = 0;
        }
    }

    /**
     * Stamps the load start for reportLoadTime, then loads videoPath into the player.
     */
    private void startPlayback() {
        loadStartTime = SystemClock.elapsedRealtime();
        player.loadFromUrl(videoPath);
    }

    /**
     * Clearing the flag makes switchVideo re-initialize before its next load.
     */
    private void stopPlayer() {
        playerInitialized = false;
        player.release();
    }

    /**
     * Hides the description area and forces landscape in fullscreen, and shows it again in
     * portrait otherwise. Scene 2 is fullscreen and scene 1 is normal in adjustLayoutParams. The
     * field is stored last, after the UI has changed.
     */
    private void setFullscreenUi(boolean fullscreen) {
        if (fullscreen) {
            if (!SystemUtils.isFlyme()) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            contentScroll.setVisibility(View.GONE);
        } else {
            if (!SystemUtils.isFlyme()) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            contentScroll.setVisibility(View.VISIBLE);
        }

        adjustLayoutParams(fullscreen ? 2 : 1);
        this.fullscreen = fullscreen;
    }

    /**
     * The source check matches initUserCard, the only place the avatar and text views are found.
     * Without it those views would be null.
     */
    private void bindUserInfo() {
        if (!TextUtils.equals(fromSource, "userVideo")) return;
        int cornerRadius = getResources().getDimensionPixelSize(R.dimen.durec_avatar_corner);
        RecorderGlide.with(this)
                .load(avatarUrl)
                .placeholder(R.drawable.durec_live_default_icon_small)
                .error(R.drawable.durec_live_default_icon_small)
                .transform(new RoundedCornersTransform(this, cornerRadius))
                .into(avatarView);
        userNameView.setText(userName);
        userVideoCountView.setText(getString(R.string.durec_user_publish_total_video, "" + videoCount));
    }

    /**
     * Runs on each bindVideoInfo, including every playlist switch. The show event is reported
     * again each time, and the click listener is replaced.
     */
    private void bindAppRecommend() {
        if (appRecommend != null) {
            adCard.setVisibility(View.VISIBLE);
            ImageView iconView = (ImageView) findViewById(R.id.icon_view);
            TextView titleView = (TextView) findViewById(R.id.title_tv);
            TextView descView = (TextView) findViewById(R.id.desc_tv);
            View adMarkView = findViewById(R.id.ad_mark_view);

            titleView.setText(appRecommend.title);
            descView.setText(appRecommend.shortDesc);
            adMarkView.setVisibility(appRecommend.showAdMark ? View.VISIBLE : View.GONE);

            RecorderGlide.with(this)
                    .load(appRecommend.icon)
                    .placeholder(R.drawable.durec_local_video_placeholder)
                    .error(R.drawable.durec_local_video_placeholder)
                    .into(iconView);
            adCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appRecommend.action.jump.openDataWith("youtubeVideoPlayPage");
                    reportVideoDetails("play_app_click", appRecommend.title);
                }
            });

            reportVideoDetails("play_app_show", appRecommend.title);
        } else {
            adCard.setVisibility(View.GONE);
        }
    }

    /**
     * An empty title keeps the previous video's text. The description is also skipped when it is
     * the literal string "null".
     */
    private void bindVideoInfo() {
        if (!TextUtils.isEmpty(videoTitle)) {
            CharSequence title = parseHtml(videoTitle);
            titleView.setText(title);
        }
        if (!TextUtils.isEmpty(videoDesc) && !TextUtils.equals(videoDesc, "null")) {
            CharSequence desc = parseHtml(videoDesc);
            descView.setText(desc);
        }
        bindUserInfo();
        bindAppRecommend();
    }

    /**
     * Shows the user card only for "userVideo" launches. Clicking it finishes the activity.
     */
    private void initUserCard() {
        if (!TextUtils.equals(fromSource, "userVideo")) return;
        userCard = (CardView) findViewById(R.id.user_card);
        userCard.setVisibility(View.VISIBLE);
        userCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                if (TextUtils.equals(fromSource, "videoFeed")) {
                    reportVideoDetails("feed_user_click", "detail_" + userName);
                }
            }
        });
        avatarView = (ImageView) findViewById(R.id.user_avatar);
        userNameView = (TextView) findViewById(R.id.user_name);
        userVideoCountView = (TextView) findViewById(R.id.user_video_count);
    }

    /**
     * LinkMovementMethod makes links in the HTML-parsed title and description clickable.
     */
    private void initViews() {
        rootLayout = (LinearLayout) findViewById(R.id.durec_youtube_layout);

        titleView = (TextView) findViewById(R.id.youtube_video_title);
        titleView.setMovementMethod(new LinkMovementMethod());

        descView = (TextView) findViewById(R.id.youtube_video_desc);
        descView.setMovementMethod(new LinkMovementMethod());

        shareView = (ImageView) findViewById(R.id.youtube_video_share);
        adCard = (CardView) findViewById(R.id.durec_youtube_ad_card);
        contentScroll = (ScrollView) findViewById(R.id.durec_youtube_content);

        initUserCard();

        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share text is "title url", or just the URL when there is no title.
                String title = TextUtils.isEmpty(videoTitle) ? videoPath : videoTitle + " " + videoPath;
                MediaNavigator.shareText(YouTubePlayerActivity.this, title, new ShareListener() {
                    @Override
                    public void onShared(String action, String url, String pkgName) {
                        if (TextUtils.equals(fromSource, "videoFeed")) {
                            reportVideoDetails("feed_video_share", "detail_" + videoTitle + "_" + labelName + "_" + action);
                        } else {
                            reportVideoDetails("vid_banner_share", "detailpage_" + action);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });

                // The click event is reported right after the share sheet opens, whether or not
                // the user shares.
                if (TextUtils.equals(fromSource, "videoFeed")) {
                    reportVideoDetails("feed_video_share_click", "detail_" + videoTitle + "_" + labelName);
                } else {
                    reportVideoDetails("vid_banner_shareclick", "detailpage");
                }
            }
        });

        bindVideoInfo();
    }

    /**
     * Falls back to the raw string if HTML parsing throws.
     */
    private CharSequence parseHtml(String html) {
        try {
            return Html.fromHtml(html);
        } catch (Exception e) {
            return html;
        }
    }

    /**
     * Each callback acts on the transition from lastNetworkType and then stores the new type, so
     * the next callback sees the previous network. AppPrefs holds whether the mobile-data dialog
     * was answered and the answer: 1 for watch, 0 for cancel.
     */
    private void initNetworkListener() {
        networkListener = new NetworkChangeReceiver() {
            @Override
            protected void onMobileConnected() {
                // First network on entry is mobile. If the dialog was never answered it is shown.
                // Otherwise, if the last answer was watch and nothing is loaded, needInitial lets
                // onResume start loading; after a cancel nothing starts.
                if (lastNetworkType == null) {
                    Logger.info(TAG, "在移动网络下，进入该界面");
                    if (!AppPrefs.isMandatoryOnboardingDone()) {
                        Logger.info(TAG, "  之前没有弹出过移动网络对话框");
                        showMobileNetworkDialog(YouTubePlayerActivity.this);
                    } else {
                        Logger.info(TAG, "  之前弹出过移动对话框");
                        if (!videoLoaded) {
                            if (AppPrefs.getMandatoryCallbackCount() == 1) {
                                Logger.info(TAG, "  用户之前点击的观看：");
                                needInitial = true;
                            } else {
                                Logger.info(TAG, "  用户之前点击的取消,不做处理");
                            }
                        }
                    }
                } else if (lastNetworkType == 1 || lastNetworkType == -1) {
                    Logger.info(TAG, "wifi 切换到 mobile / 无效网络切换到mobile");
                    if (!AppPrefs.isMandatoryOnboardingDone()) {
                        Logger.info(TAG, "未展示过移动网络对话框");
                        if (videoLoaded) {
                            Logger.info(TAG, "视频已经加载,暂停");
                            pausePlayer();
                        } else {
                            stopPlayer();
                        }
                        Logger.info(TAG, "展示移动网络对话框");
                        showMobileNetworkDialog(YouTubePlayerActivity.this);
                        needInitial = false;
                    } else {
                        Logger.info(TAG, "展示过移动网络对话框");
                        int count = AppPrefs.getMandatoryCallbackCount();
                        if (count == 0) {
                            Logger.info(TAG, "  上次点击的是cancel");
                            ToastUtil.showToastRes(R.string.durec_use_mobile_network_prompt);
                            if (!videoLoaded) {
                                Logger.info(TAG, "  视频未加载成功,释放");
                                stopPlayer();
                            } else {
                                Logger.info(TAG, "  视频已加载,暂停player");
                                pausePlayer();
                            }
                            needInitial = false;
                        } else if (count == 1) {
                            Logger.info(TAG, "  上次点击的是观看");
                        }
                    }
                } else if (lastNetworkType == 4) {
                    Logger.info(TAG, "之前的网络和现在的都是移动网络");
                }
                lastNetworkType = 4;
            }

            @Override
            protected void onWifiConnected() {
                // The first wifi callback needs no action because onResume loads via needInitial.
                // Coming from mobile or no network, any open dialog is dismissed, autoplay follows
                // pausedByUser, and the video reloads if it was not loaded or resumes if it was.
                if (lastNetworkType == null) {
                    Logger.info(TAG, "第一次进入网络是wifi");
                } else if (lastNetworkType == -1 || lastNetworkType == 4) {
                    Logger.info(TAG, "mobile切wifi / 无效网络切换到wifi");
                    if (networkDialogShowing) {
                        networkDialog.dismiss();
                    }
                    if (pausedByUser) {
                        player.setAutoPlay(false);
                    } else {
                        player.setAutoPlay(true);
                    }
                    if (!videoLoaded) {
                        stopPlayer();
                        player.initialize();
                        startPlayback();
                    } else {
                        player.play();
                    }
                } else if (lastNetworkType == 1) {
                    Logger.info(TAG, "之前和当前的网络是wifi");
                }
                needInitial = true;
                lastNetworkType = 1;
            }

            @Override
            protected void onNetworkLost() {
                // Every case except a repeated loss shows the network error toast. Clearing
                // needInitial keeps onResume from reloading while offline.
                if (lastNetworkType == null) {
                    Logger.info(TAG, "无效网络进入该界面");
                    ToastUtil.showToastRes(R.string.durec_network_error);
                    reportVideoDetails("play_youtube_fail", "当前网络不可用");
                } else if (lastNetworkType == 4) {
                    Logger.info(TAG, "mobile切换到无效网络");
                    ToastUtil.showToastRes(R.string.durec_network_error);
                } else if (lastNetworkType == 1) {
                    Logger.info(TAG, "wifi切换的无效网络");
                    ToastUtil.showToastRes(R.string.durec_network_error);
                }
                lastNetworkType = -1;
                needInitial = false;
            }
        };
    }

    /**
     * The dialog's choice is saved through AppPrefs. Watch records 1 and marks the question
     * answered, and Cancel records 0 and marks it answered. A back or outside cancel records 0
     * without marking it answered, so the dialog appears again on the next mobile entry.
     */
    private void showMobileNetworkDialog(Context context) {
        networkDialogShowing = true;
        View customView = LayoutInflater.from(context).inflate(R.layout.durec_common_emoji_dialog_layout, null);
        TextView titleView = (TextView) customView.findViewById(R.id.emoji_title);
        titleView.setVisibility(View.GONE);
        TextView label = (TextView) customView.findViewById(R.id.emoji_message);
        ImageView iconView = (ImageView) customView.findViewById(R.id.emoji_icon);
        label.setText(R.string.durec_mobile_network_watch_video_prompt);
        iconView.setImageResource(R.drawable.durec_emoji_dialog_warn);

        networkDialog = new CustomDialog.CustomDialogBuilder(context)
                .setCustomView(customView)
                .setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AppPrefs.setMandatoryCallbackCount(0);
                        dialog.dismiss();
                        networkDialogShowing = false;
                        needInitial = false;
                    }
                })
                .setPositiveButton(R.string.durec_common_watch, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An unloaded video is initialized and loaded with autoplay, and
                        // needInitial makes onResume repeat this after a pause. A loaded video
                        // simply plays.
                        if (!videoLoaded) {
                            player.setAutoPlay(true);
                            player.initialize();
                            startPlayback();
                            needInitial = true;
                        } else {
                            player.play();
                        }
                        AppPrefs.setMandatoryCallbackCount(1);
                        AppPrefs.setMandatoryOnboardingDone(true);
                        dialog.dismiss();
                        networkDialogShowing = false;
                        reportVideoEvent("network_dialog_confirm");
                    }
                }).setNegativeButton(R.string.durec_common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        needInitial = false;
                        AppPrefs.setMandatoryCallbackCount(0);
                        AppPrefs.setMandatoryOnboardingDone(true);
                        dialog.dismiss();
                        networkDialogShowing = false;
                        reportVideoEvent("network_dialog_cancel");
                    }
                }).create();
        networkDialog.show();

        reportVideoEvent("network_dialog");
    }

    /**
     * Saves the current position into pendingSeekMs, so the loaded callback seeks back to it after
     * the player is rebuilt.
     */
    private void pausePlayer() {
        if (player != null) {
            player.pause();
            // remember the position so playback can resume from it
            pendingSeekMs = player.getCurrentTimeMs();
        }
    }

    @Override
    protected void onStart() {
        Logger.info(TAG, "Activity start");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Logger.info(TAG, "Activity resume:\nneedInitial:" + needInitial + " pausedByUser:" + pausedByUser +
                " isCompleted:" + player.isEnded());
        networkListener.setActive(true);
        // Rebuilds the player only when a load was wanted, the user did not pause, and the video
        // has not ended. The release-initialize-load sequence plus pendingSeekMs resumes from the
        // saved position.
        if (player != null && needInitial && !pausedByUser && !player.isEnded()) {
            player.setAutoPlay(true);
            stopPlayer();
            player.initialize();
            startPlayback();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        Logger.info(TAG, "Activity pause");
        // Network callbacks are turned off while paused. Both flags are cleared so the next resume
        // or switch treats the player as needing a full reload, and fullscreen is left so the
        // activity returns in portrait.
        networkListener.setActive(false);
        videoLoaded = false;
        playerInitialized = false;
        if (!player.isEnded()) {
            pausePlayer();
        }
        if (fullscreen) {
            player.setFullscreen(false);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        Logger.info(TAG, "Activity stop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.info(TAG, "Activity destroy");
        // Unregisters the receiver and sends any watch time not yet reported.
        if (networkListener != null) {
            networkListener.unregister(this);
        }
        reportPlayDuration();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In fullscreen the first back only exits fullscreen, and the second leaves the activity.
        // The counter also resets when fullscreen changes.
        if (backPressCount == 0 && fullscreen) {
            player.setFullscreen(false);
            backPressCount++;
        } else {
            super.onBackPressed();
            backPressCount = 0;
        }
    }

    /**
     * Scene 2 makes the root and player fill the screen. Scene 1 makes them full width and content
     * height, and also resets the description area, which is hidden in scene 2.
     */
    private void adjustLayoutParams(int scene) {
        FrameLayout.LayoutParams rootParams = (FrameLayout.LayoutParams) rootLayout.getLayoutParams();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) player.getLayoutParams();
        LinearLayout.LayoutParams contentLayoutParams = (LinearLayout.LayoutParams) contentScroll.getLayoutParams();
        if (scene == 2) {
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            rootParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            rootParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        } else if (scene == 1) {
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            rootParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            rootParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            contentLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            contentLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.info(TAG, "Configuration changed,orientation = " + newConfig.orientation);
    }

    /**
     * Sends the event under "video_details" with a null value.
     */
    private void reportVideoEvent(String type) {
        reportVideoDetails(type, null);
    }

    private void reportVideoDetails(String type, String value) {
        ReportUtils.reportKeyValue("video_details", type, value);
    }

    /**
     * Reported only for feed launches; the time runs from the last startPlayback to the loaded
     * callback.
     */
    private void reportLoadTime() {
        if (TextUtils.equals(fromSource, "videoFeed")) {
            ReportUtils.reportDuration("feed_details", "video_load_time", null, SystemClock.elapsedRealtime() - loadStartTime);
        }
    }

    @Override
    public String getPageName() {
        return "YouTube视频播放页";
    }
}
