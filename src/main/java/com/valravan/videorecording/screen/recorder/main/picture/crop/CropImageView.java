/*
 * An image view that lays a draggable crop box over its picture and passes touches first to an
 * optional mosaic view, then to the box. On touch down the box reports which handle lies under the
 * finger. Each move with a single pointer drags that handle by the distance since the last event.
 * On lift the listener hears a tap or a release, and the view is marked as cropping. setCropRect
 * builds a fresh CropBox, setCropBox routes the box's move callbacks to the listener, clearCrop
 * drops the box, and enabling or disabling the view switches the box's highlight mode.
 */
package com.valravan.videorecording.screen.recorder.main.picture.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.valravan.videorecording.screen.recorder.main.picture.ui.MosaicView;

public class CropImageView extends AppCompatImageView {
    /**
     * Set true on the first lift that ends a handle gesture, and reset only by clearCrop.
     */
    private boolean cropping = false;

    private Paint paint;
    private MosaicView mosaicView;
    private Rect cropRect;
    public CropBox cropBox;

    private OnCropListener listener;

    public Context context;
    /**
     * lastX and lastY hold the position at the previous down or move, so each move applies only
     * the change since then.
     */
    private float lastX;
    private float lastY;
    /**
     * Id of the pointer that grabbed a handle; moves from any other pointer are ignored.
     */
    private int pointerId;
    /**
     * Handle chosen at touch down, or GROW_NONE when no handle is being dragged.
     */
    private int touchHandle;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is transparent, so the point drawn when there is no crop box leaves no
        // visible mark.
        paint.setColor(Color.TRANSPARENT);
        paint.setStrokeWidth(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view skips both the mosaic view and the crop box.
        if (!this.isEnabled()) {
            return super.onTouchEvent(event);
        }
        if (mosaicView != null) {
            // The mosaic view sees every event before the crop logic, and its return value is
            // ignored.
            mosaicView.onTouchEvent(event);
        }
        float _x = event.getX();
        float _y = event.getY();

        // A touch handle of GROW_NONE means no handle is being dragged
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (cropBox != null) {
                    touchHandle = cropBox.getTouchHandle(_x, _y);
                    // lastX, lastY and pointerId are recorded only when the touch lands on a
                    // handle.
                    if (touchHandle != CropBox.GROW_NONE) {
                        lastX = _x;
                        lastY = _y;
                        pointerId = event.getPointerId(event.getActionIndex());
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger cancels the drag, so later moves and the final lift do nothing
                // until a new touch down.
                touchHandle = CropBox.GROW_NONE;
                break;
            case MotionEvent.ACTION_UP:
                if (cropBox != null && touchHandle != CropBox.GROW_NONE) {
                    if (listener != null) {
                        // MOVE is reported as a tap and any other handle as a release.
                        if (touchHandle == CropBox.MOVE) {
                            listener.onCropTapped();
                        } else {
                            listener.onCropReleased();
                        }
                    }
                    cropping = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: a down at (100,100) and a move to (110,95) give dx=10 and dy=-5 to
                // moveHandle, and (110,95) becomes the new last position.
                if (event.getPointerCount() == 1 && cropBox != null
                        && event.getPointerId(event.getActionIndex()) == pointerId
                        && touchHandle != CropBox.GROW_NONE) {
                    float dx = _x - lastX;
                    float dy = _y - lastY;
                    cropBox.moveHandle(touchHandle, dx, dy);
                    lastX = _x;
                    lastY = _y;
                }
                break;
            default:
                break;
        }
        // Returning true for every event keeps the gesture coming to this view even when no handle
        // was hit.
        return true;
    }

    public void setMosaicView(MosaicView mosaicView) {
        this.mosaicView = mosaicView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropBox != null) {
            cropBox.draw(canvas);
        } else {
            canvas.drawPoint(0, 0, paint);
        }
    }

    /**
     * The argument must not be null, because setMoveListener is called on it. The listener is read
     * only when a callback fires, so a listener set later still receives the callbacks.
     */
    public void setCropBox(CropBox cropbox) {
        cropBox = cropbox;
        cropBox.setMoveListener(new CropBox.MoveListener() {
            @Override
            public void onMove(float x, float y) {
                if (listener != null) {
                    listener.onMove(x, y);
                }
            }

            @Override
            public void onMoveEnd(float x, float y) {
                if (listener != null) {
                    listener.onMoveEnd(x, y);
                }
            }
        });
        invalidate();
    }

    /**
     * Set the crop rect on the image view.
     */
    public void setCropRect(Rect rect, RectF maxRect) {
        cropRect = rect;
        // Each call builds a new box, so handle location and size limits must be set again
        // afterwards.
        CropBox cropbox = new CropBox(this);
        cropbox.initialize(rect, maxRect, false, true);
        setCropBox(cropbox);
    }

    /**
     * Clear the crop rect.
     */
    public void clearCrop() {
        // Cropping is reset even when no box exists.
        cropping = false;
        if (cropBox != null) {
            cropBox = null;
            invalidate();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Highlight mode follows the enabled state; without a box only the enabled flag changes.
        setHighlightMode(enabled);
    }

    /**
     * Whether the crop box has been adjusted by a touch since it was last cleared.
     */
    public boolean isCropping() {
        return cropping;
    }

    /**
     * Set the location of the crop handles.
     */
    public void setHandleLocation(CropBox.HandleLocation handleLocation) {
        if (cropBox == null) {
            return;
        }
        cropBox.setHandleLocation(handleLocation);
    }

    public void setLimitSize(boolean limitSize) {
        if (cropBox == null) {
            return;
        }
        cropBox.setLimitSize(limitSize);
    }

    /**
     * Get the crop rect on the image view.
     */
    public Rect getCropRect() {
        // Returns null when no box is set, for example after clearCrop.
        return cropBox == null ? null : cropBox.getCropRect();
    }

    private void setHighlightMode(boolean enabled) {
        if (cropBox == null) {
            return;
        }
        if (enabled) {
            cropBox.setHighlightMode(CropBox.HighlightMode.Grow);
        } else {
            cropBox.setHighlightMode(CropBox.HighlightMode.None);
        }
        invalidate();
    }

    /**
     * Set the crop image view listener.
     */
    public void setOnCropImageViewListener(OnCropListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the move callbacks forwarded from the crop box, along with the tap and release
     * events raised on lift.
     */
    public interface OnCropListener extends CropBox.MoveListener {
        void onCropTapped();

        void onCropReleased();
    }

}
