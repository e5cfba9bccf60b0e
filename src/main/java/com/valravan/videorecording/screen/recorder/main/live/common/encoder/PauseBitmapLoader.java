/*
 * Produces the bitmap shown while a live stream is paused. If a saved pause image file exists, it
 * is decoded with power-of-two downsampling; otherwise PauseImageRenderer draws a default picture
 * at the requested size.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.encoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;

import java.io.File;

public class PauseBitmapLoader {

    public Bitmap loadBitmap(Context context, int width, int height) {
        Logger.info("LivePauseBitmap", "request bitmap size:" + width + "x" + height);
        String path = AppStoragePaths.ScreenRecorderPaths.getLiveVideoPauseFile();
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            PauseImageRenderer renderer = new PauseImageRenderer();
            return renderer.render(context, width, height);
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The bounds-only pass reads the source dimensions without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int bitmapW = opts.outWidth;
        int bitmapH = opts.outHeight;
        Logger.info("LivePauseBitmap", "source bitmap size:" + bitmapW + "x" + bitmapH);
        // The target is half the output size, capped at 960x540. factor doubles while a further
        // halving still meets both targets. For example, a 3840x2160 source for 1920x1080 output
        // gives needW 960, needH 540 and factor 4, decoding to 960x540.
        int needW = width > 1280 ? 960 : width / 2;
        int needH = height > 720 ? 540 : height / 2;
        int factor = 1;
        while (bitmapW / 2 / factor >= needW && bitmapH / 2 / factor >= needH) {
            factor *= 2;
        }
        Logger.info("LivePauseBitmap", "sample size=" + factor);
        opts.inJustDecodeBounds = false;
        opts.outWidth = width;
        opts.outHeight = height;
        opts.inSampleSize = factor;
        return BitmapFactory.decodeFile(path, opts);
    }
}
