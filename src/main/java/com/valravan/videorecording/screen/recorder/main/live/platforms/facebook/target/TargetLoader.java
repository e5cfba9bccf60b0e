/*
 * Carries the dialog so the pages callback can reach it.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.target;

class TargetLoader {
    final LiveTargetDialog dialog;

    TargetLoader(LiveTargetDialog dialog) {
        this.dialog = dialog;
    }
}
