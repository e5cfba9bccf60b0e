/*
 * Caps the list's measured height. The limit comes from the view's styled attribute, or from a
 * dimension resource when the attribute yields 0. onMeasure rewrites the parent's height spec so
 * the RecyclerView never measures itself taller than that limit.
 */
package com.valravan.videorecording.screen.recorder.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.valravan.videorecording.screen.recorder.AppResourceIds.Styleable;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * A RecyclerView that has a max height limit used in RecyclerView wrap view height situations.
 */
public class DuMaxHeightRecyclerView extends RecyclerView {
    /**
     * Limit in pixels. A value of 0 or less turns the cap off in onMeasure.
     */
    private int maxHeight;

    public DuMaxHeightRecyclerView(Context context) {
        this(context, null);
    }

    public DuMaxHeightRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DuMaxHeightRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Get custom attribute
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.DuMaxHeightRecyclerView);
        // Index 0 of the styleable array. A result of 0 means the attribute is unset or explicitly
        // zero, and both cases fall back to the default below.
        maxHeight = typedArray.getDimensionPixelOffset(0, 0);
        typedArray.recycle();
        if (maxHeight == 0) {
            // Use default value if custom attribute isn't set
            maxHeight = context.getResources().getDimensionPixelOffset(R.dimen.durec_recycler_view_default_max_height);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Example with maxHeight 300: EXACTLY 500 becomes EXACTLY 300, and AT_MOST 200 stays
        // AT_MOST 200. UNSPECIFIED becomes AT_MOST 300, so a wrap-content list grows with its
        // items until it reaches the cap.
        if (maxHeight > 0) {
            final int height = MeasureSpec.getSize(heightSpec);
            final int mode = MeasureSpec.getMode(heightSpec);
            switch (mode) {
                case MeasureSpec.EXACTLY:
                    heightSpec = MeasureSpec.makeMeasureSpec(Math.min(height, maxHeight), MeasureSpec.EXACTLY);
                    break;
                case MeasureSpec.AT_MOST:
                    heightSpec = MeasureSpec.makeMeasureSpec(Math.min(height, maxHeight), MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.UNSPECIFIED:
                    heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                    break;
            }
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
