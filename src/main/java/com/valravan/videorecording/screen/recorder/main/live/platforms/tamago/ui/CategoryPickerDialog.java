/*
 * Shows a dialog that loads Tamago game categories from the network and lets the user pick one.
 * show() inflates the layout, opens a CustomDialog in the loading state and requests categories
 * under the tag "tmggsdialog". The callback then switches to the list or to the empty view, and
 * closing the dialog cancels requests with that tag. Tapping a row passes its TamagoCategory to
 * the selection listener, if one is set, and closes the dialog. The views used by setState exist
 * only after show() has bound them.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.dialog.LiveItemPicker;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.TamagoApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.activity.TamagoReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.model.TamagoCategory;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.request.TamagoRequestManager;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.List;

public class CategoryPickerDialog {
    protected Context context;
    protected LiveItemPicker.SearchListener selectionListener;

    protected ProgressBar loadingView;
    protected RecyclerView recyclerView;
    protected View emptyView;
    protected TextView emptyPromptText;
    protected CustomDialog dialog;

    /**
     * Set by the network callback before the adapter is created or notified, because
     * CategoryAdapter reads this field directly.
     */
    private List<TamagoCategory> categories;
    private CategoryAdapter categoryAdapter;

    /**
     * A result that arrives after the dialog has closed is dropped by the isShowing check. A null
     * or empty result shows the empty view.
     */
    private TamagoApi.GameTypesCallback gameTypesCallback = new TamagoApi.GameTypesCallback() {
        @Override
        public void onGameTypes(List<TamagoCategory> result) {
            if (!dialog.isShowing()) {
                return;
            }
            if (result != null && result.size() > 0) {
                categories = result;
                // The adapter is attached on the first non-empty result. Later results reuse it
                // and only signal a data change.
                if (categoryAdapter == null) {
                    categoryAdapter = new CategoryAdapter();
                    recyclerView.setAdapter(categoryAdapter);
                } else {
                    categoryAdapter.notifyDataSetChanged();
                }
                setState(LiveItemPicker.SearchState.NORMAL);
            } else {
                setState(LiveItemPicker.SearchState.EMPTY);
            }
        }

        @Override
        public void onError(int code, VolleyError error) {
            // Unlike onGameTypes, this path has no isShowing check, so a late error still switches
            // the views and sends the report.
            setState(LiveItemPicker.SearchState.EMPTY);
            TamagoReporter.reportCategoryLoadFail();
        }
    };

    /**
     * Nothing is inflated here, so show() must run before setState or either callback can touch
     * the views.
     */
    public CategoryPickerDialog(Context context) {
        this.context = context;
    }

    public void show() {
        View layout = LayoutInflater.from(context).inflate(R.layout.durec_live_tamago_game_type_dialog, null);
        bindViews(layout);

        // Each show() call replaces this field with a new dialog, so the rows and callbacks act on
        // the latest one.
        dialog = new CustomDialog(context);
        dialog.setTitle(R.string.durec_live_choose_category);
        dialog.setCustomView(layout);
        dialog.setContentPadding(0, 0, 0, 0);
        dialog.setCloseVisible(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every way of closing the dialog passes through here: the close button, a touch
                // outside, back, or a row tap. In each case requests tagged "tmggsdialog" are
                // cancelled.
                CategoryPickerDialog.this.dialog.dismiss();
                TamagoRequestManager.cancelAll("tmggsdialog");
            }
        });
        dialog.show();

        // Set after the dialog is shown, so only the spinner is visible while the request runs;
        // the list and the empty view start hidden.
        setState(LiveItemPicker.SearchState.LOADING);
        TamagoApi.getGameTypes("tmggsdialog", gameTypesCallback);
    }

    private void bindViews(View root) {
        loadingView = (ProgressBar) root.findViewById(R.id.add_group_loading);

        recyclerView = (RecyclerView) root.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_result_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        emptyView = root.findViewById(R.id.add_group_empty_view);
        emptyPromptText = (TextView) root.findViewById(R.id.search_empty_prompt_text);
    }

    protected void setState(LiveItemPicker.SearchState state) {
        recyclerView.setVisibility(state == LiveItemPicker.SearchState.NORMAL ? View.VISIBLE : View.GONE);
        loadingView.setVisibility(state == LiveItemPicker.SearchState.LOADING ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(state == LiveItemPicker.SearchState.EMPTY ? View.VISIBLE : View.GONE);
    }

    public void setSelectionListener(LiveItemPicker.SearchListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Keeps the category it is bound to, so the click handler, set once in the constructor, sends
     * whichever category the recycled view shows at that moment.
     */
    private class CategoryViewHolder extends RecyclerView.ViewHolder {
        private View container;
        private TextView nameText;
        private TamagoCategory category;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.search_category_container);
            nameText = (TextView) itemView.findViewById(R.id.category_name);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap before any bind, or with no listener set, only closes the dialog.
                    if (category != null && selectionListener != null) {
                        Logger.info("tmggsdialog", "select game = " + category.categoryName);
                        selectionListener.onItemSelected(category);
                    }
                    dialog.dismiss();
                }
            });
        }

        public void bind(TamagoCategory category) {
            // When the dialog has closed, binding is skipped and the previous category and text
            // stay in place.
            if (!dialog.isShowing()) {
                return;
            }
            this.category = category;
            nameText.setText(category.categoryName);
        }
    }

    private class CategoryAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.durec_live_search_category_item_layout, parent, false);
            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TamagoCategory category = categories.get(position);
            ((CategoryViewHolder) holder).bind(category);
        }

        @Override
        public int getItemCount() {
            // This adapter is only created after a non-empty result, so categories is never null
            // here.
            return categories.size();
        }
    }
}
