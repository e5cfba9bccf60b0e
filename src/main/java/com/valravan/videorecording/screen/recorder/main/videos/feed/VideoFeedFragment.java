/*
 * Shows a paged, pull-to-refresh list of feed videos for one label, fetched through
 * VideoFeedManager.loadVideos twenty at a time. The fragment arguments set the label and the
 * behavior flag, initData starts page one, and a scroll listener asks for the next page when the
 * last visible row comes within four rows of the end. Every load result is merged into the shared
 * videos list, which backs FeedAdapter and is also what a tapped row hands on as its playlist. The
 * loading, hasMore and networkAvailable flags gate further page loads, and a connectivity
 * receiver, registered on attach and unregistered on detach, sets networkAvailable back to true.
 */
package com.valravan.videorecording.screen.recorder.main.videos.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.common.CommonIntentFactory;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.common.RoundedCornersTransform;
import com.valravan.videorecording.screen.recorder.main.videos.feed.ui.FeedEmptyView;
import com.valravan.videorecording.screen.recorder.main.videos.feed.ui.ScrollChildSwipeRefreshLayout;
import com.valravan.videorecording.screen.recorder.main.videos.youtube.PlaylistUtils;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.DuReTryView;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.valravan.videorecording.screenrecorder.base.activity.BaseFragment;
import com.valravan.videorecording.screenrecorder.module.share.ShareDialogHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;

public class VideoFeedFragment extends BaseFragment {
    private View rootView;
    private RecyclerView recyclerView;
    private FeedAdapter adapter;
    private FeedEmptyView emptyView;
    private ScrollChildSwipeRefreshLayout swipeRefreshLayout;
    private View loadingMoreView;
    private int labelId;
    private String labelName;
    private int behavior;
    /**
     * Page number of the latest page request, starting at 1; the scroll listener increments it
     * before loading, and onError steps it back after a failed load-more, so the next downward
     * scroll asks for the same page again.
     */
    private int page = 1;
    /**
     * Backing list for the adapter and the playlist stored in openVideo; loads remove duplicates
     * from it through VideoFeedItem.equals, which compares only id.
     */
    private ArrayList<VideoFeedItem> videos = new ArrayList<VideoFeedItem>();
    /**
     * True while the list holds fewer items than the total the server last reported; it is
     * recomputed after each successful load.
     */
    private boolean hasMore = true;
    /**
     * Set at the start of each loadFeed and cleared in both callbacks, so the scroll listener
     * never starts a page load while another is pending.
     */
    private boolean loading;
    /**
     * Cleared by a failed load and set again by a successful load or a connectivity broadcast;
     * while false, scrolling neither loads more nor shows the loading footer.
     */
    private boolean networkAvailable = true;
    private int itemWidth;
    private int itemHeight;

    /**
     * Corner radius in pixels for rounding user avatars in bind.
     */
    private int avatarCorner;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built and the first load started only once; later calls reuse the same
        // rootView together with its loaded data.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.durec_video_feed_fragment_layout, null);
            initViews();
            initData();
        }
        // A reused rootView can still be attached to the container of an earlier view creation,
        // and a view can have only one parent, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initViews() {
        avatarCorner = getResources().getDimensionPixelSize(R.dimen.durec_avatar_corner);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.video_feed_recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();
                int completedItem = layoutManager.findLastCompletelyVisibleItemPosition();
                // Prefetches when the last visible row is among the final four and the user
                // scrolls down; e.g. with 20 items, a last visible position of 16 or more triggers
                // the next page. The dy > 0 check limits this to downward scrolls.
                if (lastVisibleItem >= totalItemCount - 4 && dy > 0) {
                    // load next page
                    if (!loading && hasMore && networkAvailable) {
                        // The field is advanced before the request so that onError can step it
                        // back if this load fails.
                        page++;
                        loadFeed(page, false, true);
                        reportLoadMore();
                    }
                }
                // loading
                if (completedItem >= totalItemCount - 1 && hasMore && loading && networkAvailable) {
                    setLoadingVisibility(View.VISIBLE);
                } else {
                    setLoadingVisibility(View.GONE);
                }
            }
        });
        emptyView = (FeedEmptyView) rootView.findViewById(R.id.video_feed_empty_view);
        emptyView.setEmptyTip(R.string.durec_no_available_video);
        emptyView.setOnRetryClickListener(new DuReTryView.OnRefreshClickListener() {
            @Override
            public void onRefresh() {
                // Retry restarts from page one with an empty list, so the retried result replaces
                // any earlier data instead of merging with it.
                page = 1;
                videos.clear();
                loadFeed(page, false, false);
                reportLoadRetry();
            }
        });
        swipeRefreshLayout = (ScrollChildSwipeRefreshLayout) rootView.findViewById(R.id.video_feed_swipe_refresh_layout);
        swipeRefreshLayout.setScrollUpChild(recyclerView);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh loads page 1 without resetting the page field or the list; onLoaded puts
                // the fresh items at the front after removing any copies already held.
                loadFeed(1, true, false);
                reportRefresh();
            }
        });
        initSizes();
        loadingMoreView = rootView.findViewById(R.id.video_feed_loading_more_view);
        // The footer starts hidden and is shown only from the scroll listener.
        loadingMoreView.setVisibility(View.GONE);
    }

    /**
     * Touches the view only when the visibility really changes, because onScrolled calls this on
     * every scroll event.
     */
    private void setLoadingVisibility(int visibility) {
        if (loadingMoreView != null) {
            if (loadingMoreView.getVisibility() != visibility) {
                loadingMoreView.setVisibility(visibility);
            }
        }

    }

    private void initSizes() {
        int screenWidth = SystemUtils.getScreenWidth(getContext());
        itemWidth = screenWidth;
        // 16/9
        itemHeight = screenWidth * 9 / 16;

    }

    private void initData() {
        // Without arguments, labelId and behavior stay 0 and labelName stays null.
        Bundle args = getArguments();
        if (args != null) {
            labelId = args.getInt("id");
            labelName = args.getString("name");

            behavior = args.getInt("behavior");

        }
        // The empty view shows its loading state until the first result or error replaces it.
        emptyView.showLoading();
        loadFeed(page, false, false);
    }

    /**
     * Requests one page of 20 videos for labelId and merges it into videos; isRefresh puts the
     * page at the front, and any other load appends it. The page parameter shadows the field, so
     * the refresh path loads page 1 without changing the field.
     */
    private void loadFeed(int page, final boolean isRefresh, final boolean isLoadMore) {
        loading = true;
        // elapsedRealtime is monotonic, so the measured load time is not thrown off by wall-clock
        // changes.
        final long startTime = SystemClock.elapsedRealtime();
        VideoFeedManager.loadVideos(labelId, page, 20, new VideoFeedManager.VideoListCallback() {
            @Override
            public void onResponse() {
                long endTime = SystemClock.elapsedRealtime();
                long duration = (endTime - startTime);
                reportLoadTime(duration);
            }

            @Override
            public void onLoaded(ArrayList<VideoFeedItem> result, int total) {
                // Runs on the main thread, where VideoFeedManager posts it after parsing.
                swipeRefreshLayout.setRefreshing(false);
                Logger.info("VideoFeedFragment", "totalCount:" + total);
                if (result != null) {
                    // Removing incoming items first keeps each id once: equals matches on id, so
                    // an overlapping refreshed page moves those items to the front instead of
                    // duplicating them, and an appended page moves them to the end.
                    videos.removeAll(result);
                    if (isRefresh) {
                        videos.addAll(0, result);
                    } else if (isLoadMore) {
                        videos.addAll(result);
                    } else {
                        videos.addAll(result);
                    }
                }

                // The adapter is created on the first result, even a null or empty one, so the
                // list is attached before the empty state is shown.
                if (adapter == null) {

                    adapter = new FeedAdapter();
                    recyclerView.setAdapter(adapter);

                }
                // A null or empty result leaves videos unchanged, so the adapter needs no refresh.
                if (result != null && result.size() > 0) {
                    adapter.notifyDataSetChanged();
                }

                // E.g. 40 items held with a total of 45 leaves hasMore true; a response whose
                // success flag cannot be read reports a total of 0, which sets it false.
                VideoFeedFragment.this.hasMore = videos.size() < total;
                VideoFeedFragment.this.loading = false;
                networkAvailable = true;

                // The empty view either shows the no-video tip or hides itself so the list below
                // is visible.
                if (videos.size() == 0) {
                    emptyView.showEmpty();
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                reportLoadSuccess();
            }

            @Override
            public void onError(String error) {
                swipeRefreshLayout.setRefreshing(false);
                // With nothing loaded, the empty view switches to its retry state; otherwise the
                // list stays on screen and a toast reports the error.
                if (videos.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.showRetry();
                } else {
                    ToastUtil.showLongToastRes(R.string.durec_network_error);
                    if (isLoadMore) {
                        // Undoes the increment made by the scroll listener, so the failed page is
                        // requested again next time.
                        VideoFeedFragment.this.page--;
                    }
                }
                // Blocks scroll-triggered loads until a later load succeeds or a connectivity
                // broadcast reports a connection.
                networkAvailable = false;
                loading = false;
                reportLoadFail(error);
            }
        });
    }

    public void trackTagVisit() {
        reportTagVisit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration happens on attach and is paired with the unregister call in onDetach.
        registerNetworkReceiver(context);
    }

    public void registerNetworkReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, filter);
    }

    public void unregisterNetworkReceiver(Context context) {
        context.unregisterReceiver(networkReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterNetworkReceiver(getContext());
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only re-enables loading; losing the connection does not clear the flag, only a
            // failed load does.
            if (NetworkUtils.isNetworkConnected(context)) {
                VideoFeedFragment.this.networkAvailable = true;
            }
        }
    };



    /**
     * The report helpers send key/value events under the feed_details category, joining label,
     * video or user names with underscores; e.g. label 5 named News gives 5_News.
     */
    public void reportTagVisit() {
        ReportUtils.reportKeyValue("feed_details", "feed_tag_visit", labelId + "_" + labelName);
    }

    private void reportVideoClick(String videoName) {
        ReportUtils.reportKeyValue("feed_details", "feed_video_click", videoName + "_" + labelName + "_feed");
    }

    private void reportLoadMore() {
        ReportUtils.reportKeyValue("feed_details", "feed_loadmore", null);
    }

    private void reportRefresh() {
        ReportUtils.reportKeyValue("feed_details", "feed_refresh", null);
    }

    private void reportLoadSuccess() {
        ReportUtils.reportKeyValue("feed_details", "feed_load_suc", null);
    }

    private void reportLoadFail(String error) {
        ReportUtils.reportKeyValue("feed_details", "feed_load_fail", error);
    }

    private void reportLoadRetry() {
        ReportUtils.reportKeyValue("feed_details", "feed_load_retry", null);
    }

    private void reportVideoShow(String videoName) {
        ReportUtils.reportKeyValue("feed_details", "feed_video_show", videoName);
    }

    private void reportVideoShareClick(String videoName) {
        ReportUtils.reportKeyValue("feed_details", "feed_video_share_click", videoName);
    }

    private void reportVideoShare(String videoName) {
        ReportUtils.reportKeyValue("feed_details", "feed_video_share", videoName);
    }

    /**
     * The duration is in milliseconds, taken from the elapsedRealtime difference in loadFeed.
     */
    private void reportLoadTime(long time) {
        ReportUtils.reportDuration("feed_details", "list_load_time", null, time);
    }

    private void reportUserClick(String userName) {
        ReportUtils.reportKeyValue("feed_details", "feed_user_click", "video"+ "_" + userName);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Rebinds the rows when the page becomes visible, so bind, which reports shows only while
        // getUserVisibleHint is true, reports the rows now on screen.
        if (isVisibleToUser) {
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public String getPageName() {
        return "Featured Videos标签页";
    }

    /**
     * Holds one row's views; item is replaced on each bind and read by the click listeners set
     * once in the constructor, so the listeners always act on the row's current item.
     */
    private class FeedViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView name;
        private ImageView shareButton;

        private View userInfoLayout;
        private ImageView userImage;
        private TextView userName;

        private VideoFeedItem item;

        private FeedViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.video_feed_image);
            // Sizes the thumbnail to the full-width 16:9 box computed in initSizes before any
            // image is loaded.
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = itemWidth;
            layoutParams.height = itemHeight;
            imageView.setLayoutParams(layoutParams);

            userInfoLayout = itemView.findViewById(R.id.video_feed_user_info_layout);
            userInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows without user info ignore taps on the user area; otherwise the user page
                    // opens with this feed's label name.
                    if (item != null && item.userInfo != null) {
                        UserVideoActivity.start(getContext(), item.userInfo.id, item.userInfo.name, item.userInfo.avatarUrl, item.userInfo.videoCount, labelName);
                        reportUserClick(item.userInfo.name);
                    }
                }
            });
            userImage = (ImageView) itemView.findViewById(R.id.video_feed_user_image);
            userName = (TextView) itemView.findViewById(R.id.video_feed_user_name);

            name = (TextView) itemView.findViewById(R.id.video_feed_name);
            shareButton = (ImageView) itemView.findViewById(R.id.video_feed_share);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item != null) {
                        String appName = getString(R.string.app_name);
                        // The share text is filled with the video name, video URL, app name and a
                        // fixed link, in the order the string resource expects.
                        String text = getString(R.string.durec_feed_video_share_text, item.name, item.videoUrl, appName, "download.example/app");
                        MediaNavigator.shareImage(getContext(), text, new ShareDialogHelper.ShareListener() {
                            @Override
                            public void onShared(String type, String path, String packageName) {
                                // The share report key also names the chosen share type, which is
                                // known only once the share completes.
                                String key = "feed_" + item.name + "_" + labelName + "_" +type;
                                reportVideoShare(key);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        // The share click is reported as soon as the share sheet is requested,
                        // before the user picks a target or cancels.
                        FeedReporter.reportShare(item.id);
                        reportVideoShareClick("feed_" + item.name + "_" + labelName);
                    }
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item != null) {
                        openVideo(item);
                    }
                }
            });
        }

        public void bind(VideoFeedItem item) {
            this.item = item;
            // The same placeholder covers both the pending load and a failed one.
            RecorderGlide.with(getActivity())
                    .load(item.imgUrl)
                    .placeholder(R.drawable.durec_local_video_placeholder)
                    .error(R.drawable.durec_local_video_placeholder)
                    .into(imageView);
            name.setText(item.name);
            // Show events are reported only while the page is visible to the user;
            // setUserVisibleHint rebinds the rows when it becomes visible.
            if (getUserVisibleHint()) {
                FeedReporter.reportShow(item.id);
                reportVideoShow(item.name + "_" + labelName);
            }
            // The user row is made visible for items with user info and hidden for items without
            // it, so a recycled row never keeps the last item's user.
            if (item.userInfo != null) {
                userInfoLayout.setVisibility(View.VISIBLE);
                RecorderGlide.with(getActivity())
                        .load(item.userInfo.avatarUrl)
                        .transform(new RoundedCornersTransform(getContext(), avatarCorner))
                        .placeholder(R.drawable.durec_live_default_icon_small)
                        .error(R.drawable.durec_live_default_icon_small)
                        .into(userImage);
                userName.setText(item.userInfo.name);
            } else {
                userInfoLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Builds and starts the intent for a tapped row and reports the click.
         */
        private void openVideo(VideoFeedItem video) {
            if (video == null) {
                return;
            }
            FeedReporter.reportClick(video.id);

            CommonIntentFactory.ActionData actionData = new CommonIntentFactory.ActionData();

            actionData.data = video.videoUrl;
            // Behavior 1 opens the app's own player action with extra tracking fields; any other
            // value sends ACTION_VIEW to a fixed external package.
            if(behavior == 1){
                actionData.action = "com.screenshot.REC.screen.recorder.free.durecorder.VIEW_YOUTUBE_VIDEO";
            }else{
                actionData.action = Intent.ACTION_VIEW;
                actionData.packageName = "com.google.android.youtube";
            }

            Bundle extras = new Bundle();
            extras.putString("title", video.name);
            extras.putString("description", video.description);
            if(behavior == 1) {
                extras.putString("labelName",labelName);
                extras.putString("from","videoFeed");
                extras.putInt("video_id",video.id);
            }
            // The whole current list is stored through PlaylistUtils and passed by key, with this
            // row's adapter position as the start index, which matches because the adapter maps
            // positions directly onto videos.
            extras.putLong("playlist_key", PlaylistUtils.store(videos));
            extras.putInt("play_index", getAdapterPosition());
            actionData.extras = extras;
            actionData.startActivity(getContext());
            reportVideoClick(video.name);
        }
    }

    /**
     * Maps each adapter position directly onto the same index in videos, so its count and contents
     * change whenever loadFeed merges a page.
     */
    private class FeedAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.durec_video_feed_item_layout, parent, false);
            return new FeedViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            VideoFeedItem item = videos.get(position);
            // A null entry is not bound.
            if (item != null) {
                ((FeedViewHolder) viewHolder).bind(item);
            }
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }
    }
}
