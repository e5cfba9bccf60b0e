/*
 * After the base TabLayout builds its tabs from a ViewPager, walks the whole tab view tree. Every
 * TextView it finds gets the FontLoader typeface of type 2, with fake bold turned off.
 */
package com.valravan.videorecording.screen.recorder.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.ui.font.FontLoader;

/**
 * A extended tab layout that need to override setup flow.
 */
public class DuTabLayout extends TabLayout {
    public DuTabLayout(Context context) {
        super(context);
    }

    public DuTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupWithViewPager(ViewPager viewPager) {
        super.setupWithViewPager(viewPager);
        // Posted rather than run inline, so the walk runs on a later pass of the UI thread's
        // queue, after this setup call returns. Tabs added later by other paths are not restyled
        // here.
        post(new Runnable() {
            @Override
            public void run() {
                applyTypeface(DuTabLayout.this);
            }
        });
    }

    /**
     * Depth-first recursion. ViewGroups only forward to their children, views that are neither
     * groups nor TextViews are skipped, and null returns at once.
     */
    protected void applyTypeface(View v) {
        if (v == null) return;
        if (v instanceof ViewGroup) {
            for (int i = 0, count = ((ViewGroup) v).getChildCount(); i < count; i++) {
                applyTypeface(((ViewGroup) v).getChildAt(i));
            }
        } else if (v instanceof TextView) {
            final Typeface typeface = FontLoader.getTypeface(getContext(), 2);
            final TextView tv = (TextView) v;
            tv.setTypeface(typeface);
            // Clears fake bold on the paint so that the typeface alone decides the weight.
            tv.getPaint().setFakeBoldText(false);
        }
    }
}
