/*
 * Initialises reporting first, because the proxy reports on launch, then builds the activity
 * through setup and requires it to be finishing already.
 */
package com.valravan.videorecording.screen.recorder.main.scene.shortcut;

import com.valravan.videorecording.screen.recorder.report.ReportUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordProxyActivityTest {

    /** The record shortcut's proxy counts the visit and closes at once, leaving nothing on screen. */
    @Test
    public void launchReportsAndFinishes() {
        // The application sets up reporting at start.
        ReportUtils.init(RuntimeEnvironment.getApplication());
        // setup runs create, start and resume, so finish must have been called somewhere within
        // them.
        ScreenRecordProxyActivity activity = Robolectric.buildActivity(ScreenRecordProxyActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}
