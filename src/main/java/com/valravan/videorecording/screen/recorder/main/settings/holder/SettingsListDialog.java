/*
 * Dialog that lists items as inflated rows in a vertical LinearLayout inside a ScrollView. The
 * setters only store the items, the row layout, the maximum height and the click behaviour. show
 * builds and binds the rows from these values and then shows the dialog, so they must be set
 * before show. Subclasses fill each row through bindItem. A row click runs after 250 ms and only
 * if the dialog is still attached to its window; it then calls the listener and, if configured,
 * dismisses the dialog.
 */
package com.valravan.videorecording.screen.recorder.main.settings.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

import java.util.List;

public abstract class SettingsListDialog<T> extends CustomDialog {
    private List<T> items;
    private int itemLayoutRes;
    private int maxHeight;
    private ItemClickListener<T> itemClickListener;
    private boolean dismissOnItemClick = true;
    private final ViewGroup.LayoutParams itemLayoutParams =
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
    // Item clicks are handled with a delay, so they check that the dialog is still attached.
    private boolean attached = false;
    private ScrollView scrollView;
    private LinearLayout listLayout;

    public interface ItemClickListener<T> {
        void onItemClick(View view, int pos, T item);
    }

    public void setDismissOnItemClick(boolean dismissOnItemClick) {
        this.dismissOnItemClick = dismissOnItemClick;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * The ScrollView holds one vertical LinearLayout, which receives the rows. The dialog closes
     * through its close control or through a touch outside it.
     */
    public SettingsListDialog(Context context) {
        super(context);
        scrollView = new ScrollView(context);
        listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(listLayout);
        setCustomView(scrollView);
        setCloseVisible(true);
        setCanceledOnTouchOutside(true);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setItemLayoutRes(int itemLayoutRes) {
        this.itemLayoutRes = itemLayoutRes;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    /**
     * Scrolls the list so that the item at pos stands at its top, once the items are laid out.
     */
    public void setSelection(final int pos) {
        // Posting waits until the rows have been added and laid out, so getTop is meaningful. An
        // index with no row is ignored.
        scrollView.post(() -> {
            View item = listLayout.getChildAt(pos);
            if (item != null) {
                scrollView.scrollTo(0, item.getTop());
            }
        });
    }

    /**
     * Does nothing when no items were set. Each row's view id is set to its index, and the click
     * handler uses that id to look the item up in items.
     */
    private void updateContentMargin() {
        if (items == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        int itemSize = items.size();
        for (int i = 0; i < itemSize; i++) {
            final View view = inflater.inflate(itemLayoutRes, null);
            view.setId(i);
            // The 250 ms delay means the dialog may already be gone when the task runs, which is
            // why it checks attached first.
            view.setOnClickListener(view1 -> ThreadUtils.postDelayed(() -> {
                if(attached) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(view1, view1.getId(), items.get(view1.getId()));
                    }
                    if (dismissOnItemClick) {
                        dismiss();
                    }
                }else{
                    Logger.info("sld","SettingsListDialog has been detached from window");
                }
            }, 250));
            listLayout.addView(view, itemLayoutParams);
            bindItem(view, items.get(i));
        }
        if (maxHeight > 0) {
            // The height is written into the scroll view's existing layout params and only applies
            // when it is positive.
            scrollView.getLayoutParams().height = maxHeight;
        }
    }

    @Override
    public void show() {
        // The rows are built before super.show() so that they exist when the dialog first appears.
        updateContentMargin();
        super.show();
    }

    @Override
    public void onAttachedToWindow() {
        // Set before the superclass call; delayed row clicks act only while this flag is true.
        attached = true;
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        // Cleared so that row clicks still pending after the window goes away are only logged and
        // not acted on.
        attached = false;
        super.onDetachedFromWindow();
    }

    protected abstract void bindItem(View view, T t);
}
