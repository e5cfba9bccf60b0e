/*
 * Builds the dialog that lists where a live stream can go: privacy options, a page entry whose
 * children are loaded on demand, and a group entry. Clicking the page header starts a pages
 * request, and TargetLoaderCallback fills and opens that entry or collapses it on failure.
 * Clicking a leaf reports the choice through TargetListener by holder type and dismisses the
 * dialog, except type 5, which opens GroupSearchDialog instead. The session field holds the
 * pending request so a new refresh or a dismiss cancels it.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.target;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.activity.FacebookLiveSettingModel;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookAccount;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookNamedAudience;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.PrivacyText;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request.ShareCallback;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.expandable.adapter.ExpandableAdapter;
import com.valravan.videorecording.screen.recorder.ui.adapter.target.PrimaryTarget;
import com.valravan.videorecording.screen.recorder.ui.adapter.target.PrimaryTargetViewHolder;
import com.valravan.videorecording.screen.recorder.ui.adapter.target.SubTarget;
import com.valravan.videorecording.screen.recorder.ui.adapter.target.SubTargetViewHolder;
import com.valravan.videorecording.screen.recorder.ui.adapter.model.ExpandableGroup;
import com.valravan.videorecording.screen.recorder.ui.adapter.ItemBinder;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

public class LiveTargetDialog {
    private CustomDialog dialog;

    /**
     * Package-private so TargetLoaderCallback can store loaded pages on it; its live video id is
     * cleared on every leaf click.
     */
    FacebookLiveSession controller;
    private FacebookLiveSettingModel targetProvider;

    private Context context;

    private RecyclerView recyclerView;
    /**
     * Flat adapter list with privacy leaves first and then the two headers; it is built by
     * loadTargets and must exist before setupRecycler creates the adapter.
     */
    private List items;
    ExpandableAdapter adapter;
    /**
     * pageItem is the page entry's data and pagesItem its view holder, captured on the first
     * header click; both are package-private so the callback can fill and toggle them.
     */
    PrimaryTarget pageItem;
    private PrimaryTarget groupItem;
    PrimaryTargetViewHolder pagesItem;
    private PrimaryTargetViewHolder groupsItem;

    /**
     * May be null; every call through it is guarded.
     */
    TargetListener listener;
    private Object sourceData;

    /**
     * Handle of the latest pages request; it stays null until the page header is first clicked.
     */
    private ShareCallback session;

    public LiveTargetDialog(Context context, FacebookLiveSession controller, Object sourceData) {
        this.context = context;
        targetProvider = new FacebookLiveSettingModel();
        this.controller = controller;
        this.sourceData = sourceData;

        View targetView = LayoutInflater.from(this.context).inflate(R.layout.durec_live_target_dialog_layout, null);

        // Must run before setupRecycler, because the adapter is constructed from items and would
        // otherwise receive null.
        loadTargets();
        setupRecycler(targetView);

        dialog = new CustomDialog.CustomDialogBuilder(this.context)
                .setTitle(R.string.durec_live_status)
                .setCustomView(targetView)
                .setCloseVisible(true)
                .setCancelable(true)
                .create();

        // Dismissing by any route cancels the pages request, if one is still running.
        dialog.setOnDismissListener(dialogInterface -> FacebookApi.cancelRequest(LiveTargetDialog.this.session));
    }

    private void setupRecycler(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.live_target_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false));
        adapter = new TargetAdapter(items);
        adapter.setOnExpandListener(new ExpandableAdapter.OnExpandListener() {
            @Override
            public void onItemExpanded(ExpandableGroup group, int position) {
                Logger.info("fbltdialog", "onListItemExpanded = " + position);
                scrollToChild(group, position);
            }

            @Override
            public void onItemCollapsed(ExpandableGroup group, int position) {
                Logger.info("fbltdialog", "onListItemCollapsed = " + position);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * When the expanded group has view type 2 and the page entry is open, the page children above
     * it are subtracted. For example, position 9 with 4 page children gives 5. The result is
     * clamped to 0..childCount, and getChildAt returns null past the last attached view, so
     * nothing scrolls.
     */
    private void scrollToChild(ExpandableGroup group, int position) {
        if (group.getViewType() == 2 && pagesItem != null && pageItem != null && pageItem.isExpanded()) {
            position -= pagesItem.getSubTargetCount();
        }
        position = Math.max(0, position);
        position = Math.min(position, recyclerView.getChildCount());
        View child = recyclerView.getChildAt(position);
        if (child != null) {
            // The child's top offset within the list is the exact distance that brings it to the
            // top.
            int delta = child.getTop();
            recyclerView.smoothScrollBy(0, delta);
        }
    }

    public void setItems(List<SubTarget> pageItems, List<SubTarget> groupItems) {
        setPageItems(pageItems);
        setGroupItems(groupItems);
    }

    /**
     * Does nothing before the header exists and does not notify the adapter; callers must refresh
     * the list themselves.
     */
    public void setPageItems(List<SubTarget> items) {
        if (pageItem != null) {
            pageItem.subTargets = items;
        }
    }

    public void setGroupItems(List<SubTarget> items) {
        if (groupItem != null) {
            groupItem.subTargets = items;
        }
    }

    /**
     * Privacy options come first as type-1 sub-targets, followed by the page and group headers.
     * The headers are reused if already present and are always reset to collapsed.
     */
    private void loadTargets() {
        items = new ArrayList<>();
        List<String> privacyItemsArr = targetProvider.getPrivacyOptions();
        for (int i = 0; i < privacyItemsArr.size(); i++) {
            SubTarget subTarget = new SubTarget();
            // The raw option string is kept as data; the click listener forwards it to
            // onTextSelected only because it is a String.
            subTarget.data = privacyItemsArr.get(i);
            subTarget.displayName = PrivacyText.privacyLabel(context, privacyItemsArr.get(i));
            subTarget.id = 1;
            items.add(subTarget);
        }

        if (pageItem == null) {
            pageItem = new PrimaryTarget();
            pageItem.name = context.getResources().getString(R.string.durec_facebook_page);
            pageItem.id = 1;
        }
        pageItem.setExpanded(false);
        items.add(pageItem);

        // The group entry (id 2) holds the groups added before and the "add group" item.
        if (groupItem == null) {
            groupItem = new PrimaryTarget();
            groupItem.name = context.getResources().getString(R.string.durec_facebook_group);
            groupItem.id = 2;
        }
        groupItem.setExpanded(false);
        items.add(groupItem);
    }

    /**
     * For id 1 the holder is only recorded and a request started; it is toggled open later by
     * TargetLoaderCallback once pages arrive. For id 2 the holder toggles at once with no request.
     */
    private PrimaryTargetViewHolder.OnTargetClickListener pagesItemListener = new PrimaryTargetViewHolder.OnTargetClickListener() {
        @Override
        public void onTargetClick(View view, String targetName, int childIndex, PrimaryTargetViewHolder holder) {
            if (holder != null) {
                if (holder.getTargetId() == 1) {
                    pagesItem = holder;
                    Logger.info("fbltdialog", "mPagesItem = " + pagesItem);
                    refresh();
                } else if (holder.getTargetId() == 2) {
                    groupsItem = holder;
                    groupsItem.toggle();
                }
            }
        }
    };

    private SubTargetViewHolder.OnSubTargetClickListener itemListener = new SubTargetViewHolder.OnSubTargetClickListener() {
        @Override
        public void onSubTargetClick(View view, Object value, String displayName, int position, SubTargetViewHolder holder) {
            // Cleared before the type check, so even opening the group picker drops the current
            // live video id.
            controller.setLiveVideoId(null);
            if (holder != null && holder.getType() == 5) {
                showGroupPicker();
            } else {
                Logger.info("fbltdialog", "click position = " + position + "  childCount = " + recyclerView.getChildCount());
                Logger.info("fbltdialog", "click val = " + value + "  display = " + displayName);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (holder != null) {
                    // Type 1 with a String calls onTextSelected, type 2 with FacebookNamedAudience
                    // calls onItemSelected, and type 4 with FacebookAccount calls
                    // onTargetSelected. Any other pairing selects nothing, but the dialog is still
                    // dismissed below.
                    if (holder.getType() == 1 && value instanceof String) {
                        holder.setSelectorSelected(true);
                        if (listener != null) {
                            listener.onTextSelected(value, displayName);
                        }
                    } else if (holder.getType() == 2 && value instanceof FacebookNamedAudience) {
                        holder.setSelectorSelected(true);
                        if (listener != null) {
                            listener.onItemSelected(value, displayName);
                        }
                    } else if (holder.getType() == 4 && value instanceof FacebookAccount) {
                        holder.setSelectorSelected(true);
                        if (listener != null) {
                            listener.onTargetSelected(value, displayName);
                        }
                    }
                }
                // Dismissing also fires the dismiss listener, which cancels any pages request
                // still in flight.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }
    };

    /**
     * Only FacebookAccount results are passed to onGroupSelected. This dialog is dismissed right
     * after the picker opens, so the picker reports straight to the listener.
     */
    private void showGroupPicker() {
        GroupSearchDialog groupSearchDialog = new GroupSearchDialog(context);
        groupSearchDialog.setListener(selectedTarget -> {
            if (selectedTarget instanceof FacebookAccount) {
                FacebookAccount account = (FacebookAccount) selectedTarget;
                Logger.info("fbltdialog", "onGroupSelected:" + account);
                if (listener != null) {
                    listener.onGroupSelected(account);
                }
            }
        });
        groupSearchDialog.show();
        LiveEventReporter.reportAddGroup();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Resets the header view only when its group is already collapsed; it does nothing if the page
     * header was never clicked.
     */
    final void collapsePages() {
        if (pagesItem != null && pagesItem.getGroup() != null && !pagesItem.getGroup().isExpanded()) {
            pagesItem.resetState();
        }
    }

    final void collapseGroups() {
        if (groupsItem != null && groupsItem.getGroup() != null && !groupsItem.getGroup().isExpanded()) {
            groupsItem.resetState();
        }
    }

    public void show() {
        dialog.show();
    }

    public void setListener(TargetListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the user's pages; TargetLoaderCallback puts them under the page entry and expands it.
     */
    private void refresh() {
        // The earlier request is cancelled before a new one starts, so repeated header clicks
        // leave only the newest handle in session.
        FacebookApi.cancelRequest(session);
        session = FacebookApi.requestPages(new TargetLoaderCallback(new TargetLoader(this)));
    }

    /**
     * onPagesLoaded and onNoSelection are called by TargetLoaderCallback; the selection methods
     * are called from the leaf click listener and the group picker.
     */
    public interface TargetListener {
        void onPagesLoaded(List<SubTarget> targets);

        void onLoginRequired();

        void onNoSelection();

        void onItemSelected(Object value, String name);

        void onTargetSelected(Object value, String name);

        void onGroupSelected(FacebookAccount selectedAccount);

        void onTextSelected(Object value, String name);
    }

    private class TargetAdapter extends ExpandableAdapter {

        protected TargetAdapter(List items) {
            super(items);
        }

        /**
         * View type 1 gets a header holder wired to pagesItemListener, and type 2 gets a leaf
         * holder given sourceData and itemListener; any other type yields null.
         */
        @Override
        public ItemBinder<Object> createBinder(Object viewType) {
            switch (((Integer) viewType).intValue()) {
                case 1:
                    PrimaryTargetViewHolder primaryTargetViewHolder = new PrimaryTargetViewHolder();
                    primaryTargetViewHolder.setListener(pagesItemListener);
                    return primaryTargetViewHolder;
                case 2:
                    SubTargetViewHolder subTargetViewHolder = new SubTargetViewHolder();
                    subTargetViewHolder.setLocalTarget((Object) sourceData);
                    subTargetViewHolder.setListener(itemListener);
                    return subTargetViewHolder;
            }
            return null;
        }

        @Override
        public Object getViewType(Object data) {
            if (data instanceof PrimaryTarget) {
                return 1;
            } else if (data instanceof SubTarget) {
                return 2;
            } else {
                return -1;
            }
        }
    }
}
