/*
 * Shows the device's saved screenshots, edited images and GIFs in a three-column grid, with a
 * full-width header row that opens a filter menu, and lets the user select items to share, delete
 * or stitch. loadImages reads the picture list on a background thread into allItems,
 * rebuildFilterOptions counts each category, and applyFilter copies the matching items, newest
 * first, into visibleItems behind a placeholder header at index 0. The adapter, span lookup and
 * spacing decoration all rely on that header slot. selectedItems keeps the user's picks in the
 * order they were made, and those picks survive reloads. Local broadcasts keep the lists in step
 * with images that are added or removed elsewhere.
 */
package com.valravan.videorecording.screen.recorder.main.picture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.common.FileManager;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.picture.PictureActions;
import com.valravan.videorecording.screen.recorder.main.picture.picker.MediaPreview;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.ImageItem;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.DuEmptyView;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screen.recorder.utils.TimeUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.valravan.videorecording.screenrecorder.base.activity.BaseFragment;
import com.valravan.videorecording.screenrecorder.base.andpermission.PermissionConstants;
import com.valravan.videorecording.screenrecorder.base.ui.NoPermissionView;
import com.valravan.videorecording.screenrecorder.module.permission.PermissionChecker;
import com.valravan.videorecording.screenrecorder.module.permission.PermissionRequester;
import com.valravan.videorecording.screenrecorder.module.share.ShareDialogHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Picture list fragment
 *
 */
public class PictureListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Which set of views showState makes visible; HALF_EMPTY keeps the grid visible so the header
     * and its filter menu stay usable over the empty message.
     */
    private enum LoadState {
        LOADING, NORMAL, HALF_EMPTY, NO_PERMISSION
    }

    /**
     * Category of a picture, taken from the name of its parent folder; ALL is only a filter and is
     * never given to an item.
     */
    private enum FilterType {
        ALL, ORIGIN, EDIT, GIF
    }

    private View rootView;
    private RecyclerView recyclerView;
    private TextView shareButton;
    private TextView deleteButton;
    private TextView stitchButton;
    private View loadingView;
    private DuEmptyView emptyView;
    private NoPermissionView noPermissionView;
    /**
     * Thumbnail size in pixels, computed once by loadDimensions from the screen width, plus the
     * gap used by the grid decoration.
     */
    private int itemWidth, itemHeight, itemMargin;
    private LayoutInflater inflater;
    private PictureAdapter adapter;

    /**
     * Every loaded picture, whatever the filter.
     */
    private ArrayList<PictureItem> allItems = new ArrayList<>();
    /**
     * The items the adapter shows: a nameless header placeholder at index 0, then the items that
     * pass the current filter, so adapter positions map directly onto this list.
     */
    private ArrayList<PictureItem> visibleItems = new ArrayList<>();
    /**
     * Picks in the order they were made; that order supplies the numbers drawn on thumbnails and
     * the order of images sent to stitching.
     */
    private final ArrayList<PictureItem> selectedItems = new ArrayList<>();
    /**
     * One entry per FilterType, in the same order as the popup rows, so a row position indexes
     * straight into this list.
     */
    private ArrayList<FilterOption> filterOptions = new ArrayList<>();
    private FilterType currentFilter = FilterType.ALL;

    public static PictureListFragment newInstance() {
        return new PictureListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is built and loaded only once and reused if the fragment's view is
        // recreated, so the lists and selection persist.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.durec_picture_list, null);
            initViews();
            loadImages();
        }

        // if recreate, must remove from parent
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A reused root may still be attached to the old container, and Android throws if a view
        // that already has a parent is added again.
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initViews() {
        inflater = LayoutInflater.from(getContext());
        shareButton = (TextView) rootView.findViewById(R.id.durec_picture_list_share);
        shareButton.setOnClickListener(this);
        deleteButton = (TextView) rootView.findViewById(R.id.durec_picture_list_delete);
        deleteButton.setOnClickListener(this);
        stitchButton = (TextView) rootView.findViewById(R.id.durec_picture_list_stitch);
        stitchButton.setOnClickListener(this);
        // Sets the initial button states and stitch label before any item is selected.
        updateSelectionUi();
        loadingView = rootView.findViewById(R.id.durec_loading_vew);

        // Must run before the decoration is created below, because that decoration needs
        // itemMargin.
        loadDimensions();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.durec_picture_list_recycle_view);
        GridLayoutManager manager = new GridLayoutManager(getContext(), 3);
        // The lookup makes the header at position 0 span all three columns.
        manager.setSpanSizeLookup(new HeaderSpanSizeLookup());
        recyclerView.setLayoutManager(manager);
        // No item animations, so the full-list refreshes done when the selection changes don't
        // animate every cell.
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(new GridSpacingDecoration(itemMargin, 3));
    }

    @Override
    public void onClick(View view) {
        if (view == shareButton) {
            // Share and delete need at least one pick; with none, both show the same hint toast.
            if (selectedItems.size() > 0) {
                shareSelected();
            } else {
                Toast.makeText(getContext(), getString(R.string.durec_picture_share_enable), Toast.LENGTH_SHORT).show();
            }

        } else if (view == deleteButton) {
            if (selectedItems.size() > 0) {
                deleteSelected();
            } else {
                Toast.makeText(getContext(), getString(R.string.durec_picture_share_enable), Toast.LENGTH_SHORT).show();
            }

        } else if (view == stitchButton) {
            // Stitching needs two or more picks and refuses any GIF among them.
            if (selectedItems.size() > 1) {
                if(!hasGifSelected()){
                    stitchSelected();
                }else{
                    ToastUtil.showToastRes(R.string.durec_cannot_stitch_gifs);
                }

            } else {
                Toast.makeText(getContext(), getString(R.string.durec_picture_stitch_enable), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * True when any pick with a non-empty path has the GIF type; the header placeholder has no
     * name and so never counts.
     */
    private boolean hasGifSelected(){
        PictureItem pictureItem;

        for(Iterator<PictureItem> iterator = selectedItems.iterator(); iterator.hasNext();){
            pictureItem = iterator.next();
            if(!TextUtils.isEmpty(pictureItem.getName()) && pictureItem.type == FilterType.GIF){
                return true;
            }
        }

        return false;
    }

    private void shareSelected() {
        ArrayList<String> paths = new ArrayList<>();
        String path;
        boolean isGif;
        // Gathers only paths whose files still exist. The GIF flag comes from the first pick
        // alone, and only when that file exists, so a mixed selection is shared the way its first
        // item is.
        synchronized (selectedItems){
            isGif = false;
            for(int i=0;i<selectedItems.size();i++){
                path = selectedItems.get(i).getName();
                if(FileHelper.fileExists(path)){
                    paths.add(path);
                    if(i == 0){
                        // Example: "/sdcard/GIF/a.gif" gives an index above zero, so the set is
                        // shared through the GIF path.
                        isGif = path.indexOf(".gif") > 0;
                    }
                }
            }
        }

        if (paths.size() > 0) {
            if(isGif){
                MediaNavigator.shareGifs(getContext(), paths, new ShareDialogHelper.ShareListener() {
                    @Override
                    public void onShared(String packageName, String className, String resolveInfo) {
                        // The report target is "local_" plus the package, and "_" plus the class
                        // name when one is given; e.g. package p and class c give "local_p_c".
                        String shareTo = "local_" + packageName + (TextUtils.isEmpty(className) ? "" : "_" + className);
                        reportShare(shareTo);
                        clearSelection();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }else{
                MediaNavigator.shareImages(getContext(), paths, new ShareDialogHelper.ShareListener() {
                    @Override
                    public void onShared(String packageName, String className, String resolveInfo) {
                        String shareTo = "local_" + packageName + (TextUtils.isEmpty(className) ? "" : "_" + className);
                        reportShare(shareTo);
                        clearSelection();

                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }

        } else {
            // Every selected file has disappeared, so the lists are stale; resetData drops them
            // and reloads from storage.
            Toast.makeText(getContext(), getString(R.string.durec_picture_not_found), Toast.LENGTH_SHORT).show();
            resetData();
        }
    }

    private void deleteSelected() {
        // Only files that still exist are passed on; the list can be empty if all of them are
        // gone.
        ArrayList<String> paths = new ArrayList<>();
        synchronized (selectedItems) {
            for (PictureItem item : selectedItems) {
                if (FileHelper.fileExists(item.getName())) {
                    paths.add(item.getName());
                }
            }
        }
        // Only the delete outcome is reported here. Removing the entries from the lists is handled
        // by removeImage when a REMOVE_IMAGE broadcast arrives.
        MediaNavigator.deletePictures(getActivity(), paths, new PictureActions.DeleteListener() {
            @Override
            public void onDeleteSuccess() {
                reportDeleteSuccess();
            }

            @Override
            public void onDeleteFail() {
                reportDeleteFail();
            }

        });
        // Counts the delete attempt whatever the outcome.
        reportDelete();
    }

    /**
     * Looks up the entry by path and drops it from all three lists, then recounts the categories.
     * When no entry matches, the buttons and grid are still refreshed.
     */
    private void removeImage(final String path) {
        PictureItem deleteItem = null;
        for (PictureItem item : allItems) {
            if (TextUtils.equals(path, item.getName())) {
                deleteItem = item;
                break;
            }
        }
        if (deleteItem != null) {
            selectedItems.remove(deleteItem);
            visibleItems.remove(deleteItem);
            allItems.remove(deleteItem);
            rebuildFilterOptions();
        }
        updateSelectionUi();
        notifyAdapter();
    }

    /**
     * Full reload. The selection is cleared too, so no stale pick survives.
     */
    private void resetData() {
        allItems.clear();
        visibleItems.clear();
        selectedItems.clear();
        filterOptions.clear();
        loadImages();
    }

    private void loadDimensions() {
        int screenWidth = SystemUtils.getScreenWidth(DuRecorderApplication.getAppContext());
        int defaultImageWidth = getResources().getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_picture_list_default_image_width);
        int defaultImageHeight = getResources().getDimensionPixelSize(R.dimen.durec_picture_list_image_height);
        itemMargin = getResources().getDimensionPixelSize(R.dimen.durec_picture_list_image_margin);
        // Three columns with four gaps: two outer edges and two between columns. Example: width
        // 1080 and margin 12 give (1080 - 48) / 3 = 344.
        itemWidth = (screenWidth - itemMargin * 4) / 3;
        // Keeps the default image's aspect ratio; e.g. a 344-pixel width with a 200x300 default
        // gives a height of 344 * 300 / 200 = 516.
        itemHeight = itemWidth * defaultImageHeight / defaultImageWidth;
    }

    private void loadImages() {
        showState(LoadState.LOADING);
        // The permission check and the storage scan run off the UI thread; views change only
        // through the posted showState, notifyAdapter and updateSelectionUi.
        ThreadUtils.runInBackground(() -> {
            // Without storage permission the grid stays hidden and the permission view is shown
            // until the granted broadcast triggers another load.
            if (!PermissionChecker.hasPermissions(getContext(), PermissionConstants.STORAGE)) {
                ThreadUtils.runOnUiThread(() -> showState(LoadState.NO_PERMISSION));
                return;
            }

            List<com.valravan.videorecording.screen.recorder.main.picture.PictureItem> list = FileManager.listPictures(getContext());
            // Cleared here rather than by the caller, so a repeated load replaces the list instead
            // of appending to it.
            allItems.clear();
            for (com.valravan.videorecording.screen.recorder.main.picture.PictureItem item : list) {
                allItems.add(buildItem(item));
            }
            rebuildFilterOptions();
            // Keeps the filter the user last chose rather than resetting to ALL.
            applyFilter(currentFilter);
            // Runs after applyFilter, which has already flagged any items whose ids match picks;
            // pruning then removes picks whose ids are gone from allItems.
            pruneSelection();
            updateSelectionUi();
        });
    }

    /**
     * Copies the storage record into a list item, storing its path as the name, and sets the
     * category from the parent folder.
     */
    private PictureItem buildItem(com.valravan.videorecording.screen.recorder.main.picture.PictureItem item) {
        PictureItem pItem = new PictureItem();
        pItem.setId(item.getId());
        pItem.setName(item.getPath());
        pItem.setTimestamp(item.getDate());
        File file = new File(item.getPath());
        File parentFile = file.getParentFile();
        String parentName;
        // A bare file name has no parent; the empty name then matches no folder below.
        if (parentFile == null) {
            parentName = "";
        } else {
            parentName = parentFile.getName();
        }
        // Example: "/sdcard/ScreenShot/a.png" has the parent "ScreenShot", which compares as
        // "/ScreenShot" and gives ORIGIN. A file in any other folder keeps a null type, so it
        // shows only under ALL and adds to no count.
        if (TextUtils.equals(File.separator + parentName, "/ScreenShot")) {
            pItem.type = FilterType.ORIGIN;
        } else if (TextUtils.equals(File.separator + parentName, "/ScreenRecoder")) {
            pItem.type = FilterType.EDIT;
        } else if (TextUtils.equals(File.separator + parentName, "/GIF")) {
            pItem.type = FilterType.GIF;
        }
        return pItem;
    }

    /**
     * Recounts every category from allItems and rebuilds the options in the fixed order ALL,
     * ORIGIN, EDIT, GIF. The popup and its click handler depend on that order.
     */
    private void rebuildFilterOptions() {
        filterOptions.clear();
        int shotCount = 0;
        int videoCount = 0 ;
        int gifCount = 0;
        for (PictureItem item : allItems) {
           if (item.type == FilterType.ORIGIN) {
                shotCount++;
            }else if(item.type == FilterType.EDIT){
                videoCount++;
            }else if(item.type == FilterType.GIF){
               gifCount++;
           }
        }

        FilterOption fAll = new FilterOption();
        fAll.type = FilterType.ALL;
        // ALL is the sum of the three counted categories, not the size of allItems.
        fAll.count = shotCount + videoCount + gifCount;
        fAll.index = 1;
        filterOptions.add(fAll);

        FilterOption fOrigin = new FilterOption();
        fOrigin.type = FilterType.ORIGIN;
        fOrigin.count = shotCount;
        fOrigin.index = 2;
        filterOptions.add(fOrigin);

        FilterOption fEdit = new FilterOption();
        fEdit.type = FilterType.EDIT;
        fEdit.count = videoCount;
        fEdit.index = 3;
        filterOptions.add(fEdit);

        FilterOption fGif = new FilterOption();
        fGif.type = FilterType.GIF;
        fGif.count = gifCount;
        fGif.index = 4;
        filterOptions.add(fGif);
    }

    /**
     * Keeps only the picks whose id still appears in allItems, in their existing order. The kept
     * objects are the earlier instances, not the freshly loaded ones, which is why the rest of the
     * class compares picks by id.
     */
    private void pruneSelection() {
        ArrayList<PictureItem> visibleSelected = new ArrayList<>();
        for (PictureItem selected : selectedItems) {
            for (PictureItem item : allItems) {
                if (selected.getId() == item.getId()) {
                    visibleSelected.add(selected);
                    break;
                }
            }
        }
        selectedItems.clear();
        selectedItems.addAll(visibleSelected);
    }

    /**
     * Rebuilds visibleItems for the given filter, flags items whose id matches a pick, sorts
     * newest first, puts back the header and refreshes the grid. Flags are only set here, never
     * cleared; bindItem corrects stale ones.
     */
    private void applyFilter(FilterType filter) {
        visibleItems.clear();
        currentFilter = filter;
        for (PictureItem item : allItems) {
            if (filter == FilterType.ALL) {
                for (PictureItem selectedItem : selectedItems) {
                    if (item.getId() == selectedItem.getId()) {
                        item.selected = true;
                        break;
                    }
                }
                visibleItems.add(item);
            } else if (item.type == filter) {
                for (PictureItem selectedItem : selectedItems) {
                    if (item.getId() == selectedItem.getId()) {
                        item.selected = true;
                        break;
                    }
                }
                visibleItems.add(item);
            }
        }
        // The comparator's difference is clamped to -1..1, so the long subtraction never has to
        // fit in an int. Example: timestamps 100 and 300 give 300 - 100 = 200, clamped to 1, so
        // the newer item sorts first.
        Collections.sort(visibleItems, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareItems((PictureItem) o1, (PictureItem) o2);
            }

            public int compareItems(PictureItem item1, PictureItem item2) {
                return (int) Math.max(Math.min(item2.getTimestamp() - item1.getTimestamp(), 1L), -1L);
            }
        });
        // index 0 is list display view
        visibleItems.add(0, new PictureItem());
        notifyAdapter();
    }


    /**
     * Posted to the UI thread because loadImages calls it from a background thread. It does
     * nothing once the fragment is detached.
     */
    private void notifyAdapter() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                // The adapter is created on the first refresh, which is also the signal
                // addNewImage checks before it inserts anything.
                if (adapter == null) {
                    adapter = new PictureAdapter();
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                // A size of one means only the header is left, so the empty message is shown
                // beneath it.
                if (visibleItems.size() == 1) {
                    showState(LoadState.HALF_EMPTY);
                } else {
                    showState(LoadState.NORMAL);
                }
            }
        });
    }

    /**
     * Each flag is derived from the single state, so exactly the views for that state are visible;
     * LOADING hides the grid, the empty view and the permission view.
     */
    private void showState(LoadState loadState) {
        loadingView.setVisibility(loadState == LoadState.LOADING ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(loadState == LoadState.NORMAL || loadState == LoadState.HALF_EMPTY ? View.VISIBLE : View.GONE);
        showEmptyView(loadState == LoadState.HALF_EMPTY);
        showNoPermission(loadState == LoadState.NO_PERMISSION);
    }

    private void showEmptyView(boolean show) {
        if (show) {
            // A ViewStub can be inflated only once, so the inflated view is kept and later shown
            // or hidden directly.
            if (emptyView == null) {
                ViewStub stub = (ViewStub) rootView.findViewById(R.id.durec_empty_view);
                emptyView = (DuEmptyView) stub.inflate();
                emptyView.setIcon(R.drawable.durec_no_screenshots);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            // The EDIT filter gets its own empty message; all other filters share one.
            if (currentFilter == FilterType.EDIT) {
                emptyView.setMessage(R.string.durec_picture_list_edit_empty);
            } else {
                emptyView.setMessage(R.string.durec_picture_list_empty);
            }
        } else if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void showNoPermission(boolean show) {
        // Inflated on the first call even when hiding, so later calls only toggle visibility.
        if (noPermissionView == null) {
            ViewStub stub = (ViewStub) rootView.findViewById(R.id.durec_picture_no_permission_view);
            noPermissionView = (NoPermissionView) stub.inflate();
            noPermissionView.setButtonClickListener(view -> {
                // If permission was granted some other way, the granted signal is sent instead of
                // asking again.
                if (PermissionChecker.hasPermissions(getContext(), PermissionConstants.STORAGE)) {
                    PermissionRequester.sendStorageGranted(getContext());
                } else {
                    PermissionRequester.requestPermission(getContext(), null, "local_picture", PermissionConstants.STORAGE);
                }
            });
        }
        noPermissionView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Reached through the granted broadcast; reloads the list now that storage can be read.
     */
    private void onStoragePermissionGranted() {
        Logger.info("PictureListFragment", "dypm storagePermissionGranted");
        loadImages();
    }

    /**
     * Posted to the UI thread because it is also called from the background load. Share and delete
     * are highlighted with one or more picks, stitch with two or more.
     */
    private void updateSelectionUi() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                shareButton.setSelected(selectedItems.size() > 0);
                deleteButton.setSelected(selectedItems.size() > 0);
                stitchButton.setSelected(selectedItems.size() > 1);
                updateStitchText();
            }
        });
    }

    /**
     * Shows how many picks stitching will use, capped at 10; e.g. 12 picks show "10" out of "10",
     * and 3 picks show "3" out of "10".
     */
    private void updateStitchText() {
        int stitchImageNum = 10;
        String selectCount = selectedItems.size() < stitchImageNum ? String.valueOf(selectedItems.size()) : String.valueOf(stitchImageNum);
        stitchButton.setText(getString(R.string.durec_picture_list_stitch, selectCount, String.valueOf(stitchImageNum)));
    }

    /**
     * Uses at most the first ten picks, in the order they were chosen, skipping any whose file no
     * longer exists.
     */
    private void stitchSelected() {
        ArrayList<String> paths = new ArrayList<>();
        int size = selectedItems.size();
        int count = 10;
        if (size < 10) {
            count = selectedItems.size();
        }
        synchronized (selectedItems) {
            for (int i = 0; i < count; i++) {
                PictureItem item = selectedItems.get(i);
                if (FileHelper.fileExists(item.getName())) {
                    paths.add(item.getName());
                }
            }
        }
        // Launches the composition screen only when at least one file is left; otherwise it
        // reloads the stale lists.
        if (paths.size() > 0) {
            PictureCompositionActivity.startSelf(getContext(), paths, "pictureList");
        } else {
            Toast.makeText(getContext(), getString(R.string.durec_picture_not_found), Toast.LENGTH_SHORT).show();
            resetData();
        }
        // Reported whether or not the composition screen was launched.
        reportStitch();
    }

    /**
     * Registered here and unregistered in onDestroy, so broadcasts are heard for the whole
     * fragment lifetime, even without a view; the receiver itself ignores them while the fragment
     * is detached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.capturerecorder.receditor.screen.recorder.action.CLEAR_BTN_STATE");
        filter.addAction("com.capturerecorder.receditor.screen.recorder.action.ADD_NEW_IMAGE");
        filter.addAction("com.capturerecorder.receditor.screen.recorder.action.REMOVE_IMAGE");
        filter.addAction("action_storage_permission_granted");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }

    /**
     * Unflags the visible items that match a pick, empties the picks and refreshes. Items hidden
     * by the filter keep their flag until bindItem finds them missing from the picks.
     */
    private void clearSelection() {
        if (visibleItems == null || selectedItems == null) {
            return;
        }
        for (PictureItem item : visibleItems) {
            for (PictureItem selectedItem : selectedItems) {
                if (item.getId() == selectedItem.getId()) {
                    item.selected = false;
                    break;
                }
            }
        }
        selectedItems.clear();
        updateSelectionUi();
        notifyAdapter();
    }

    /**
     * Ignored until the first load has created the adapter, since that load will pick up the new
     * file anyway.
     */
    private void addNewImage(final String path) {
        if (adapter == null || recyclerView == null) {
            return;
        }
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Drops any existing entry for the same GIF path first, so a re-saved GIF doesn't
                // show twice.
                removeImageItem(path);
                // Building the record reads the file, hence the background thread; a null result
                // means nothing is added.
                final com.valravan.videorecording.screen.recorder.main.picture.PictureItem item = FileManager.buildPictureItem(getContext(), new File(path));
                if (item != null) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) {
                                return;
                            }
                            PictureItem pItem = buildItem(item);
                            allItems.add(pItem);
                            rebuildFilterOptions();
                            // The item is always added to allItems and the counts, but only
                            // inserted into the grid when the current filter shows its category.
                            if (currentFilter == FilterType.ALL || currentFilter == pItem.type) {
                                // Guards against a list that has no header placeholder yet, so
                                // index 1 below stays valid.
                                if (visibleItems.size() == 0) {
                                    // index 0 is display header
                                    visibleItems.add(0, new PictureItem());
                                }
                                // Index 1 is directly after the header, where the newest item
                                // belongs in the newest-first order.
                                visibleItems.add(1, pItem);
                                // must notifyItemChanged(0), or header can not update
                                adapter.notifyItemChanged(0);
                                // A targeted insert rather than a full refresh, followed by a
                                // scroll to the top so the new image is in view.
                                adapter.notifyItemInserted(1);
                                showState(LoadState.NORMAL);
                                recyclerView.scrollToPosition(0);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Only GIF paths are handled, since only those are cleared before re-adding. The visible
     * position is found before the removal so the adapter can animate it away.
     */
    private void removeImageItem(String path) {
        if (!path.endsWith(".gif")) {
            return;
        }
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PictureItem deleteItem = null;
                for (PictureItem item : allItems) {
                    if (TextUtils.equals(path, item.getName())) {
                        deleteItem = item;
                        break;
                    }
                }
                if (deleteItem == null) {
                    return;
                }
                int position = -1;
                for (int i = 0; i < visibleItems.size(); i ++) {
                    PictureItem item = visibleItems.get(i);
                    if (TextUtils.equals(path, item.getName())) {
                        position = i;
                        break;
                    }
                }
                allItems.remove(deleteItem);
                visibleItems.remove(deleteItem);
                // An item hidden by the current filter has no position, so only allItems changes.
                if (position != -1) {
                    adapter.notifyItemRemoved(position);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the fragment.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Turns local broadcasts into list updates: clear picks, add an image, remove an image, or
     * reload after permission is granted.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.capturerecorder.receditor.screen.recorder.action.CLEAR_BTN_STATE")) {
                clearSelection();
            } else if (TextUtils.equals(action, "com.capturerecorder.receditor.screen.recorder.action.ADD_NEW_IMAGE")) {
                String path = intent.getStringExtra("key_image_path");
                // An empty path is ignored so no item is built from it.
                if (!TextUtils.isEmpty(path)) {
                    addNewImage(path);
                }
            } else if (TextUtils.equals(action, "com.capturerecorder.receditor.screen.recorder.action.REMOVE_IMAGE")) {
                String path = intent.getStringExtra("key_image_path");
                // A missing path extra matches no entry, so this only refreshes the UI.
                removeImage(path);
            } else if (TextUtils.equals(action, "action_storage_permission_granted")) {
                onStoragePermissionGranted();
            }
        }
    };

    /**
     * Reports for analytics, all under the "local_images" key; the methods differ only in the
     * event name and value.
     */
    private void reportCheckboxClick() {
        ReportUtils.reportKeyValue("local_images", "checkbox_click",null);
    }
    private void reportCheckboxCancel() {
        ReportUtils.reportKeyValue("local_images", "checkbox_cancel",null);
    }
    private void reportStitch() {
        ReportUtils.reportKeyValue("local_images", "stitch_image", "local");
    }
    private void reportPreview() {
        ReportUtils.reportKeyValue("local_images", "preview_image", "local");
    }

    private void reportAction(String action){
        ReportUtils.reportKeyValue("local_images", action,null);
    }


    private void reportDelete() {
        ReportUtils.reportKeyValue("local_images", "delete_image", "local");
    }
    private void reportDeleteSuccess() {
        ReportUtils.reportKeyValue("local_images", "delete_image_success", "local");
    }
    private void reportDeleteFail() {
        ReportUtils.reportKeyValue("local_images", "delete_image_fail", "local");
    }
    private void reportShare(String target) {
        ReportUtils.reportKeyValue("local_images", "share_image", target);
    }

    @Override
    public String getPageName() {
        return "本地截图页面";
    }

    /**
     * Adapter over visibleItems: position 0 is the filter header and every other position is a
     * picture at the same index in visibleItems.
     */
    class PictureAdapter extends RecyclerView.Adapter {

        private static final int VIEW_TYPE_TITLE = 0;
        private static final int VIEW_TYPE_ITEM = 1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_TITLE) {
                return new DirectoryHeaderHolder(inflater.inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_list_header_layout, parent, false));
            } else {
                return new PictureViewHolder(inflater.inflate(R.layout.durec_picture_list_item, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == VIEW_TYPE_TITLE) {
                ((DirectoryHeaderHolder) holder).bindHeader();
            } else {
                // Same index as the adapter position, because the header occupies index 0 in both.
                PictureItem item = visibleItems.get(position);
                ((PictureViewHolder) holder).bindItem(item);
            }
        }

        @Override
        public int getItemCount() {
            return visibleItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return VIEW_TYPE_TITLE;
            } else {
                return VIEW_TYPE_ITEM;
            }
        }

        /**
         * Holds one grid cell: the thumbnail, the pick-order number, the tick that toggles
         * selection and the GIF badge.
         */
        class PictureViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnailView;
            TextView orderText;
            View tickView;
            View gifMarkView;

            PictureViewHolder(View view) {
                super(view);
                thumbnailView = (ImageView) view.findViewById(R.id.durec_picture_list_image);
                ViewGroup.LayoutParams params = thumbnailView.getLayoutParams();
                // Every cell gets the same size, computed in loadDimensions.
                params.width = itemWidth;
                params.height = itemHeight;
                thumbnailView.setLayoutParams(params);
                orderText = (TextView) view.findViewById(R.id.durec_picture_list_order);
                tickView = view.findViewById(R.id.durec_picture_list_tick);
                gifMarkView = view.findViewById(R.id.durec_gif_mark);
                tickView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A position of -1 means the holder is no longer bound, so the click is
                        // dropped.
                        int position = getAdapterPosition();
                        if (position != -1) {
                            PictureItem item = visibleItems.get(position);
                            if (item.selected) {
                                deselectItem(item);
                                reportCheckboxCancel();
                            } else {
                                selectItem(item);
                                reportCheckboxClick();
                            }
                        }
                        updateSelectionUi();
                        // A full refresh because removing one pick renumbers the later ones; e.g.
                        // picks A, B, C show 1, 2, 3, and removing A makes B and C show 1 and 2.
                        notifyDataSetChanged();
                    }
                });

                thumbnailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position != -1) {
                            ArrayList<String> images = new ArrayList<>();
                            for (PictureItem item : visibleItems) {
                                // Skips the header placeholder, whose name is empty, so the
                                // preview list holds only pictures.
                                if (item != null && !TextUtils.isEmpty(item.getName())) {
                                    images.add(item.getName());
                                }
                            }
                            if (images.size() > 0) {
                                // The preview list has no header, so adapter position p maps to
                                // preview index p - 1; e.g. the third picture, at position 3,
                                // opens at index 2.
                                MediaPreview.create().setPaths(images).setCurrentItem(position > 0 ? position - 1 : 0).start(getActivity());
                                reportPreview();
                            }

                            PictureItem item = visibleItems.get(position);
                            if(item != null && item.type == PictureListFragment.FilterType.GIF){
                                ReportUtils.reportKeyValue("record_details", "gif_click","local");
                            }
                        }
                    }
                });
            }

            /**
             * Loads the thumbnail while attached and draws the pick-order badge and the GIF mark.
             */
            void bindItem(PictureItem item) {
                if (isAdded()) {
                    RecorderGlide.with(getContext())
                            .asBitmap()
                            .load(item.getName())
                            .signature(new com.bumptech.glide.signature.ObjectKey(String.valueOf(item.getTimestamp())))
                            .centerCrop()
                            .placeholder(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_picture_placeholder)
                            .error(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_picture_placeholder)
                            .into(thumbnailView);
                }

                if (item.selected) {
                    // The number shown is the item's place in selection order, starting at one.
                    int position = selectedItems.indexOf(item);
                    // A flag with no matching pick is stale, for example after the picks were
                    // cleared while the item was hidden, so it is reset here.
                    if (position == -1) {
                        orderText.setSelected(false);
                        orderText.setText("");
                        item.selected = false;
                    } else {
                        orderText.setSelected(true);
                        String orderNum = String.valueOf(position + 1);
                        orderText.setText(orderNum);
                    }
                } else {
                    orderText.setSelected(false);
                    orderText.setText("");
                }
                gifMarkView.setVisibility(item.type == FilterType.GIF ? View.VISIBLE : View.GONE);
            }

            /**
             * Appending keeps selection order, which the badges and stitching rely on.
             */
            private void selectItem(PictureItem item) {
                item.selected = true;
                selectedItems.add(item);
            }

            /**
             * Matches by id rather than by object, because a pick kept across a reload is a
             * different instance from the item now on screen.
             */
            private void deselectItem(PictureItem item) {
                item.selected = false;
                PictureItem deleteItem = null;
                for (PictureItem selectedItem : selectedItems) {
                    if (selectedItem.getId() == item.getId()) {
                        deleteItem = selectedItem;
                        break;
                    }
                }
                if (deleteItem != null) {
                    selectedItems.remove(deleteItem);
                }
            }
        }

        /**
         * Header row showing the count for the current filter; tapping it opens or closes the
         * filter popup, and the divider under it shows only while the popup is open.
         */
        class DirectoryHeaderHolder extends RecyclerView.ViewHolder {
            View selectDirView;
            TextView dirNameText;
            View dividerView;
            ListPopupWindow dirPopup;
            FilterAdapter filterAdapter;

            DirectoryHeaderHolder(View view) {
                super(view);
                selectDirView = view.findViewById(R.id.durec_list_select_dir);
                dirNameText = (TextView) view.findViewById(R.id.durec_list_select_dir_name);
                dividerView = view.findViewById(R.id.durec_list_divider);
                dividerView.setAlpha(0);
                selectDirView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Called first so the popup exists before its showing state is checked,
                        // and so its counts are refreshed.
                        showDirPopup();
                        if (dirPopup.isShowing()) {
                            dirPopup.dismiss();
                        } else {
                            dirPopup.show();
                            dividerView.setAlpha(1);
                        }
                    }
                });
            }

            /**
             * Finds the option for the current filter and shows its count; the count stays 0 if
             * the options are still empty.
             */
            void bindHeader() {
                int count = 0;
                for (FilterOption option : filterOptions) {
                    if (option.type == currentFilter) {
                        count = option.count;
                        break;
                    }
                }
                dirNameText.setText(formatCountText(currentFilter, count));
            }

            /**
             * Picks a singular or plural string by count, where 0 and 1 both use the singular.
             * EDIT has a single string, and any other type leaves the text empty.
             */
            private String formatCountText(FilterType filterType, int count) {
                String countText = "";
                String countString = TimeUtils.formatNumber(count, R.string.durec_current_language);
                if (filterType == FilterType.ALL) {
                    if (count <= 1) {
                        countText = getString(R.string.durec_picture_list_count, countString);
                    } else {
                        countText = getString(R.string.durec_picture_list_counts, countString);
                    }
                } else if (filterType == FilterType.ORIGIN) {
                    if (count <= 1) {
                        countText = getString(R.string.durec_picture_list_origin_count, countString);
                    } else {
                        countText = getString(R.string.durec_picture_list_origin_counts, countString);
                    }
                } else if (filterType == FilterType.EDIT) {
                    countText = getString(R.string.durec_picture_list_edit_counts, countString);
                }else if(filterType == FilterType.GIF){
                    if(count  <= 1){
                        countText = getString(R.string.durec_common_gif, countString);
                    }else{
                        countText = getString(R.string.durec_common_gifs, countString);
                    }
                }

                return countText;
            }

            /**
             * Builds the popup once, full width and anchored to the divider; later calls only
             * refresh its counts.
             */
            private void showDirPopup() {
                if (dirPopup == null) {
                    filterAdapter = new FilterAdapter();
                    dirPopup = new ListPopupWindow(getActivity());
                    dirPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    dirPopup.setAnchorView(dividerView);
                    dirPopup.setAdapter(filterAdapter);
                    dirPopup.setModal(true);
                    dirPopup.setBackgroundDrawable(new BitmapDrawable());
                    dirPopup.setDropDownGravity(Gravity.BOTTOM);
                    dirPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            // The row position indexes filterOptions directly, which works because
                            // the popup rows are built from that same list in the same order.
                            FilterType filterType = filterOptions.get(position).type;
                            applyFilter(filterType);
                            dirPopup.dismiss();

                            // Only three of the four choices send a report; choosing GIF sends
                            // none.
                            if(filterType == FilterType.ALL){
                                reportAction("allscr_click");
                            } else if(filterType == FilterType.ORIGIN){
                                reportAction("originalscr_click");
                            } else if(filterType == FilterType.EDIT){
                                reportAction("editedscr_click");
                            }

                        }
                    });
                    dirPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // Hides the divider again however the popup was closed.
                            dividerView.setAlpha(0);
                        }
                    });
                } else {
                    filterAdapter.notifyDataSetChanged();
                }
            }

            /**
             * Lists the filter options, each row showing its category and count, backed by the
             * shared filterOptions list.
             */
            class FilterAdapter extends BaseAdapter {

                @Override
                public int getCount() {
                    return filterOptions.size();
                }

                @Override
                public Object getItem(int position) {
                    return getFilterOption(position);
                }

                public FilterOption getFilterOption(int position) {
                    return filterOptions.get(position);
                }

                @Override
                public long getItemId(int position) {
                    FilterOption option = filterOptions.get(position);
                    // The option's hash code serves as the row id.
                    return option.hashCode();
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    FilterViewHolder holder;
                    // Reuses the recycled row and the holder stored in its tag, so the row is
                    // inflated only once.
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.durec_picture_list_title_list_item, parent, false);
                        holder = new FilterViewHolder(convertView);
                        convertView.setTag(holder);
                    } else {
                        holder = (FilterViewHolder) convertView.getTag();
                    }
                    holder.bind(filterOptions.get(position));
                    return convertView;
                }

                private class FilterViewHolder {
                    TextView countText;

                    FilterViewHolder(View view) {
                        countText = (TextView) view.findViewById(R.id.durec_head_item_count);
                    }

                    void bind(FilterOption option) {
                        countText.setText(formatCountText(option.type, option.count));
                    }
                }
            }
        }

    }

    /**
     * A list item: the inherited id, path (stored as the name) and timestamp, plus the selection
     * flag and category. A null type means the file matched no known folder.
     */
    class PictureItem extends ImageItem {
        public boolean selected;
        public FilterType type;
    }

    /**
     * One filter choice and how many loaded items fall under it.
     */
    class FilterOption {
        public FilterType type;
        public int count;
        public int index;
    }

    /**
     * Spaces the grid cells so the outer edges and the gaps between columns are all one margin
     * wide. Each column gives part of the margin to each side.
     */
    class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        /**
         * Positions below this value, 1 to 3 after the header, form the first row and also get a
         * top margin.
         */
        private int topThreshold = 4;
        private int margin;
        private int spanCount;
        private int itemSpacing;

        GridSpacingDecoration(int margin, int spanCount) {
            this.margin = margin;
            this.spanCount = spanCount;
            // Example: margin 12 across 3 columns gives a step of 4.
            this.itemSpacing = margin / spanCount;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            int position = params.getViewLayoutPosition();
            int column = 0;
            int width = 1;
            if (params instanceof GridLayoutManager.LayoutParams) {
                GridLayoutManager.LayoutParams parentParams = (GridLayoutManager.LayoutParams) params;
                width = parentParams.getSpanSize();
                column = parentParams.getSpanIndex();
            }
            // The header at position 0 and any cell with an unexpected span get no offsets.
            if (width < 1 || column < 0 || width > spanCount || position == 0) {
                return;
            }
            // With margin 12 and step 4, the left insets for columns 0, 1 and 2 are 12, 8 and 4,
            // and the right insets are 4, 8 and 12. Each pair of neighbouring columns then adds up
            // to 12 (4 + 8, 8 + 4), the same as the outer edges.
            outRect.left = margin - column * itemSpacing;
            outRect.right = itemSpacing + itemSpacing * (column + width - 1);
            if (position < topThreshold) {
                outRect.top = margin;
            }
            outRect.bottom = margin;
        }
    }

    /**
     * Gives the header the full width of all three columns and every picture one column. Before
     * the adapter exists, it returns the full width.
     */
    class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        @Override
        public int getSpanSize(int position) {
            if (adapter == null) {
                return 3;
            }
            return adapter.getItemViewType(position) == PictureAdapter.VIEW_TYPE_TITLE ? 3 : 1;
        }
    }
}
