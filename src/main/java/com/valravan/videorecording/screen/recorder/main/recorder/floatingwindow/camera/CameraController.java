/*
 * Drives a legacy android.hardware.Camera preview into a TextureView and reports its lifecycle.
 * open() either starts at once when the texture is ready or waits for the surface listener.
 * startOpen then opens the camera on a background thread, sizes picture and preview through
 * setupParameters and chooseSize, and starts the preview, while configureTransform rotates and
 * scales the TextureView matrix to fill the view. The camera, previewSize and released flag are
 * shared between the UI thread and the background opener; the released check and the camera
 * assignment share one lock, so a release during opening discards the new camera. State changes go
 * both to the optional StateListener and out as local broadcasts carrying a state extra.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.valravan.videorecording.screen.recorder.main.recorder.permission.TransparentActivity;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraController {
    private Context context;

    /**
     * Starts opening when the texture arrives after open(). open() registers it and release()
     * clears it; a size change reapplies the transform using the current display rotation.
     */
    private final TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Logger.info("cie", "onSurfaceTextureAvailable " + width + " " + height);
            startOpen(width, height, false);
        }


        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Logger.info("cie", "onSurfaceTextureSizeChanged " + width + " " + height);
            onTextureSizeChanged(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Logger.info("cie", "onSurfaceTextureDestroyed");
            // Returning true lets the TextureView release the SurfaceTexture itself; the camera is
            // not closed here.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    private final TextureView textureView;
    private Size previewSize;
    private Camera camera;
    private Camera.Parameters parameters;
    /**
     * -1 means no camera with the wanted facing was found; open() turns that into an error instead
     * of opening.
     */
    private int cameraId = -1;
    /**
     * volatile so the background opener sees a release() made on another thread; release() sets it
     * true and open() sets it false again.
     */
    private volatile boolean released;
    private StateListener listener;
    /**
     * Current facing; switchCamera flips it and looks up a matching id.
     */
    private boolean useFrontCamera;

    /**
     * The camera id is resolved here, so a device without the preferred facing leaves cameraId at
     * -1 from the start.
     */
    public CameraController(Context context, TextureView textureView, boolean preferFront) {
        this.context = context;
        this.textureView = textureView;
        this.cameraId = findCameraId(preferFront);
        this.useFrontCamera = preferFront;
    }

    /**
     * Returns the index of the first camera whose facing matches, or -1 when none does or the
     * query throws; e.g. cameras [back, front] with preferFront true give 1.
     */
    private int findCameraId(boolean preferFront) {
        int num = -1;
        try {
            int cameraNum = Camera.getNumberOfCameras();
            int wantFacing = preferFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            for (int i = 0; i < cameraNum; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == wantFacing) {
                    num = i;
                    break;
                }
            }

        } catch (Exception ex) {
        }
        return num;
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    /**
     * Reapplies orientation and matrix for a Surface.ROTATION_* value given by the caller, using
     * the view's current size; it does nothing until a camera and previewSize exist.
     */
    public void applyRotation(int rotation) {
        configureTransform(rotation, textureView.getWidth(), textureView.getHeight());
    }

    /**
     * released is cleared first so a controller released earlier can be opened again. If the
     * texture is not yet available, opening waits for onSurfaceTextureAvailable.
     */
    public void open() {
        released = false;
        if (cameraId < 0) {
            notifyError();
            return;
        }
        if (textureView.isAvailable()) {
            startOpen(textureView.getWidth(), textureView.getHeight(), false);
        } else {
            textureView.setSurfaceTextureListener(textureListener);
        }
    }


    /**
     * The listener is detached before locking so no later surface callback starts a new open.
     * Because released is set under the lock the opener also uses, a camera opened at the same
     * moment is freed by the opener rather than stored.
     */
    public void release() {
        textureView.setSurfaceTextureListener(null);
        synchronized (this) {
            released = true;
            closeCamera(true);
        }
    }

    /**
     * Unlike release(), this closes without the closing and closed notifications and reopens with
     * isSwitchCamera true, so the listener gets onClosing and then onPreviewStarted instead of
     * onOpened.
     */
    public void switchCamera() {
        if (!textureView.isAvailable()) {
            notifyError();
            return;
        }
        notifyClosing();
        closeCamera(false);
        useFrontCamera = !useFrontCamera;
        cameraId = findCameraId(useFrontCamera);
        startOpen(textureView.getWidth(), textureView.getHeight(), true);
    }

    private void startOpen(final int width, final int height, final boolean isSwitchCamera) {
        // The opening broadcast is sent only for a fresh open; a switch reports through the
        // listener instead.
        if (!isSwitchCamera) {
            broadcastOpening();
        }

        // On these ROMs the camera is opened from a TransparentActivity after a delay
        if (SystemUtils.isOppoRom() || SystemUtils.isFlyme()) {
            // width, height and the switch flag are captured as finals, so the deferred Runnable
            // opens with the sizes seen at this moment.
            TransparentActivity.start(context, new Runnable() {
                @Override
                public void run() {
                    openCameraOnThread(width, height, isSwitchCamera);
                }
            }, 500);
        } else {
            openCameraOnThread(width, height, isSwitchCamera);
        }
    }

    /**
     * A null texture, a null or failing Camera.open, or an exception from startPreview are all
     * logged and turned into notifyError, so callers never receive an exception.
     */
    private void openCameraOnThread(final int width, final int height, final boolean isSwitchCamera) {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                Logger.info("cie", "Camera open....");
                try {
                    SurfaceTexture texture = textureView.getSurfaceTexture();
                    if (texture == null) {
                        throw new RuntimeException("texture is null");
                    }

                    Camera opened = Camera.open(cameraId);
                    if (opened == null) {
                        throw new RuntimeException("camera is null");
                    }
                    // The check and the assignment happen under one lock with release(): either
                    // release() finds this camera and closes it, or this thread finds released set
                    // and frees the camera it just opened.
                    synchronized (CameraController.this) {
                        if (released) {
                            opened.release();
                            return;
                        }
                        camera = opened;
                    }
                    // The preview is configured and started before any notification, so listeners
                    // hear from a camera that is already previewing.
                    startPreview(texture, width, height);
                    if (isSwitchCamera) {
                        notifyPreviewStarted();
                    } else {
                        notifyOpened();
                    }
                    Logger.info("cie", "Camera open over....");
                } catch (Exception e) {
                    ReportUtils.logError("camera_err", e);
                    notifyError();
                }
            }
        });
    }

    /**
     * 摄像机相关参数的设置
     */
    private void setupParameters(int width, int height) {
        // These parameters take effect only when startPreview calls setParameters; startPreview
        // later overwrites the field with the values the camera actually applied.
        parameters = camera.getParameters();
        parameters.setPictureFormat(ImageFormat.JPEG);

        // The largest picture size sets the aspect ratio to match.
        Size largest = Collections.max(
                parameters.getSupportedPictureSizes(),
                new SizeAreaComparator());

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int displayRotation = wm.getDefaultDisplay().getRotation();
        // Find out if we need to swap dimension to get the preview size relative to sensor
        // coordinate.
        boolean swappedDimensions = false;

        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            // If the lookup throws, info keeps its default fields, so orientation reads 0 in the
            // swap decision below.
            Camera.getCameraInfo(cameraId, info);
        } catch (Exception e) {
        }
        int orientation = info.orientation;
        // Swap when sensor and display are a quarter turn apart; e.g. a display at ROTATION_0 with
        // a sensor at 90 gives swapped true, so a 1080x1920 texture is matched as 1920x1080 in
        // sensor terms.
        switch (displayRotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                // noinspection ConstantConditions
                if (orientation == 90 || orientation == 270) {
                    swappedDimensions = true;
                }
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                // noinspection ConstantConditions
                if (orientation == 0 || orientation == 180) {
                    swappedDimensions = true;
                }
                break;
            default:
                Logger.error("cie", "Display rotation is invalid: " + displayRotation);
        }

        Point displaySize = new Point();
        wm.getDefaultDisplay().getSize(displaySize);
        int rotatedPreviewWidth = width;
        int rotatedPreviewHeight = height;
        int maxPreviewWidth = displaySize.x;
        int maxPreviewHeight = displaySize.y;

        // The display bounds swap along with the texture size so both are compared in sensor
        // orientation.
        if (swappedDimensions) {
            rotatedPreviewWidth = height;
            rotatedPreviewHeight = width;
            maxPreviewWidth = displaySize.y;
            maxPreviewHeight = displaySize.x;
        }

        // Limit the maximum size to 1920x1080.
        maxPreviewWidth = maxPreviewWidth > MAX_PREVIEW_WIDTH ? MAX_PREVIEW_WIDTH : maxPreviewWidth;
        // E.g. a 1080x2340 display swapped to 2340x1080 is capped here to 1920x1080.
        maxPreviewHeight = maxPreviewHeight > MAX_PREVIEW_HEIGHT ? MAX_PREVIEW_HEIGHT : maxPreviewHeight;

        Logger.info("cie", "largest:" + largest.width + "x" + largest.height + " sensorOrientation:" + orientation + " textureSize:" + rotatedPreviewWidth + "x"
                + rotatedPreviewHeight + " maxPreviewSize:" + maxPreviewWidth + "x" + maxPreviewHeight);

        // Picture and preview sizes come from different supported lists but share the target, the
        // caps and the aspect reference, so both keep the largest picture size's ratio when a
        // match exists.
        Size pSize = chooseSize(
                parameters.getSupportedPictureSizes(),
                rotatedPreviewWidth, rotatedPreviewHeight,
                maxPreviewWidth, maxPreviewHeight,
                largest);
        parameters.setPictureSize(pSize.width, pSize.height);
        Logger.info("cie", "Picture size:" + pSize.width + "x" + pSize.height);

        previewSize = chooseSize(
                parameters.getSupportedPreviewSizes(),
                rotatedPreviewWidth, rotatedPreviewHeight,
                maxPreviewWidth, maxPreviewHeight,
                largest);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        Logger.info("cie", "Preview size:" + previewSize.width + "x" + previewSize.height);

        // Continuous-video focus is set only when supported; otherwise the camera's default focus
        // mode stays.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
    }

    /**
     * 开始预览
     *
     * @param texture 待显示的纹理对象
     */
    private void startPreview(SurfaceTexture texture, int width, int height) throws IOException {

        Logger.info("cie", "startPreview...");
        // Returns without error if no camera is set.
        if (camera == null) return;

        setupParameters(width, height);
        // The texture buffer is sized to the chosen preview size, the same dimensions
        // configureTransform uses for its buffer rectangle.
        texture.setDefaultBufferSize(previewSize.width, previewSize.height);
        final int optWidth = width;
        final int optHeight = height;
        // The transform changes the TextureView, so it is posted to the UI thread; it runs after
        // previewSize is set above, and its null checks skip it if the camera is gone by then.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onTextureSizeChanged(optWidth, optHeight);
            }
        });

        // Settings are applied before the preview starts so the chosen sizes and focus mode are in
        // use from the first frame.
        camera.setParameters(parameters);
        // 绑定到一个SurfaceTexture上用于预览
        camera.setPreviewTexture(texture);

        camera.startPreview();

        // Read back the parameters the camera actually applied
        parameters = camera.getParameters();
        final Camera.Size finalPreviewSize = parameters.getPreviewSize();
        Logger.info("cie", "最终设置:PreviewSize--With = " + finalPreviewSize.width + " Height = " + finalPreviewSize.height);
    }

    /**
     * 计算摄像机顺时针旋转角度
     *
     * @param o           deviceRotation
     * @param cameraIndex 摄像机id
     * @return 顺时针旋转角度
     */
    private static int computeDisplayOrientation(int o, int cameraIndex) {
        // If getCameraInfo throws, info keeps zero fields, which reads as a back-facing camera
        // with orientation 0.
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(cameraIndex, info);
        } catch (Exception e) {
        }
        Logger.info("cie", "info.orientation:" + info.orientation);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front example: sensor 270 with device at 90 gives (270+90)%360=0, then
            // (360-0)%360=0; with device at 0 it gives 270, then 90.
            result = (info.orientation + o) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            // Back example: sensor 90 with device at 0 gives (90-0+360)%360=90; with device at 270
            // it gives (90-270+360)%360=180.
            result = (info.orientation - o + 360) % 360;
        }
        return result;
    }



    /**
     * needResume true, from release(), sends the closing broadcast and the closed notifications
     * around the close; switchCamera passes false and sends its own notifications.
     */
    private void closeCamera(boolean needResume) {
        if (needResume) {
            broadcastClosing();
        }
        if (camera != null) {

            try {
                // 停止获取帧数据
                camera.setPreviewCallback(null);
                // Errors from stopping the preview are ignored so the finally block still releases
                // the camera and clears the field.
                camera.stopPreview();
            } catch (Exception e) {
            } finally {
                camera.release();
                camera = null;
            }
        }
        if (needResume) {
            notifyClosed();
        }
    }

    // Rotation
    private void onTextureSizeChanged(int width, int height) {
        // Until a camera and preview size exist there is nothing to transform; startPreview posts
        // this call again once they do.
        if (textureView == null || previewSize == null || context == null || camera == null) {
            return;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Uses the current display rotation, whereas applyRotation takes one from the caller.
        int rotation = wm.getDefaultDisplay().getRotation();
        configureTransform(rotation, width, height);
    }

    private void configureTransform(int rotation, int width, int height) {

        if (textureView == null || previewSize == null || context == null || camera == null) {
            return;
        }

        // Rotation values other than the four Surface constants map to 0 degrees.
        int rotationDegree = rotationToDegrees(rotation);
        int displayRotation = computeDisplayOrientation(rotationDegree, cameraId);
        Logger.info("cie", "rotation:" + rotation + " rotationDegree:" + rotationDegree + " orientation:" + displayRotation);
        try {
            // A failed setDisplayOrientation is only logged, so the matrix below is still applied.
            camera.setDisplayOrientation(displayRotation);
        } catch (RuntimeException e) {
            Logger.warn("cie", "setDisplayOrientation failed: " + Log.getStackTraceString(e));
        }

        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, width, height);

        RectF bufferRect;
        // At 90 or 270 the buffer rectangle keeps preview width by height; otherwise the sides
        // swap to match the rotated image, e.g. a 1920x1080 preview becomes 1080x1920.
        if (90 == rotationDegree || 270 == rotationDegree) {
            bufferRect = new RectF(0, 0, previewSize.width, previewSize.height);
        } else {
            bufferRect = new RectF(0, 0, previewSize.height, previewSize.width);
        }
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        // Centring the buffer over the view and mapping view to buffer with FILL undoes the
        // TextureView's default stretch of the buffer across the view.
        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);

        // The larger ratio scales about the view centre so the image covers the view; e.g. a
        // 540x960 view with a 1920x1080 preview gives max(960/1080, 540/1920) = max(0.889, 0.281)
        // = 0.889.
        float scale = Math.max(
                (float) height / previewSize.height,
                (float) width / previewSize.width);
        matrix.postScale(scale, scale, centerX, centerY);

        textureView.setTransform(matrix);
    }

    /**
     * onOpened is called from a background task after a delay of 150; onClosing, onPreviewStarted,
     * onClosed and onError are posted to the UI thread.
     */
    public interface StateListener {
        void onOpened();

        void onClosing();

        void onPreviewStarted();

        void onClosed();

        void onError();
    }

    private void broadcastOpening() {
        broadcastState(context, "state_opening");
    }

    private void notifyOpened() {
        // The listener call and the opened broadcast run together after the delay, so both
        // audiences learn of the open at the same time.
        ThreadUtils.runInBackgroundDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onOpened();
                }
                broadcastState(context, "state_opened");
            }
        }, 150);

    }

    private void notifyClosing() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onClosing();
                }
            }
        });
    }

    private void notifyPreviewStarted() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPreviewStarted();
                }
            }
        });
    }

    private void broadcastClosing() {
        broadcastState(context, "state_closing");
    }

    /**
     * The closed broadcast goes out at once while the listener call is only posted, so receivers
     * can hear of the close before the listener does.
     */
    private void notifyClosed() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onClosed();
                }
            }
        });
        broadcastState(context, "state_closed");
    }

    private void notifyError() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError();
                }
            }
        });
        broadcastState(context, "state_error");
    }

    /**
     * Each state goes out as an in-process LocalBroadcastManager broadcast with one fixed action
     * and a "state" extra such as state_opened or state_error.
     */
    private static void broadcastState(Context context, String state) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent("com.capturerecorder.receditor.screen.recorder.action.CAMERA_STATE_CHANGED");
        intent.putExtra("state", state);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Orders sizes by pixel area, computed as long so the product cannot overflow int.
     */
    static class SizeAreaComparator implements Comparator<Camera.Size> {
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            long left = ((long) lhs.width) * lhs.height;
            long right = ((long) rhs.width) * rhs.height;
            return left == right ? 0 : (left > right ? 1 : -1);
        }
    }

    /**
     * Keeps sizes within the max bounds whose height equals width*h/w in integer math, then picks
     * the smallest one at least as large as the texture, else the largest smaller one, else the
     * first choice. E.g. ratio 4000x3000, target 1440x1080, max 1920x1080: 1440x1080 passes and is
     * big enough, so it wins over 1280x960.
     */
    private static Size chooseSize(List<Size> choices,
                                   int textureViewWidth,
                                   int textureViewHeight,
                                   int maxWidth, int maxHeight,
                                   Size aspectRatio) {

        // Collect the supported resolutions that are at least as big as the preview Surface
        List<Size> bigEnough = new ArrayList<Size>();
        List<Size> notBigEnough = new ArrayList<Size>();
        int w = aspectRatio.width;
        int h = aspectRatio.height;

        for (Size option : choices) {
            if (option.width <= maxWidth && option.height <= maxHeight &&
                    option.height == option.width * h / w) {
                if (option.width >= textureViewWidth &&
                        option.height >= textureViewHeight) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        // Pick the smallest of those big enough. If there is no one big enough, pick the
        // largest of those not big enough.
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new SizeAreaComparator());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new SizeAreaComparator());
        } else {
            Logger.error("cie", "Couldn't find any suitable preview size");
            // When no size passes the filter, the first supported size is returned whatever its
            // ratio or dimensions.
            return choices.get(0);
        }
    }


    /**
     * Scans every camera for the facing and skips any whose info lookup throws; before API 9 the
     * multi-camera API does not exist, so it returns false.
     */
    private static boolean hasCamera(int cameraFacing) {
        if (Build.VERSION.SDK_INT < 9)
            return false;

        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            try {
                Camera.getCameraInfo(i, cameraInfo);

                if (cameraFacing == cameraInfo.facing) {
                    return true;
                }
            } catch (Exception exp) {
            }
        }
        return false;
    }

    /**
     * Static, so callers can check the hardware without building a controller.
     */
    public static boolean hasBackCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static boolean hasFrontCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static int rotationToDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Caps used in setupParameters for both the picture-size and the preview-size search.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;
}
