/*
 * A draggable view for one watermark item, tied to its item record and to the canvas that holds
 * it. The position lives on the record as center percentages, one pair for each orientation; which
 * pair is read and written follows WatermarkConfig.isVertical, and live mode writes both. Dragging
 * an active item clamps it to the canvas, stores the new center and requests layout. layout then
 * ignores the bounds it is given, derives them from those percentages, and pulls any out-of-bounds
 * center back in. Releasing after a drag reports the move.
 */
package com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.WatermarkConfig;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.WatermarkReporter;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.WatermarkItem;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

class WatermarkItemView<T extends WatermarkItem> extends View {
    protected final WatermarkCanvas parentCanvas;
    /**
     * How far, in pixels, a drag may push the view past each canvas edge; 0 keeps it inside.
     */
    protected int boundsMargin = 0;
    /**
     * moved stays true once any drag happens, while dragged is reset on each ACTION_DOWN and marks
     * only the current gesture.
     */
    private boolean moved;
    private boolean dragged;
    protected T info;
    private int lastRawX;
    private int lastRawY;

    public WatermarkItemView(Context context, T info, WatermarkCanvas parentCanvas) {
        super(context);
        this.info = info;
        this.parentCanvas = parentCanvas;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches on inactive items pass through to other views.
        if (!info.active) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true in the other cases keeps this view receiving the later MOVE and
                // UP events of the gesture.
                if (parentCanvas == null) {
                    return false;
                }
                Logger.info("PersonalizedWatermarkItem", "action down");
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                moved = true;
                dragged = true;
                // Raw screen coordinates are used, so the view's own move does not change the next
                // delta.
                int offsetX = (int) event.getRawX() - lastRawX;
                int offsetY = (int) event.getRawY() - lastRawY;

                Logger.info("PersonalizedWatermarkItem", "action move dx:" + offsetX + ",dy:" + offsetY);

                int left = getLeft() + offsetX;
                int top = getTop() + offsetY;

                // Clamps the new bounds to the canvas plus boundsMargin, e.g. canvas width 341,
                // item width 100 and left 260 give 360 >= 341, so left becomes 241.
                if (left + getWidth() >= parentCanvas.getWidth() + boundsMargin) {
                    left = parentCanvas.getWidth() + boundsMargin - getWidth();
                }
                if (left <= 0 - boundsMargin) {
                    left = 0 - boundsMargin;
                }
                if (top + getHeight() >= parentCanvas.getHeight() + boundsMargin) {
                    top = parentCanvas.getHeight() + boundsMargin - getHeight();
                }
                if (top <= 0 - boundsMargin) {
                    top = 0 - boundsMargin;
                }


                // Converts the clamped left and top into center percentages, e.g. (241 + 50) /
                // 341, about 0.853; layout reads them back.
                setCenterPercentX((left + getMeasuredWidth() / 2) * 1.0f / parentCanvas.getWidth());
                setCenterPercentY((top + getMeasuredHeight() / 2) * 1.0f / parentCanvas.getHeight());

                requestLayout();
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                break;
            // A move is reported only if this gesture dragged, not for a plain tap.
            case MotionEvent.ACTION_UP:
                if (dragged) {
                    WatermarkReporter.reportMove(WatermarkConfig.isLiveMode() ? "live" : "record");
                }
                break;
        }
        return true;
    }

    /**
     * Clamps the center pair of the orientation not on screen so the item fits in the frame of
     * that orientation. A zero canvas height returns early, before any division.
     */
    protected void clampCenterPercent() {
        Context context = getContext();
        if (parentCanvas.getHeight() == 0) {
            return;
        }
        int screenWidth = SystemUtils.getRealScreenWidth(context);
        int screenHeight = SystemUtils.getRealScreenHeight(context);
        if (WatermarkConfig.isVertical()) {
            float canvasHeight = parentCanvas.getHeight();
            // The frame of the other orientation is derived from the canvas height, e.g. height
            // 607 on a 1080x1920 screen gives about 1079; item sizes scale by the same factor of
            // about 1.78.
            float canvasWidth = canvasHeight / screenWidth * screenHeight;
            float itemWidthSize = getMeasuredWidth() * canvasWidth / canvasHeight;
            float itemHeightSize = getMeasuredHeight() * canvasWidth / canvasHeight;

            float centerX = info.hCenterX * canvasWidth;
            float centerY = info.hCenterY * canvasHeight;

            float leftOffset = centerX - itemWidthSize / 2;
            float topOffset = centerY - itemHeightSize / 2;
            float rightOffset = info.hCenterX * canvasWidth + itemWidthSize / 2;
            float bottomOffset = info.hCenterY * canvasHeight + itemHeightSize / 2;

            // An item larger than the frame is pinned to the start edge; otherwise it is moved in
            // only on the side where it overflows.
            if (itemWidthSize >= canvasWidth) {
                leftOffset = 0;
            } else if (leftOffset < 0) {
                leftOffset = 0;
            } else if (rightOffset > canvasWidth) {
                leftOffset = canvasWidth - itemWidthSize;
            }

            if (itemHeightSize >= canvasHeight) {
                topOffset = 0;
            } else if (topOffset < 0) {
                topOffset = 0;
            } else if (bottomOffset > canvasHeight) {
                topOffset = canvasHeight - itemHeightSize;
            }

            info.hCenterX = (leftOffset + itemWidthSize / 2) / canvasWidth;
            info.hCenterY = (topOffset + itemHeightSize / 2) / canvasHeight;

        } else {
            float canvasHeight = parentCanvas.getHeight();
            // Here the derived width is 607 / 1920 * 1080, about 341, and item sizes scale by
            // about 0.5625.
            float canvasWidth = canvasHeight / screenHeight * screenWidth;
            float itemWidthSize = getMeasuredWidth() * canvasWidth / canvasHeight;
            float itemHeightSize = getMeasuredHeight() * canvasWidth / canvasHeight;

            float centerX = info.vCenterX * canvasWidth;
            float centerY = info.vCenterY * canvasHeight;

            float leftOffset = centerX - itemWidthSize / 2;
            float topOffset = centerY - itemHeightSize / 2;
            float rightOffset = info.vCenterX * canvasWidth + itemWidthSize / 2;
            float bottomOffset = info.vCenterY * canvasHeight + itemHeightSize / 2;

            if (itemWidthSize >= canvasWidth) {
                leftOffset = 0;
            } else if (leftOffset < 0) {
                leftOffset = 0;
            } else if (rightOffset > canvasWidth) {
                leftOffset = canvasWidth - itemWidthSize;
            }

            if (itemHeightSize >= canvasHeight) {
                topOffset = 0;
            } else if (topOffset < 0) {
                topOffset = 0;
            } else if (bottomOffset > canvasHeight) {
                topOffset = canvasHeight - itemHeightSize;
            }

            info.vCenterX = (leftOffset + itemWidthSize / 2) / canvasWidth;
            info.vCenterY = (topOffset + itemHeightSize / 2) / canvasHeight;
        }
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(getLayoutLeft(), getLayoutTop(),
                getLayoutLeft() + getMeasuredWidth(),
                getLayoutTop() + getMeasuredHeight()
        );
    }

    /**
     * Converts the center to a top edge and, if the item would leave the canvas, stores a
     * corrected center before returning. E.g. center 0.02, canvas 607 and height 40 give -7, so
     * the center becomes 20 / 607 and the top 0.
     */
    private int getLayoutTop() {
        if (parentCanvas == null) {
            return 0;
        }
        int layoutTop = (int) (getCenterPercentY() * parentCanvas.getHeight() - getMeasuredHeight() / 2);
        int maxTop = parentCanvas.getHeight() - getMeasuredHeight();
        if (layoutTop < 0) {
            setCenterPercentY(1.0f * getMeasuredHeight() / 2 / parentCanvas.getHeight());
            return 0;
        } else if (layoutTop + getMeasuredHeight() > parentCanvas.getHeight()) {
            setCenterPercentY((parentCanvas.getHeight() - 1.0f * getMeasuredHeight() / 2) / parentCanvas.getHeight());
            return maxTop;
        } else {
            return layoutTop;
        }
    }

    private int getLayoutLeft() {
        if (parentCanvas == null) {
            return 0;
        }
        // An item wider than the canvas is placed at 0, and its stored X is left unchanged.
        if (getMeasuredWidth() > parentCanvas.getWidth()) {
            return 0;
        }
        int layoutLeft = (int) (getCenterPercentX() * parentCanvas.getWidth() - getMeasuredWidth() / 2);
        int maxLeft = parentCanvas.getWidth() - getMeasuredWidth();
        if (layoutLeft < 0) {
            setCenterPercentX((1.0f * getMeasuredWidth() / 2) / parentCanvas.getWidth());
            return 0;
        } else if (layoutLeft + getMeasuredWidth() > parentCanvas.getWidth()) {
            setCenterPercentX((parentCanvas.getWidth() - 1.0f * getMeasuredWidth() / 2) / parentCanvas.getWidth());
            return maxLeft;
        } else {
            return layoutLeft;
        }
    }

    /**
     * A value of exactly 0 is taken as unset, so the pair of the other orientation is used
     * instead; getCenterPercentY follows the same rule.
     */
    private float getCenterPercentX() {
        if (isLandscapeMode()) {
            return info.vCenterX == 0 ? info.hCenterX : info.vCenterX;
        } else {
            return info.hCenterX == 0 ? info.vCenterX : info.hCenterX;
        }
    }

    private float getCenterPercentY() {
        if (isLandscapeMode()) {
            return info.vCenterY == 0 ? info.hCenterY : info.vCenterY;
        } else {
            return info.hCenterY == 0 ? info.vCenterY : info.hCenterY;
        }
    }

    public T getInfo() {
        return info;
    }

    public boolean isLandscapeMode() {
        return WatermarkConfig.isVertical();
    }

    /**
     * Live mode keeps both orientations at the same position; otherwise only the pair for the
     * current orientation changes. setCenterPercentY follows the same rule.
     */
    private void setCenterPercentX(float centerPercentX) {
        if (WatermarkConfig.isLiveMode()) {
            info.vCenterX = centerPercentX;
            info.hCenterX = centerPercentX;
        } else if (isLandscapeMode()) {
            info.vCenterX = centerPercentX;
        } else {
            info.hCenterX = centerPercentX;
        }
    }

    private void setCenterPercentY(float centerPercentY) {
        if (WatermarkConfig.isLiveMode()) {
            info.vCenterY = centerPercentY;
            info.hCenterY = centerPercentY;
        } else if (isLandscapeMode()) {
            info.vCenterY = centerPercentY;
        } else {
            info.hCenterY = centerPercentY;
        }
    }

    /**
     * Nothing in this class resets the flag, so it reports whether the item was ever dragged.
     */
    public boolean isMoved() {
        return moved;
    }
}
