/*
 * Wraps a MediaCodec, forwarding calls and keeping process-wide live counts of audio and video
 * encoders and decoders for logging. Instances come from factories that look a codec up by mime or
 * by exact name. The constructor classifies the codec and increments its counter, and release
 * decrements it. Buffer and format accessors use the per-index API on SDK 21 and later and the
 * buffer-array API before that.
 */
package com.valravan.videorecording.screen.recorder.media.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaCodecWrapper {
    /**
     * Static atomic counters shared by all instances and threads, one per audio/video and
     * encoder/decoder kind; they are read only for log output.
     */
    private static AtomicInteger aeCount = new AtomicInteger();
    private static AtomicInteger adCount = new AtomicInteger();
    private static AtomicInteger veCount = new AtomicInteger();
    private static AtomicInteger vdCount = new AtomicInteger();

    private MediaCodec codec;
    private boolean audio;
    private boolean encoder;

    public static MediaCodecWrapper createEncoder(String mime) throws IOException {
        return new MediaCodecWrapper(mime, true, true);
    }

    public static MediaCodecWrapper createDecoder(String mime) throws IOException {
        return new MediaCodecWrapper(mime, true, false);
    }

    public static MediaCodecWrapper createByCodecName(String name) throws IOException {
        return new MediaCodecWrapper(name, false, false);
    }

    /**
     * Creation failures from MediaCodec propagate before anything is counted.
     */
    private MediaCodecWrapper(String mimeOrName, boolean byMime, boolean encoder) throws IOException {
        if (byMime) {
            if (encoder) {
                codec = MediaCodec.createEncoderByType(mimeOrName);
            } else {
                codec = MediaCodec.createDecoderByType(mimeOrName);
            }
        } else {
            codec = MediaCodec.createByCodecName(mimeOrName);
        }

        try {
            // By mime, audio comes from the prefix and encoder from the factory; by name, both
            // come from the codec's own info.
            if (byMime) {
                audio = mimeOrName.startsWith("audio/");
            } else {
                MediaCodecInfo codecInfo = codec.getCodecInfo();
                encoder = codecInfo.isEncoder();
                // The loop leaves audio set from the last type the codec lists.
                for (String type : codecInfo.getSupportedTypes()) {
                    audio = type.startsWith("audio/");
                }
            }

            this.encoder = encoder;
            // An exception earlier in this block is ignored and skips the count.
            incrementCount(audio, encoder);

            MediaLog.logInfo("MCWrapper", "["
                    + (audio ? "a" : "v") + (encoder ? "enc" : "dec")
                    + "] after create instance count: ae:" + aeCount
                    + " ad:" + adCount
                    + " ve:" + veCount
                    + " vd:" + vdCount);
        } catch (Exception e) {
        }
    }

    private static void incrementCount(boolean audio, boolean encoder) {
        if (audio) {
            if (encoder) {
                MediaCodecWrapper.aeCount.incrementAndGet();
            } else {
                MediaCodecWrapper.adCount.incrementAndGet();
            }
        } else {
            if (encoder) {
                MediaCodecWrapper.veCount.incrementAndGet();
            } else {
                MediaCodecWrapper.vdCount.incrementAndGet();
            }
        }
    }

    private static void decrementCount(boolean audio, boolean encoder) {
        if (audio) {
            if (encoder) {
                MediaCodecWrapper.aeCount.decrementAndGet();
            } else {
                MediaCodecWrapper.adCount.decrementAndGet();
            }
        } else {
            if (encoder) {
                MediaCodecWrapper.veCount.decrementAndGet();
            } else {
                MediaCodecWrapper.vdCount.decrementAndGet();
            }
        }
    }

    /**
     * This releases the codec and decrements the matching counter; each call decrements again, so
     * call it once per instance.
     */
    public final void release() {
        codec.release();
        decrementCount(this.audio, this.encoder);

        MediaLog.logInfo("MCWrapper", "["
                + (audio ? "a" : "v") + (encoder ? "enc" : "dec")
                + "] after release instance count: ae:" + aeCount
                + " ad:" + adCount
                + " ve:" + veCount
                + " vd:" + vdCount);
    }

    /**
     * This must come before createInputSurface and start, following MediaCodec's state order.
     */
    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        codec.configure(format, surface, crypto, flags);
    }

    public final Surface createInputSurface() {
        return codec.createInputSurface();
    }

    public final void start() {
        codec.start();
    }

    public final void stop() {
        codec.stop();
    }

    public final void flush() {
        codec.flush();
    }

    public final void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    public final int dequeueInputBuffer(long timeout) {
        return codec.dequeueInputBuffer(timeout);
    }

    public final int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeout) {
        return codec.dequeueOutputBuffer(info, timeout);
    }

    public final void releaseOutputBuffer(int index, boolean render) {
        codec.releaseOutputBuffer(index, render);
    }

    public final void signalEndOfInputStream() {
        codec.signalEndOfInputStream();
    }

    public final MediaFormat getOutputFormat() {
        return codec.getOutputFormat();
    }

    public final MediaFormat getInputFormat() {
        // On older SDKs callers get an empty format, so they must check for keys before reading
        // them.
        if (Build.VERSION.SDK_INT >= 21) {
            return codec.getInputFormat();
        } else {
            //Low-api just return an empty format
            return new MediaFormat();
        }
    }

    public ByteBuffer[] getInputBuffers() {
        return codec.getInputBuffers();
    }

    public ByteBuffer getInputBuffer(int index) {
        if (Build.VERSION.SDK_INT >= 21) {
            return codec.getInputBuffer(index);
        } else {
            // Before SDK 21 the index selects from the codec's buffer array.
            return codec.getInputBuffers()[index];
        }
    }

    public ByteBuffer getOutputBuffer(int index) {
        if (Build.VERSION.SDK_INT >= 21) {
            return codec.getOutputBuffer(index);
        } else {
            return codec.getOutputBuffers()[index];
        }
    }

    public final String getName() {
        return codec.getName();
    }

    public final void setParameters(Bundle params) {
        codec.setParameters(params);
    }
}
