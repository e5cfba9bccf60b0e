/*
 * An H.264 encoder that is fed frames through an input Surface. prepareCodec configures a
 * "video/avc" codec at the stored encode size, starts it, and keeps the surface that getSurface
 * hands to producers. Stopping signals the end of the input stream through the codec, once only.
 * Releasing frees the surface before the base class release runs.
 */
package com.valravan.videorecording.screen.recorder.media.encoding;

import android.view.Surface;

import com.valravan.videorecording.screen.recorder.media.util.Size;

public class SurfaceEncoder extends BaseEncoder {
    /**
     * Stays at -1 until the constructor sets it; it is passed to the selector as the encode size,
     * apart from the rounded width and height.
     */
    private int encodeWidth = -1;
    private int encodeHeight = -1;

    protected Surface surface;

    public SurfaceEncoder(int width, int height, int bitRate, int frameRate, int encodeWidth, int encodeHeight) {
        super(width, height, bitRate, frameRate);
        this.encodeWidth = encodeWidth;
        this.encodeHeight = encodeHeight;
    }

    public Size getSize() {
        return new Size(width, height);
    }

    @Override
    protected void onStarted() {

    }

    @Override
    protected boolean prepareCodec() {
        logMessage("prepare: ");
        try {
            // A null result means either no encoder matched or the surface could not be created;
            // in both cases preparation reports false and the codec is never started.
            surface = configureSurface("video/avc", encodeWidth, encodeHeight);
            if (surface == null) {
                logMessage("prepare error");
                return false;
            }
            codec.start();
            logMessage("prepare finishing");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logMessage("prepare error");
            return false;
        }
    }

    @Override
    protected void onRelease() {
        if (surface != null) {
            // The surface is released and nulled before the base release, so getSurface stops
            // returning it.
            surface.release();
            surface = null;
        }
        super.onRelease();
    }

    public Surface getSurface() {
        return surface;
    }

    @Override
    public boolean shouldSendEosOnStop() {
        // The inputEos guard makes repeated stops signal only once. An IllegalStateException from
        // the codec is ignored, and the flag is still set and waiters are still notified.
        if (!inputEos) {
            logMessage("sending EOS to encoder");
            if (codec != null) {
                try {
                    codec.signalEndOfInputStream();
                } catch (IllegalStateException e) {
                    // ignored
                }
            }
            inputEos = true;
            notifyInputQueued();
        }
        return true;
    }

    @Override
    public void notifyInputQueued() {
        super.notifyInputQueued();
    }
}
