/*
 * Hides the floating-tool features for value 32 while a screenshot is saved and shows them again
 * when saving ends, so they stay out of the capture.
 */
package com.valravan.videorecording.screen.recorder;

import com.valravan.videorecording.screen.recorder.main.common.FloatingToolController;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotSaver;

public class SCListener implements ScreenshotSaver.SaveListener {

    @Override
    public void onStart() {
        final int hideFeatures = 32;
        FloatingToolController.stopFeatures(hideFeatures);
    }

    @Override
    public void onEnd() {
        final int showFeatures = 32;
        FloatingToolController.startFeatures(showFeatures, null);
    }
}
