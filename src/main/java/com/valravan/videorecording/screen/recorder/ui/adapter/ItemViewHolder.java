/*
 * Inflates the binder's layout without attaching it to the parent and marks the row clickable. The
 * binder then looks up its views before onInitialized runs, so setup code can rely on them.
 */
package com.valravan.videorecording.screen.recorder.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    protected ItemBinder<Object> binder;

    public ItemViewHolder(Context context, ViewGroup parent, ItemBinder<Object> binder) {
        super(LayoutInflater.from(context).inflate(binder.getLayoutRes(), parent, false));
        itemView.setClickable(true);
        this.binder = binder;
        binder.initView(itemView);
        binder.onInitialized();
}

    public ItemBinder<Object> getBinder() {
        return binder;
    }

}
