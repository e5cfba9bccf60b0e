/*
 * Callback that MediaBuffer.release invokes with the buffer and its discard flag.
 */
package com.valravan.videorecording.screen.recorder.media.util;

public interface OnBufferReleasedListener {
    public void onBufferReleased(MediaBuffer buffer, boolean discard);
}
