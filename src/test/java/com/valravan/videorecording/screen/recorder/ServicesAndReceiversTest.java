/*
 * Each test drives the app's components directly under Robolectric. The receiver is driven by
 * calling onReceive with a built intent. The services are driven by letting their start helpers
 * record a start and then building each service from the recorded intent. Asynchronous work is
 * awaited by polling, by a fixed sleep, or by idling the main looper, which runs posted
 * broadcasts. Results are read back through AppPrefs and through Robolectric's shadows of the
 * notification manager, the application and the log.
 */
package com.valravan.videorecording.screen.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.foreground.GlobalNotificationManager;
import com.valravan.videorecording.screen.recorder.ui.notification.NotificationHelper;
import com.valravan.videorecording.screen.recorder.ui.notification.NotificationWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The services keep the recorder's notification in front and the hourly job scheduled; the
 * receiver fires the half-day report and clears notifications; quit broadcasts close screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DuRecorderApplication.class)
public class ServicesAndReceiversTest {

    /**
     * Robolectric gives each test a fresh application, so this field is not shared between tests.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void daemonAndJobServicesHoldTheRecorderNotification() {
        GlobalNotificationManager.getInstance(app).start();
        DaemonService.start(app);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DaemonService.class.getName(), started.getComponent().getClassName());
        // The start helper only records the intent fetched above; building the service from it and
        // calling startCommand with flags 0 and start id 1 runs its onStartCommand.
        DaemonService daemon = Robolectric.buildService(DaemonService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(daemon).getLastForegroundNotification());

        DuJobService.start(app);
        Intent job = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        DuJobService jobService = Robolectric.buildService(DuJobService.class, job).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(jobService).getLastForegroundNotification());
        // The job helper has to have scheduled job id 1, and as a periodic job.
        JobInfo scheduled = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        assertTrue(scheduled.isPeriodic());
    }

    @Test
    public void halfDayAlarmReportsOnceAHalfDay() throws Exception {
        new DuReceiver().onReceive(app, new Intent("action_half_day_task_trigger"));
        // The report is sent off the calling thread, so this polls every 50 ms, for up to 5 s, for
        // an alive log.
        long deadline = System.currentTimeMillis() + 5000;
        while (countAliveReports() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(AppPrefs.getLastHalfDayReportTime() > 0);
        int reports = countAliveReports();
        assertTrue(reports > 0);

        // A second alarm within the half day reports nothing more.
        long last = AppPrefs.getLastHalfDayReportTime();
        // This compares the stored time rather than the log count; the 500 ms wait gives a second
        // report time to be written if one were made.
        new DuReceiver().onReceive(app, new Intent("action_half_day_task_trigger"));
        Thread.sleep(500);
        assertEquals(last, AppPrefs.getLastHalfDayReportTime());
    }

    /**
     * Counts the entries logged under the StatsClient tag whose message contains "alive".
     */
    private static int countAliveReports() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatsClient")) {
            if (item.msg.contains("alive")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void notificationActionsReachTheReceiverAndTheListenerAccessIsRead() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The clear intent below names both the tag and the id, since a notification is found by
        // the pair.
        nm.notify("203_", 203, new Notification.Builder(app, "default").build());
        Intent clear = new Intent("com.capturerecorder.receditor.screen.recorder.NOTIFICATION_CLEAR_MANUALLY");
        clear.putExtra("notification_tag", "203_");
        clear.putExtra("notification_id", 203);
        new DuReceiver().onReceive(app, clear);
        assertNull(shadowOf(nm).getNotification("203_", 203));

        Intent click = new Intent("com.capturerecorder.receditor.screen.recorder.NOTIFICATION_CLICK");
        // The target is passed as a Class extra, and the new-task flag lets an activity start from
        // a non-activity context.
        click.putExtra("target_class", SplashActivity.class);
        click.putExtra("activity_flag", Intent.FLAG_ACTIVITY_NEW_TASK);
        new DuReceiver().onReceive(app, click);
        assertEquals(SplashActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // The listener counts as enabled once the secure setting lists this app's component as
        // package/class.
        assertFalse(DuNotificationListenerService.NotificationAccess.isListenerEnabled(app));
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + DuNotificationListenerService.class.getName());
        assertTrue(DuNotificationListenerService.NotificationAccess.isListenerEnabled(app));
    }

    /**
     * Any app can send the click broadcast to the exported receiver, so a target that the
     * manifest keeps private is not started for it.
     */
    @Test
    public void clickDoesNotStartAComponentThatIsNotExported() {
        Intent click = new Intent("com.capturerecorder.receditor.screen.recorder.NOTIFICATION_CLICK");
        // This is the same intent as the SplashActivity case above except for the target, so the
        // null below comes from the target alone.
        click.putExtra("target_class", WelcomeActivity.class);
        click.putExtra("activity_flag", Intent.FLAG_ACTIVITY_NEW_TASK);
        new DuReceiver().onReceive(app, click);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Swiping one of two notifications away clears that one, and the other stays. */
    @Test
    public void aSwipedNotificationClearsOnlyItself() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationWrapper guide = NotificationHelper.createSceneGuide(app, "guide", "game");
        NotificationWrapper screenshot = NotificationHelper.createScreenshot(app,
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "/sdcard/shot.png");
        assertTrue(NotificationHelper.show(app, guide));
        assertTrue(NotificationHelper.show(app, screenshot));
        // Sending the delete intent does what the user's swipe does; idling the main looper
        // delivers its broadcast.
        screenshot.notification.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(screenshot.tag, screenshot.id));
        assertNotNull(shadowOf(nm).getNotification(guide.tag, guide.id));
    }

    @Test
    public void quitBroadcastClosesOnlyTheNamedScreen() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The broadcast names the screen to close, and idling the main looper delivers it. So
        // "another" leaves the welcome screen open, and "welcome" finishes it.
        QuitBroadcastActivity.sendQuitIncludeBroadcast("another");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(welcome.isFinishing());
        QuitBroadcastActivity.sendQuitIncludeBroadcast("welcome");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(welcome.isFinishing());
    }
}
