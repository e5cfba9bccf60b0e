/*
 * Shows the live video feed: a horizontal category row above a paged video list, with
 * pull-to-refresh, scroll-triggered paging, a retry/empty view and usage tracking. Every load goes
 * through loadData, whose three flags choose between a full reload and a videos-only load for the
 * current category. A full reload fetches categories, sorts them, picks the first and then loads
 * its videos. Results land in onVideosLoaded, which rewrites or appends to feedItems (the list
 * LiveFeedAdapter displays), refreshes adapters and swaps the list with the empty view. resumeTime
 * times how long a category is watched.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.common.SpaceItemDecoration;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.live.YoutubeTargetFilter;
import com.valravan.videorecording.screen.recorder.main.videos.feed.ui.FeedEmptyView;
import com.valravan.videorecording.screen.recorder.main.videos.feed.ui.ScrollChildSwipeRefreshLayout;
import com.valravan.videorecording.screen.recorder.main.videos.live.adapter.CategoryAdapter;
import com.valravan.videorecording.screen.recorder.main.videos.live.adapter.LiveFeedAdapter;
import com.valravan.videorecording.screen.recorder.main.videos.live.adapter.SimpleTypedItem;
import com.valravan.videorecording.screen.recorder.main.videos.live.adapter.TypedItem;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.CategoryItem;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.LiveBannerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.valravan.videorecording.screen.recorder.main.videos.live.stats.LiveEvents;
import com.valravan.videorecording.screen.recorder.ui.DuReTryView;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.valravan.videorecording.screenrecorder.base.activity.BaseFragment;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LiveVideoFragment extends BaseFragment {
    private View rootView;
    private RecyclerView videoRecyclerView;
    private RecyclerView categoryRecyclerView;
    private FeedEmptyView emptyView;
    private View loadingMoreView;
    private ScrollChildSwipeRefreshLayout swipeRefreshLayout;
    private LiveFeedAdapter videoAdapter;
    private CategoryAdapter categoryAdapter;
    /**
     * Set when loadData starts and cleared on success or failure; the scroll listener reads it so
     * that one page is not requested twice while a load is pending.
     */
    private boolean isLoading;
    private String categoryName;
    private String categoryMark;
    /**
     * LiveFeedAdapter is constructed over this same list, so the adapter shows whatever is cleared
     * or added here.
     */
    private ArrayList<TypedItem> feedItems = new ArrayList<>();
    private ArrayList<CategoryItem> categories = new ArrayList<>();
    private boolean isFirstLoad = true;
    /**
     * Written by the connectivity receiver, the scroll listener and load outcomes; a failed load
     * forces it false until the next success or broadcast.
     */
    private boolean networkAvailable = true;
    /**
     * 1-based page of the current category; it is incremented before a load-more request and
     * decremented again if that request fails.
     */
    private int pageNumber = 1;
    /**
     * Stays -1 until categories first load; retry and the duration reports test it to tell whether
     * any category has been chosen.
     */
    private int categoryId = -1;
    /**
     * Start time of the current watch interval in ms, or -1 when no interval is running;
     * reportWatchDuration ignores values <= 0.
     */
    private long resumeTime = -1;
    /**
     * Set only at the start of a full reload and reset to -1 once refreshAdapters reports it, so
     * only full reloads are timed.
     */
    private long loadStartTime = -1;

    /**
     * Keeps networkAvailable in step with connectivity broadcasts so the scroll handler knows
     * whether another page can be requested.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtils.isNetworkAvailable(context, true)) {
                networkAvailable = true;
                Logger.info("lvideeftgo", "net avaialble...");
            } else {
                networkAvailable = false;
                Logger.info("lvideeftgo", "net not avaialble...");
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so views are built and the first page
        // is loaded once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.durec_live_video_fragment, null);
            initViews();
            loadFirstPage();
        }
        // A cached root may still be attached to its previous container; detaching it lets the
        // framework attach it again without a child-already-has-a-parent error.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Timing starts here only if the page is visible to the user; onPageShown starts it when a
        // hidden page becomes visible.
        if (getUserVisibleHint()) {
            resumeTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onPageShown() {
        super.onPageShown();
        resumeTime = System.currentTimeMillis();
    }

    @Override
    protected void onPageHidden() {
        super.onPageHidden();
        // Nothing is reported before a category exists. Resetting resumeTime afterwards stops
        // onStop from reporting the same interval a second time.
        if (categoryId > 0) {
            reportWatchDuration();
            resumeTime = -1;
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a visible page has a running timer, so only a visible page reports on stop.
        if (getUserVisibleHint() && categoryId > 0) {
            reportWatchDuration();
            resumeTime = -1;
        }
    }

    /**
     * Reports the time since resumeTime twice: in milliseconds under a language_categoryId key,
     * and in whole seconds by integer division. For example, 90500 ms is sent as 90500 and as 90.
     */
    private void reportWatchDuration() {
        if (resumeTime <= 0) {
            return;
        }
        String param = getContext().getResources().getString(R.string.durec_current_language) + "_" + categoryId;
        LiveEvents.trackFeedDuration(System.currentTimeMillis() - resumeTime, param);
        EventReporter.reportLiveFeedDuration((System.currentTimeMillis() - resumeTime) / 1000);
    }

    private void initViews() {
        loadingMoreView = rootView.findViewById(R.id.live_video_loading_more_view);
        loadingMoreView.setVisibility(View.GONE);
        emptyView = rootView.findViewById(R.id.live_video_empty_view);
        emptyView.setEmptyTip(R.string.durec_no_live);
        emptyView.setRetryMsg(getContext().getResources().getString(R.string.durec_fail_to_load));
        emptyView.setOnRetryClickListener(new DuReTryView.OnRefreshClickListener() {
            @Override
            public void onRefresh() {
                // Retry shows the loading state and restarts from page 1.
                setViewState(5);
                pageNumber = 1;
                boolean hasCategory = true;
                // If no category was ever chosen, the whole feed is cleared and categories are
                // fetched again. Otherwise only the current category's videos are reloaded,
                // through the categoryChanged path.
                if (categoryId < 0) {
                    int startIndex = 0;
                    int removeTotal = feedItems.size();
                    feedItems.clear();
                    notifyItemsRemoved(startIndex, removeTotal);
                    hasCategory = false;
                }
                Logger.info("lvideeftgo", "onRetryClick.......");
                LiveEvents.trackFeedRetry();
                // With hasCategory false all three flags are false, which is loadData's
                // full-reload path.
                loadData(false, false, hasCategory);
            }
        });

        categoryRecyclerView = rootView.findViewById(R.id.durec_live_video_category_recycle_view);
        categoryRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Category chips use this package's SpaceItemDecoration with an argument of 20, not the
        // common one the video list gets in refreshAdapters.
        com.valravan.videorecording.screen.recorder.main.videos.live.SpaceItemDecoration itemDecoration =
                new com.valravan.videorecording.screen.recorder.main.videos.live.SpaceItemDecoration(20);
        categoryRecyclerView.addItemDecoration(itemDecoration);

        videoRecyclerView = rootView.findViewById(R.id.durec_live_video_recycle_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        videoRecyclerView.setLayoutManager(linearLayoutManager);
        videoRecyclerView.getItemAnimator().setChangeDuration(0);
        videoRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A load-more starts once the last visible position is within 4 of the end while
                // scrolling down. Example: with 10 items, reaching position 6 (10 - 4) requests
                // the next page.
                final int preRequest = 4;
                final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();
                int lastCompleteVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                if (lastVisiblePosition >= totalItemCount - preRequest && dy > 0) {
                    // Connectivity is checked again here instead of relying on the receiver's last
                    // value.
                    networkAvailable = NetworkUtils.isNetworkAvailable(getContext(), true);
                    // isLoading stops a fast scroll from requesting several pages. pageNumber is
                    // bumped first and rolled back in onRefreshFinished if the request fails.
                    if (!isLoading && networkAvailable) {
                        pageNumber++;
                        LiveEvents.trackFeedLoadMore();
                        Logger.info("lvideeftgo", "loading more....");
                        loadData(false, true, false);
                    }
                }
                // When the last item is fully on screen, the footer spinner is shown if a page is
                // still loading and hidden otherwise, with a toast first when offline. The > 0
                // test excludes the cases where no item or only the first item is fully visible.
                if (lastCompleteVisibleItemPosition > 0 && lastCompleteVisibleItemPosition >= totalItemCount - 1) {
                    if (isLoading && networkAvailable) {
                        setViewState(3);
                    } else if (!networkAvailable) {
                        ToastUtil.showToastRes(R.string.durec_network_error);
                        setLoadingMoreVisibility(View.GONE);
                    } else {
                        setLoadingMoreVisibility(View.GONE);
                    }
                }
            }
        });
        swipeRefreshLayout = rootView.findViewById(R.id.live_video_swipe_refresh_layout);
        swipeRefreshLayout.setScrollUpChild(videoRecyclerView);
        swipeRefreshLayout.setColorSchemeColors(getContext().getResources()
                .getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_colorPrimary));
        // Pull-to-refresh restarts at page 1. With categories already loaded it reloads only the
        // current category's videos (keepList); with none it does a full reload. Offline, it only
        // stops the spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LiveEvents.trackFeedRefresh();
                if (NetworkUtils.isNetworkAvailable(getContext(), true)) {
                    Logger.info("lvideeftgo", "mSwipeRefreshLayout refresh......");
                    pageNumber = 1;
                    boolean isCategoryEmpty = categories.isEmpty();
                    setViewState(isCategoryEmpty ? 1 : 2);
                    loadData(!isCategoryEmpty, false, false);
                } else {
                    ToastUtil.showToastRes(R.string.durec_network_error);
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }


    /**
     * If any of keepList, loadingMore or categoryChanged is true, only videos for the current
     * categoryId are loaded. If all are false, categories are fetched, sorted and the first
     * becomes current before its videos load. Pending requests are cancelled first so an older
     * response cannot overwrite newer state.
     */
    private void loadData(final boolean keepList, final boolean loadingMore, final boolean categoryChanged) {
        LiveVideoApi.cancelVideoRequests();
        isLoading = true;
        if (keepList || loadingMore || categoryChanged) {
            Logger.info("lvideeftgo", "load video only ......");
            loadVideos(keepList, loadingMore, categoryChanged);
        } else {
            Logger.info("lvideeftgo", "load all ......");
            // Only the full-reload path starts the timer that refreshAdapters reports.
            loadStartTime = System.currentTimeMillis();
            LiveVideoApi.loadCategories(new LiveVideoApi.CategoryCallback() {
                @Override
                public void onCategoriesLoaded(List<CategoryItem> categoryList) {
                    categories.clear();
                    categories.addAll(categoryList);
                    // An empty category list counts as a failure: the empty view is shown and no
                    // videos are requested.
                    if (categories.isEmpty()) {
                        onCategoryLoadFailed();
                    } else {
                        // Sorting uses CategoryItem's own ordering, and the first element after
                        // sorting becomes the selected category.
                        Collections.sort(categories);
                        if (categories.get(0) != null) {
                            categoryId = categories.get(0).getId();
                            categoryName = categories.get(0).getName();
                            categoryMark = categories.get(0).getCover();
                            loadVideos(keepList, loadingMore, categoryChanged);
                        } else {
                            Logger.info("lvideeftgo", "The first category is null.....");
                        }
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    Logger.info("lvideeftgo", "loading category error");
                    // categoryFailed true hides the category row behind the retry view.
                    onRefreshFinished(loadingMore, true);
                    onLoadError(error);
                }
            });
        }
    }

    private void loadVideos(final boolean keepList, final boolean loadingMore, final boolean categoryChanged) {
        Logger.info("lvideeftgo", "game id = " + categoryId);
        // A category open is reported on a category switch or a full reload, but not on load-more
        // or a keepList refresh.
        if (categoryChanged || (!keepList && !loadingMore)) {
            reportCategoryOpen(categoryId);
        }
        // Pages hold 10 videos.
        LiveVideoApi.loadVideos(pageNumber, 10, categoryId, new LiveVideoApi.VideoCallback() {
            @Override
            public void onVideosLoaded(List<LiveVideoInfo> videoList) {
                LiveEvents.trackFeedLoadSuccess();
                LiveVideoFragment.this.onVideosLoaded(keepList, loadingMore, categoryChanged, videoList);

                // A banner is only considered for a first page, and only when the current
                // category's mark passes YoutubeTargetFilter.isAllTarget.
                if (!loadingMore && YoutubeTargetFilter.isAllTarget(categoryMark)) {
                    addLiveBanner();
                }
            }

            @Override
            public void onError(VolleyError error) {
                Logger.info("lvideeftgo", "loading video error");
                // categoryFailed false keeps the category row visible, so the user can pick
                // another category from the retry screen.
                onRefreshFinished(loadingMore, false);
                onLoadError(error);
            }
        });
    }

    /**
     * Inserts the banner as a type-3 item at the front of feedItems, ahead of the videos, when the
     * data pipe supplies a routable banner.
     */
    private void addLiveBanner() {
        final LiveBannerInfo bannerInfo = LiveVideoApi.loadBannerData();
        if (bannerInfo != null && feedItems != null) {
            final int ShowBannerPosition = 0;
            feedItems.add(ShowBannerPosition, new SimpleTypedItem(3, bannerInfo));
            LiveEvents.trackBannerShow(bannerInfo.name);

        }
    }

    /**
     * Shared failure cleanup: stop the spinner, show the retry view, and undo the page increment
     * of a failed load-more so the same page is requested next time. It also clears isLoading so
     * loads can start again. networkAvailable is forced false, which blocks load-more until a
     * success or a connectivity broadcast sets it true.
     */
    private void onRefreshFinished(boolean loadingMore, boolean categoryFailed) {
        LiveVideoApi.cancelVideoRequests();
        swipeRefreshLayout.setRefreshing(false);
        showNetworkErrorView(!categoryFailed);
        if (loadingMore) {
            pageNumber--;
        }
        networkAvailable = false;
        isLoading = false;
    }

    /**
     * Same cleanup for an empty category list, except that it shows the empty tip with the
     * category row hidden instead of the retry view, and leaves pageNumber alone.
     */
    private void onCategoryLoadFailed() {
        LiveVideoApi.cancelVideoRequests();
        swipeRefreshLayout.setRefreshing(false);
        showEmptyView(false);
        networkAvailable = false;
        isLoading = false;
    }

    /**
     * Initial entry: hides everything behind the loading indicator and runs a full reload.
     */
    private void loadFirstPage() {
        setViewState(1);
        loadData(false, false, false);
    }

    /**
     * Every state except 2 stops the swipe spinner; state 2 is entered while the user's pull
     * spinner is running. Unknown values change nothing.
     */
    private void setViewState(int state) {
        switch (state) {
            // retrying after a failed load
            case 5:
                swipeRefreshLayout.setRefreshing(false);
                setLoadingMoreVisibility(View.GONE);
                showEmptyLoading();
                break;
            // loading the next page
            case 3:
                swipeRefreshLayout.setRefreshing(false);
                hideEmptyView();
                setLoadingMoreVisibility(View.VISIBLE);
                break;
            // pull to refresh while categories are loaded
            case 2:
                if (isVideoListEmpty()) {
                    showEmptyView(true);
                } else {
                    hideEmptyView();
                }
                setLoadingMoreVisibility(View.GONE);
                break;
            // switching to another category
            case 4:
                swipeRefreshLayout.setRefreshing(false);
                setLoadingMoreVisibility(View.GONE);
                setVideoListVisibility(View.GONE);
                showEmptyLoading();
                break;
            // loading without any categories yet
            case 1:
                swipeRefreshLayout.setRefreshing(false);
                setLoadingMoreVisibility(View.GONE);
                hideAllViews();
                break;
            default:
                break;
        }
    }

    private boolean isVideoListEmpty() {
        return feedItems.size() == 0;
    }

    /**
     * feedItems is replaced by the new page unless loadingMore, in which case the page is
     * appended. An empty or null page on a reload leaves the list empty and shows the empty view.
     * refreshAllData is true only for a full reload, the one case where the category list changed
     * and must be rebound.
     */
    private void onVideosLoaded(boolean keepList, boolean loadingMore, boolean categoryChanged, List<LiveVideoInfo> videoList) {
        swipeRefreshLayout.setRefreshing(false);
        final boolean refreshAllData = (!keepList && !loadingMore && !categoryChanged);
        if (!loadingMore) {
            feedItems.clear();
            if (videoList != null && videoList.size() > 0) {
                feedItems.addAll(convertToItems(videoList));
            } else {
                Logger.info("lvideeftgo", "pull down success, but there are no new videos.");
            }
            // The video count is reported only when the list is replaced, not for each appended
            // page.
            reportVideoCount(videoList);
        } else {
            feedItems.addAll(convertToItems(videoList));
            setLoadingMoreVisibility(View.GONE);
        }
        isLoading = false;
        // A successful response proves connectivity and undoes the false set by an earlier
        // failure.
        networkAvailable = true;
        refreshAdapters(refreshAllData);
        if (isVideoListEmpty()) {
            showEmptyView(true);
        } else {
            showVideoList();
        }
    }

    /**
     * Wraps each video as item type 1; a null list yields an empty list, so a load-more with no
     * data appends nothing.
     */
    private List<TypedItem> convertToItems(List<LiveVideoInfo> videos) {
        List<TypedItem> items = new ArrayList<>();
        if (videos != null) {
            for (LiveVideoInfo video : videos) {
                final int itemTypeVideo = 1;
                items.add(new SimpleTypedItem(itemTypeVideo, video));
            }
        }
        return items;
    }

    /**
     * Counts videos whose channelInfo.isOwner() is true; parseVideos sets channelInfo on every
     * video it returns.
     */
    private void reportVideoCount(List<LiveVideoInfo> videoList) {
        int count = 0;
        if (videoList != null) {
            for (LiveVideoInfo item : videoList) {
                if (item.channelInfo.isOwner()) {
                    count++;
                }
            }
        }
        LiveEvents.trackFeedLoadCard(categoryName, categoryId, count);
    }

    private void showVideoList() {
        setCategoryListVisibility(View.VISIBLE);
        setVideoListVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * initCategory decides whether the category row stays visible above the empty tip.
     */
    private void showEmptyView(boolean initCategory) {
        if (initCategory) {
            setCategoryListVisibility(View.VISIBLE);
        } else {
            setCategoryListVisibility(View.GONE);
        }
        setVideoListVisibility(View.GONE);
        if (emptyView.getVisibility() != View.VISIBLE) {
            emptyView.setVisibility(View.VISIBLE);
        }
        emptyView.showEmpty();
    }

    private void showNetworkErrorView(boolean showCategory) {
        if (showCategory) {
            setCategoryListVisibility(View.VISIBLE);
        } else {
            setCategoryListVisibility(View.GONE);
        }
        setVideoListVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.showRetry();
    }

    private void hideAllViews() {
        setVideoListVisibility(View.GONE);
        setCategoryListVisibility(View.GONE);
        showEmptyLoading();
    }

    private void setLoadingMoreVisibility(int visibility) {
        if (loadingMoreView != null && loadingMoreView.getVisibility() != visibility) {
            loadingMoreView.setVisibility(visibility);
        }
    }

    private void setVideoListVisibility(int visibility) {
        if (videoRecyclerView.getVisibility() != visibility) {
            videoRecyclerView.setVisibility(visibility);
        }
    }

    private void setCategoryListVisibility(int visibility) {
        if (categoryRecyclerView.getVisibility() != visibility) {
            categoryRecyclerView.setVisibility(visibility);
        }
    }

    /**
     * Skipped once the fragment is no longer added, so a late network response does not touch
     * views of a detached fragment. The category adapter is rebuilt or notified only on full
     * reloads. The video adapter is created once over feedItems, and its item decoration is added
     * only at creation so decorations do not stack on later refreshes.
     */
    private void refreshAdapters(boolean refreshAllData) {
        if (!isAdded()) {
            return;
        }
        if (refreshAllData) {
            if (categoryAdapter == null) {
                categoryAdapter = new CategoryAdapter(getContext(), categories);
                categoryAdapter.setOnCategorySelectedListener(categoryClickListener);
                categoryRecyclerView.setAdapter(categoryAdapter);
            } else {
                categoryAdapter.notifyDataSetChanged();
            }
            if (loadStartTime > 0) {
                LiveEvents.trackFeedLoadDuration(System.currentTimeMillis() - loadStartTime);
                loadStartTime = -1;
            }
        }
        if (videoAdapter == null) {
            Context context = getContext();
            videoRecyclerView.addItemDecoration(new SpaceItemDecoration(context));
            videoAdapter = new LiveFeedAdapter(context, feedItems);
            videoRecyclerView.setAdapter(videoAdapter);
        } else {
            videoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Used by retry to report the cleared range before reloading; does nothing before the first
     * video adapter exists.
     */
    private void notifyItemsRemoved(int position, int count) {
        if (videoAdapter != null) {
            videoAdapter.notifyItemRangeRemoved(position, count);
        }
    }

    private void showEmptyLoading() {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.showLoading();
        }
    }

    private void hideEmptyView() {
        if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Switching category first reports the time spent on the old one, then restarts the timer. It
     * then loads page 1 of the new category through the categoryChanged path, which does not fetch
     * categories again.
     */
    private CategoryAdapter.OnCategorySelectedListener categoryClickListener = new CategoryAdapter.OnCategorySelectedListener() {
        @Override
        public void onCategorySelected(CategoryItem category) {
            Logger.info("lvideeftgo", "category = " + category.getName());
            reportWatchDuration();
            resumeTime = System.currentTimeMillis();
            categoryId = category.getId();
            categoryName = category.getName();
            categoryMark = category.getCover();
            pageNumber = 1;
            setViewState(4);
            loadData(false, false, true);
        }
    };

    /**
     * Reports the shown category once under a language_gameId key and once with language and id as
     * separate values.
     */
    private void reportCategoryOpen(int gameId) {
        String lang = DuRecorderApplication.getAppContext().getResources().getString(R.string.durec_current_language);
        String param = lang + "_" + gameId;
        LiveEvents.trackGameShow(param);
        EventReporter.clickLiveFeedGameTab(lang, gameId);
    }

    /**
     * A null error is reported with an empty message.
     */
    private void onLoadError(VolleyError error) {
        LiveEvents.trackFeedLoadFail(
                (error != null) ? error.getMessage() : "");
    }

    /**
     * The receiver's lifetime matches attachment: registered here and unregistered in onDetach,
     * which also resets LiveReportHelper.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        registerNetworkReceiver(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterNetworkReceiver(getContext());
        LiveReportHelper.reset();
    }

    private void registerNetworkReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, intentFilter);
    }

    private void unregisterNetworkReceiver(Context context) {
        context.unregisterReceiver(networkReceiver);
    }

    public static LiveVideoFragment newInstance() {
        return new LiveVideoFragment();
    }

    @Override
    public String getPageName() {
        return "asd";
    }

}
