/*
 * Provides the range-selection panel for choosing which part of a video becomes a GIF: a range
 * seek bar with thumbnails plus preview and convert buttons. The host sets the bar's maximum, adds
 * thumbnails and gives the video duration; setVideoInfo caps the initial selection at 20000 when
 * the video is longer. Cursor moves recompute rangeChanged and restyle the convert button, and
 * cursor moves made by the user are forwarded to the host as seeks through GifConvertOperation.
 * Convert and preview clicks also go to the host, and convert is refused when the selection
 * exceeds 200 tenths.
 */
package com.valravan.videorecording.screen.recorder.main.videos.gifconvert;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.guidebubble.GuideBubbleWindow;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;
import com.valravan.videorecording.screen.recorder.main.videos.edit.TrimDetailsReporter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.ui.RangeSeekBar;
import com.valravan.videorecording.screen.recorder.main.videos.edit.ui.RangeSeekBarContainer;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class GifConvertView extends FrameLayout implements View.OnClickListener, RangeSeekBar.CursorChangeListener {
    private RangeSeekBarContainer rangeContainer;
    private RangeSeekBar rangeSeekBar;
    private View infoBar;
    private TextView centerText;
    private TextView previewButton;
    private TextView convertButton;

    /**
     * May be null; every call through it is guarded, so clicks and seeks do nothing until it is
     * set.
     */
    public GifConvertOperation operation;
    /**
     * The cap on the default selection, set to 20000 by setVideoInfo.
     */
    private int maxLength;
    private long videoDurationMs;
    /**
     * True when the selection differs from the default of 0 to getMaxConvertLength();
     * canSaveChanges reads it.
     */
    private boolean rangeChanged;

    public GifConvertView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews(context);
    }

    public GifConvertView(Context context) {
        this(context, null);
    }

    public GifConvertView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initViews(Context context) {
        inflate(context, com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_gif_convert_range_view, this);

        rangeContainer = (RangeSeekBarContainer) findViewById(R.id.gif_range_seek_bar_container);
        rangeContainer.setRangeSeekBarContainerListener(new RangeSeekBarContainer.RangeSeekBarContainerListener() {
            @Override
            public void onCursorSelected(boolean isLeftCursor) {
                TrimDetailsReporter.reportGifSliderClick();
            }

            @Override
            public void onCursorTimeChanged(boolean isLeftCursor, int newTime) {
                if (isLeftCursor) {
                    rangeChanged = (newTime != 0 || rangeSeekBar.getRightCursorValue() != getMaxConvertLength());
                } else {
                    rangeChanged = (rangeSeekBar.getLeftCursorValue() != 0 || newTime != getMaxConvertLength());
                }
            }
        });
        rangeSeekBar = (RangeSeekBar) findViewById(R.id.gif_convert_range_seek_bar);
        rangeSeekBar.setMaskMode(1);
        rangeSeekBar.addCursorChangeListener(this);
        rangeSeekBar.setInteraction(new RangeSeekBar.InteractionListener() {
            @Override
            public void onInteractionEnd() {
                TrimDetailsReporter.reportGifSlider();
                showPreciseCutTipOnce();
            }
        });
        infoBar = findViewById(R.id.gif_convert_seekbar_infobar);
        centerText = (TextView) findViewById(R.id.rangebar_container_centertext);

        previewButton = (TextView) findViewById(R.id.gif_convert_preview_btn);
        previewButton.setOnClickListener(this);
        convertButton = (TextView) findViewById(R.id.gif_convert_btn);
        convertButton.setOnClickListener(this);
    }

    public void setMax(int max) {
        rangeSeekBar.setMax(max);
    }

    private int getMax() {
        return rangeSeekBar.getMax();
    }

    public void setThumbnail(Bitmap thumbnail) {
        rangeSeekBar.addThumbnail(thumbnail);
    }

    public void clearThumbnails() {
        rangeSeekBar.clearThumbnails();
    }

    public void setVideoInfo(long videoDurationMs) {
        this.videoDurationMs = videoDurationMs;

        setMaxConvertLength(20000);
    }

    private void setMaxConvertLength(int maxLength) {
        this.maxLength = maxLength;
        // Only longer videos get a capped range. For example, a 35000 duration sets the range to 0
        // to 20000, while a 15000 duration leaves the bar as it is. The tip shows only when
        // AppPrefs.consumeGifLengthTip returns true.
        if (videoDurationMs > maxLength) {
            rangeSeekBar.setRange(0, maxLength);
            rangeSeekBar.postInvalidate();
            boolean showTip = AppPrefs.consumeGifLengthTip();
            if (showTip) showLengthTip();
        }
    }

    /**
     * Matches the default right cursor position. For example, a maximum of 15000 gives 15000 and a
     * maximum of 35000 gives 20000.
     */
    private int getMaxConvertLength() {
        return Math.min(maxLength, getMax());
    }

    public Pair<Long, Long> getRange() {
        // The int cursor values are widened to long for the Pair that GifConvertManager.convert
        // accepts.
        long start = rangeSeekBar.getLeftCursorValue();
        long end = rangeSeekBar.getRightCursorValue();
        return new Pair<Long, Long>(start, end);
    }

    public void showLengthTip() {
        // The bubble uses the bar's on-screen location but replaces x with the left cursor's x, so
        // it points at the start of the selection.
        Point location = DensityUtil.getViewLocation(rangeSeekBar);
        location.x = rangeSeekBar.getLeftCursorX();
        GuideBubbleWindow bubbleWindow = new GuideBubbleWindow(getContext());
        GuideBubbleWindow.GuideBubbleItem item = new GuideBubbleWindow.GuideBubbleItem.GuideBubbleItemBuilder().setText(getContext().getString(R.string.durec_gif_limit_lenght)).setGravity(Gravity.BOTTOM).setPoint(location).setView(rangeSeekBar).build();
        bubbleWindow.addItem(item);
        bubbleWindow.show();
    }

    private boolean firstLaunch = true;

    /**
     * firstLaunch limits the check to the first interaction per view instance, and the AppPrefs
     * call also decides whether the tip is shown.
     */
    private void showPreciseCutTipOnce() {
        if (firstLaunch) {
            firstLaunch = false;
            boolean showTip = AppPrefs.consumeGifPreciseCutTip();
            if (showTip) showPreciseCutTip();
        }
    }


    private void showPreciseCutTip() {
        GuideBubbleWindow bubbleWindow = new GuideBubbleWindow(getContext());
        GuideBubbleWindow.GuideBubbleItem item = new GuideBubbleWindow.GuideBubbleItem.GuideBubbleItemBuilder().setText(getContext().getString(R.string.durec_precise_cut_tip)).setGravity(Gravity.BOTTOM).setView(rangeContainer.findViewById(R.id.rangebar_container_lefttext)).build();
        bubbleWindow.addItem(item);
        bubbleWindow.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.gif_convert_btn) {
            // The save result is reported even when no operation is set, so the report reflects
            // only the limit check.
            if (isWithinLimit()) {
                if (operation != null) operation.onConvert();
                reportSave(true);
            } else {
                ToastUtil.showToastRes(R.string.durec_gif_lenght_exceed);
                reportSave(false);
            }
        } else if (id == R.id.gif_convert_preview_btn) {
            if (operation != null) {
                operation.onPreview();
            }
        }
    }

    /**
     * Saving requires both a selection within the limit and a selection that differs from the
     * default.
     */
    public boolean canSaveChanges() {
        return isWithinLimit() && rangeChanged;
    }

    public void setPreviewBtnEnabled(boolean enabled) {
        previewButton.setEnabled(enabled);
    }

    @Override
    public void onLeftCursorChanged(RangeSeekBar rangeSeekBar, long cursorValue, boolean byUser) {
        // Only user drags seek the host and recompute rangeChanged; programmatic moves just
        // refresh the button styling.
        if (byUser) {
            if (operation != null) operation.onSeek((int) cursorValue);
            rangeChanged = (this.rangeSeekBar.getLeftCursorValue() != 0 || this.rangeSeekBar.getRightCursorValue() != getMaxConvertLength());
        }
        updateButtons();
    }

    @Override
    public void onRightCursorChanged(RangeSeekBar rangeSeekBar, long cursorValue, boolean byUser) {
        if (byUser) {
            if (operation != null) operation.onSeek((int) cursorValue);
            rangeChanged = (this.rangeSeekBar.getLeftCursorValue() != 0 || this.rangeSeekBar.getRightCursorValue() != getMaxConvertLength());
        }
        updateButtons();
    }

    private boolean isWithinLimit() {
        // The difference is the range length in tenths of a second.
        int rightTenths = rangeSeekBar.getRightCursorValue() / 100;
        int leftTenths = rangeSeekBar.getLeftCursorValue() / 100;

        // For example, 500 and 20599 give 5 and 205, a difference of 200, which is allowed.
        return rightTenths - leftTenths <= 200;
    }

    /**
     * Only changes colours and backgrounds; the button stays clickable, and onClick repeats the
     * limit check.
     */
    private void updateButtons() {
        boolean inLimit = isWithinLimit();
        if (inLimit) {
            convertButton.setBackgroundResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_common_ok_btn_bg_reverse);
            convertButton.setTextColor(getResources().getColorStateList(R.color.durec_common_ok_btn_text_color_reverse));
            centerText.setTextColor(0xff1bdd88);
        } else {
            convertButton.setBackgroundResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_common_btn_disabled_bg);
            convertButton.setTextColor(getResources().getColor(R.color.durec_disable_text_color));
            centerText.setTextColor(0xffee2a27);
        }
    }

    public void setGifConvertOperation(GifConvertOperation operation) {
        this.operation = operation;
    }

    private void reportSave(boolean success) {
        ReportUtils.reportKeyValue("trim_details", "save_gif", String.valueOf(success));
    }

    public interface GifConvertOperation {
        void onSeek(int pauseTime);

        void onPreview();

        void onConvert();
    }

}
