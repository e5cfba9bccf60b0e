/*
 * Starts the app the way AppStart does, writing screenshots into a per-test temporary folder. It
 * checks two things: the application has scheduled a repeating alarm aimed at DuReceiver, and the
 * activities a start passes through change once the first start has been left. The stub server is
 * started once for the whole class and stopped after the last test. The main looper is paused, so
 * queued work runs only when something idles it.
 */
package com.valravan.videorecording.screen.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.rentarix.AppMixActivity;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.HomeActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: the application arms the 12-hour report alarm, and the app started from its launcher
 * as {@link AppStart} starts it shows the welcome on a first start and the home screen after.
 * Drawn as AppStart draws, in its sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartupTest {
    /**
     * A fresh folder for each test, deleted afterwards, receives each start's screenshots.
     */
    @Rule
    public TemporaryFolder screenshots = new TemporaryFolder();

    @BeforeClass
    public static void startServices() throws Exception {
        AppStart.startStubServer();
    }

    @AfterClass
    public static void stopServices() {
        AppStart.stopServices();
    }

    @Test
    public void applicationArmsTheHalfDayAlarm() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm was scheduled when the test's application was created; if none exists this is
        // null and the next line fails.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // 12 h is 12 × 60 × 60 × 1000 = 43,200,000 ms.
        assertEquals(12 * 60 * 60 * 1000L, alarm.getIntervalMs());
        // The alarm's PendingIntent keeps the intent it will broadcast, which carries both the
        // action and the receiver class checked below.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("action_half_day_task_trigger", fired.getAction());
        assertEquals(DuReceiver.class.getName(), fired.getComponent().getClassName());
    }

    @Test
    public void firstStartWaitsOnTheWelcomeAndTheNextReachesHome() throws IOException {
        // The first start in this test's fresh sandbox stops on the welcome, so the returned list
        // ends there.
        List<Activity> first = AppStart.start(screenshots.getRoot());
        assertEquals(Arrays.asList(SplashActivity.class, WelcomeActivity.class), types(first));
        AppStart.leave(first.get(1));
        assertFalse(AppPrefs.isShowWindow());

        // Depends on the first start and the leaving of the welcome having run earlier in this
        // same test, since it reads the state they saved.
        List<Activity> second = AppStart.start(screenshots.getRoot());
        assertEquals(Arrays.asList(SplashActivity.class, AppMixActivity.class, HomeActivity.class),
                types(second));
    }

    /**
     * Reduces the screens to their classes, so the whole sequence, order included, is compared in
     * one assertion.
     */
    private static List<Class<?>> types(List<Activity> screens) {
        List<Class<?>> types = new ArrayList<>();
        for (Activity screen : screens) {
            types.add(screen.getClass());
        }
        return types;
    }
}
