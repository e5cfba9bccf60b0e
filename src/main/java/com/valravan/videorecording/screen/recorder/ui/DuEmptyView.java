/*
 * Inflates an icon-and-text layout into this frame during construction and keeps references to the
 * two children. The setters can then change the icon (from a resource or a bitmap) and the text
 * (from a resource id or a string) at any time after creation.
 */
package com.valravan.videorecording.screen.recorder.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.appcompat.R;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A custom view to show empty message when data set is empty.
 */
public class DuEmptyView extends FrameLayout {
    private ImageView iconView;
    private TextView messageView;
    /**
     * Kept for inflation and for resolving string resources in setMessage(int).
     */
    private Context context;

    public DuEmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DuEmptyView(Context context) {
        this(context, null);
    }

    /**
     * All constructors end here, so initViews runs once per instance and the child views exist
     * before any setter can be called.
     */
    public DuEmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Passing this as the root attaches the inflated views directly under the frame.
        inflate(context, com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_empty_view, this);
        iconView = (ImageView) findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_empty_icon);
        messageView = (TextView) findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_empty_message);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setIcon(Bitmap bitmap) {
        iconView.setImageBitmap(bitmap);
    }

    /**
     * Resolves the id through the stored context and delegates to the string overload.
     */
    public void setMessage(int resId) {
        setMessage(context.getString(resId));
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }
}
