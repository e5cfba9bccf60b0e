/*
 * Stacks a SnippetSliderView over a ThumbnailStripView in one frame and keeps them in step:
 * whenever the slider reports an offset change, the strip scrolls horizontally by the same number
 * of pixels. Both children are created in the constructor but only attached by setupViews, which
 * also sizes them. Most other methods forward directly to the slider. setDuration and
 * setDecoration store their arguments for updateRatio, which derives the slider's pixels-per-time
 * ratio from them.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.util.List;

public class SnippetSeekBarContainer extends FrameLayout {
    public SnippetSeekBarContainer(Context context) {
        this(context, null);
    }

    public SnippetSeekBarContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SnippetSeekBarContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Both children receive this container's attributes and style.
        snippetSeekBar = new SnippetSliderView(context, attrs, defStyleAttr);
        snippetScrollView = new ThumbnailStripView(context, attrs, defStyleAttr);

        snippetSeekBar.setOnOffsetChangeListener(delta -> {
            snippetScrollView.scrollBy(delta, 0);
        });
    }

    private ThumbnailStripView snippetScrollView;
    private SnippetSliderView snippetSeekBar;
    private int itemWidth = 0;
    private long duration = 0;
    private ThumbnailStripView.ThumbnailBinder decoration;

    /**
     * Can be called again: children that are already attached get new layout params instead of
     * being added twice. The strip is added before the slider, so the slider draws above it.
     */
    public void setupViews(int seekBarHeight, int maskHeight, int itemWidth) {
        snippetSeekBar.setMaskHeight(maskHeight);
        this.itemWidth = itemWidth;
        snippetScrollView.setItemWidth(this.itemWidth);

        // The strip is maskHeight tall and pinned to the bottom center with a 4 px margin; the
        // slider fills the full seekBarHeight.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, maskHeight);
        lp.gravity = Gravity.CENTER | Gravity.BOTTOM;
        lp.bottomMargin = 4;
        if(snippetScrollView.getParent() == null) {
            addView(snippetScrollView, lp);
        } else {
            updateViewLayout(snippetScrollView, lp);
        }

        lp = new LayoutParams(LayoutParams.MATCH_PARENT, seekBarHeight);
        if(snippetSeekBar.getParent() == null) {
            addView(snippetSeekBar, lp);
        } else {
            updateViewLayout(snippetSeekBar, lp);
        }
    }

    public void setDecoration(ThumbnailStripView.ThumbnailBinder decoration) {
        this.decoration = decoration;

        snippetScrollView.setDecoration(decoration);
    }

    public void setDuration(long duration) {
        this.duration = duration;

        snippetSeekBar.setMaxValue(duration);
    }

    /**
     * The ratio is the total strip width over the duration: 10 snippets of 60 px over 30000 gives
     * 600 / 30000 = 0.02. A duration of 0 leaves it at 1. setDecoration must have been called
     * first, because decoration is read here.
     */
    public void updateRatio() {
        int count = this.itemWidth * decoration.getSnippetCount();
        float ratio = 1;
        if(this.duration > 0) {
            ratio = 1F * count / this.duration;
        }
        snippetSeekBar.setRatio(ratio);
    }

    public void setNeedOccupyChecker(boolean need) {
        snippetSeekBar.setNeedOccupyChecker(need);
    }

    public boolean canInsertAtCenter(long duration) {
        return snippetSeekBar.canInsertAtCenter(duration);
    }

    public long addSnippetAtCenter(long duration) {
        return snippetSeekBar.addSnippetAtCenter(duration);
    }

    public boolean isRangeAvailable(long start, long duration) {
        return snippetSeekBar.isRangeAvailable(start, duration);
    }

    public long insertSnippet(long start, long duration) {
        return snippetSeekBar.insertSnippet(start, duration);
    }

    public void updateSnippet(long snippetId, long startValue, long endValue) {
        snippetSeekBar.updateSnippet(snippetId, startValue, endValue);
    }

    public List<SnippetSliderView.Snippet> getCenterSnippets() {
        return snippetSeekBar.getCenterSnippets();
    }

    public SnippetSliderView.Snippet getSelectedSnippet() {
        return snippetSeekBar.getSelectedSnippet();
    }

    public SnippetSliderView.Snippet findSnippet(long snippetId) {
        return snippetSeekBar.findSnippet(snippetId);
    }

    public int getSelectedIndex() {
        return snippetSeekBar.getSelectedIndex();
    }

    public SnippetSliderView.Snippet getSnippetByIndex(int index) {
        return snippetSeekBar.getSnippetAt(index);
    }

    public void setCenterSnippetListener(SnippetSliderView.CenterSnippetListener listener) {
        snippetSeekBar.setCenterSnippetListener(listener);
    }

    public void removeSnippet(long snippetId) {
        snippetSeekBar.removeSnippet(snippetId);
    }

    public List<SnippetSliderView.Snippet> getAllSnippets() {
        return snippetSeekBar.getAllSnippets();
    }

    public void setCenterValueChangeListener(SnippetSliderView.CenterValueListener l) {
        snippetSeekBar.setCenterValueChangeListener(l);
    }

    public void setSnippetSeekBarCenterValue(long value) {
        snippetSeekBar.setCenterNeedleValue(value);
    }

    public void resetScroll() {
        snippetScrollView.refresh();
    }

    public void setSlideListener(SnippetSliderView.SlideListener l) {
        snippetSeekBar.setSlideListener(l);
    }

    public int findSnippetBefore(int time) {
        return snippetSeekBar.findSnippetBefore(time);
    }

    /**
     * True when the slider finds a snippet with this id.
     */
    public boolean hasSnippet(long snippetId) {
        return snippetSeekBar.findSnippet(snippetId) != null;
    }
}
