/*
 * Shows a dialog list of live categories for the user to pick one, and lets the user search for
 * more. Showing the dialog loads categories from LiveVideoApi, turns them into MemberInfo rows,
 * puts a "popular" header row first and shows them in the RecyclerView. A search sends a
 * ShareUrlRequest, and its members then replace the list. The searching flag ties the two paths
 * together: once a search has started, a late category load is dropped, and a row click calls a
 * different subclass hook. Subclasses supply the four abstract hooks.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.dialog.LiveItemPicker;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.live.YoutubeTargetFilter;
import com.valravan.videorecording.screen.recorder.main.videos.live.LiveVideoApi;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.CategoryItem;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.valravan.videorecording.screenrecorder.member.MemberResponse;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.request.vportal.ShareUrlRequest;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses only supply the hooks; list loading, search and row clicks are all handled here.
 */
public abstract class LiveCategorySearchBase extends LiveItemPicker {
    /**
     * Backs the adapter. After a category load, index 0 holds the header entry with id "-1". A
     * search result replaces this reference outright and carries no header.
     */
    private List<MemberResponse.MemberInfo> categories = new ArrayList<>();
    /**
     * Set to true in onSearch and never cleared in this class. So once a search starts, category
     * results are ignored for the rest of the dialog's life.
     */
    private boolean searching;
    /**
     * Created lazily the first time data arrives; later updates only notify it.
     */
    private CategoryAdapter adapter;

    public LiveCategorySearchBase(Context context) {
        super(context);
    }

    @Override
    protected void createContent(Context context) {
        // Only picks the title, empty-state prompt, hint and empty icon resources; no views are
        // built here.
        titleRes = R.string.durec_live_search_category;
        emptyPromptRes = R.string.durec_twitch_search_no_result_prompt;
        hintRes = R.string.durec_twitch_search_hint;
        emptyIconRes = R.drawable.durec_live_no_category_icon;
    }

    @Override
    public void show() {
        super.show();
        // The category request starts each time the dialog is shown.
        loadCategories();
    }

    @Override
    protected void onBeforeSearch() {

    }

    private void loadCategories() {
        // Offline: show a toast and return without changing the list state.
        if (!NetworkUtils.isNetworkAvailable(context, true)) {
            ToastUtil.showLongToastRes(R.string.durec_network_error);
            return;
        }

        updateState(SearchState.LOADING);

        LiveVideoApi.loadCategories(new LiveVideoApi.CategoryCallback() {
            @Override
            public void onCategoriesLoaded(List<CategoryItem> items) {
                // A search has already started, so these results are dropped so they do not
                // overwrite the search results.
                if (searching) {
                    return;
                }
                if (items != null && !items.isEmpty()) {
                    for (CategoryItem item : items) {
                        // Categories whose cover passes YoutubeTargetFilter.isAllTarget are left
                        // out of the list.
                        if (YoutubeTargetFilter.isAllTarget(item.getCover())) {
                            continue;
                        }
                        MemberResponse.MemberInfo info = new MemberResponse.MemberInfo();
                        // The numeric id becomes a string: id 42 gives "42", and the name goes
                        // into nickname.
                        info.id = String.valueOf(item.getId());
                        info.nickname = item.getName();
                        categories.add(info);
                    }

                    // The header is added even when every item was filtered out, so a non-empty
                    // load always shows at least one row. Id "-1" is what getItemViewType maps to
                    // view type 0.
                    MemberResponse.MemberInfo header = new MemberResponse.MemberInfo();
                    header.id = "-1";
                    header.nickname = "head";
                    categories.add(0, header);

                    // On the first load the adapter is attached to resultList; after that, the
                    // existing adapter is refreshed.
                    if (adapter == null) {
                        adapter = new CategoryAdapter();
                        resultList.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    updateState(SearchState.NORMAL);
                } else {
                    // A null or empty response shows the empty state; no header is added.
                    updateState(SearchState.EMPTY);
                }
            }

            @Override
            public void onError(VolleyError error) {
                Logger.info("liveGameSearch", "loading category error");
                // The error toast is shown even while a search is running; only the state reset is
                // skipped.
                ToastUtil.showLongToastText(context.getResources().getString(R.string.durec_server_connection_lost, context.getResources().getString(R.string.app_name)));
                if (searching) {
                    return;
                }
                updateState(SearchState.NORMAL);
            }
        });
    }

    @Override
    protected void onSearch(String key) {
        // Offline search shows the empty state, so the old list is not shown as if it were a
        // result.
        if (!NetworkUtils.isNetworkAvailable(context, true)) {
            ToastUtil.showLongToastRes(R.string.durec_network_error);
            updateState(SearchState.EMPTY);
            return;
        }

        // Set before the request goes out, so any category response that arrives later is ignored.
        searching = true;
        // The response comes back through searchListener below.
        new ShareUrlRequest(searchListener, key).requestWithoutRefresh();
        // The subclass hook runs right after the request is sent, before any result.
        onSearchKeyword(key);
    }

    @Override
    protected void onDismissed(DialogInterface dialog) {

    }

    @Override
    protected void onContentChanged() {
        Logger.info("liveGameSearch", "twitch onSearchContentChanged");
    }

    /**
     * Called from onSearch with the key, once the request is sent.
     */
    public abstract void onSearchKeyword(String key);

    /**
     * Called on a row click when a search has started.
     */
    public abstract void onSearchResultSelected();

    /**
     * Called on a row click when no search has started.
     */
    public abstract void onCategorySelected();

    /**
     * Called when a search returns exactly one member whose avatarUrl passes
     * YoutubeTargetFilter.isOthersTarget.
     */
    public abstract void onSingleCategoryFound();

    /**
     * Handles search responses. It replaces the list shared with the category path and shows the
     * empty state on failure.
     */
    private final BaseRequest.Listener<MemberResponse> searchListener = new BaseRequest.Listener<MemberResponse>() {
        @Override
        public void onSuccess(MemberResponse response) {
            // A response that arrives after the dialog closed is dropped.
            if (!dialog.isShowing()) {
                return;
            }
            List<MemberResponse.MemberInfo> items = response.members;
            if (items != null && items.size() > 0) {
                // The adapter reads the categories field on every call, so swapping the reference
                // plus notifyDataSetChanged is enough to show the new list.
                categories = items;
                if (adapter == null) {
                    adapter = new CategoryAdapter();
                    resultList.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                updateState(SearchState.NORMAL);
                // Only a single result whose avatar URL passes isOthersTarget calls the subclass
                // hook.
                if (items.size() == 1) {
                    if (YoutubeTargetFilter.isOthersTarget(items.get(0).avatarUrl)) {
                        onSingleCategoryFound();
                    }
                }
            } else {
                updateState(SearchState.EMPTY);
            }
            // The keyboard is hidden whether or not anything was found.
            hideKeyboard();
        }

        @Override
        public void onFailure(String error) {
            // Any failure shows the empty state, then a toast naming the app.
            updateState(SearchState.EMPTY);
            ToastUtil.showLongToastText(context.getResources().getString(R.string.durec_server_connection_lost, context.getResources().getString(R.string.app_name)));
        }
    };

    /**
     * A raw adapter over the outer categories list, with two view types: 0 for the header and 1
     * for a category.
     */
    private class CategoryAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Both view types inflate the same layout; the header holder restyles it in its
            // constructor.
            View view = LayoutInflater.from(context).inflate(R.layout.durec_live_search_category_item_layout, parent, false);
            if (viewType == 0) {
                return new PopularHeaderHolder(view);
            }
            return new CategoryItemHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            // Only type 1 binds data; the header's text is fixed when the holder is created.
            if (type == 1) {
                ((CategoryItemHolder) holder).bind(categories.get(position));
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only the id "-1" marks the header; every other entry is a category row.
            MemberResponse.MemberInfo temp = categories.get(position);
            if (temp.id.equals("-1")) {
                return 0;
            }
            return 1;
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }
    }

    private class CategoryItemHolder extends RecyclerView.ViewHolder {
        private View container;
        private TextView nameView;
        /**
         * Set by bind; the click handler passes this to the listener.
         */
        private MemberResponse.MemberInfo category;

        CategoryItemHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.search_category_container);
            nameView = (TextView) itemView.findViewById(R.id.category_name);
            // The click hides the keyboard, hands the bound entry to the picker listener and calls
            // the search or category hook based on searching. It then closes the dialog.
            container.setOnClickListener(v -> {
                hideKeyboard();
                if (listener != null) {
                    Logger.info("liveGameSearch", "select game = " + category.nickname);
                    listener.onItemSelected(category);
                }
                if (searching) {
                    onSearchResultSelected();
                } else {
                    onCategorySelected();
                }
                dialog.dismiss();
            });
        }

        public void bind(MemberResponse.MemberInfo category) {
            // When the dialog is not showing, binding is skipped, and the holder keeps its
            // previous category and text.
            if (!dialog.isShowing()) {
                return;
            }
            this.category = category;
            nameView.setText(category.nickname);
        }
    }

    /**
     * Header row at index 0. It reuses the category layout with fixed "popular" text.
     */
    private class PopularHeaderHolder extends RecyclerView.ViewHolder {
        private TextView nameView;

        PopularHeaderHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.category_name);
            // Fixed text and primary color set it apart from category rows.
            nameView.setText(R.string.durec_common_popular);
            nameView.setTextColor(itemView.getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_colorPrimary));
            // The header row has no add icon.
            itemView.findViewById(R.id.category_add_icon).setVisibility(View.GONE);
        }
    }
}
