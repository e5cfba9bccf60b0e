/*
 * Checks the draw-overlay guide. ChannelManager.getHandler caches one LaunchStateHandler per
 * process, chosen from the ROM that build.prop reports. Without a ROM entry, the handler reports
 * TYPE_APPLICATION_OVERLAY as its op code, and its checks follow Settings.canDrawOverlays.
 * miuiPhone writes a build.prop under a temporary Android root and clears BuildProp's cache. The
 * second test also clears ChannelManager's handler, so the ROM-specific handler and guide are
 * chosen. Its guide counts as shown once it opens, so it is not needed again even while overlays
 * stay refused.
 */
package com.valravan.videorecording.screen.recorder.main.rom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.WindowManager;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.FloatWindowGuideActivity;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.MiuiFloatWindowGuideActivity;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.RequestDrawOverlayPermissionActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** The draw-overlay guide: needed while the overlay check fails, gone once it passes. */
@RunWith(RobolectricTestRunner.class)
public class OverlayGuideTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set so code that reads DuRecorderApplication's static applicationContext gets this
        // test's application.
        ReflectionHelpers.setStaticField(DuRecorderApplication.class, "applicationContext", app);
    }

    @Test
    public void guideFollowsTheOverlayPermission() {
        LaunchStateHandler handler = ChannelManager.getHandler();
        // TYPE_APPLICATION_OVERLAY is the platform window type for app overlays from Android O on,
        // which the default handler reports.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, handler.getOpCode(app));

        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(handler.checkOverlayOp(app));
        assertTrue(handler.needsOverlayGuide(app));
        // There are two ways in: the guide page explains the permission, while openOverlayRequest
        // goes straight to the request activity.
        handler.openOverlayGuide(app);
        assertEquals(FloatWindowGuideActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        handler.openOverlayRequest(app, "test");
        assertEquals(RequestDrawOverlayPermissionActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(handler.checkOverlayOp(app));
        assertFalse(handler.needsOverlayGuide(app));
    }

    /** Makes this test's phone a MIUI one, as its build.prop tells; the returned call puts it back. */
    public static Runnable miuiPhone() throws Exception {
        // build.prop is written inside a temporary directory that becomes Environment's Android
        // root, because that root is where it is read from here.
        File system = Files.createTempDirectory("system").toFile();
        Files.write(new File(system, "build.prop").toPath(), "ro.miui.ui.version.name=V12\n".getBytes("UTF-8"));
        // The real root is kept so the returned Runnable can restore it.
        File root = ReflectionHelpers.getStaticField(Environment.class, "DIR_ANDROID_ROOT");
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT", system);
        // The ROM is read once a process; this test's phone is read afresh and forgotten after.
        Class<?> buildProp = Class.forName("com.valravan.videorecording.screen.recorder.utils.BuildProp");
        ReflectionHelpers.setStaticField(buildProp, "instance", null);
        // Clearing the BuildProp cache again makes the next reader parse the real root, not this
        // temporary one.
        return () -> {
            ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT", root);
            ReflectionHelpers.setStaticField(buildProp, "instance", null);
        };
    }

    /**
     * On a MIUI phone, as its build.prop tells, the overlay guide is MIUI's own: shown while the
     * overlay is not allowed, its OK asks for the permission, and it is not shown again.
     */
    @Test
    public void miuiShowsItsOwnGuideOnce() throws Exception {
        Runnable phoneBack = miuiPhone();
        // The handler cached by an earlier getHandler call was chosen from the old build.prop;
        // clearing it makes getHandler pick again.
        ReflectionHelpers.setStaticField(ChannelManager.class, "handler", null);
        try {
            LaunchStateHandler handler = ChannelManager.getHandler();
            ShadowSettings.setCanDrawOverlays(false);
            assertTrue(handler.needsOverlayGuide(app));
            handler.openOverlayGuide(app);
            Intent guide = shadowOf(app).getNextStartedActivity();
            assertEquals(MiuiFloatWindowGuideActivity.class.getName(), guide.getComponent().getClassName());
            ActivityController<MiuiFloatWindowGuideActivity> controller =
                    Robolectric.buildActivity(MiuiFloatWindowGuideActivity.class, guide).setup();
            // durec_miui_ok_btn is the guide's OK. It starts RequestDrawOverlayPermissionActivity
            // and finishes the guide.
            controller.get().findViewById(R.id.durec_miui_ok_btn).performClick();
            assertEquals(RequestDrawOverlayPermissionActivity.class.getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertTrue(controller.get().isFinishing());
            controller.destroy();
            // Overlays are still refused, yet the guide is no longer needed, because it has
            // already been shown once.
            assertFalse(handler.needsOverlayGuide(app));
        } finally {
            // The guide preference is set to true, and the build.prop and handler changes are
            // undone. This runs even when an assertion fails.
            AppPrefs.setMiuiFloatWindowGuide(true);
            phoneBack.run();
            ReflectionHelpers.setStaticField(ChannelManager.class, "handler", null);
        }
    }
}
