/*
 * Shows the recorded videos in a RecyclerView with a header card at position 0 and three filter
 * tabs, keeps that list in step with local broadcasts, and runs a batch delete mode. Cards load
 * through CardInfoManager into allVideos. refreshSectionCounts derives per-tab counts into
 * sections, and filterByType copies the matching cards into visibleVideos; one VideoListAdapter is
 * built over all three lists. Later additions and removals arrive through a receiver registered in
 * onCreate, which edits both card lists in place and then notifies the adapter. Selection events
 * come back from the adapter through adapterListener, which toggles the batch toolbar, while the
 * ViewState enum picks which of the loading, list, empty and no-permission views is shown.
 */
package com.valravan.videorecording.screen.recorder.main.videos.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.common.FileManager;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.common.SpaceItemDecoration;
import com.valravan.videorecording.screen.recorder.main.video.LocalVideo;
import com.valravan.videorecording.screen.recorder.main.videos.VideoDeleter;
import com.valravan.videorecording.screen.recorder.main.videos.cache.model.CardInfoManager;
import com.valravan.videorecording.screen.recorder.main.videos.cache.model.CardItem;
import com.valravan.videorecording.screen.recorder.main.videos.cache.model.LocalVideoLoader;
import com.valravan.videorecording.screen.recorder.main.videos.cache.model.PageInfo;
import com.valravan.videorecording.screen.recorder.main.videos.cache.model.VideoFileScanner;
import com.valravan.videorecording.screen.recorder.ui.DuEmptyView;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.base.activity.BaseFragment;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.valravan.videorecording.screenrecorder.base.util.storage.StorageLocator;
import com.valravan.videorecording.screenrecorder.base.ui.NoPermissionView;
import com.valravan.videorecording.screenrecorder.module.permission.PermissionChecker;
import com.valravan.videorecording.screenrecorder.module.permission.PermissionRequester;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class LocalVideosFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "LocalVideosFragment";

    /**
     * Inflated once and kept across onCreateView calls, so the lazily inflated stubs, the adapter
     * and the loaded cards survive view recreation.
     */
    private View rootView;
    private View loadingView;
    private DuEmptyView emptyView;
    private RecyclerView recyclerView;
    private NoPermissionView noPermissionView;
    private TextView spaceText;
    private TextView selectCountText;
    private ImageView batchSelectIcon;
    private ImageView batchRevokeIcon;
    private VideoListAdapter adapter;

    /**
     * Set once the first card load answers, whether it succeeds or fails; the broadcast receiver
     * drops every event until then.
     */
    private boolean loaded;
    /**
     * Every loaded card regardless of tab, in display order; it is the source for section counts
     * and for tab filtering.
     */
    private ArrayList<CardItem> allVideos = new ArrayList<>();
    /**
     * The cards the RecyclerView shows: the header card at index 0 followed by the cards matching
     * the current tab. They are the same CardItem objects held in allVideos, so a removal must be
     * applied to both lists.
     */
    private ArrayList<CardItem> visibleVideos = new ArrayList<>();
    /**
     * Three per-tab entries rebuilt by refreshSectionCounts; this same list object is passed to
     * the adapter's constructor, so it is cleared and refilled rather than replaced.
     */
    private ArrayList<PageInfo> sections = new ArrayList<>();

    public static LocalVideosFragment newInstance() {
        return new LocalVideosFragment();
    }

    @Override
    public String getPageName() {
        return "本地视屏页面";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates the layout and starts loading; later calls return the
        // cached view with its state intact.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.durec_local_video_fragment, null);
            initViews();
            loadVideos();
        }

        // A cached view may still be attached to the container from a previous call, and Android
        // lets a view have only one parent, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initViews() {
        loadingView = rootView.findViewById(R.id.durec_local_video_loading_view);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.durec_local_video_recycle_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // A zero change duration stops the default change animation each time notifyItemChanged(0)
        // redraws the header after a count update.
        recyclerView.getItemAnimator().setChangeDuration(0);

        spaceText = (TextView) rootView.findViewById(R.id.durec_local_space);
        selectCountText = (TextView) rootView.findViewById(R.id.durec_local_batch_select_count);
        batchSelectIcon = (ImageView) rootView.findViewById(R.id.durec_local_batch_select_icon);
        batchSelectIcon.setOnClickListener(this);
        batchRevokeIcon = (ImageView) rootView.findViewById(R.id.durec_local_batch_revoke_icon);
        batchRevokeIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == batchSelectIcon) {
            if (adapter == null) {
                return;
            }

            // Delete icon: nothing happens before the adapter exists, and an empty selection skips
            // deletion but still reaches the multi-delete log below.
            ArrayList<String> selectedVideos = adapter.getSelectedPaths();
            if (selectedVideos.size() > 0) {
                MediaNavigator.deleteVideos(getContext(), selectedVideos,
                        new VideoDeleter.MultiDeleteCallback() {

                            @Override
                            public void onStart() {
                                // The loading view is shown and the icon disabled so a second tap
                                // cannot start another delete while this one runs.
                                if (loadingView != null) {
                                    loadingView.setVisibility(View.VISIBLE);
                                }
                                batchSelectIcon.setEnabled(false);
                            }

                            @Override
                            public void onFinished(boolean isAllSuccess) {
                                // Batch mode is left and the icon re-enabled whether or not every
                                // delete succeeded; isAllSuccess is not consulted.
                                exitBatchMode();
                                if (loadingView != null) {
                                    loadingView.setVisibility(View.GONE);
                                }
                                batchSelectIcon.setEnabled(true);
                            }
                        });
                LocalVideoTracker.logVideoCheckboxNumber(String.valueOf(selectedVideos.size()));
            }
            LocalVideoTracker.logLocalDeleteMulti();
        } else if (view == batchRevokeIcon) {
            // Revoke icon: cancels batch mode without deleting anything.
            exitBatchMode();
        }
    }

    private void loadVideos() {
        // Only the loading view shows until the callback replaces it; the storage text below is
        // filled right away without waiting for the load.
        updateState(ViewState.LOADING);
        CardInfoManager.loadCards(getContext(), new CardInfoManager.CardLoadCallback() {
            @Override
            public void onSuccess(ArrayList<CardItem> cards) {
                // Replaces the list contents, so a repeated load (for example after permission is
                // granted) does not keep the previous cards alongside the new ones.
                allVideos.clear();
                allVideos.addAll(cards);
                // Counts are rebuilt before filtering, so the header has current numbers when the
                // adapter is created or notified from filterByType.
                refreshSectionCounts();
                // Tab 0 shows every card, so each successful load resets the view to the all-cards
                // tab.
                filterByType(0);
                loaded = true;
            }

            @Override
            public void onFailure() {
                // A failed load is treated as missing storage permission; loaded is still set so a
                // later permission-granted broadcast is not dropped and can trigger a reload.
                updateState(ViewState.NO_PERMISSION);
                showNoPermission(true);
                loaded = true;
            }
        });
        updateStorageSpace();
    }

    /**
     * Rebuilds the three tab entries from allVideos. Only type-1 cards are counted, split by
     * folderType 1 or 2; other card types and other folder types add nothing. Each PageInfo stores
     * the tab index in offset, that tab's count in rowStart and the tab index plus one in rowEnd.
     * Example: four cards with folderType 1 and two with folderType 2 give counts 6, 4 and 2 for
     * tabs 0, 1 and 2.
     */
    private void refreshSectionCounts() {
        sections.clear();
        int localCount = 0;
        int deletedCount = 0;
        if (allVideos != null) {
            for (CardItem item : allVideos) {
                if (item.getType() == 1) {
                    LocalVideoLoader.LocalVideoInfo video = (LocalVideoLoader.LocalVideoInfo) item.getData();
                    if (video.folderType == 1) {
                        localCount++;
                    } else if (video.folderType == 2) {
                        deletedCount++;
                    }
                }
            }
        }

        PageInfo allSection = new PageInfo();
        allSection.offset = 0;
        allSection.rowStart = localCount + deletedCount;
        allSection.rowEnd = 1;
        sections.add(allSection);

        PageInfo normalSection = new PageInfo();
        normalSection.offset = 1;
        normalSection.rowStart = localCount;
        normalSection.rowEnd = 2;
        sections.add(normalSection);

        PageInfo repairSection = new PageInfo();
        repairSection.offset = 2;
        repairSection.rowStart = deletedCount;
        repairSection.rowEnd = 3;
        sections.add(repairSection);
    }

    /**
     * Rebuilds visibleVideos for a tab. Type 0 copies every card of any type, while types 1 and 2
     * keep only type-1 cards whose folderType equals the tab. For the six-card example above, tab
     * 2 yields the header plus the two matching cards.
     */
    private void filterByType(int type) {
        visibleVideos.clear();
        for (CardItem item : allVideos) {
            if (type == 0) {
                visibleVideos.add(item);
                continue;
            }

            if (item.getType() != 1) {
                continue;
            }

            LocalVideoLoader.LocalVideoInfo video = (LocalVideoLoader.LocalVideoInfo) item.getData();
            if (video.folderType == type) {
                visibleVideos.add(item);
            }
        }

        // Header item at the top of the list
        CardItem tabItem = new CardItem();
        tabItem.setType(0);
        // Inserted after filtering so it sits at index 0 on every tab; each notifyItemChanged(0)
        // in this class targets this card, and list positions count it.
        visibleVideos.add(0, tabItem);
        refreshAdapter();
    }

    /**
     * Maps a state to visibilities. The list shows for both NORMAL and HALF_EMPTY, so a tab with
     * no videos still shows its header above the empty prompt; each of the other views shows for
     * exactly one state.
     */
    private void updateState(ViewState state) {
        loadingView.setVisibility(state == ViewState.LOADING ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(state == ViewState.NORMAL
                || state == ViewState.HALF_EMPTY ? View.VISIBLE : View.GONE);
        showEmptyView(state == ViewState.HALF_EMPTY);
        showNoPermission(state == ViewState.NO_PERMISSION);
    }

    private void showEmptyView(boolean show) {
        if (show) {
            if (emptyView == null) {
                // The stub is inflated on the first request only, and an inflated view starts
                // visible. The stub leaves the hierarchy once inflated, so later requests unhide
                // the cached view instead.
                ViewStub stub = (ViewStub) rootView.findViewById(R.id.durec_local_video_empty_view);
                emptyView = (DuEmptyView) stub.inflate();
                emptyView.setIcon(R.drawable.durec_no_video_icon);
                emptyView.setMessage(R.string.durec_local_video_empty_prompt);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    private void refreshAdapter() {
        // Posted to the main thread so the adapter and views are touched there whatever thread
        // calls this. The fragment may be detached by the time it runs, hence the isAdded check.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                // The first run creates the decoration and the adapter over the three shared
                // lists; because both happen only here, the decoration is never added twice.
                if (adapter == null) {
                    Context context = getContext();
                    recyclerView.addItemDecoration(new SpacingDecoration(context));
                    adapter = new VideoListAdapter(context, allVideos, visibleVideos, sections);
                    adapter.setSelectionListener(adapterListener);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }

                // Emptiness counts type-1 cards only, so a tab holding just the header, or only
                // type-5 cards, shows the empty prompt.
                if (hasNoVideos(visibleVideos)) {
                    updateState(ViewState.HALF_EMPTY);
                } else {
                    updateState(ViewState.NORMAL);
                }
            }
        });
    }

    private void showNoPermission(boolean show) {
        // The stub is inflated on the first call even when show is false, and updateState makes
        // such a call on every state change.
        if (noPermissionView == null) {
            ViewStub stub = (ViewStub) rootView.findViewById(R.id.durec_local_video_no_permission_view);
            noPermissionView = (NoPermissionView) stub.inflate();
            noPermissionView.setButtonClickListener(view -> {
                // If storage permission is already held, the grant broadcast is sent so the
                // receiver reloads the cards; otherwise permission is requested.
                if (PermissionChecker.hasPermissions(getContext(),
                        com.valravan.videorecording.screenrecorder.base.andpermission.PermissionConstants.STORAGE)) {
                    PermissionRequester.sendStorageGranted(getContext());
                } else {
                    PermissionRequester.requestPermission(getContext(), null, "local_video",
                            com.valravan.videorecording.screenrecorder.base.andpermission.PermissionConstants.STORAGE);
                }
            });
        }
        noPermissionView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void onStoragePermissionGranted() {
        Logger.info(TAG, "dypm storagePermissionGranted");
        loadVideos();
    }

    /**
     * True when no card has type 1, ignoring the header and type-5 cards. Example: [header, type5]
     * gives true, [header, type1] gives false.
     */
    private boolean hasNoVideos(ArrayList<CardItem> cards) {
        int counter = 0;
        for (CardItem item : cards) {
            if (item.getType() == 1) {
                counter++;
            }
        }
        return counter == 0;
    }

    /**
     * Shows free and total space of the volume holding the recorder directory, divided three times
     * by 1024 and printed with two decimals. Example: 16106127360 free bytes becomes 15.00. A null
     * directory shows zeros. A detached fragment returns early because getString needs an attached
     * context.
     */
    private void updateStorageSpace() {
        if (!isAdded()) {
            return;
        }
        String recorderDir = AppStoragePaths.RecorderRootPaths.getRootDir();
        if (recorderDir == null) {
            spaceText.setText(getString(R.string.durec_store_space, "0", "0"));
            return;
        }
        File basePath = new File(recorderDir);
        double spaceFree = (double) StorageLocator.getUsableBytes(basePath);
        double spaceTotal = (double) StorageLocator.getTotalBytes(basePath);
        spaceFree = spaceFree / 1024 / 1024 / 1024;
        spaceTotal = spaceTotal / 1024 / 1024 / 1024;
        Logger.info(TAG, "free space:" + spaceFree + ",total space:" + spaceTotal);
        NumberFormat nf = new DecimalFormat("0.00");
        spaceText.setText(getString(R.string.durec_store_space, nf.format(spaceFree),
                nf.format(spaceTotal)));
    }

    /**
     * Batch mode is the adapter's selection state, so the answer is false before the adapter
     * exists.
     */
    public boolean isInBatchMode() {
        return adapter != null && adapter.isSelectionMode();
    }

    /**
     * Swaps the storage text for the selection count and both icons, then broadcasts
     * batchDeleteMode true and rec_visible false.
     */
    private void enterBatchMode() {
        spaceText.setVisibility(View.GONE);
        selectCountText.setVisibility(View.VISIBLE);
        batchSelectIcon.setVisibility(View.VISIBLE);
        batchRevokeIcon.setVisibility(View.VISIBLE);

        Intent intent = new Intent("com.capturerecorder.receditor.rec.batch.delete.mode");
        intent.putExtra("batchDeleteMode", true);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

        Intent intentRecFloatWindow = new Intent("com.capturerecorder.receditor.rec.homepage.rec");
        intentRecFloatWindow.putExtra("rec_visible", false);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intentRecFloatWindow);
    }

    /**
     * Public and callable before the views exist, so each view is null-checked. The selection is
     * cleared and both broadcasts are sent in every case, carrying the opposite values from
     * enterBatchMode.
     */
    public void exitBatchMode() {
        if (spaceText != null && selectCountText != null && batchSelectIcon != null
                && batchRevokeIcon != null) {
            spaceText.setVisibility(View.VISIBLE);
            selectCountText.setVisibility(View.GONE);
            batchSelectIcon.setVisibility(View.GONE);
            batchRevokeIcon.setVisibility(View.GONE);
        }

        if (adapter != null) {
            adapter.clearSelection();
        }

        Intent intent = new Intent("com.capturerecorder.receditor.rec.batch.delete.mode");
        intent.putExtra("batchDeleteMode", false);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

        Intent intentRecFloatWindow = new Intent("com.capturerecorder.receditor.rec.homepage.rec");
        intentRecFloatWindow.putExtra("rec_visible", true);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intentRecFloatWindow);
    }

    /**
     * Adds a newly created video. It is ignored until the views and adapter exist, and when
     * allVideos already holds a type-1 card with the same path.
     */
    private void addVideo(final String videoPath) {
        if (adapter == null || recyclerView == null || loadingView == null
                || spaceText == null) {
            return;
        }

        if (containsVideo(videoPath)) {
            Logger.info(TAG, "已存在此地址视频:" + videoPath);
            return;
        }

        // Building the record reads the file, so it runs on a background thread; a null record
        // adds nothing. The result is applied to the lists on the main thread.
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                final LocalVideo video = FileManager.buildVideoRecord(getContext(),
                        new File(videoPath));
                if (video == null) {
                    return;
                }

                final LocalVideoLoader.LocalVideoInfo videoInfo = LocalVideoLoader.toVideoInfo(video);
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        CardItem cardItem = new CardItem();
                        cardItem.setType(1);
                        cardItem.setData(videoInfo);

                        // The card goes before the first existing type-1 card, so the new video
                        // leads the video cards. Example: [type5, videoA, videoB] inserts at index
                        // 1; with no video card it is appended.
                        int allIndex = findInsertIndex(allVideos);
                        allVideos.add(allIndex, cardItem);
                        refreshSectionCounts();
                        // Counts changed, so the header at position 0 is redrawn even when the new
                        // card is not shown on the current tab.
                        adapter.notifyItemChanged(0);

                        int currentType = adapter.getCurrentTab();
                        // Only the all tab, or the tab matching this card's folder, shows it. Its
                        // visible index is at least 1 because the header holds 0.
                        if (currentType == 0 || currentType == videoInfo.folderType) {
                            int visibleIndex = findInsertIndex(visibleVideos);
                            visibleVideos.add(visibleIndex, cardItem);
                            adapter.notifyItemInserted(visibleIndex);
                            updateState(ViewState.NORMAL);
                            recyclerView.scrollToPosition(visibleIndex);
                        }
                        updateStorageSpace();
                    }
                });
            }
        });
    }

    /**
     * Removes a deleted video by path, matching both type-1 and type-5 cards. The card is searched
     * in allVideos and in visibleVideos separately, because the current tab may not show it.
     */
    private synchronized void removeVideo(String videoPath) {
        if (!isAdded() || adapter == null || recyclerView == null || loadingView == null
                || spaceText == null) {
            return;
        }

        CardItem foundCard = null;
        for (CardItem item : allVideos) {
            if (item.getType() == 1) {
                LocalVideoLoader.LocalVideoInfo info = (LocalVideoLoader.LocalVideoInfo) item.getData();
                if (TextUtils.equals(videoPath, info.path)) {
                    foundCard = item;
                    break;
                }
            } else if (item.getType() == 5) {
                VideoFileScanner.VideoItem videoItem = (VideoFileScanner.VideoItem) item.getData();
                if (TextUtils.equals(videoPath, videoItem.path)) {
                    foundCard = item;
                    break;
                }
            }
        }

        if (foundCard != null) {
            allVideos.remove(foundCard);
            refreshSectionCounts();
            adapter.notifyItemChanged(0);
        }

        // The visible position is removed and notified before the header is redrawn. In selection
        // mode the path is also deselected, so the selected count excludes a file that no longer
        // exists.
        int index = indexOfVideo(videoPath);
        if (index != -1) {
            visibleVideos.remove(index);
            adapter.notifyItemRemoved(index);
            refreshSectionCounts();
            adapter.notifyItemChanged(0);

            if (adapter.isSelectionMode()) {
                adapter.deselectPath(videoPath);
            }
        }

        // Only switches to the empty state; when videos remain, the state is left as it is.
        if (hasNoVideos(visibleVideos)) {
            updateState(ViewState.HALF_EMPTY);
        }
        updateStorageSpace();
    }

    /**
     * Position in visibleVideos of the type-1 or type-5 card with this path, or -1 if there is
     * none; the header card never matches.
     */
    private int indexOfVideo(String videoPath) {
        for (int i = 0; i < visibleVideos.size(); ++i) {
            CardItem item = visibleVideos.get(i);
            if (item.getType() == 1) {
                LocalVideoLoader.LocalVideoInfo info = (LocalVideoLoader.LocalVideoInfo) item.getData();
                if (TextUtils.equals(videoPath, info.path)) {
                    return i;
                }
            } else if (item.getType() == 5) {
                VideoFileScanner.VideoItem videoItem = (VideoFileScanner.VideoItem) item.getData();
                if (TextUtils.equals(videoPath, videoItem.path)) {
                    return i;
                }
            }
        }
        return -1;
    }

    // Index of the first video item, or the list size if there is none
    private int findInsertIndex(ArrayList<CardItem> videos) {
        int ret = videos.size();
        for (int i = 0; i < videos.size(); ++i) {
            if (videos.get(i).getType() == 1) {
                ret = Math.min(ret, i);
            }
        }
        return ret;
    }

    /**
     * Only type-1 cards are compared, so a path present only as a type-5 card is not treated as a
     * duplicate.
     */
    private boolean containsVideo(String videoPath) {
        for (int i = 0; i < allVideos.size(); ++i) {
            CardItem item = allVideos.get(i);
            if (item.getType() == 1) {
                LocalVideoLoader.LocalVideoInfo info = (LocalVideoLoader.LocalVideoInfo) item.getData();
                if (TextUtils.equals(videoPath, info.path)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and removed in onDestroy, so broadcasts keep arriving while the
        // view is hidden or recreated.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.capturerecorder.receditor.screen.recorder.action.VIDEO_CREATED");
        filter.addAction("com.capturerecorder.receditor.screen.recorder.action.DELETE_VIDEO");
        filter.addAction("com.capturerecorder.receditor.screen.recorder.action.SAVE_LOCATION_CHANGED");
        filter.addAction("action_storage_permission_granted");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(videoReceiver, filter);
    }

    @Override
    protected void onPageHidden() {
        // Any guide shown by the adapter is dismissed both when the page is hidden and when the
        // fragment pauses.
        if (adapter != null) {
            adapter.dismissGuide();
        }
        super.onPageHidden();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.dismissGuide();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so no broadcast reaches an adapter that has already been released.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(videoReceiver);
        if (adapter != null) {
            adapter.release();
        }
        super.onDestroy();
    }

    private BroadcastReceiver videoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!loaded) {
                return;
            }
            String action = intent.getAction();
            if ("com.capturerecorder.receditor.screen.recorder.action.VIDEO_CREATED".equals(action)) {
                String path = intent.getStringExtra("key_video_path");
                Logger.info(TAG, "onReceive action=" + action + " videoPath=" + path);
                // An empty or missing path is ignored for both add and delete.
                if (!TextUtils.isEmpty(path)) {
                    addVideo(path);
                }
            } else if ("com.capturerecorder.receditor.screen.recorder.action.DELETE_VIDEO".equals(action)) {
                String path = intent.getStringExtra("key_video_path");
                Logger.info(TAG, "onReceive action=" + action + " videoPath=" + path);
                if (!TextUtils.isEmpty(path)) {
                    // visibleVideos is empty before the first filter runs; a delete arriving then
                    // is skipped.
                    if (visibleVideos != null && visibleVideos.size() > 0) {
                        removeVideo(path);
                    }
                }
            } else if ("com.capturerecorder.receditor.screen.recorder.action.SAVE_LOCATION_CHANGED".equals(action)) {
                // A new save location changes which volume is measured.
                updateStorageSpace();
            } else if (TextUtils.equals("action_storage_permission_granted",
                    action)) {
                onStoragePermissionGranted();
            }
        }
    };

    /**
     * Applies the base spacing only when the list holds more than the header card, so a tab with
     * no cards gets no item offsets.
     */
    private class SpacingDecoration extends SpaceItemDecoration {
        public SpacingDecoration(Context context) {
            super(context);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (visibleVideos.size() > 1) {
                super.getItemOffsets(outRect, view, parent, state);
            }
        }
    }

    /**
     * Adapter callbacks that share the fragment's card lists and views; selection changes drive
     * the batch toolbar, and list changes keep both lists and the header counts in step.
     */
    private VideoListAdapter.SelectionListener adapterListener = new VideoListAdapter.SelectionListener() {

        @Override
        public void onSelectionStarted() {
            enterBatchMode();
        }

        @Override
        public void onSelectionCountChanged(int count) {
            selectCountText.setText(getString(R.string.durec_selected_count,
                    String.valueOf(count)));
        }

        @Override
        public boolean hasItems() {
            // Returns whether the fragment is attached, not whether any card exists.
            return LocalVideosFragment.this.isAdded();
        }

        @Override
        public void onItemRemoved(int position) {
            // The item is fetched before removal so the same object can also be taken out of
            // allVideos, keeping both lists consistent.
            CardItem item = visibleVideos.get(position);
            allVideos.remove(item);
            visibleVideos.remove(position);
            adapter.notifyItemRemoved(position);
            // Counts are rebuilt, and the header at position 0 is redrawn to show them.
            refreshSectionCounts();
            adapter.notifyItemChanged(0);
        }

        @Override
        public void onTabChanged(int type) {
            // Switching tabs rebuilds visibleVideos and notifies the adapter with a full data set
            // change.
            filterByType(type);
        }

        @Override
        public int findPosition(String path) {
            // Lets the adapter map a path to its visible position, or -1 when it is absent.
            return indexOfVideo(path);
        }
    };

    /**
     * Which content view updateState shows; HALF_EMPTY keeps the list with its header alongside
     * the empty prompt.
     */
    private enum ViewState {
        LOADING,
        NORMAL,
        HALF_EMPTY,
        NO_PERMISSION
    }
}
