/*
 * Captures the screen for GIFs by mirroring a MediaProjection virtual display into a Surface owned
 * by a SurfaceImageReader, which delivers frames to the listener set with setEncodeListener.
 * setSize must be called before the surface becomes ready, since width and height start at -1 and
 * feed both the reader and the virtual display. startRecording only registers a consumer; the
 * display is created when the reader hands over its surface. stop releases the display first and
 * then the reader off the calling thread.
 */
package com.valravan.videorecording.screen.recorder.main.gif;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.valravan.videorecording.screen.recorder.main.recorder.permission.ScreenRecordPermissionManager;
import com.valravan.videorecording.screen.recorder.utils.ThreadHelper;

public class GifRecorder {

    private VirtualDisplay virtualDisplay;

    private Context context;

    private SurfaceImageReader encoder;

    private int width, height, densityDpi;

    public GifRecorder(Context ctx) {
        // -1 marks an unset size until setSize runs.
        width = height = -1;
        context = ctx;
        encoder = new SurfaceImageReader(context);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // Only densityDpi is kept from the real display metrics; width and height come from
        // setSize.
        display.getRealMetrics(metrics);
        densityDpi = metrics.densityDpi;
    }

    public void setEncodeListener(SurfaceImageReader.ImageFrameListener listener, Handler handler) {
        encoder.setCallback(listener, handler);
    }

    public void startRecording() {
        encoder.setConsumer(new SurfaceImageReader.SurfaceConsumer() {
            @Override
            public void onSurfaceReady(Surface surface) {
                // Without a stored projection no display is created, so no frames arrive.
                if (ScreenRecordPermissionManager.hasProjection()) {
                    // Releasing any earlier display before creating a new one keeps a single
                    // display mirroring into the reader.
                    if (virtualDisplay != null) { virtualDisplay.release(); }
                    MediaProjection projection = ScreenRecordPermissionManager.fetchProjection(context).projection;
                    virtualDisplay = projection.createVirtualDisplay("GIFDisplay",
                            width, height, densityDpi,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                            surface, null, null);
                }
            }
        });
    }

    private void releaseDisplay() {
        if (virtualDisplay != null) { virtualDisplay.release(); virtualDisplay = null; }
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
        encoder.setSize(width, height);
    }

    public void setDelay(int delay) {
        encoder.setFrameInterval(delay);
    }

    public void stop() {
        releaseDisplay();
        // The reader is released on a ThreadHelper thread after the display is gone, so the
        // display no longer writes to its surface.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                encoder.release();
            }
        });
    }

    public void setQuality(int quality) {
        // Quality is passed on unchanged as the reader's crop-top value.
        encoder.setCropTop(quality);
    }
}
