/*
 * Adapter that maps each CardItem's type to a view holder and drives selection mode, a per-item
 * popup menu and a guide bubble for the video list. Type 0 is a directory header bound to
 * headerItems, types 2, 3 and 4 are banner, header video and feed entry rows, type 5 is a repair
 * item, and any other type is a local video. Holders report taps through the listener fields: a
 * long press enters selection mode, after which taps toggle items, with selectedPaths and each
 * item's selected flag changed together. The hosting screen supplies a SelectionListener that
 * gates binding, resolves positions and receives selection and tab events.
 */
package com.valravan.videorecording.screen.recorder.main.videos.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.guidebubble.GuideBubbleWindow;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.videos.VideoDeleter;
import com.valravan.videorecording.screen.recorder.main.videos.cache.holder.BannerViewHolder;
import com.valravan.videorecording.screen.recorder.main.videos.cache.holder.FeedEntryViewHolder;
import com.valravan.videorecording.screen.recorder.main.videos.cache.holder.LocalVideoViewHolder;
import com.valravan.videorecording.screen.recorder.main.videos.cache.holder.RepairVideoViewHolder;
import com.valravan.videorecording.screen.recorder.main.videos.cache.holder.DirectoryHeaderViewHolder;
import com.valravan.videorecording.screen.recorder.main.videos.cache.holder.VideoViewHolder;
import com.valravan.videorecording.screen.recorder.main.videos.cache.model.CardItem;
import com.valravan.videorecording.screen.recorder.main.videos.cache.model.LocalVideoLoader;
import com.valravan.videorecording.screen.recorder.main.videos.cache.model.PageInfo;
import com.valravan.videorecording.screen.recorder.main.videos.cache.model.VideoFileScanner;
import com.valravan.videorecording.screen.recorder.main.videos.repair.RepairManager;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideoListAdapter extends RecyclerView.Adapter {
    /**
     * Full item list; clearSelection walks it so that items not currently shown are also reset.
     */
    private ArrayList<CardItem> items;
    /**
     * The rows actually shown; positions, view types and rename lookups all index this list.
     */
    private ArrayList<CardItem> visibleItems;
    private ArrayList<PageInfo> headerItems;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Set by a long press on a local or repair item and cleared only by clearSelection.
     */
    private boolean selectionMode;
    private SelectionListener selectionListener;
    /**
     * Shared by both toggle schemes and returned as is by getSelectedPaths, so callers see later
     * changes.
     */
    private ArrayList<String> selectedPaths = new ArrayList<String>();
    private int currentTab = 0;
    /**
     * Built on the first menu request and reused afterwards.
     */
    private PopupWindow menuPopup;
    private GuideBubbleWindow guideHelper;
    /**
     * Given to each directory header holder; it records the chosen tab for getCurrentTab and
     * forwards it to the selection listener.
     */
    private TabListener tabListener = new TabListener() {
        @Override
        public void onTabSelected(int tabIndex) {
            currentTab = tabIndex;
            if (selectionListener != null) {
                selectionListener.onTabChanged(tabIndex);
            }
        }
    };
    /**
     * Static maps shared by every adapter instance; in this class only release touches them, by
     * clearing both.
     */
    public static Map<RepairManager.RepairListener, VideoFileScanner.VideoItem> localItemCache = new HashMap<RepairManager.RepairListener, VideoFileScanner.VideoItem>();
    public static Map<RepairManager.RepairListener, LocalVideoLoader.LocalVideoInfo> repairItemCache = new HashMap<RepairManager.RepairListener, LocalVideoLoader.LocalVideoInfo>();
    private View menuView;
    private LocalItemListener localItemListener = new LocalItemListener() {
        // Item of the latest menu request; the menu buttons are bound once and act on whatever
        // this holds when clicked.
        private LocalVideoLoader.LocalVideoInfo selectedItem;
        private View deleteView;
        private View editView;
        private View renameView;

        @Override
        public void onLocalItemClick(int position, LocalVideoLoader.LocalVideoInfo item) {
            // A position of -1 is ignored without any action.
            if (position == -1) {
                return;
            }
            // In selection mode a tap toggles the item; otherwise it opens the player on the
            // item's path and logs the play.
            if (selectionMode) {
                toggleSelection(position, item);
            } else {
                MediaNavigator.openPlayer(context, item.path, "localVideo");
                LocalVideoTracker.logVideoClick();
                EventReporter.clickVideoPlay("home_page");
            }
        }

        @Override
        public void onLocalItemLongClick(int position, LocalVideoLoader.LocalVideoInfo item) {
            if (position == -1) {
                return;
            }
            // Long presses during selection mode do nothing. Otherwise every row is rebound so
            // holders can read the new mode, and the pressed item is toggled, starting the
            // selection with it when it was unselected.
            if (!selectionMode) {
                selectionMode = true;
                notifyDataSetChanged();
                toggleSelection(position, item);
                if (selectionListener != null) {
                    selectionListener.onSelectionStarted();
                }
            }
        }

        @Override
        public void onMenuRequested(View anchor, LocalVideoLoader.LocalVideoInfo item) {
            if (menuPopup == null) {
                menuView = LayoutInflater.from(context).inflate(R.layout.durec_local_video_menu_item, null);
                bindMenuViews(menuView);
                // The true flag makes the popup focusable.
                menuPopup = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                menuPopup.setBackgroundDrawable(context.getDrawable(R.drawable.durec_local_video_menu_bg));
                int elevation = context.getResources().getDimensionPixelSize(R.dimen.durec_local_video_popup_window_elevation);
                menuPopup.setElevation(elevation);
            }
            selectedItem = item;
            int[] location = computePopupPosition(anchor, menuView);
            int dx = context.getResources().getDimensionPixelSize(R.dimen.durec_local_video_popup_window_x_offset);
            // Shifts the menu left from the right-aligned position computed below by the
            // configured offset.
            location[0] -= dx;
            menuPopup.showAtLocation(anchor, Gravity.START | Gravity.TOP, location[0], location[1]);
            LocalVideoTracker.logMenuClick();
        }

        private void bindMenuViews(View menuView) {
            deleteView = menuView.findViewById(R.id.durec_menu_delete_layout);
            editView = menuView.findViewById(R.id.durec_menu_edit_layout);
            renameView = menuView.findViewById(R.id.durec_menu_rename_layout);
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each menu action closes the popup first, then stops if no item was ever
                    // chosen.
                    menuPopup.dismiss();
                    if (selectedItem == null) {
                        return;
                    }
                    // The delete callbacks only log the outcome; the list is not changed here.
                    MediaNavigator.deleteVideo(context, selectedItem.path, new VideoDeleter.SingleDeleteCallback() {
                        @Override
                        public void onDeleted() {
                            LocalVideoTracker.logLocalDeleteSuccess();
                        }

                        @Override
                        public void onDeleteFailed() {
                            LocalVideoTracker.logLocalDeleteFail();
                        }
                    });
                    LocalVideoTracker.logLocalDelete();
                }
            });
            editView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuPopup.dismiss();
                    if (selectedItem == null) {
                        return;
                    }
                    MediaNavigator.editVideo(context, selectedItem.path, "localVideo");
                    EventReporter.clickVideoEdit("home_page_local_video");
                }
            });
            renameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuPopup.dismiss();
                    if (selectedItem == null) {
                        return;
                    }
                    // Rename looks the item up in visibleItems, so the index it reports is an
                    // adapter position that notifyItemChanged can use directly.
                    VideoActions.showRenameDialog(context, selectedItem, visibleItems, new VideoActions.OnRenamedListener() {
                        @Override
                        public void onRenamed(int index) {
                            notifyItemChanged(index);
                        }
                    });
                }
            });
        }

        @Override
        public void onGuideRequested(View anchorView) {
            // At most one guide bubble is kept; an earlier one is dismissed before the new one is
            // built.
            if (guideHelper != null) {
                guideHelper.dismiss();
            }
            guideHelper = new GuideBubbleWindow(context);
            GuideBubbleWindow.GuideBubbleItem bubbleItem = new GuideBubbleWindow.GuideBubbleItem.GuideBubbleItemBuilder()
                    .setText(context.getResources().getString(R.string.durec_guide_repair_again))
                    .setGravity(Gravity.TOP)
                    .setView(anchorView)
                    .build();
            guideHelper.addItem(bubbleItem);
            guideHelper.show();
        }

        // The selected flag and selectedPaths change together, so the two stay in step. A path is
        // assumed not to be added twice.
        private void toggleSelection(int position, LocalVideoLoader.LocalVideoInfo item) {
            if (item.selected) {
                item.selected = false;
                selectedPaths.remove(item.path);
            } else {
                item.selected = true;
                selectedPaths.add(item.path);
            }
            // Rebinds only the toggled row, then reports the new count of selected paths.
            notifyItemChanged(position);

            if (selectionListener != null) {
                selectionListener.onSelectionCountChanged(selectedPaths.size());
            }
        }
    };

    // Places the menu below the anchor if it fits on screen, otherwise above it.
    private int[] computePopupPosition(View anchor, View menuView) {
        // The x position is always screenWidth minus menuWidth, aligning the menu with the right
        // screen edge. Example: screen height 1920, anchor top 1700, anchor height 100, menu
        // height 300 leaves 120 pixels below, so the menu goes above at y 1400.
        int[] results = new int[2];

        int[] anchorLocation = new int[2];
        anchor.getLocationOnScreen(anchorLocation);

        int anchorHeight = anchor.getHeight();
        int screenHeight = SystemUtils.getScreenHeight(anchor.getContext());
        int screenWidth = SystemUtils.getScreenWidth(anchor.getContext());

        boolean showBottom = false;
        // Measuring with no constraints gives the menu's natural size before it has been shown.
        menuView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int menuHeight = menuView.getMeasuredHeight();
        int menuWidth = menuView.getMeasuredWidth();
        if (screenHeight - anchorLocation[1] - anchorHeight >= menuHeight) {
            showBottom = true;
        }

        if (!showBottom) {
            results[0] = screenWidth - menuWidth;
            results[1] = anchorLocation[1] - menuHeight;
        } else {
            results[0] = screenWidth - menuWidth;
            results[1] = anchorLocation[1] + anchorHeight;
        }
        return results;
    }

    private RepairItemListener repairItemListener = new RepairItemListener() {
        @Override
        public void onRepairItemClick(int position, VideoFileScanner.VideoItem item) {
            if (position == -1) {
                return;
            }
            // Outside selection mode a tap on a repair item does nothing.
            if (selectionMode) {
                toggleSelection(position, item);
            }
        }

        @Override
        public void onRepairItemLongClick(int position, VideoFileScanner.VideoItem item) {
            if (position == -1) {
                return;
            }
            // Same entry into selection mode as a local item long press, using the repair item's
            // own toggle.
            if (!selectionMode) {
                selectionMode = true;
                notifyDataSetChanged();
                toggleSelection(position, item);
                if (selectionListener != null) {
                    selectionListener.onSelectionStarted();
                }
            }
        }

        // Same scheme as the local toggle, with the selected flag of the VideoItem.
        private void toggleSelection(int position, VideoFileScanner.VideoItem item) {
            if (item.selected) {
                item.selected = false;
                selectedPaths.remove(item.path);
            } else {
                item.selected = true;
                selectedPaths.add(item.path);
            }
            notifyItemChanged(position);

            if (selectionListener != null) {
                selectionListener.onSelectionCountChanged(selectedPaths.size());
            }
        }
    };

    private HeaderClickListener headerListener = new HeaderClickListener() {
        @Override
        public void onHeaderClick(int position) {
            if (selectionListener != null) {
                selectionListener.onItemRemoved(position);
            }
        }
    };

    public VideoListAdapter(Context context, ArrayList<CardItem> items, ArrayList<CardItem> visibleItems, ArrayList<PageInfo> headerItems) {
        // The lists are stored as passed, not copied, so later changes by the caller show up here
        // once the adapter is notified.
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.visibleItems = visibleItems;
        this.headerItems = headerItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder rv = null;
        // View types match CardItem types returned by getItemViewType. 0 is the directory header,
        // 3 the header video, 2 the banner, 4 the feed entry and 5 the repair item.
        if (viewType == 0) {
            View view = inflater.inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_list_header_layout, parent, false);
            DirectoryHeaderViewHolder holder = new DirectoryHeaderViewHolder(view, this, headerItems);
            holder.setTabListener(tabListener);
            rv = holder;
        } else if (viewType == 3) {
            View view = inflater.inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_local_video_header_video_item, parent, false);
            VideoViewHolder holder = new VideoViewHolder(view, this);
            holder.setActionListener(headerListener);
            rv = holder;
        } else if (viewType == 2) {
            View view = inflater.inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_local_video_header_banner_item, parent, false);
            BannerViewHolder holder = new BannerViewHolder(view, this);
            holder.setActionListener(headerListener);
            rv = holder;
        } else if (viewType == 4) {
            View view = inflater.inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_local_video_feed_entry_item, parent, false);
            FeedEntryViewHolder holder = new FeedEntryViewHolder(view, this);
            rv = holder;
        } else if (viewType == 5) {
            View view = inflater.inflate(R.layout.durec_repair_video_item, parent, false);
            RepairVideoViewHolder holder = new RepairVideoViewHolder(view, this);
            holder.setListener(repairItemListener);
            rv = holder;
        } else {
            View view = inflater.inflate(R.layout.durec_local_video_item, parent, false);
            LocalVideoViewHolder holder = new LocalVideoViewHolder(view, this);
            holder.setListener(localItemListener);
            rv = holder;
        }
        return rv;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // With no selection listener, or one reporting no items, binding is skipped and the holder
        // keeps its earlier content.
        if (!canShowItems()) {
            return;
        }

        int type = getItemViewType(position);
        if (type == 0) {
            DirectoryHeaderViewHolder realHolder = (DirectoryHeaderViewHolder) holder;
            // The header binds to the whole headerItems list rather than to its own entry in
            // visibleItems.
            realHolder.bind(headerItems);
        } else if (type == 3) {
            VideoViewHolder realHolder = (VideoViewHolder) holder;
            realHolder.bind(visibleItems.get(position), position);
        } else if (type == 2) {
            BannerViewHolder realHolder = (BannerViewHolder) holder;
            realHolder.bind(visibleItems.get(position), position);
        } else if (type == 4) {
            FeedEntryViewHolder realHolder = (FeedEntryViewHolder) holder;
            realHolder.bind(visibleItems.get(position), position);
        } else if (type == 5) {
            RepairVideoViewHolder realHolder = (RepairVideoViewHolder) holder;
            realHolder.bind(visibleItems.get(position), position);
        } else {
            LocalVideoViewHolder realHolder = (LocalVideoViewHolder) holder;
            realHolder.bind(visibleItems.get(position), position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the CardItem type directly, so the type chosen here is the one
        // onCreateViewHolder and onBindViewHolder branch on.
        return visibleItems.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    public int findPosition(String path) {
        // Position lookup is delegated to the host; -1 when no listener is set.
        if (selectionListener != null) {
            return selectionListener.findPosition(path);
        }
        return -1;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public boolean canShowItems() {
        // Gates every bind: items show only when a listener exists and reports that it has items.
        return selectionListener != null && selectionListener.hasItems();
    }

    public void clearSelection() {
        // For each selected path every item in the full list is checked, clearing the flag on type
        // 1 and type 5 entries with that path. The path list is then emptied and all rows rebound.
        selectionMode = false;

        for (String path : selectedPaths) {
            for (CardItem item : items) {
                if (item.getType() == 1) {
                    LocalVideoLoader.LocalVideoInfo info = (LocalVideoLoader.LocalVideoInfo) item.getData();
                    if (TextUtils.equals(path, info.path)) {
                        info.selected = false;
                    }
                } else if (item.getType() == 5) {
                    VideoFileScanner.VideoItem videoItem = (VideoFileScanner.VideoItem) item.getData();
                    if (TextUtils.equals(path, videoItem.path)) {
                        videoItem.selected = false;
                    }
                }
            }
        }

        selectedPaths.clear();
        notifyDataSetChanged();
    }

    public ArrayList<String> getSelectedPaths() {
        return selectedPaths;
    }

    public void deselectPath(String path) {
        // Only the path list and the reported count change; the item's selected flag and its row
        // are left as they are. An unknown path triggers no callback.
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);
            if (selectionListener != null) {
                selectionListener.onSelectionCountChanged(selectedPaths.size());
            }
        }
    }


    public int getCurrentTab() {
        return currentTab;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Implemented by the hosting screen, which must set it through setSelectionListener before
     * rows can bind.
     */
    public interface SelectionListener {
        void onSelectionStarted();

        void onSelectionCountChanged(int selectedCount);

        void onItemRemoved(int versionIndex);

        boolean hasItems();

        void onTabChanged(int index);

        int findPosition(String path);
    }

    public interface HeaderClickListener {
        void onHeaderClick(int position);
    }

    public interface LocalItemListener {
        void onLocalItemClick(int position, LocalVideoLoader.LocalVideoInfo item);

        void onLocalItemLongClick(int position, LocalVideoLoader.LocalVideoInfo item);

        void onMenuRequested(View anchor, LocalVideoLoader.LocalVideoInfo item);

        void onGuideRequested(View anchor);
    }

    public interface TabListener {
        void onTabSelected(int index);
    }

    public interface RepairItemListener {
        void onRepairItemClick(int position, VideoFileScanner.VideoItem item);

        void onRepairItemLongClick(int position, VideoFileScanner.VideoItem item);
    }

    public void dismissGuide() {
        // Dismisses the current guide bubble, if any.
        if (guideHelper != null) {
            guideHelper.dismiss();
        }
    }

    public void release() {
        // Because the two caches are static, clearing them here also empties them for any other
        // adapter instance.
        dismissGuide();
        localItemCache.clear();
        repairItemCache.clear();
    }
}
