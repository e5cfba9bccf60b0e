/*
 * Base frame for all extra-info cards. Each subclass inflates its layout in its constructor. The
 * loader then calls setExtraInfoData, which stores the entry and runs the subclass's bindData on
 * the main thread. Tap handlers call notifyHandled to inform the registered listener.
 */
package com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.view;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.data.ExtraInfoData;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

public abstract class ExtraInfoView extends FrameLayout {

    /**
     * Tells the owner that the user acted on this card, passing the card itself.
     */
    public static interface OnHandledListener {
        public void onHandled(ExtraInfoView view);
    }

    protected View contentView;

    protected ExtraInfoData extraInfoData;

    private OnHandledListener onHandledListener;

    public ExtraInfoView(Context context) {
        super(context);
    }

    public void setContentView(int layoutId) {
        removeAllViews();
        // With a non-null root, View.inflate attaches the layout to this view and returns the
        // root. So contentView is this frame, not the inflated child.
        contentView = View.inflate(getContext(), layoutId, this);
    }

    public void setContentView(View contentView) {
        removeAllViews();
        if (contentView != null) {
            addView(contentView);
        }
        // A null argument leaves the frame empty and contentView null, so subclasses must pass a
        // real view before adding listeners to contentView.
        this.contentView = contentView;
    }

    public void setExtraInfoData(final ExtraInfoData extraInfo) {
        // The field is set at once even when binding is posted, so getExtraInfoData returns the
        // new entry before the views show it.
        extraInfoData = extraInfo;

        // Views must be bound on the main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bindData(extraInfo);
                }
            });
        } else {
            bindData(extraInfo);
        }
    }

    public ExtraInfoData getExtraInfoData() {
        return extraInfoData;
    }

    public void setOnHandledListener(OnHandledListener listener) {
        onHandledListener = listener;
    }

    protected void notifyHandled() {
        if (onHandledListener != null) {
            onHandledListener.onHandled(this);
        }
    }

    /**
     * Always invoked on the main thread. Implementations rely on the child views found in their
     * constructor.
     */
    protected abstract void bindData(ExtraInfoData extraInfo);

}
