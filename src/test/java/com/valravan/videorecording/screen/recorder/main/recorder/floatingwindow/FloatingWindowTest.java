/*
 * Drives the floating bubble end to end under Robolectric, from the app's start call to a saved
 * screenshot or video. The static helpers are shared with ToolboxTest. windowWith finds overlay
 * roots in the shadow window manager, touch feeds raw motion events, allowCapture answers the
 * capture prompt, and waitFor pumps the main looper while capture threads run. Each test first has
 * grant open permissions, overlays and storage. Then release clears the process-wide capture grant
 * and the bubble singleton, so the next test starts again from the prompt and a fresh bubble.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.foreground.headsup.HeadsUpWindowFactory;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity.MultiCastCreateLiveActivityTest;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordService;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordServiceTest;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.ScreenRecordPermissionManager;
import com.valravan.videorecording.screen.recorder.main.scene.result.RecordResultActivity;
import com.valravan.videorecording.screen.recorder.main.settings.SettingsFragment;
import com.valravan.videorecording.screen.recorder.media.MediaRecordParams;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.valravan.videorecording.screenrecorder.base.util.storage.StorageTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The floating bubble as the user meets it: started with the app, dragged, clicked open, and its
 * menu's buttons taking a screenshot and recording the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class, ScreenFrames.Projection.class,
        ScreenFrames.Reader.class, ScreenFrames.Image.class, ScreenFrames.PacedCodec.class})
public class FloatingWindowTest {
    // Set in grant before every test and used by release after it.
    private Application app;

    /** Runs the main looper while the capture works on its own threads. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time because frames and encoding run on real threads. The
        // looper's virtual clock is advanced separately below.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass advances the main looper's clock by 100 ms but sleeps only 20 ms of real
            // time. A capture that needs about 1 s of real work therefore sees about 5 s of posted
            // delays run. The 15 s deadline allows roughly 750 passes before the test fails with
            // "timed out".
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            SystemClock.sleep(20);
        }
    }

    /** The floating window that holds the view with this id. */
    public static View windowWith(int id) {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Returns the root view of a window, not the view with the id. That is why callers call
        // findViewById again on the result.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            // Hidden windows are skipped, so a removed or hidden bubble reads as null. When
            // several windows qualify, the first one added wins.
            if (window.findViewById(id) != null && window.getVisibility() == View.VISIBLE) {
                return window;
            }
        }
        return null;
    }

    /** A finger on a window, at a point given in the window's own coordinates. */
    public static void touch(View window, int action, long time, float x, float y) {
        // Down time and event time are both set to time, and meta state is 0. The event goes
        // straight to the given view, so x and y are relative to that view.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        window.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once the view has handled it synchronously.
        event.recycle();
    }

    /** The device allows what the app asks, and its shared storage is mounted. */
    @Before
    public void grant() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so no runtime-permission activity comes
        // before the capture prompt.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        StorageTestSupport.mount();
    }

    /** The grant lasts as long as the process, and the bubble is one per process. */
    @After
    public void release() {
        // The grant is held in a static field, so without this reset the next test would skip the
        // prompt and allowCapture's assertion would fail.
        ReflectionHelpers.setStaticField(ScreenRecordPermissionManager.class, "resultCode", 0);
        ScreenRecordPermissionManager.release();
        FloatingWindowManager.getInstance(app).release();
    }

    /** The user allows the capture in the system's prompt. */
    public static void allowCapture(Application app) {
        // Lets the click's posted work run so the prompt activity has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        // The greedy regex strips everything up to the last dot. For example,
        // ".permission.DuRecordPermissionPromptActivity" becomes
        // "DuRecordPermissionPromptActivity".
        assertEquals("DuRecordPermissionPromptActivity", prompt.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        // Posts RESULT_OK and an empty data Intent on the app's local broadcast manager under the
        // permission action. Receivers registered for that action on this manager get it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.capturerecorder.receditor.screen.recorder.SCREEN_RECORD_PERMISSION")
                        .putExtra("result_code", Activity.RESULT_OK).putExtra("data", new Intent()));
    }

    /** Shows the bubble as the app's start does, and opens its menu with a click. */
    public static void openMenu(Application app) {
        ((DuRecorderApplication) app).startFloatingWindow(false, "launcher");
        // One virtual second lets the bubble's show animation and layout finish before its views
        // are looked up.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        ((View) windowWith(R.id.durec_float_center_layout_full).findViewById(R.id.durec_float_center_layout_full)
                .getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    // Native graphics gives real bitmaps, which the PNG decode and pixel check below need.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bubbleMovesAndItsMenuTakesAScreenshot() {
        ((DuRecorderApplication) app).startFloatingWindow(false, "launcher");
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        View bubble = windowWith(R.id.durec_float_center_layout_full);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        // Read before the drag. params is the live object the manager updates, so it reflects the
        // later moves.
        int startY = params.y;
        // Dragged up and to the left: the bubble follows the finger, flies to the nearest side
        // and keeps the place it comes to rest.
        long time = SystemClock.uptimeMillis();
        // The finger moves 30 px up and left every 20 ms. Five steps take it from (20, 20) to
        // (-130, -130), 150 px in all, and it lifts there at 120 ms.
        touch(bubble, MotionEvent.ACTION_DOWN, time, 20, 20);
        for (int step = 1; step <= 5; step++) {
            touch(bubble, MotionEvent.ACTION_MOVE, time + step * 20, 20 - step * 30, 20 - step * 30);
        }
        touch(bubble, MotionEvent.ACTION_UP, time + 120, 20 - 150, 20 - 150);
        // Two seconds cover the fly-to-side animation, after which the final x and y have been
        // written to AppPrefs.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(params.y < startY);
        assertEquals(params.x, AppPrefs.getFloatWindowPosX());
        assertEquals(params.y, AppPrefs.getFloatWindowPosY());

        ((View) bubble.findViewById(R.id.durec_float_center_layout_full).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // float_window_tools_button_id is the button that takes the screenshot here.
        windowWith(R.id.float_window_tools_button_id).findViewById(R.id.float_window_tools_button_id).performClick();
        allowCapture(app);
        // Its notification, and the same over the screen, offer to view, share, edit and delete it.
        waitFor(() -> windowWith(R.id.durec_cn_title) != null);
        assertEquals(app.getString(R.string.durec_recorder_screenshot_noti_title),
                ((TextView) windowWith(R.id.durec_cn_title).findViewById(R.id.durec_cn_title)).getText().toString());
        // The PNG in the screenshots folder is the screen that the capture saw, at its size.
        File[] pngs = new File(AppStoragePaths.ScreenRecorderPaths.getScreenShotDir()).listFiles((d, name) -> name.endsWith(".png"));
        // Exactly one PNG is expected, which also shows that no earlier file was left in the
        // folder.
        assertEquals(1, pngs.length);
        Bitmap screen = BitmapFactory.decodeFile(pngs[0].getPath());
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, screen.getWidth());
        // The centre pixel must equal the colour ScreenFrames.Image fills every plane with.
        assertEquals(ScreenFrames.COLOR, screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the system notification by tag "203_" and id 203.
        assertNotNull(shadowOf(notifications).getNotification("203_", 203));
    }

    /** A quick sideways fling on a heads-up window slides it off, well before it closes by itself. */
    @Test
    public void aSidewaysFlingSlidesTheHeadsUpAway() {
        // Any started Activity can host the heads-up, so a bare one is built and set up.
        HeadsUpWindowFactory.showRecordNotification(Robolectric.buildActivity(Activity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idle();
        // The swipe goes to the root's first child, the card that handles the drag.
        View card = ((ViewGroup) windowWith(R.id.durec_cn_title)).getChildAt(0);
        long time = SystemClock.uptimeMillis();
        // The card moves 70 px sideways in 30 ms, from x 100 to 170, with y unchanged.
        touch(card, MotionEvent.ACTION_DOWN, time, 100, 50);
        touch(card, MotionEvent.ACTION_MOVE, time + 10, 130, 50);
        touch(card, MotionEvent.ACTION_MOVE, time + 20, 160, 50);
        touch(card, MotionEvent.ACTION_UP, time + 30, 170, 50);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertNull(windowWith(R.id.durec_cn_title));
    }

    /** With "no notification after a screenshot" on in the settings, the PNG comes alone. */
    @Test
    public void theSettingLeavesAScreenshotWithoutItsNotification() {
        // The same toggle the settings screen fires, so the preference it writes is the one the
        // capture reads.
        new SettingsFragment().onItemToggled(R.id.setting_item_screenshotnotnoti, true);
        try {
            openMenu(app);
            windowWith(R.id.float_window_tools_button_id).findViewById(R.id.float_window_tools_button_id).performClick();
            allowCapture(app);
            File dir = new File(AppStoragePaths.ScreenRecorderPaths.getScreenShotDir());
            // Done once the single PNG exists. The bubble's return below marks the end of the
            // capture sequence.
            waitFor(() -> dir.listFiles((d, name) -> name.endsWith(".png")).length == 1);
            // The capture's animation over the screen, and the bubble back after it.
            waitFor(() -> windowWith(R.id.durec_float_center_layout_full) != null);
            // Five virtual seconds give any delayed notification or heads-up time to be posted
            // before their absence is checked.
            shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertNull(shadowOf(notifications).getNotification("203_", 203));
            assertNull(windowWith(R.id.durec_cn_title));
        } finally {
            // Runs even when an assertion fails, so the toggled preference does not carry into
            // later tests.
            AppPrefs.setScreenshotNotificationEnabled(true);
        }
    }

    @Test
    public void recordsFromTheBubble() {
        // Registers the encoder that RecordServiceTest provides, so the video path has a codec to
        // use.
        RecordServiceTest.addVideoEncoder();
        MediaRecordParams.setEncoderLevel(1);
        MediaRecordParams.setAudioRecordEnabled(false);
        // No countdown, so the click starts recording with no added delay.
        MediaRecordParams.setCountdownSeconds(0);
        openMenu(app);
        windowWith(R.id.float_window_record_button_id).findViewById(R.id.float_window_record_button_id).performClick();
        allowCapture(app);
        RecordService service = RecordService.getInstance(app);
        // Polls the service state until it reaches 4 before reading the path.
        waitFor(() -> service.getState() == 4);
        // Read now so it can be compared with the result screen's extra after the stop.
        String path = service.getRecordingPath();
        // Waits until at least 500 of recorded time have passed, so the stopped file has frames to
        // write.
        waitFor(() -> service.getRecordTime() >= 500);

        // Recording, the menu's second button stops.
        ((View) windowWith(R.id.durec_float_center_layout_full).findViewById(R.id.durec_float_center_layout_full)
                .getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        windowWith(R.id.float_window_video_button_id).findViewById(R.id.float_window_video_button_id).performClick();
        // Waits for the service state to return to 1 after the stop button is clicked.
        waitFor(() -> service.getState() == 1);
        assertTrue(new File(path).length() > 0);
        // The finished video opens its result screen.
        waitFor(() -> {
            // getNextStartedActivity removes each start it returns. Any other activity started in
            // between is passed over until the result screen with this path appears.
            Intent started = shadowOf(app).getNextStartedActivity();
            return started != null && RecordResultActivity.class.getName().equals(started.getComponent().getClassName())
                    && path.equals(started.getStringExtra("path"));
        });
    }
}
