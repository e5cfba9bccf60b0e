/*
 * Shows one streaming channel's header and its past live videos in a paged list, with a subscribe
 * button that follows the viewer's YouTube login. The ChannelInfo passed to start is the shared
 * state: subscription checks, channel config, donate info, subscribe results and local broadcasts
 * all write into it, then call refreshView to redraw both the toolbar button and ChannelInfoView.
 * Videos arrive ten per page from LiveHistoryLoader and are appended by onVideosLoaded to the list
 * the adapter reads. Scrolling near the end requests the next page. onCreate reads the extras
 * before building any view, and onDestroy cancels pending loader requests and unregisters the
 * receiver.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.FeatureFlags;
import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.valravan.videorecording.screen.recorder.main.common.SpaceItemDecoration;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.StateListener;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeStreamConfig;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.videos.feed.ui.FeedEmptyView;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.ChannelInfo;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.DonateInfo;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.valravan.videorecording.screen.recorder.main.videos.live.channel.donate.DonateWebActivity;
import com.valravan.videorecording.screen.recorder.main.videos.live.report.AnalyticsLogger;
import com.valravan.videorecording.screen.recorder.main.videos.live.detail.SubscribeManager;
import com.valravan.videorecording.screen.recorder.main.videos.live.detail.helper.SubscribeLimitHelper;
import com.valravan.videorecording.screen.recorder.main.videos.live.stats.LiveEvents;
import com.valravan.videorecording.screen.recorder.main.videos.live.feed.LiveVideoViewHolder;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.valravan.videorecording.screen.recorder.ui.DuReTryView;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles its own toolbar clicks (back and subscribe). All callbacks below touch views and
 * channelInfo, so they are expected on the UI thread.
 */
public class ChannelVideosActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Spinner shown in place of the subscribe button while a subscribe or unsubscribe request is
     * pending.
     */
    private ProgressBar subscribeLoading;
    private FrameLayout subscribeButtonLayout;
    private TextView titleView;
    private TextView subscribeButton;
    private ChannelInfoView channelInfoView;
    /**
     * Backing list for ChannelVideosAdapter. It is only grown by onVideosLoaded and only cleared
     * by the empty view's retry.
     */
    private final List<LiveVideoInfo> videos = new ArrayList<>();
    private FeedEmptyView emptyView;
    private ChannelVideosAdapter adapter;
    private RecyclerView recyclerView;
    private AppBarLayout appBarLayout;
    /**
     * Next page to request. It starts at 1 and advances only after a successful load, so a failed
     * page is requested again next time.
     */
    private int page = 1;
    // Fades the toolbar title and subscribe button in as the header collapses
    private AppBarLayout.OnOffsetChangedListener offsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
            int scrollRange = appBarLayout.getTotalScrollRange();
            // The offset runs from 0 (expanded) down to minus the scroll range (collapsed), so the
            // absolute value over the range gives 0 to 1. For example, a range of 300 and an
            // offset of -150 give an alpha of 0.5.
            float alpha = ((float) Math.abs(offset)) / ((float) scrollRange);
            titleView.setAlpha(alpha);
            subscribeButtonLayout.setAlpha(alpha);
        }
    };
    private ChannelInfo channelInfo;
    private String videoId;
    /**
     * True from toggleSubscribe until refreshView. While it is set, login broadcasts are ignored
     * so they cannot overwrite a pending result.
     */
    private boolean isSubscribing;
    private View loadingMoreView;
    /**
     * Listens on the local broadcast manager for YouTube login changes and for subscription
     * changes made elsewhere in the app.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_youtube_login".equals(action)) {
                if (isSubscribing) {
                    return;
                }
                // A successful login re-queries both the subscription state and the channel
                // config. Any other login result is handled below as logged out.
                if (intent.getBooleanExtra("extra_youtube_login", false)) {
                    checkSubscription();
                    loadChannelInfo();
                    return;
                }
                // Logged out: clearing isSelf makes updateSubscribeButton show the button again,
                // and it shows as not subscribed.
                channelInfo.isSelf = false;
                channelInfo.subscribeState = false;
                updateSubscribeButton();
                channelInfoView.updateSubscribeState(channelInfo);
            } else if (TextUtils.equals(action, "action_subscribe_state_change")) {
                boolean subscribeState = intent.getBooleanExtra("extra_subscribe_state", false);
                String channelId = intent.getStringExtra("extra_channel_id");
                // Broadcasts for other channels are ignored.
                if (!TextUtils.equals(channelId, channelInfo.channelId)) {
                    return;
                }
                if (subscribeState) {
                    // The count moves only when the local state actually flips. A broadcast that
                    // agrees with the current state, for example after this screen's own subscribe
                    // already added one, leaves the count unchanged.
                    if (!channelInfo.subscribeState) {
                        channelInfo.subscribeCount = channelInfo.subscribeCount + 1;
                    }
                    updateSubscribeState(true, false);
                    return;
                }
                if (channelInfo.subscribeState) {
                    channelInfo.subscribeCount = channelInfo.subscribeCount - 1;
                }
                // This sets subscribeState to false.
                setUnsubscribed(true);
            }
        }
    };
    /**
     * Set before each page request and cleared in onVideosLoaded, so scrolling cannot start a
     * second request while one is pending.
     */
    private boolean isLoading;
    /**
     * On success the donate info is stored on channelInfo, where openDonatePage reads its url.
     * Errors are only logged.
     */
    private DonateInfoLoader.DonateInfoCallback donateInfoCallback = new DonateInfoLoader.DonateInfoCallback() {
        @Override
        public void onSuccess(DonateInfo info) {
            channelInfo.donateInfo = info;
            channelInfoView.updateDonateButton(info);
        }

        @Override
        public void onError(VolleyError s) {
            Logger.info("chvia", "get donate info error " + s);
        }
    };

    /**
     * The channel extra is added only when non-null. Without it, readExtras fails and the activity
     * finishes right after creation.
     */
    public static void start(Context context, ChannelInfo channelInfo, String videoId) {
        Intent intent = new Intent(context, ChannelVideosActivity.class);
        if (channelInfo != null) {
            intent.putExtra("channel_info", channelInfo);
        }
        intent.putExtra("video_id", videoId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // translucent status bar
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        super.onCreate(savedInstanceState);
        // Returns before setContentView, so no view fields are set. onDestroy's null check on
        // appBarLayout covers this path.
        if (!readExtras()) {
            finish();
            return;
        }
        setContentView(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_channel_videos_activity);
        initHeader();
        initViews();
        startLoading();
        registerLoginReceiver();
    }

    private boolean readExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        channelInfo = (ChannelInfo) intent.getParcelableExtra("channel_info");
        if (channelInfo == null) {
            return false;
        }
        videoId = intent.getStringExtra("video_id");
        // Debug builds log the received channel.
        if (FeatureFlags.DEBUG) {
            Logger.info("chvia", "mChannelInfo:" + channelInfo);
        }
        return true;
    }

    private void initHeader() {
        titleView = (TextView) findViewById(R.id.durec_title);
        titleView.setText(channelInfo.channelName);
        findViewById(R.id.durec_back).setOnClickListener(this);
        subscribeButton = (TextView) findViewById(R.id.durec_subscribe_btn);
        subscribeButton.setOnClickListener(this);
        subscribeButtonLayout = (FrameLayout) findViewById(R.id.durec_subscribe_btn_layout);
        subscribeLoading = (ProgressBar) findViewById(R.id.durec_subscribe_loading);
    }

    /**
     * Sets up the empty/retry view, the list and its scroll paging, the channel header and the app
     * bar listener, then starts the subscription and config queries.
     */
    private void initViews() {
        loadingMoreView = findViewById(R.id.channel_feed_loading_more_view);
        loadingMoreView.setVisibility(View.GONE);
        emptyView = (FeedEmptyView) findViewById(R.id.channel_feed_empty_view);
        emptyView.setEmptyTip(R.string.durec_no_live);
        emptyView.setRetryMsg(getString(R.string.durec_fail_to_load));
        emptyView.setOnRetryClickListener(new DuReTryView.OnRefreshClickListener() {
            @Override
            public void onRefresh() {
                // Retry restarts from page one with an empty list and also refreshes the subscribe
                // state, because the first attempt may have failed for both.
                refreshSubscribeInfo();
                emptyView.showLoading();
                page = 1;
                videos.clear();
                loadVideos();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.channel_feed_recycle_view);
        recyclerView.addItemDecoration(new SpaceItemDecoration(this));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A zero change duration keeps rebinding after notifyDataSetChanged from animating.
        recyclerView.getItemAnimator().setChangeDuration(0L);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                int itemCount = layoutManager.getItemCount();
                int completelyLastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                boolean networkAvailable = NetworkUtils.isNetworkConnected(ChannelVideosActivity.this);
                // load the next page when scrolling down near the end of the list
                boolean needCheckLoadMore = lastVisibleItemPosition >= itemCount - 4 && dy > 0;
                if (needCheckLoadMore && !isLoading && networkAvailable) {
                    loadVideos();
                }
                // The footer spinner is shown (0 is View.VISIBLE) only when the last item is fully
                // visible, a load is in progress and the network is up. Otherwise it is hidden (8
                // is View.GONE), with a toast if the network is missing.
                if (completelyLastVisibleItemPosition <= 0 || completelyLastVisibleItemPosition < itemCount - 1) {
                    setLoadingMoreVisibility(8);
                } else if (isLoading && networkAvailable) {
                    setLoadingMoreVisibility(0);
                } else {
                    setLoadingMoreVisibility(8);
                    if (!networkAvailable) {
                        ToastUtil.showToastRes(R.string.durec_network_error);
                    }
                }
                // let the app bar collapse only while the list is at its top
                if (layoutManager.findFirstVisibleItemPosition() == 0) {
                    if (!recyclerView.isNestedScrollingEnabled()) {
                        recyclerView.setNestedScrollingEnabled(true);
                    }
                } else if (recyclerView.isNestedScrollingEnabled()) {
                    recyclerView.setNestedScrollingEnabled(false);
                }
            }
        });
        adapter = new ChannelVideosAdapter();
        recyclerView.setAdapter(adapter);
        channelInfoView = (ChannelInfoView) findViewById(R.id.channel_info);
        channelInfoView.setChannelInfo(channelInfo);
        channelInfoView.setOnButtonClickListener(new ChannelInfoView.ButtonClickListener() {
            @Override
            public void onSubscribeClick() {
                handleSubscribeClick();
            }

            @Override
            public void onDonateClick() {
                openDonatePage();
            }
        });
        appBarLayout = (AppBarLayout) findViewById(R.id.channel_video_appbarLayout);
        appBarLayout.addOnOffsetChangedListener(offsetChangedListener);
        refreshSubscribeInfo();
    }

    /**
     * Skips the call when the visibility is already the requested value. Takes View visibility
     * constants.
     */
    private void setLoadingMoreVisibility(int visibility) {
        if (loadingMoreView != null && loadingMoreView.getVisibility() != visibility) {
            loadingMoreView.setVisibility(visibility);
        }
    }

    /**
     * First load: the empty view shows its loading state until onVideosLoaded replaces it with the
     * list, an empty tip or a retry prompt.
     */
    private void startLoading() {
        emptyView.setVisibility(View.VISIBLE);
        emptyView.showLoading();
        loadVideos();
    }

    private void loadVideos() {
        isLoading = true;
        // Requests ten items per page for this channel.
        LiveHistoryLoader.loadLiveHistory(page, 10, channelInfo.channelId, new LiveHistoryLoader.LiveHistoryCallback() {
            @Override
            public void onLoaded(List<LiveVideoInfo> videoInfos) {
                // The page number advances before the result is merged, so the next scroll asks
                // for the following page.
                page = page + 1;
                onVideosLoaded(false, videoInfos);
            }

            @Override
            public void onError(VolleyError error) {
                // A failed page passes no items and marks the result as an error.
                onVideosLoaded(true, null);
            }
        });
    }

    /**
     * Merges a page into the list and picks what to show: the list, an empty tip, or a retry
     * prompt when nothing has loaded and the request failed. A failure with items already shown
     * only toasts.
     */
    private void onVideosLoaded(boolean error, List<LiveVideoInfo> videoInfos) {
        isLoading = false;
        if (!(videoInfos == null || videoInfos.isEmpty())) {
            // Items equal to incoming ones under LiveVideoInfo.equals are removed first, so
            // re-fetched entries move to the end instead of appearing twice.
            videos.removeAll(videoInfos);
            videos.addAll(videoInfos);
            adapter.notifyDataSetChanged();
        }
        if (videos.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            if (error) {
                emptyView.showRetry();
            } else {
                emptyView.showEmpty();
            }
        } else {
            emptyView.setVisibility(View.GONE);
            if (error) {
                ToastUtil.showToastRes(R.string.durec_network_error);
            }
        }
        ChannelInfoView infoView = channelInfoView;
        // The channel header is hidden after any failed page, even when earlier pages are still
        // listed, and shown after any success.
        int visibility = error ? 8 : 0;
        infoView.setVisibility(visibility);
        // Whatever the result, the footer spinner is hidden once a page request ends.
        setLoadingMoreVisibility(8);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.durec_back:
                onBackPressed();
                return;
            case R.id.durec_subscribe_btn:
                handleSubscribeClick();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels pending history and donate requests so their callbacks do not reach this
        // finished screen.
        super.onDestroy();
        if (appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(offsetChangedListener);
        }
        LiveHistoryLoader.cancelRequests();
        DonateInfoLoader.cancelRequests();
        unregisterLoginReceiver();
    }

    private void registerLoginReceiver() {
        IntentFilter filter = new IntentFilter("action_youtube_login");
        filter.addAction("action_subscribe_state_change");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    private void unregisterLoginReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Runs the two independent queries that feed the subscribe button: the subscription state and
     * the channel config.
     */
    private void refreshSubscribeInfo() {
        checkSubscription();
        loadChannelInfo();
    }

    private boolean isYoutubeLoggedIn() {
        return YouTubeLoginManager.getInstance(this).isLoggedIn();
    }

    /**
     * Shared by the toolbar button and the header's subscribe button. With no network, only a
     * failure toast matching the current state is shown. Logged in, the state toggles at once.
     * Otherwise login runs first.
     */
    private void handleSubscribeClick() {
        if (NetworkUtils.isNetworkConnected(DuRecorderApplication.getAppContext())) {
            YouTubeLoginManager loginManager = YouTubeLoginManager.getInstance(getApplicationContext());
            if (loginManager.isLoggedIn()) {
                toggleSubscribe();
                return;
            } else {
                loginManager.login(new StateListener() {
                    @Override
                    public void onStart() {
                        // The login listener's start callback goes straight into the subscribe
                        // toggle.
                        toggleSubscribe();
                    }

                    @Override
                    public void onProgress(int code) {
                        Logger.info("chvia", "添加删除订阅失败，登录失败");
                        if (code == 1001 || code == 1005) {
                            ToastUtil.showLongToastRes(R.string.durec_need_log_in_to_subscribe);
                        }
                        if (channelInfo.subscribeState) {
                            LiveEvents.trackUnsubscribeFail();
                        } else {
                            LiveEvents.trackSubscribeFail();
                        }
                    }
                });
                return;
            }
        }
        if (channelInfo.subscribeState) {
            ToastUtil.showLongToastRes(R.string.durec_fail_to_cancel_subscribe);
        } else {
            ToastUtil.showLongToastRes(R.string.durec_fail_to_subscribe);
        }
    }

    /**
     * The button turns INVISIBLE rather than GONE, so the layout keeps its size while the spinner
     * shows.
     */
    private void showSubscribeLoading(boolean visible) {
        subscribeLoading.setVisibility(visible ? View.VISIBLE : View.GONE);
        subscribeButton.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Locks the button and shows the spinner. Every outcome below ends in refreshView, which
     * clears isSubscribing and unlocks the button again.
     */
    private void toggleSubscribe() {
        isSubscribing = true;
        subscribeButton.setEnabled(false);
        showSubscribeLoading(true);
        if (channelInfo.subscribeState) {
            SubscribeManager.unsubscribe(channelInfo.channelId, new SubscribeManager.SubscribeCallback() {
                @Override
                public void onSuccess(String msg) {
                    // The local count is adjusted by hand instead of being reloaded.
                    channelInfo.subscribeCount = channelInfo.subscribeCount - 1;
                    setUnsubscribed(true);
                    ToastUtil.showLongToastRes(R.string.durec_cancel_to_subscription_youtuber);
                    LiveEvents.trackUnsubscribeSuccess();
                    EventReporter.reportStreamerVideoListSubscribeSuccess(videoId, channelInfo.channelId, channelInfo.isOwner(), false);
                }

                @Override
                public void onFailure(boolean fatal) {
                    // Failure keeps the subscribed state (passing false leaves subscribeState
                    // true).
                    setUnsubscribed(false);
                    ToastUtil.showLongToastRes(R.string.durec_fail_to_cancel_subscribe);
                    LiveEvents.trackUnsubscribeFail();
                }
            });
            // Click tracking fires as soon as the request is issued, before its result is known.
            LiveEvents.trackUnsubscribe("streamer");
            EventReporter.clickStreamerVideoListState(false);
        } else if (SubscribeLimitHelper.checkLimit(this, channelInfo.channelId)) {
            SubscribeManager.subscribe(channelInfo.channelId, new SubscribeManager.SubscribeCallback() {
                @Override
                public void onSuccess(String msg) {
                    channelInfo.subscribeCount = channelInfo.subscribeCount + 1;
                    updateSubscribeState(true, false);
                    ToastUtil.showLongToastRes(R.string.durec_success_to_subscribed_youtuber);
                    LiveEvents.trackSubscribeSuccess();
                    LiveEvents.trackSubscribeSuccessNew(null, channelInfo.channelId, "streamer", channelInfo.isOwner());
                    AnalyticsLogger.logClick("0", channelInfo.channelId);
                    EventReporter.reportStreamerVideoListSubscribeSuccess(videoId, channelInfo.channelId, channelInfo.isOwner(), true);
                }

                @Override
                public void onFailure(boolean fatal) {
                    // On failure the fatal flag goes into isSelf, so a fatal failure hides the
                    // subscribe button layout.
                    updateSubscribeState(false, fatal);
                    ToastUtil.showLongToastRes(R.string.durec_fail_to_subscribe);
                    LiveEvents.trackSubscribeFail();
                }
            });
            LiveEvents.trackSubscribe("streamer");
            EventReporter.clickStreamerVideoListState(true);
        } else {
            // When the limit check fails, no request is sent. The button just returns to
            // unsubscribed with the current isSelf.
            updateSubscribeState(false, channelInfo.isSelf);
        }
    }

    /**
     * Both flags are written before refreshView, which redraws from them.
     */
    private void updateSubscribeState(boolean subscribed, boolean isSelf) {
        channelInfo.subscribeState = subscribed;
        channelInfo.isSelf = isSelf;
        refreshView();
    }

    private void setUnsubscribed(boolean unsubscribed) {
        channelInfo.subscribeState = !unsubscribed;
        refreshView();
    }

    /**
     * Clears the in-flight flag first, then redraws the toolbar button and the header from
     * channelInfo.
     */
    private void refreshView() {
        isSubscribing = false;
        updateSubscribeButton();
        channelInfoView.updateSubscribeState(channelInfo);
    }

    private void checkSubscription() {
        SubscribeManager.checkSubscription(channelInfo.channelId, new SubscribeManager.SubscriptionCheckCallback() {
            @Override
            public void onResult(boolean subscribed) {
                // A server result of subscribed counts only while the viewer is logged in to
                // YouTube.
                channelInfo.subscribeState = isYoutubeLoggedIn() && subscribed;
                refreshView();
                // Donate info is loaded only after a successful subscription check.
                loadDonateInfo();
            }

            @Override
            public void onError() {
                channelInfo.subscribeState = false;
                // On error isSelf is set, so updateSubscribeButton hides the subscribe layout.
                channelInfo.isSelf = true;
                refreshView();
            }
        });
    }

    private void loadChannelInfo() {
        // When LiveSettings has video sending turned off, the subscribe control is marked hidden
        // and no config is fetched.
        if (!LiveSettings.getInstance().isVideoSendEnabled()) {
            channelInfo.subscribeHide = true;
            refreshView();
            return;
        }
        // The stream config is fetched off the UI thread. The result is applied back on the UI
        // thread, so channelInfo and views change only there. A null result changes nothing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final YouTubeStreamConfig.StreamOptions options = YouTubeStreamConfig.getStreamConfig(channelInfo.channelId);
                if (options != null) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Login is checked again here because it may have changed while the
                            // config was loading.
                            if (!isYoutubeLoggedIn()) {
                                channelInfo.subscribeState = false;
                            }
                            channelInfo.subscribeHide = options.enabled;
                            channelInfo.subscribeCount = options.startDelayMillis;
                            refreshView();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Draws the toolbar button from channelInfo. For isSelf the whole layout becomes INVISIBLE and
     * the rest is skipped. Otherwise the spinner is hidden and the icon, background, text and
     * spinner tint follow subscribeState.
     */
    private void updateSubscribeButton() {
        if (channelInfo != null) {
            ChannelInfo info = channelInfo;
            subscribeButton.setEnabled(true);
            if (info.isSelf) {
                subscribeButtonLayout.setVisibility(View.INVISIBLE);
                return;
            }
            showSubscribeLoading(false);
            subscribeButton.setVisibility(View.VISIBLE);
            subscribeButton.setEnabled(true);
            if (info.subscribeState) {
                subscribeButton.setCompoundDrawablesWithIntrinsicBounds(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_live_detail_subscribe_del_icon, 0, 0, 0);
                subscribeButtonLayout.setBackgroundResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_live_detail_subscribed_btn_bg);
                subscribeButton.setText(R.string.durec_common_subscribed);
                // -1 is opaque white as an ARGB int.
                subscribeButton.setTextColor(-1);
                subscribeLoading.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.text_light_gray), PorterDuff.Mode.SRC_IN);
                return;
            }
            subscribeButton.setCompoundDrawablesWithIntrinsicBounds(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_live_detail_subscribe_add_icon, 0, 0, 0);
            subscribeButtonLayout.setBackgroundResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_live_detail_subscribe_btn_bg);
            subscribeButton.setText(R.string.durec_common_subscribe);
            subscribeButton.setTextColor(-33260);
            subscribeLoading.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.durec_white), PorterDuff.Mode.SRC_IN);
        }
    }

    private void openDonatePage() {
        // Reads the url from the donate info that donateInfoCallback stored on channelInfo.
        DonateWebActivity.start(this, channelInfo.donateInfo.url, channelInfo.channelName, "打赏主播页");
        LiveEvents.trackDonateWatchClick("streamer");
    }

    private void loadDonateInfo() {
        DonateInfoLoader.loadDonateInfo(channelInfo.channelId, donateInfoCallback);
    }

    /**
     * Returns this screen's fixed alias string for BaseActivity.
     */
    @Override
    public String getActivityAlias() {
        return "主播历史直播页";
    }

    /**
     * Reads the activity's videos list directly, so each change to that list must be followed by a
     * notify call, as onVideosLoaded does.
     */
    class ChannelVideosAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is a shared live-video holder with its avatar turned off and click source
            // 0.
            return LiveVideoViewHolder.create(parent).setAvatarEnabled(false).setClickSource(0);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((LiveVideoViewHolder) holder).bind(videos.get(position), position);
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }
    }
}
