/*
 * Checked exception thrown by GifEncoder.addFrame; the two-argument form keeps the IOException
 * behind a failed write as its cause.
 */
package com.valravan.videorecording.screen.recorder.main.gif.encoder;

/**
 * A frame could not be added to the GIF: the encoder was not started, was cancelled, or its
 * output failed.
 */
public class EncoderException extends Exception {
    public EncoderException(String message) {
        super(message);
    }

    public EncoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
