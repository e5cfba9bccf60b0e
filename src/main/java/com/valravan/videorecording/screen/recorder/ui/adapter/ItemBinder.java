/*
 * Contract for one row type: it supplies a layout, finds its views once, then receives data per
 * position.
 */
package com.valravan.videorecording.screen.recorder.ui.adapter;

import android.view.View;

public abstract class ItemBinder<T> {

    public abstract int getLayoutRes();

    public abstract void initView(View view);

    public abstract void onInitialized();

    public abstract void bindData(T data, int position);

}
