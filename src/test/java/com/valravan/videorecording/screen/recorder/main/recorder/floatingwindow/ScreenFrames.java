/*
 * Gives the capture something to see under Robolectric, where it would otherwise receive nothing.
 * The projection shadow starts a frame-posting thread for each virtual display that mirrors into
 * an image reader. The reader shadow records closed surfaces so that thread stops, and the image
 * shadow gives every acquired image one filled RGBA plane. PacedCodec paces RecordServiceTest's
 * codec for the recording path, while a codec's own input surface is left to that codec.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import com.valravan.videorecording.screen.recorder.main.recorder.RecordServiceTest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The screen as the capture sees it: Robolectric's virtual display draws nothing and its image
 * reader has no pixels, so a mirrored display posts one plain frame to its surface every 50 ms
 * until it is released, and each image holds one plain RGBA plane of its reader's size.
 */
public class ScreenFrames {
    /** Every pixel of the captured screen, RGBA; red and blue are equal, as hosts order them apart. */
    public static final byte[] PIXEL = {(byte) 0x40, (byte) 0xc0, (byte) 0x40, (byte) 0xff};
    /**
     * COLOR is PIXEL as the packed ARGB int that Bitmap.getPixel returns.
     */
    public static final int COLOR = 0xff40c040;

    @Implements(MediaProjection.class)
    public static class Projection {
        @RealObject
        private MediaProjection realProjection;

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // The reflector's direct call runs the real framework method rather than this shadow
            // again, so the real display and its callback still exist.
            VirtualDisplay display = reflector(ProjectionReflector.class, realProjection)
                    .createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler);
            // Robolectric's image reader hands out surfaces whose classes are nested in
            // ShadowImageReader, so this name-prefix check sorts reader surfaces from codec
            // surfaces.
            if (!surface.getClass().getName().startsWith(ShadowImageReader.class.getName())) {
                // A codec's input surface gets its frames from RecordServiceTest.ScreenCodec.
                return display;
            }
            Thread frames = new Thread(() -> {
                try {
                    while (!Reader.CLOSED.contains(surface)) {
                        // Locking and posting an untouched canvas is enough to queue a frame on
                        // the reader, one every 50 ms, about 20 a second.
                        surface.unlockCanvasAndPost(surface.lockCanvas(null));
                        Thread.sleep(50);
                    }
                } catch (InterruptedException | IllegalStateException e) {
                    // the capture has ended
                }
            }, "screen-frames");
            // A daemon thread, so a capture that is never closed does not keep the test JVM
            // running.
            frames.setDaemon(true);
            frames.start();
            return display;
        }
    }

    /**
     * RecordServiceTest's codec, with its frames at least 10 ms apart as a screen's are: frames
     * microseconds apart are snapped by the muxer's jitter rule past the next one's time.
     */
    @Implements(MediaCodec.class)
    public static class PacedCodec extends RecordServiceTest.ScreenCodec {
        @Override
        @Implementation
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            try {
                // Sleeping 10 ms before each dequeue puts successive output buffers at least that
                // far apart in time. If the interrupt arrives, the flag is restored and the
                // dequeue still proceeds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return super.native_dequeueOutputBuffer(info, timeoutUs);
        }
    }

    @ForType(MediaProjection.class)
    interface ProjectionReflector {
        @Direct
        VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                            Surface surface, VirtualDisplay.Callback callback, Handler handler);
    }

    /** Robolectric's image reader of its legacy graphics, whose surface takes posted frames, in every mode. */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        /** The surfaces of closed readers, which take no more frames. */
        static final Set<Surface> CLOSED = ConcurrentHashMap.newKeySet();

        @Override
        @Implementation
        protected void close() {
            // The surface is added to CLOSED before the real close, so the frame thread's next
            // check stops it rather than posting to a released surface.
            CLOSED.add(nativeGetSurface());
            super.close();
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Image extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Object realImage;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
            // this$0 is the synthetic field of the inner class that points to its enclosing
            // reader, the source of the width and height.
            ImageReader reader = ReflectionHelpers.getField(realImage, "this$0");
            // Four bytes per pixel, so the capacity is always a multiple of PIXEL's length and the
            // fill loop never overruns. A 1080×1920 reader, for example, needs 8,294,400 bytes.
            ByteBuffer pixels = ByteBuffer.allocateDirect(reader.getWidth() * reader.getHeight() * 4);
            while (pixels.hasRemaining()) {
                pixels.put(PIXEL);
            }
            // Moves the position back to 0 after the fill, so readers of the plane start at the
            // first pixel.
            pixels.rewind();
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            java.lang.reflect.Constructor<?> make = planeClass.getDeclaredConstructor(realImage.getClass(), int.class, int.class, ByteBuffer.class);
            make.setAccessible(true);
            Object planes = java.lang.reflect.Array.newInstance(planeClass, 1);
            // One plane with a row stride of width × 4 and a pixel stride of 4, laid out as
            // tightly packed rows.
            java.lang.reflect.Array.set(planes, 0, make.newInstance(realImage, reader.getWidth() * 4, 4, pixels));
            return planes;
        }
    }
}
