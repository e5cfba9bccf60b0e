package com.valravan.videorecording.screen.recorder.main.rom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.WindowManager;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.FloatWindowGuideActivity;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.RequestDrawOverlayPermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** The draw-overlay guide: needed while the overlay check fails, gone once it passes. */
@RunWith(RobolectricTestRunner.class)
public class OverlayGuideTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(DuRecorderApplication.class, "applicationContext", app);
    }

    @Test
    public void guideFollowsTheOverlayPermission() {
        LaunchStateHandler handler = ChannelManager.getHandler();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, handler.getOpCode(app));

        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(handler.checkOverlayOp(app));
        assertTrue(handler.needsOverlayGuide(app));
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
}
