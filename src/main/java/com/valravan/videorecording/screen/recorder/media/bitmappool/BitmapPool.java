/*
 * Lets a producer and a consumer pass ARGB_8888 bitmaps between threads without allocating. The
 * producer takes a blank bitmap with pollFree, fills it and hands it on with offerReady. The
 * consumer takes it with pollReady and returns it with offerFree. Both poll methods return null
 * when their queue is empty. The volatile hidden flag is only stored and read; it does not touch
 * the queues.
 */
package com.valravan.videorecording.screen.recorder.media.bitmappool;

import android.graphics.Bitmap;

import java.util.concurrent.ConcurrentLinkedDeque;

public class BitmapPool {

    private final ConcurrentLinkedDeque<Bitmap> readyBitmaps;
    private final ConcurrentLinkedDeque<Bitmap> freeBitmaps;
    private volatile boolean hidden = false;

    /**
     * Every bitmap is created here at the given size. The pool then circulates these bitmaps plus
     * any that callers offer.
     */
    public BitmapPool(int freeCount, int width, int height) {
        freeBitmaps = new ConcurrentLinkedDeque<>();
        for (int i = 0; i < freeCount; i++) {
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.setHasAlpha(true);
            freeBitmaps.add(bmp);
        }
        readyBitmaps = new ConcurrentLinkedDeque<>();
    }

    public BitmapPool(int width, int height) {
        this(5, width, height);
    }

    public Bitmap pollFree() {
        return freeBitmaps.poll();
    }

    public void offerReady(Bitmap bitmap) {
        readyBitmaps.add(bitmap);
    }

    public Bitmap pollReady() {
        return readyBitmaps.poll();
    }

    public void offerFree(Bitmap bitmap) {
        freeBitmaps.add(bitmap);
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }
}
