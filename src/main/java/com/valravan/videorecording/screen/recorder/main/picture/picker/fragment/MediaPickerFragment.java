/*
 * Base for grid-style media pickers. onCreate reads the picker options from the arguments bundle,
 * builds one MediaAdapter over a categories list it owns, and then calls the subclass's loadData,
 * which fills that list in place. onCreateView attaches the adapter to a RecyclerView whose layout
 * manager and extra setup come from the subclass, and hands the adapter the listeners stored by
 * the setters, so those setters must run before the view is created. The empty-state choice is
 * kept in a flag, so a call made before the view exists is replayed in onViewCreated. onDestroy
 * empties every bucket and the shared list.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.androidnetworking.R;
import com.valravan.videorecording.screen.recorder.main.picture.picker.adapter2.MediaAdapter;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaBucket;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;
import com.valravan.videorecording.screen.recorder.ui.DuEmptyView;
import com.valravan.videorecording.screenrecorder.base.activity.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * T only types the buckets emptied in onDestroy; the adapter and the categories list are raw.
 */
public abstract class MediaPickerFragment<T extends MediaItem> extends BaseFragment {
    protected RecyclerView recyclerView;
    protected MediaAdapter adapter;
    protected List<MediaBucket> categories;
    protected CategoriesLoadedListener categoriesListener;
    private com.bumptech.glide.RequestManager glideManager;
    private int columnCount;
    private MediaAdapter.OnItemLongClickListener previewListener;
    private MediaAdapter.OnSelectListener itemClickListener;
    private MediaAdapter.OnItemClickListener selectionListener;
    private ArrayList<MediaItem> originalMedias;
    private ViewStub emptyViewStub;
    private int emptyIconRes;
    private int emptyMessageRes;
    private boolean emptyShown = false;

    public abstract void loadData();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not created again when the activity is recreated, so onCreate,
        // and with it loadData, does not rerun and the loaded categories and adapter are kept.
        setRetainInstance(true);
        glideManager = com.bumptech.glide.Glide.with(this);
        categories = new ArrayList<>();
        // getArguments() must be non-null here; a missing ORIGINAL_MEDIAS list becomes an empty
        // list before it is handed to the adapter.
        originalMedias = getArguments().getParcelableArrayList("ORIGINAL_MEDIAS");
        if (originalMedias == null)
            originalMedias = new ArrayList<>();
        columnCount = getArguments().getInt("column", 3);
        boolean showCamera = getArguments().getBoolean("SHOW_CAMERA", true);
        boolean longClickMode = getArguments().getBoolean("MAX_RESTRICT", true);
        // A missing MAX_COUNT reads as 0.
        int maxRestrict = getArguments().getInt("MAX_COUNT");
        adapter = new MediaAdapter(getContext(), categories, originalMedias, glideManager);
        // Long-click mode is on only when MAX_RESTRICT is true and at most one item may be picked:
        // a MAX_COUNT of 0 or 1 turns it on, and a MAX_COUNT of 9 turns it off.
        adapter.setLongClickMode((longClickMode && maxRestrict <=1));
        adapter.setHasHeader(showCamera);
        adapter.setMaxSelectable(columnCount);
        boolean previewMode = getArguments().getBoolean("PREVIEW_ENABLED", true);
        adapter.setPreviewMode(previewMode);
        // Runs last so the subclass's load callback finds the adapter and the categories list
        // already built.
        loadData();
    }

    /**
     * Keeps only the selected items that equal some element of items, in selection order, and
     * writes them back into the list getSelectedItems returns. For example, selection [a, b] with
     * items [b, c] leaves [b]. A null or empty items leaves the selection untouched, and a
     * selected item equal to two elements of items is added twice.
     */
    protected void retainSelected(List<MediaItem> items) {
        if (items != null && items.size() > 0) {
            List<MediaItem> selected = new ArrayList<>();
            List<MediaItem> selectedItems = adapter.getSelectedItems();
            for (int i = 0; i < selectedItems.size(); i++) {
                for (int j = 0; j < items.size(); j++) {
                    if (items.get(j).equals(selectedItems.get(i)))
                        selected.add(selectedItems.get(i));
                }
            }

            adapter.getSelectedItems().clear();
            adapter.getSelectedItems().addAll(selected);
        }

    }

    protected abstract void configureRecyclerView(RecyclerView recyclerView);

    protected abstract RecyclerView.LayoutManager createLayoutManager(Context context, int columnCount);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_picker_fragment_layout, container, false);
        recyclerView = root.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.rv_photos);
        // The subclass decides the layout, given the column count from the arguments (default 3).
        recyclerView.setLayoutManager(createLayoutManager(getContext(), columnCount));
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        configureRecyclerView(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Hold back image loading while the list moves fast
                if (Math.abs(dy) > 30) {
                    // With the 30-pixel threshold, a step of dy = 45 pauses loading and a step of
                    // dy = 10 resumes it, so images start again as the list slows.
                    glideManager.pauseRequests();
                } else {
                    glideManager.resumeRequests();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // No onScrolled call follows the stop, so without this a fling ending on a large
                // step would leave requests paused.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    glideManager.resumeRequests();
                }
            }
        });

        // The listener fields are read only here; a setter called after the view exists does not
        // reach the adapter until the view is created again.
        adapter.setItemLongClickListener(previewListener);
        adapter.setSelectListener(itemClickListener);
        adapter.setItemClickListener(selectionListener);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A recreated view has a new stub, so the old reference is dropped before the stored state
        // is reapplied.
        emptyViewStub = null;
        showEmptyView(emptyShown);
    }

    /**
     * These values are only read when the empty view is first inflated, so this call must come
     * before the first showEmptyView(true) to have an effect.
     */
    protected void setEmptyResources(int resId, int msgId) {
        if (emptyIconRes != resId) {
            emptyIconRes = resId;
        }

        if (emptyMessageRes != msgId) {
            emptyMessageRes = msgId;
        }
    }

    /**
     * The first show inflates the stub with the stored icon and message; later calls only toggle
     * visibility. Before the view exists, only the flag is saved, for onViewCreated to replay.
     */
    protected void showEmptyView(boolean show) {
        emptyShown = show;
        if (show) {
            if (emptyViewStub == null) {
                View root = getView();
                if (root != null) {
                    emptyViewStub = root.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_empty_view);
                    DuEmptyView emptyView = (DuEmptyView) emptyViewStub.inflate();
                    emptyView.setIcon(emptyIconRes);
                    emptyView.setMessage(emptyMessageRes);
                    emptyViewStub.setVisibility(View.VISIBLE);
                }
            } else {
                emptyViewStub.setVisibility(View.VISIBLE);
            }

        } else {
            if (emptyViewStub != null) {
                emptyViewStub.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties and detaches each bucket's items and then the shared list, which the adapter
        // also holds.
        if (categories != null) {
            for (MediaBucket<T> bucket : categories) {
                bucket.getItems().clear();
                bucket.setItems(null);
            }
            categories.clear();
        }
    }

    public MediaAdapter getAdapter() {
        return adapter;
    }

    public void setCategoriesListener(CategoriesLoadedListener listener) {
        this.categoriesListener = listener;
    }

    public void setItemClickListener(MediaAdapter.OnSelectListener listener) {
        this.itemClickListener = listener;
    }

    public void setPreviewListener(MediaAdapter.OnItemLongClickListener listener) {
        this.previewListener = listener;
    }

    public void setSelectionListener(MediaAdapter.OnItemClickListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public String getPageName() {
        return "图片预览页面Fragment";
    }

    /**
     * Receives the loaded buckets; VideoPickerFragment passes null when nothing was found.
     */
    public interface CategoriesLoadedListener<T extends MediaItem> {
        void onCategoriesLoaded(List<MediaBucket<T>> categories);
    }

    /**
     * index is the bucket's position in the categories list, the same index setCurrentFolder
     * takes.
     */
    public interface CategoryClickListener<T extends MediaItem> {
        void onCategoryClick(int index, MediaBucket<T> bucket);
    }


}
