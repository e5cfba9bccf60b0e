/*
 * Base for layers drawn onto a canvas; subclasses report visibility changes through the optional
 * listener and unregister from their data sources in release.
 */
package com.valravan.videorecording.screen.recorder.main.donation.overlay;

import android.graphics.Canvas;

public abstract class Overlay {
    protected OverlayListener listener;

    public void setListener(OverlayListener listener) {
        this.listener = listener;
    }

    public abstract void draw(Canvas canvas);

    public abstract void release();

    public interface OverlayListener {
        void onStateChanged(Overlay overlay, boolean visibility);
    }
}
