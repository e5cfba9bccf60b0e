/*
 * Stores the camera on/off setting and a saved x/y position in the private SharedPreferences file
 * "sp_camera", opened through the application context so the static accessors need no Context
 * argument.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.camera;

import android.content.Context;
import android.content.SharedPreferences;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.BasePrefs;

public class CameraPrefs {
    /**
     * Created once per class load; every BasePrefs get and put goes to the file returned here.
     */
    private static BasePrefs prefs = new BasePrefs() {
        @Override
        protected SharedPreferences getPreferences() {
            return DuRecorderApplication.getAppContext().getSharedPreferences("sp_camera", Context.MODE_PRIVATE);
        }
    };

    /**
     * Returns false when the setting was never saved.
     */
    public static boolean isEnabled() {
        return prefs.getBoolean("enable", false);
    }

    public static void setEnabled(boolean isOpen) {
        prefs.putBoolean("enable", isOpen);
    }

    public static void setPositionX(int x) {
        prefs.putInt("position_x", x);
    }

    public static void setPositionY(int y) {
        prefs.putInt("position_y", y);
    }

    /**
     * Returns -1 when no position was ever saved.
     */
    public static int getPositionX() {
        return prefs.getInt("position_x", -1);
    }

    public static int getPositionY() {
        return prefs.getInt("position_y", -1);
    }

}
