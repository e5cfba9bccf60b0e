package com.valravan.videorecording.screen.recorder.media.timeline.item.source;

import android.graphics.Bitmap;

import com.valravan.videorecording.screen.recorder.media.util.Size;

/**
 * Abstract producer of a Bitmap for a requested Size; subclasses decide its content.
 */
public abstract class BitmapSource {
    public abstract Bitmap createBitmap(Size size);
}
