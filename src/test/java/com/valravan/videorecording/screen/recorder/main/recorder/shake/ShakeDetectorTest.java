/*
 * Checks shake-to-stop. Listeners are registered by key. The first registration attaches a static
 * SensorEventListener to the accelerometer, and removing the last listener detaches it.
 * Accelerometer events with a changing x value go through that listener; a strong enough change
 * calls onShake on the newest registered listener if it is enabled. Further shakes are then
 * ignored for 2.5 s. The detector's static state survives between tests, so tearDown removes both
 * keys and clears the last shake time.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/** Shake to stop: a strong shake reaches the newest enabled listener once per 2.5 s. */
@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private final List<String> shakes = new ArrayList<>();

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // Set so code that reads DuRecorderApplication's static applicationContext gets this
        // test's application and its sensor service.
        ReflectionHelpers.setStaticField(DuRecorderApplication.class, "applicationContext", app);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // An accelerometer is added to the shadow manager so the detector has a sensor to register
        // on, and tilt() can address events to it.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
    }

    @After
    public void tearDown() {
        ShakeDetector.unregister("recording");
        ShakeDetector.unregister("settings");
        // The detector lives as long as the process: a later test's shake must not fall inside
        // the 2.5 s it ignores after this test's shake.
        ReflectionHelpers.setField(accelerometerListener(), "lastShakeTime", 0L);
    }

    @Test
    public void aShakeStopsOnceThroughTheNewestListener() {
        ShakeDetector.register(listener("settings", true));
        ShakeDetector.register(listener("recording", true));
        assertTrue(sensors.hasListener(accelerometerListener()));

        // The first event gives a baseline. x going from 0 to 80 with z held at 9.8 is the strong
        // change that counts as a shake.
        tilt(0f);
        assertTrue(shakes.isEmpty());
        tilt(80f);
        assertEquals(1, shakes.size());
        // Both listeners are enabled, but only "recording", registered last, hears the shake.
        assertEquals("recording", shakes.get(0));
        // shakes right after the first are ignored
        tilt(-80f);
        assertEquals(1, shakes.size());

        ShakeDetector.unregister("recording");
        ShakeDetector.unregister("settings");
        // the sensor is released with the last listener
        assertTrue(!sensors.hasListener(accelerometerListener()));
    }

    @Test
    public void aDisabledListenerHearsNothing() {
        // With no other listener registered, a disabled newest listener means the shake reaches no
        // one.
        ShakeDetector.register(listener("recording", false));
        tilt(0f);
        tilt(80f);
        assertTrue(shakes.isEmpty());
    }

    private android.hardware.SensorEventListener accelerometerListener() {
        // The detector's single accelerometer listener lives in the static field "listener"; it is
        // the object the shadow manager reports as registered.
        return ReflectionHelpers.getStaticField(ShakeDetector.class, "listener");
    }

    private void tilt(float x) {
        // Each event has gravity on z and only x varies. Timestamps come from System.nanoTime, so
        // back-to-back calls fall well inside the ignore window.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer)
                .setValues(new float[] {x, 0f, 9.8f})
                .setTimestamp(System.nanoTime())
                .build());
    }

    private ShakeDetector.ShakeListener listener(String key, boolean enabled) {
        return new ShakeDetector.ShakeListener() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public void onShake() {
                shakes.add(key);
            }

            @Override
            public boolean isEnabled() {
                return enabled;
            }
        };
    }
}
