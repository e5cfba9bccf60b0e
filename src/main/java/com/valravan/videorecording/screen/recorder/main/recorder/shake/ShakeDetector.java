/*
 * Turns accelerometer readings into shake callbacks for a stack of listeners kept in static state.
 * The first register() attaches one shared SensorEventListener. Each reading widens the running
 * min and max per axis. When any axis range reaches the threshold, the most recently added enabled
 * listener gets onShake() and the ranges reset. unregister() removes a listener by key and, once
 * none are left, detaches from the sensor and clears the ranges. setSensitivity() maps a 0 to 1
 * value onto the per-axis threshold.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.LinkedList;

public class ShakeDetector {
    /**
     * Minima start very high so the first reading lowers them. Maxima start at 0, so a max never
     * falls below 0.
     */
    private static float minX = 1.7014117E38F;
    private static float minY = 1.7014117E38F;
    private static float minZ = 1.7014117E38F;
    private static float maxX = 0;
    private static float maxY = 0;
    private static float maxZ = 0;
    /**
     * Each threshold is the spread (max minus min) that an axis must reach before a shake counts.
     */
    private static float thresholdX = 3;
    private static float thresholdY = 3;
    private static float thresholdZ = 3;

    private static SensorManager sensorManager;

    private static LinkedList<ShakeListener> listeners = new LinkedList<ShakeListener>();
    private static SensorEventListener listener = new SensorEventListener() {
        // Kept inside the anonymous listener, so the 2.5 second debounce is shared by all
        // registered ShakeListeners.
        private long lastShakeTime = 0;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (listeners.size() == 0) {
                return;
            }
            // Only the last listener in the list is consulted, so the newest registration takes
            // over shake handling until it is removed.
            ShakeListener listener = listeners.getLast();
            if (listener == null || !listener.isEnabled()) {
                return;
            }

            int sensorType = event.sensor.getType();
            float[] values = event.values;
            // Accelerometer values hold the x, y and z acceleration in that order.
            float x = values[0];
            float y = values[1];
            float z = values[2];

            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                // The range accumulates over all readings since the last reset, so a slow drift
                // can also reach the threshold.
                maxX = Math.max(maxX, x);
                minX = Math.min(minX, x);

                maxY = Math.max(maxY, y);
                minY = Math.min(minY, y);

                maxZ = Math.max(maxZ, z);
                minZ = Math.min(minZ, z);

                float deltaAbsX = maxX - minX;
                float deltaAbsY = maxY - minY;
                float deltaAbsZ = maxZ - minZ;

                if (deltaAbsX >= thresholdX || deltaAbsY >= thresholdY || deltaAbsZ >= thresholdZ) {
                    Logger.info("DuShakeDetector", "摇一摇结束录屏: deltaAbsX:"
                            + deltaAbsX + " deltaAbsY:" + deltaAbsY + " deltaAbsZ:" + deltaAbsZ);
                    long now = System.currentTimeMillis();
                    // Ignore repeated shakes within 2.5 seconds
                    if (now - lastShakeTime > 2500) {
                        // Ranges are cleared only after a shake fires. Within the debounce window
                        // the range stays above the threshold and each reading logs again.
                        listener.onShake();
                        clearSamples();
                        lastShakeTime = System.currentTimeMillis();
                    }
                }

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    static void clearSamples() {
        resetMinMax();
    }

    public static void register(ShakeListener listener) {
        // Removing any listener with the same key first stops duplicates. If that was the only
        // listener, the sensor is detached and then attached again below.
        unregister(listener.getKey());
        sensorManager =
                (SensorManager) DuRecorderApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            // The system listener is attached only when the list is empty, so one registration
            // serves every ShakeListener.
            if (listeners.size() == 0) {
                sensorManager.registerListener(ShakeDetector.listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            listeners.add(listener);
            // The sensitivity is read from AppPrefs.getShakeSensitivity on every register.
            setSensitivity(AppPrefs.getShakeSensitivity());
        } else {
            // Without an accelerometer the listener is not added, and unregister() then skips
            // detaching.
            sensorManager = null;
        }
    }

    public static void unregister(String key) {
        ShakeListener listener = null;
        for (ShakeListener l : listeners) {
            // Only the first listener whose key matches is removed.
            if (l.getKey().equals(key)) {
                listener = l;
                break;
            }
        }
        if (listener != null) {
            listeners.remove(listener);
        }
        if (sensorManager != null && listeners.size() == 0) {
            ShakeDetector.sensorManager.unregisterListener(ShakeDetector.listener);
            ShakeDetector.sensorManager = null;
            resetMinMax();
        }
    }

    private static void resetMinMax() {
        maxX = 0;
        maxY = 0;
        maxZ = 0;
        minX = 1.7014117E38F;
        minY = 1.7014117E38F;
        minZ = 1.7014117E38F;
    }

    public static void setSensitivity(float sensitivity) {
        if (sensitivity > 1) {
            sensitivity = 1;
        }
        if (sensitivity < 0) {
            sensitivity = 0;
        }
        resetMinMax();
        // Higher sensitivity gives a lower threshold, from 63 down to 3
        thresholdX = thresholdY = thresholdZ = 3 + (int) (Math.pow(1 - sensitivity, 1.2) * 60);
    }

    public interface ShakeListener {
        String getKey();

        void onShake();

        boolean isEnabled();
    }
}
