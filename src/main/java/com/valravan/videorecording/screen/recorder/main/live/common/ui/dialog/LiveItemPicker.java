/*
 * Base for a search dialog that picks one item. A subclass sets the title, hint, empty-prompt and
 * empty-icon resource fields from createContent. show() then inflates the layout, binds the views
 * and opens a CustomDialog. The keyboard's search action and a tap on the view bound as
 * clearButton both run performSearch. performSearch calls onBeforeSearch, switches to the loading
 * state and passes the trimmed query to onSearch. updateState switches between the result list,
 * the spinner and the empty view, and listener holds the SearchListener given to setListener,
 * whose callback takes the chosen item as a plain Object.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.R;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.utils.Logger;

public abstract class LiveItemPicker implements View.OnClickListener {

    protected Context context;
    /**
     * Private, unlike the other views, and only touched by show() when emptyIconRes is positive.
     */
    private ImageView emptyIcon;
    protected RecyclerView resultList;
    protected ProgressBar progressBar;
    protected View emptyView;
    protected TextView emptyPromptText;
    protected EditText searchEdit;
    protected View clearButton;
    protected CustomDialog dialog;
    /**
     * Resource ids read once in show(); a value of 0 or less keeps the layout's own text, hint or
     * icon.
     */
    protected int titleRes;
    protected int emptyPromptRes;
    protected int hintRes;
    protected int emptyIconRes;
    /**
     * Only stored here; it stays null until setListener is called.
     */
    protected SearchListener listener;

    public interface SearchListener {
        void onItemSelected(Object item);
    }

    public enum SearchState {
        LOADING,
        NORMAL,
        EMPTY
    }


    /**
     * createContent runs inside this constructor, before any subclass field initializers, so it
     * must not depend on subclass fields. None of the views are bound yet at this point.
     */
    public LiveItemPicker(Context context) {
        this.context = context;
        createContent(context);
    }

    /**
     * Each call inflates a fresh layout and a new CustomDialog and rebinds every view field.
     * updateState and hideKeyboard need these fields, so they only work after the first show().
     */
    public void show() {
        View contentView = LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_live_item_picker, null);

        initViews(contentView);

        dialog = new CustomDialog(context);

        // A titleRes of 0 or less falls back to the durec_add_group string.
        dialog.setTitle(titleRes > 0 ? titleRes : com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_add_group);
        dialog.setCustomView(contentView);
        dialog.setContentPadding(0, 0, 0, 0);
        dialog.setTitleVisible(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        // A dismissal, whether from an outside touch, a cancel or dismiss(), is routed to the
        // overridable onDismissed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismissed(dialog);
            }
        });

        if (emptyPromptRes > 0) {
            emptyPromptText.setText(emptyPromptRes);
        }
        if (hintRes > 0) {
            searchEdit.setHint(hintRes);
        }

        if (emptyIconRes > 0) {
            emptyIcon.setImageResource(emptyIconRes);
        }

        dialog.show();
    }

    protected void onDismissed(DialogInterface dialog) {
        Logger.info("lisedialog", "LiveSearchDialog dismiss...");
    }

    private void initViews(View layout) {
        searchEdit = (EditText) layout.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.add_group_edit_text);
        clearButton = layout.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_search_clear);
        clearButton.setOnClickListener(this);
        progressBar = (ProgressBar) layout.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.add_group_loading);
        resultList = (RecyclerView) layout.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_result_list);
        resultList.setLayoutManager(new LinearLayoutManager(context));
        emptyView = layout.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.add_group_empty_view);
        emptyPromptText = (TextView) layout.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.search_empty_prompt_text);
        emptyIcon = (ImageView) layout.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.live_search_empty_icon);
        // The listener reads the dialog field only when focus arrives, after show() has assigned
        // it. It then asks the window to keep the soft keyboard visible.
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The check runs on the text before the edit, so onContentChanged fires when the
                // box goes from empty to its first character, not on later keystrokes.
                if (TextUtils.isEmpty(searchEdit.getText())) {
                    onContentChanged();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is consumed; returning false leaves other actions to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

    }

    protected void onContentChanged() {
        Logger.info("lisedialog", "onSearchContentChanged");
    }

    private void performSearch() {
        // Runs even when the query turns out empty, so it must not assume a search follows.
        onBeforeSearch();
        // Trimming means "  cats " searches for "cats". An all-space query counts as empty and
        // returns here without changing the state.
        String query = searchEdit.getEditableText().toString().trim();
        if (TextUtils.isEmpty(query)) {
            return;
        }
        // Loading hides the old results and the empty view, and scrolling to position 0 makes new
        // results start at the first row.
        updateState(SearchState.LOADING);
        resultList.scrollToPosition(0);
        onSearch(query);
    }

    @Override
    public void onClick(View view) {
        // The view bound as clearButton runs the same search as the keyboard action, and the typed
        // text is left as it is.
        if (view == clearButton) {
            performSearch();
        }
    }

    protected void updateState(SearchState state) {
        // Exactly one of the three views is visible for each state, and GONE rather than INVISIBLE
        // lets the visible one take the freed space.
        resultList.setVisibility(state == SearchState.NORMAL ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(state == SearchState.LOADING ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(state == SearchState.EMPTY ? View.VISIBLE : View.GONE);
    }

    protected void hideKeyboard() {
        // searchEdit must be bound by show(); its window token tells the input method which
        // keyboard to close.
        InputMethodManager mImm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mImm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }

    protected abstract void createContent(final Context context);

    protected abstract void onBeforeSearch();

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * Receives a non-empty, trimmed query, with the loading state already shown and the list
     * scrolled to the top.
     */
    protected abstract void onSearch(String keyword);
}
