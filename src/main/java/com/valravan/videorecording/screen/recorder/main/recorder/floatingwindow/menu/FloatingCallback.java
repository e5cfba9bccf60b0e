/*
 * Notifications of the menu's open and close transitions, in progress and finished.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.menu;

public interface FloatingCallback {
    void onOpened();

    void onOpening();

    void onClosed();

    void onClosing();
}
