/*
 * Lets the user pick a Twitch category. Each query from the LiveItemPicker base cancels earlier
 * tagged requests and calls TwitchApi.searchGame, and the callback either fills a RecyclerView
 * adapter or switches the picker to its empty state. Tapping a row passes the chosen
 * StreamCredentials to the picker's listener and closes the dialog. Dismissing the dialog cancels
 * any request still running under the same tag.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.dialog.LiveItemPicker;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.TwitchApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.model.StreamCredentials;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request.TwitchRequestManager;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.List;

/**
 * Category picker that searches Twitch games by name and hands the chosen StreamCredentials to
 * listener.
 */
public class CategorySearchDialog extends LiveItemPicker {
    /**
     * Holds the latest non-empty search result; each successful search replaces it whole, and a
     * search that finds nothing leaves it as it was.
     */
    private List<StreamCredentials> categories;
    private CategoryAdapter adapter;

    public CategorySearchDialog(Context context) {
        super(context);
    }

    @Override
    protected void createContent(Context context) {
        // Only chooses the title, empty-state prompt, hint and empty icon resources; the base
        // picker builds the views.
        titleRes = R.string.durec_live_search_category;
        emptyPromptRes = R.string.durec_twitch_search_no_result_prompt;
        hintRes = R.string.durec_twitch_search_hint;
        emptyIconRes = R.drawable.durec_live_no_category_icon;
    }

    @Override
    protected void onDismissed(DialogInterface dialogInterface) {
        Logger.info("twigaseadialog", "twitch search dialog dismiss");
        // Requests are tagged "twigaseadialog", so this drops any search still in flight once the
        // dialog is gone.
        TwitchRequestManager.cancelRequests("twigaseadialog");
    }

    @Override
    protected void onBeforeSearch() {
        Logger.info("twigaseadialog", "facebook prepareSearch");
        LiveEventReporter.reportCategorySearch("Twitch");
    }

    @Override
    protected void onSearch(String query) {
        // Cancelling before each search means only the newest query can deliver results, so a slow
        // reply to an earlier query cannot overwrite it.
        TwitchRequestManager.cancelRequests("twigaseadialog");
        TwitchApi.searchGame(query, "twigaseadialog", searchListener);
    }

    @Override
    protected void onContentChanged() {
        Logger.info("twigaseadialog", "twitch onSearchContentChanged");
    }

    private TwitchApi.SearchGameCallback searchListener = new TwitchApi.SearchGameCallback() {
        @Override
        public void onError(int errorType, VolleyError error) {
            // A failed search returns the picker to its normal state without clearing earlier
            // results.
            updateState(LiveItemPicker.SearchState.NORMAL);
        }

        @Override
        public void onGamesFound(List<StreamCredentials> games) {
            // Results that arrive after the dialog has closed are dropped.
            if (!dialog.isShowing()) {
                return;
            }

            if (games != null && games.size() > 0) {
                categories = games;
                // The adapter is first created only after categories has been set, so getItemCount
                // never sees a null list; later results reuse the adapter and just refresh it.
                if (adapter == null)  {
                    adapter = new CategoryAdapter();
                    resultList.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                updateState(LiveItemPicker.SearchState.NORMAL);
            } else {
                // A null or empty list shows the empty prompt, while categories still holds the
                // previous results.
                updateState(LiveItemPicker.SearchState.EMPTY);
            }

            // Runs for both non-empty and empty results, but not for errors.
            hideKeyboard();
        }
    };

    private class CategoryAdapter extends RecyclerView.Adapter
    {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(
                    R.layout.durec_live_search_category_item_layout, parent, false);
            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
            categoryHolder.bind(categories.get(position));
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }
    }

    private class CategoryViewHolder extends RecyclerView.ViewHolder {
        private View container;
        private TextView nameView;
        private StreamCredentials category;

        public CategoryViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.search_category_container);
            nameView = (TextView) view.findViewById(R.id.category_name);

            // A tap forwards the bound category only when both it and the listener exist, but the
            // dialog is dismissed every time.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (category != null && listener != null) {
                        Logger.info("twigaseadialog", "select game = " + category.token);
                        LiveEventReporter.reportCategoryAdd("Twitch");
                        listener.onItemSelected(category);
                    }

                    CategorySearchDialog.this.dialog.dismiss();
                }
            });
        }

        public void bind(StreamCredentials c) {
            // While the dialog is closed the holder is left untouched and keeps whatever category
            // it had bound before.
            if (!CategorySearchDialog.this.dialog.isShowing()) {
                return;
            }

            category = c;
            nameView.setText(c.token);
        }
    }
}
