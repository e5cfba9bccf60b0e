/*
 * Lifecycle states of the floating menu, tracked by FloatingMenuView.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.menu;

enum MenuState {
    OPENING, OPENED, CLOSING, CLOSED
}
