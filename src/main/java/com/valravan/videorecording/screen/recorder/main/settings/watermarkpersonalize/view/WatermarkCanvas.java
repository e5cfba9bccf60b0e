/*
 * Hosts the text and image watermark views of the personalize screen and keeps a list of their
 * item records in step with the child views. Each measure pass recomputes the frame from the real
 * screen size and WatermarkConfig flags, then picks the background. New items from addTextItem or
 * addImageItem get starting center percentages for both orientations through
 * computePercentPosition, which must run before the view is added because it reads the child
 * count. The edit methods find a child by item id and set the dirty flag, which isItemMoved
 * reports. setOrientation stores the choice in WatermarkConfig and relayouts, so sizes and
 * background follow it.
 */
package com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.WatermarkConfig;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.ImageItemInfo;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.TextItemInfo;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.WatermarkItem;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption.CaptionTextMeasurer;
import com.valravan.videorecording.screen.recorder.utils.Dimension;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WatermarkCanvas extends FrameLayout {

    private Context context;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Item records in the order they were added or inserted; addImageInfo with a position inserts
     * at the same index here and among the children.
     */
    private List<WatermarkItem> itemInfos;
    private int baseWidth;
    private int baseHeight;
    private int screenWidth;
    private int screenHeight;
    /**
     * Set by every successful edit or new item; nothing in this class clears it, so once true
     * every isItemMoved call returns true.
     */
    private boolean dirty;
    /**
     * Built once by getBgDrawable; only the inset of its bitmap layer is recomputed on later
     * calls.
     */
    private LayerDrawable bgDrawable;
    private int scaledWidth;
    private int scaledHeight;

    public WatermarkCanvas(Context context) {
        this(context, null);
    }

    public WatermarkCanvas(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initSize has to run before setBGByOrientation because getBgDrawable reads screenWidth and
     * scaledWidth.
     */
    public WatermarkCanvas(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        itemInfos = new ArrayList<>();
        initSize();
        setBGByOrientation(WatermarkConfig.getOrientation());
    }

    /**
     * The incoming specs are ignored: the view always takes the size from initSize. Children are
     * given EXACTLY specs of that size, so WRAP_CONTENT children get at most the canvas size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        initSize();
        setBGByOrientation(WatermarkConfig.getOrientation());
        setMeasuredDimension(canvasWidth, canvasHeight);
        measureChildren(MeasureSpec.makeMeasureSpec(canvasWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(canvasHeight, MeasureSpec.EXACTLY));
    }

    private void initSize() {
        screenWidth = SystemUtils.getRealScreenWidth(getContext());
        screenHeight = SystemUtils.getRealScreenHeight(getContext());
        // The frame sizes come from the screen aspect ratio, e.g. a 1080x1920 screen gives ratio
        // 0.5625, baseHeight 607, scaledHeight 607 and scaledWidth 341. Items placed in full
        // screen are placed in these frames too.
        float ratio = screenWidth * 1.0f / screenHeight;
        scaledHeight = (int) (screenWidth * ratio);
        scaledWidth = (int) (scaledHeight * ratio);
        baseWidth = screenWidth;
        baseHeight = (int) (baseWidth * ratio);
        // Vertical without live mode uses the small portrait frame; live mode and horizontal use
        // the wide frame of screen width by baseHeight.
        if (WatermarkConfig.isEnabled()) {
            // full screen
            canvasWidth = screenWidth;
            canvasHeight = screenHeight;
        } else {
            if (WatermarkConfig.isVertical() && !WatermarkConfig.isLiveMode()) {
                canvasHeight = scaledHeight;
                canvasWidth = scaledWidth;
            } else {
                canvasWidth = baseWidth;
                canvasHeight = baseHeight;
            }
        }
    }

    public List<WatermarkItem> getItemInfos() {
        return itemInfos;
    }

    public void clearItems() {
        itemInfos.clear();
        removeAllViews();
    }

    /**
     * A null list leaves the canvas untouched; otherwise it replaces all items, keeps their stored
     * positions, and leaves dirty as it is. Items that are neither text nor image are dropped.
     */
    public void setItemInfos(List<WatermarkItem> list) {
        if (list == null) {
            return;
        }
        clearItems();
        for (WatermarkItem item : list) {
            if (item instanceof TextItemInfo) {
                addTextInfo((TextItemInfo) item);
            } else if (item instanceof ImageItemInfo) {
                addImageInfo((ImageItemInfo) item);
            }
        }
    }

    /**
     * Empty text returns null with no change. The position is computed before addView, so
     * computePercentPosition sees the count without the new view and the item takes the next
     * corner.
     */
    public TextItemInfo addTextItem(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        dirty = true;
        TextItemInfo info = new TextItemInfo();
        info.text = text;
        info.size = DensityUtil.dpToPx(getContext(), 20.0f);
        info.color = Color.WHITE;
        info.id = WatermarkConfig.nextIndex();
        WatermarkTextView textView = new WatermarkTextView(context, info, this);
        Dimension vSize = new Dimension(0, 0);
        Dimension hSize = new Dimension(0, 0);
        measureTextInfo(info, vSize, hSize);
        computePercentPosition(vSize.getWidth(), vSize.getHeight(), hSize.getWidth(), hSize.getHeight(), info);
        textView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(textView);
        itemInfos.add(info);
        return info;
    }

    /**
     * Measures the text twice, once at the size it has in the portrait frame (vSize) and once in
     * the wide frame (hSize); lines are split on newlines, and null text becomes empty.
     */
    private void measureTextInfo(TextItemInfo textInfo, Dimension vSize, Dimension hSize) {
        if (vSize == null || hSize == null) {
            throw new IllegalArgumentException("vSize or hSize must NOT null...");
        }
        if (textInfo.text == null) {
            textInfo.text = "";
        }
        float size = textInfo.size;
        TextPaint textPaint = new TextPaint();
        String[] contents = textInfo.text.split("\n");
        int realScreenWidth = SystemUtils.getRealScreenWidth(getContext());

        // The size is scaled by frame width over screen width, e.g. size 60 with scaledWidth 341
        // and screen width 1080 gives 60 * 341 / 1080, about 18.9.
        float textSize = scaledWidth * 1.0f / realScreenWidth * size;
        textPaint.setTextSize(textSize);
        vSize.setWidth((int) CaptionTextMeasurer.measureMaxWidth(contents, textPaint, 0));
        vSize.setHeight((int) CaptionTextMeasurer.measureTotalHeight(contents, textPaint, 0));

        // For the wide frame the same size scales by baseHeight, e.g. 60 * 607 / 1080, about 33.7.
        textSize = baseHeight * 1.0f / realScreenWidth * size;
        textPaint.setTextSize(textSize);
        hSize.setWidth((int) CaptionTextMeasurer.measureMaxWidth(contents, textPaint, 0));
        hSize.setHeight((int) CaptionTextMeasurer.measureTotalHeight(contents, textPaint, 0));
    }

    /**
     * Restores a saved text item without computing a position or setting dirty; null or empty text
     * returns null.
     */
    public TextItemInfo addTextInfo(TextItemInfo textInfo) {
        if (textInfo == null || TextUtils.isEmpty(textInfo.text)) {
            return null;
        }
        WatermarkTextView textView = new WatermarkTextView(context, textInfo, this);
        textView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(textView);
        itemInfos.add(textInfo);
        return textInfo;
    }

    /**
     * Only the first text view whose item id matches is changed; an unknown id changes nothing and
     * leaves dirty as it was. setTextColor and setText below work the same way.
     */
    public void setTextSize(int index, float size) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            if (childAt instanceof WatermarkTextView) {
                WatermarkTextView v = ((WatermarkTextView) childAt);
                final WatermarkItem info = v.getInfo();
                if (info != null && info.id == index) {
                    dirty = true;
                    v.setTextSize(size);
                    break;
                }
            }
        }
    }

    public void setTextColor(int index, int color) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            if (childAt instanceof WatermarkTextView) {
                WatermarkTextView v = ((WatermarkTextView) childAt);
                final WatermarkItem info = v.getInfo();
                if (info != null && info.id == index) {
                    dirty = true;
                    v.setTextColor(color);
                    break;
                }
            }
        }
    }

    public void setText(int index, String text) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            if (childAt instanceof WatermarkTextView) {
                WatermarkTextView v = ((WatermarkTextView) childAt);
                final WatermarkItem info = v.getInfo();
                if (info != null && info.id == index) {
                    dirty = true;
                    v.setText(text);
                    break;
                }
            }
        }
    }

    /**
     * width and height are fractions of the frame, e.g. width 0.2 with scaledWidth 341 gives a
     * portrait width of 68 px; the landscape width scales by baseHeight and the landscape height
     * by baseWidth.
     */
    private void placeInfo(float width, float height, WatermarkItem info) {
        int portraitWidth = (int) (scaledWidth * width);
        int portraitHeight = (int) (scaledHeight * height);

        int landScapeWidth = (int) (width * baseHeight);
        int landScapeHeight = (int) (height * baseWidth);
        computePercentPosition(portraitWidth, portraitHeight, landScapeWidth, landScapeHeight, info);
    }


    /**
     * Places a new item with half its size as margin so it touches the frame edges. The first item
     * goes top left, the second bottom left, the third top right, and any later item goes to the
     * center of both frames. Landscape X divides by baseWidth and Y by baseHeight.
     */
    private void computePercentPosition(int portraitWidth, int portraitHeight, int landScapeWidth, int landScapeHeight, WatermarkItem info) {
        // Counts the item being added, so callers must call this before addView.
        int itemCount = getChildCount() + 1;

        // Half the item size is the center offset from an edge, e.g. a 200 px landscape width in a
        // 1080 px frame gives hCenterX 100 / 1080, about 0.093.
        float portraitHorMargin = portraitWidth * 1.0f / 2;
        float portraitVertMargin = portraitHeight * 1.0f / 2;

        float landscapeHorMargin = landScapeWidth * 1.0f / 2;
        float landscapeVertMargin = landScapeHeight * 1.0f / 2;

        boolean liveMode = WatermarkConfig.isLiveMode();

        if (itemCount == 1) {
            info.hCenterX = landscapeHorMargin / baseWidth;
            info.hCenterY = landscapeVertMargin / baseHeight;
            // In live mode both orientations share one position: the one of the wide frame.
            if (liveMode) {
                info.vCenterX = info.hCenterX;
                info.vCenterY = info.hCenterY;
            } else {
                info.vCenterX = portraitHorMargin / scaledWidth;
                info.vCenterY = portraitVertMargin / scaledHeight;
            }
        } else if (itemCount == 2) {
            info.hCenterX = landscapeHorMargin / baseWidth;
            info.hCenterY = (baseHeight - landscapeVertMargin) / baseHeight;
            if (liveMode) {
                info.vCenterX = info.hCenterX;
                info.vCenterY = info.hCenterY;
            } else {
                info.vCenterX = portraitHorMargin / scaledWidth;
                info.vCenterY = (scaledHeight - portraitVertMargin) / scaledHeight;
            }
        } else if (itemCount == 3) {
            info.hCenterX = (baseWidth - landscapeHorMargin) / baseWidth;
            info.hCenterY = landscapeVertMargin / baseHeight;
            if (liveMode) {
                info.vCenterX = info.hCenterX;
                info.vCenterY = info.hCenterY;
            } else {
                info.vCenterX = (scaledWidth - portraitHorMargin) / scaledWidth;
                info.vCenterY = portraitVertMargin / scaledHeight;
            }
        } else {
            // A fourth or later item gets 0.5 in both frames whatever its size.
            info.vCenterX = 0.5f;
            info.vCenterY = 0.5f;
            info.hCenterX = 0.5f;
            info.hCenterY = 0.5f;
        }
    }

    /**
     * Returns null if the path is empty or no file exists there. The caller supplies the id, and a
     * non-negative position inserts the item at that index.
     */
    public ImageItemInfo addImageItem(String path, float width, float height, int position, int index) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        dirty = true;
        ImageItemInfo info = new ImageItemInfo();
        info.path = path;
        info.width = width;
        info.height = height;
        info.id = index;
        placeInfo(width, height, info);
        return addImageInfo(info, position);
    }

    public ImageItemInfo addImageItem(String path, float width, float height, int position) {
        return addImageItem(path, width, height, position, WatermarkConfig.nextIndex());
    }

    /**
     * dirty is set before the path is checked, so it stays true even when this call returns null.
     */
    public ImageItemInfo addImageItem(String path, float width, float height) {
        dirty = true;
        return addImageItem(path, width, height, -1);
    }

    public ImageItemInfo addImageInfo(ImageItemInfo imageInfo) {
        return addImageInfo(imageInfo, -1);
    }

    /**
     * A negative position appends; otherwise the view and the record go in at the same index, and
     * a position beyond the current count throws.
     */
    public ImageItemInfo addImageInfo(ImageItemInfo imageInfo, int position) {
        if (imageInfo == null || TextUtils.isEmpty(imageInfo.path)) {
            return null;
        }

        ImageWatermarkView view = new ImageWatermarkView(context, imageInfo, this);
        if (position < 0) {
            addView(view);
            itemInfos.add(imageInfo);
        } else {
            addView(view, position);
            itemInfos.add(position, imageInfo);
        }
        return imageInfo;
    }

    /**
     * Writes the new size into the first image item with a matching id and makes its view lay out
     * again; an unknown id changes nothing.
     */
    public void setImageSize(float width, float height, int index) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            if (childAt instanceof ImageWatermarkView) {
                ImageWatermarkView v = ((ImageWatermarkView) childAt);
                final ImageItemInfo info = v.getInfo();
                if (info != null && info.id == index) {
                    dirty = true;
                    v.getInfo().width = width;
                    v.getInfo().height = height;
                    v.refreshLayout();
                    break;
                }
            }
        }
    }

    /**
     * Returns the child index that the removed view had, or -1 if no text or image view has that
     * id.
     */
    public int removeItem(int index) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            WatermarkItem itemInfo = null;
            if (childAt instanceof WatermarkTextView) {
                itemInfo = ((WatermarkTextView) childAt).getInfo();
            } else if (childAt instanceof ImageWatermarkView) {
                itemInfo = ((ImageWatermarkView) childAt).getInfo();
            }
            if (itemInfo != null && itemInfo.id == index) {
                itemInfos.remove(itemInfo);
                removeView(childAt);
                return i;
            }
        }
        return -1;
    }

    /**
     * True if the view with this id was ever dragged or if dirty is set; an unknown id falls back
     * to dirty alone.
     */
    public boolean isItemMoved(int wmIndex) {
        int childCount = getChildCount();
        boolean moved = false;
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            if (childAt instanceof WatermarkTextView) {
                WatermarkTextView v = (WatermarkTextView) childAt;
                final WatermarkItem info = v.getInfo();
                if (info != null && info.id == wmIndex) {
                    moved = v.isMoved();
                    break;
                }
            } else if (childAt instanceof ImageWatermarkView) {
                ImageWatermarkView v = (ImageWatermarkView) childAt;
                final WatermarkItem info = v.getInfo();
                if (info != null && info.id == wmIndex) {
                    moved = v.isMoved();
                    break;
                }
            }
        }
        return moved || dirty;
    }

    public WatermarkItem getItemInfo(int wmIndex) {
        for (WatermarkItem info : itemInfos) {
            if (info.id == wmIndex) {
                return info;
            }
        }
        return null;
    }

    /**
     * Makes the matching item active and every other item inactive; only active items take touch
     * drags in WatermarkItemView.
     */
    public void selectItem(int index) {
        for (WatermarkItem info : itemInfos) {
            if (info.id == index) {
                info.active = true;
            } else {
                info.active = false;
            }
        }
    }

    /**
     * requestLayout makes onMeasure run initSize and setBGByOrientation again under the new
     * orientation.
     */
    public void setOrientation(WatermarkConfig.Orientation orientation) {
        WatermarkConfig.setOrientation(orientation);
        requestLayout();
    }

    /**
     * A black fill sits under the portrait bitmap; the bitmap layer is inset on the left and right
     * so it is centered horizontally.
     */
    private LayerDrawable getBgDrawable() {
        if (bgDrawable == null) {
            ShapeDrawable fillDrawable = new ShapeDrawable();
            fillDrawable.getPaint().setColor(Color.BLACK);
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.durec_live_reward_info_game_bg_portrait);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bm);
            drawable.setAntiAlias(true);
            bgDrawable = new LayerDrawable(new Drawable[]{fillDrawable, drawable});
        }

        int spacing;
        if (WatermarkConfig.isEnabled()) {
            // For 1080x1920 this gives (1080 - 3413) / 2 = -1166, so the bitmap extends past both
            // sides; the normal branch gives (1080 - 341) / 2 = 369.
            spacing = (screenWidth - Math.round(1.0f * screenHeight / screenWidth * screenHeight)) / 2;
            Logger.info("prsnlzddcrtnvw", "full screen, spacing = " + spacing);
        } else {
            spacing = (screenWidth - scaledWidth) / 2;
            Logger.info("prsnlzddcrtnvw", "normal, spacing = " + spacing);
        }

        bgDrawable.setLayerInset(1, spacing, 0, spacing, 0);
        return bgDrawable;
    }

    public void resetOrientation() {
        setOrientation(WatermarkConfig.getDisplayOrientation());
    }

    /**
     * Horizontal always uses the landscape resource; vertical uses the inset layered drawable in
     * live mode and the plain portrait resource otherwise.
     */
    private void setBGByOrientation(WatermarkConfig.Orientation orientation) {
        if (orientation == WatermarkConfig.Orientation.HORIZONTAL) {
            // horizontal screen config
            setBackgroundResource(R.drawable.durec_live_reward_info_game_bg_land);
        } else {
            // vertical screen config
            if (WatermarkConfig.isLiveMode()) {
                setBackground(getBgDrawable());
            } else {
                setBackgroundResource(R.drawable.durec_live_reward_info_game_bg_portrait);
            }
        }
    }
}
