/*
 * Owns the single camera floating window and decides when it is shown, hidden or moved. Whether
 * the camera should appear is stored in CameraPrefs: show and hide set the enabled flag, and
 * refresh acts only while that flag is set. Refresh restores the saved position or falls back to
 * the default corner. Positions are saved when a fling ends and reset to -1 on hide, so the next
 * show starts at the default corner.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.camera;

import android.content.Context;
import android.util.Pair;

import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DragFloatingWindow;

public class CameraManager {

    private Context context;

    private CameraFloatingWindow window;

    private static CameraManager instance;

    private CameraManager(Context context) {
        this.context = context;
        window = new CameraFloatingWindow(context);
        CameraDragListener dragListener = new CameraDragListener();
        dragListener.setWindow(window);
        window.setListener(dragListener);
    }

    /**
     * Toggles the camera window based on whether it is currently showing, not on the stored
     * enabled flag.
     */
    public static void switchCamera(Context context) {
        CameraManager cameraManager = CameraManager.getInstance(context);
        if (cameraManager.isCameraShown()) {
            cameraManager.hide();
        } else {
            cameraManager.show();
        }
    }

    /**
     * Only the context from the first call builds the window; later calls ignore their argument.
     */
    public static CameraManager getInstance(Context context) {

        if (instance == null) {
            synchronized (CameraManager.class) {
                if (instance == null) {
                    instance = new CameraManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Dismisses the window if it is showing and drops the instance, so the next getInstance builds
     * a fresh window.
     */
    public static void release() {
        if (instance != null) {
            instance.stopCamera();
            instance = null;
        }
    }

    public void show() {
        CameraPrefs.setEnabled(true);
        refresh();
    }

    public void hide() {
        CameraPrefs.setEnabled(false);
        // The -1 values mark that no position is saved, and refresh then falls back to the default
        // corner.
        storePosition(-1, -1);
        stopCamera();
    }

    public void refresh() {
        if (!CameraPrefs.isEnabled()) {
            return;
        }

        Pair<Integer, Integer> savedPosition = getSavedPosition();
        // A position is used only when both coordinates are zero or more.
        if (savedPosition.first >= 0 && savedPosition.second >= 0) {
            window.setPosition(savedPosition.first, savedPosition.second);
        } else {
            window.reportMove();
        }
        window.show();
    }

    public void suspend() {
        window.dismissBubble();
    }

    public void stopCamera() {
        if (isCameraShown()) {
            window.dismiss();
        }
    }

    public boolean isCameraShown() {
        return window.isShowing();
    }

    public void setOrientation(int orientation) {
        window.adjustForRotation(orientation);
    }

    /**
     * Stores the window's x and y position.
     */
    static void savePosition(int x, int y) {
        storePosition(x, y);
    }

    private static void storePosition(int x, int y) {
        CameraPrefs.setPositionX(x);
        CameraPrefs.setPositionY(y);
    }

    private static Pair<Integer, Integer> getSavedPosition() {
        int x = CameraPrefs.getPositionX();
        int y = CameraPrefs.getPositionY();
        return new Pair<>(x, y);
    }


    /**
     * Inner class, so it reads the enclosing manager's window when a fling ends.
     */
    class CameraDragListener extends DragFloatingWindow.DragListenerImpl {
        @Override
        public void onFlingEnd() {
            CameraManager.savePosition(window.getPositionX(), window.getPositionY());
        }
    }

}
