package com.valravan.videorecording.screen.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.rentarix.AppMixActivity;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: the application arms the 12-hour report alarm, and the splash runs the startup flow
 * to the home screen, with the welcome over it on a first start only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DuRecorderApplication.class)
public class StartupTest {

    @Test
    public void applicationArmsTheHalfDayAlarm() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(12 * 60 * 60 * 1000L, alarm.getIntervalMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("action_half_day_task_trigger", fired.getAction());
        assertEquals(DuReceiver.class.getName(), fired.getComponent().getClassName());
    }

    @Test
    public void firstStartOpensHomeWithTheWelcomeOverItAndLaterStartsDoNot() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppMixActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertEquals(WelcomeActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        AppPrefs.hideWindow();
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppMixActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertNull(app.getNextStartedActivity());
        assertFalse(AppPrefs.isShowWindow());
    }
}
