/*
 * Shows the camera preview in a draggable floating window and keeps its size between sessions. The
 * CameraWindow is built by a field initializer, which runs before the constructor body. Its
 * listener turns finished resizes, size resets, close and error events into window size changes,
 * or into a hide through the CameraManager singleton. show starts the preview and dismiss stops
 * it. Both use cameraLock, so a stop that runs later on a background thread does nothing if the
 * window has been shown again in the meantime.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.camera;

import android.content.Context;
import android.view.WindowManager;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DragFloatingWindow;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class CameraFloatingWindow extends DragFloatingWindow {

    /**
     * Runs after the superclass constructor and before the constructor body, so the view already
     * exists when setContentView is called.
     */
    private CameraWindow cameraWindow = updatePosition();

    private int edgeSpace;

    private final Object cameraLock = new Object();

    public CameraFloatingWindow(Context context) {
        super(context);
        setContentView(cameraWindow);
        edgeSpace = this.context.getResources()
                .getDimensionPixelSize(R.dimen.durec_float_camera_window_edge_space);
        // The saved size is used for both width and height, so the window opens square.
        int cameraSize = AppPrefs.getCameraWindowSize();
        setLayoutNoLimits(edgeSpace);
        setPosition(edgeSpace, edgeSpace);
        setWidth(cameraSize);
        setHeight(cameraSize);
        // Lets the window be placed partly outside the screen bounds.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    }

    private CameraWindow updatePosition() {
        cameraWindow = new CameraWindow(context);
        cameraWindow.setListener(new CameraWindow.Listener() {
            @Override
            public void onResize(float newWidth, float newHeight, boolean finished) {
                // Only the final size of a drag is applied to the floating window; intermediate
                // moves resize just the inner view.
                if (finished) {
                    setWidth((int) newWidth);
                    setHeight((int) newHeight);
                    refresh();
                }
            }

            @Override
            public void onResetSize() {
                // A reset goes to the maximum dimension, not to the saved size.
                int origin = context.getResources().getDimensionPixelSize(R.dimen.durec_float_camera_window_size_max);
                setWidth(origin);
                setHeight(origin);
                refresh();
            }

            @Override
            public void onClose() {
                CameraManager.getInstance(context).hide();
                ReportUtils.reportKeyValue("settings_details", "camera_close", "camera");
            }

            @Override
            public void onError() {
                ToastUtil.showLongToastRes(context, R.string.durec_camera_window_error);
                CameraManager.getInstance(context).hide();
            }
        });
        return cameraWindow;
    }

    @Override
    public void show() {
        // Undoes the untouchable flag and zero alpha that dismissBubble sets.
        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        contentView.setAlpha(1.0f);
        super.show();
        synchronized (cameraLock) {
            // A second show while the preview is already running does not reopen the camera.
            if (!cameraWindow.isRunning()) {
                cameraWindow.start();
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The isShowing check inside the lock skips the stop when show ran again before this task.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                synchronized (cameraLock) {
                    if (!isShowing()) {
                        cameraWindow.stop();
                    }
                }
            }
        });
        cameraWindow.setHandleVisibility(false);
        // Only the width is persisted, and the constructor reuses it for both dimensions.
        AppPrefs.setCameraWindowSize(getWidth());
    }

    public void adjustForRotation(int orientation) {
        cameraWindow.setCurrentScreenOrientation(orientation);
        int screenWidth = DensityUtil.getScreenWidth(context);
        int screenHeight = DensityUtil.getScreenHeight(context);
        // Screen width and height swap on rotation, so the relative center is carried across axes
        float xRatio = (float) getCenterX() / (float) screenHeight;
        float yRatio = (float) getCenterY() / (float) screenWidth;
        // Example: a portrait center x of 540 on a 1080 by 1920 screen gives xRatio 540/1080 =
        // 0.5, so in landscape the center lands at 1920 * 0.5 = 960, and half the width is
        // subtracted to get the left edge.
        int x = (int) (screenWidth * xRatio) - getWidth() / 2;
        int y = (int) (screenHeight * yRatio) - getHeight() / 2;
        setPosition(x, y);
        show();
    }

    /**
     * Hides the content and stops it taking touches while the window stays attached. The base show
     * is called directly because this class's show would clear the flag and restore alpha.
     */
    public void dismissBubble() {
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        if (isShowing()) {
            super.show();
        }
        contentView.setAlpha(0.0f);
    }

    public void reportMove() {
        // Returns the window to the default corner, inset by edgeSpace on both axes.
        setPosition(edgeSpace, edgeSpace);
    }


    @Override
    protected String getTag() {
        return "相机窗口";
    }
}
