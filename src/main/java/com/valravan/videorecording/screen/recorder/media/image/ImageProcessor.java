/*
 * Turns one still image into an encoded video stream. start() loads a bitmap from the format's
 * source, then posts a prepare message to a private handler thread and blocks until that thread
 * has built a SurfaceEncoder, a Muxer over the encoder's input surface and an EditSurface. A run
 * message then draws the bitmap once per frame interval and pushes each frame to the encoder with
 * a rising timestamp until the duration is covered. Encoded samples come back on a second thread
 * through the listener and are passed on with notifyBufferReady. The prepared and stopped flags,
 * guarded by this object's monitor, let callers wait for the handler thread to finish preparing or
 * stopping.
 */
package com.valravan.videorecording.screen.recorder.media.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.valravan.videorecording.screen.recorder.media.MediaInitializer;
import com.valravan.videorecording.screen.recorder.media.gles.Muxer;
import com.valravan.videorecording.screen.recorder.media.encoding.SurfaceEncoder;
import com.valravan.videorecording.screen.recorder.media.encoding.timeline.TimedItemList;
import com.valravan.videorecording.screen.recorder.media.filter.FilterSelector;
import com.valravan.videorecording.screen.recorder.media.filter.config.FilterConfig;
import com.valravan.videorecording.screen.recorder.media.muxer.MediaSource;
import com.valravan.videorecording.screen.recorder.media.pipeline.BaseProcessor;
import com.valravan.videorecording.screen.recorder.media.speed.SpeedConfig;
import com.valravan.videorecording.screen.recorder.media.timeline.TimelineIndex;
import com.valravan.videorecording.screen.recorder.media.util.MediaBuffer;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;
import com.valravan.videorecording.screen.recorder.media.util.ScaleTypeUtils;
import com.valravan.videorecording.screen.recorder.media.util.Size;

import java.util.List;

/**
 * Turns a still image into a video stream by drawing it repeatedly into an encoder surface.
 */
public class ImageProcessor extends BaseProcessor {
    /**
     * Output length in microseconds: the range length, or two seconds when the range is empty or
     * inverted.
     */
    private long duration;
    private int frameRate;
    /**
     * Handshake flags set on the handler thread under this object's monitor; the thread that
     * posted the message waits on them.
     */
    private boolean prepared = false;
    private boolean running = false;
    private boolean stopped = false;
    private ProcessorHandler handler;
    private Surface surface;
    private EditSurface editSurface;
    private SurfaceEncoder encoder;
    private Muxer eglInput;
    private FilterSelector filterSelector;
    private TimelineIndex timeline;
    private VideoProcessFormat format;
    private TimedItemList timedItems;
    private String name;
    private Bitmap bitmap;
    private HandlerThread encoderThread;
    /**
     * Accumulated presentation time in microseconds; lastTimeUs of -1 means no frame has been
     * timed since construction or the last seekTo.
     */
    private long timeOffset = 0;
    private long lastTimeUs = -1;
    /**
     * Callbacks arrive on encoderThread, not on the handler thread that draws frames.
     */
    private MediaSource.MediaSourceListener listener = new MediaSource.MediaSourceListener() {
        @Override
        public void onStarted(MediaSource source, boolean audio) {

        }

        // Ready signals after running is cleared are ignored, so a stop already under way is not
        // requested twice.
        @Override
        public void onReady(MediaSource source, boolean audio) {
            MediaLog.logInfo("imso", "encoder finish finding key frame!");
            if (!running) {
                return;
            }
            // Key frame found: stop the processor
            stop();
        }

        // Goes through the notifyEnded override below, which releases resources before reporting
        // the end.
        @Override
        public void onStopped(MediaSource source, boolean audio) {
            notifyEnded();
        }

        @Override
        public void onError(MediaSource source, boolean audio, Exception err) {
            notifyError(err);
        }

        @Override
        public int onFormatRequested(MediaSource source, boolean audio, MediaFormat format) {
            notifyFormatChanged(format);
            return 0;
        }

        @Override
        public void onFormatChanged(MediaSource source, boolean audio, MediaFormat format) {

        }

        // A buffer is handed on only when notifyBufferReady accepts it; samples that arrive after
        // stop, or that downstream refuses, are released here.
        @Override
        public void onSample(MediaSource source, boolean audio, MediaBuffer buffer) {
            if (!running) {
                buffer.release();
                return;
            }
            if (!notifyBufferReady(buffer)) {
                buffer.release();
            }
        }
    };

    /**
     * The handler thread starts at once, so stop and prepare messages can be queued before start;
     * a filter selector exists only when the format carries a filter.
     */
    public ImageProcessor(String name, VideoProcessFormat f,
                          TimelineIndex timeline, TimedItemList timedItems) {
        this.name = name;
        this.format = f;
        this.timeline = timeline;
        this.timedItems = timedItems;
        if (f.filter != null) {
            filterSelector = new FilterSelector(format.filter);
        }

        HandlerThread handlerThread = new HandlerThread("ImageProcessor");
        handlerThread.start();
        handler = new ProcessorHandler(handlerThread.getLooper());
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Accepts a Bitmap, a file path or a resource id; fails early when the source is missing or
     * decoding gives null.
     */
    private boolean prepareBitmap() {
        if (format == null) {
            return false;
        }
        VideoProcessFormat f = format;
        if (f.source == null) {
            return false;
        }
        if (f.source instanceof Bitmap) {
            bitmap = (Bitmap) f.source;
        } else if (f.source instanceof String) {
            bitmap = BitmapFactory.decodeFile((String) f.source);
        } else if (f.source instanceof Integer) {
            bitmap = BitmapFactory.decodeResource(MediaInitializer.getAppContext()
                    .getResources(), (int) f.source);
        }
        if (bitmap == null) {
            return false;
        }
        // Any earlier run is torn down first. The handler thread handles messages in order, so the
        // prepare below always runs after this stop has released the old encoder, eglInput and edit
        // surface.
        stop();
        // A negative range start is treated as zero.
        f.rangeStart = Math.max(f.rangeStart, 0);
        // prepared is reset inside the monitor before the message is sent, and the loop rechecks
        // it, so the handler's notifyAll cannot be missed; an interrupt ends the wait early.
        synchronized (this) {
            prepared = false;
            handler.sendEmptyMessage(0); // MSG_PREPARE
            try {
                while (!prepared) {
                    wait();
                }
            } catch (InterruptedException e) {
            }
        }
        // The handler nulls encoder when preparation fails, so this reports whether an encoder was
        // built.
        return encoder != null;
    }

    /**
     * Runs on the handler thread. Example: range -1 to -1 gives duration -0, replaced by
     * 2,000,000, and rangeEnd becomes 2,000,000; range 1,000,000 to 4,000,000 gives duration
     * 3,000,000 and rangeEnd min(3,000,000, 4,000,000).
     */
    private boolean prepareEncoder() {
        duration = format.rangeEnd - format.rangeStart;
        duration = duration <= 0 ? 2 * 1000000 : duration;
        format.rangeStart = Math.max(format.rangeStart, 0);
        format.rangeEnd = format.rangeEnd < 0 ? duration : Math.min(duration, format.rangeEnd);

        frameRate = format.frameRate;
        if (frameRate <= 0) { // Fall back to a default frame rate
            frameRate = 25;
        }

        encoder = new SurfaceEncoder(format.width, format.height, format.bitrate,
                frameRate, format.profile, format.level);

        // The encoder thread is created once and reused by later prepares.
        if (encoderThread == null) {
            encoderThread = new HandlerThread("VideoProcessorEnc");
            encoderThread.start();
        }
        encoder.setListener(listener, new Handler(encoderThread.getLooper()));

        try {
            if (!encoder.prepare()) {
                return false;
            }

            // The Muxer is made current on the handler thread, which is also the thread that draws
            // in MSG_RUN.
            eglInput = new Muxer(encoder.getSurface());
            eglInput.makeCurrent();

            // For 90 and 270 degree rotation the EditSurface's second size is given with width and
            // height swapped; the first size is the encoder's own.
            boolean swapDimens = format.rotation == 90 || format.rotation == 270;
            Size inputSize = encoder.getSize();
            editSurface = new EditSurface(
                    inputSize.getWidth(), inputSize.getHeight(),
                    swapDimens ? format.height : format.width,
                    swapDimens ? format.width : format.height);
            editSurface.setDecorations(timeline);
            editSurface.setBackgroundItems(timedItems);
            editSurface.setEffect(filterSelector);
            editSurface.setScaleMode(format.scaleType);
            editSurface.setRotation(format.rotation);
            editSurface.setCrop(format.crop, format.relativeCrop);
            // MSG_RUN draws the bitmap into this input surface with a software canvas.
            surface = editSurface.getInputSurface();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The encoder is stopped and waited for before the GL wrapper and edit surface feeding it are
     * released.
     */
    private void releaseResources() {
        if (encoder != null) {
            encoder.stopAndWait();
        }

        if (eglInput != null) {
            eglInput.release();
            eglInput = null;
        }

        if (editSurface != null) {
            editSurface.release();
            editSurface = null;
        }
    }

    /**
     * MSG_RUN is sent with arg1 0, which the handler reads as not at end of stream.
     */
    @Override
    public boolean start() {
        if (prepareBitmap()) {
            if (encoder != null) {
                encoder.start();
                handler.obtainMessage(1, 0, 0).sendToTarget(); // MSG_RUN
            }
            running = true;
            return true;
        }
        return false;
    }

    /**
     * running is cleared first so the listener drops samples. Because messages are handled in
     * order, a stop posted during the run loop waits until that loop ends.
     */
    @Override
    public void stop() {
        running = false;
        handler.sendEmptyMessage(2); // MSG_STOP
        synchronized (this) {
            try {
                while (!stopped) { // Wait stopped completed
                    wait();
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * quitSafely lets messages already due run before each looper ends.
     */
    @Override
    public void release() {
        super.release();
        handler.getLooper().quitSafely();
        if (encoderThread != null) {
            encoderThread.quitSafely();
        }
    }

    /**
     * Releasing resources first means the end is reported only after the encoder and surfaces are
     * gone.
     */
    @Override
    protected boolean notifyEnded() {
        stop();
        return super.notifyEnded();
    }

    /**
     * Example after seekTo(5,000,000): t=0 returns 5,000,000 and sets lastTimeUs to 0; t=40,000
     * adds 40,000, returning 5,040,000. A t below lastTimeUs leaves the offset unchanged.
     */
    private synchronized long adjustTime(long t) {
        if (t >= lastTimeUs) {
            if (lastTimeUs >= 0) {
                timeOffset += (t - lastTimeUs);
            }
            lastTimeUs = t;
        }
        return timeOffset;
    }

    @Override
    public synchronized void seekTo(long us) {
        // The time base can only be moved while no frames are being produced.
        if (running) { // Ignore seeks while running
            return;
        }
        timeOffset = us;
        lastTimeUs = -1;
    }

    @Override
    protected boolean isAudio() {
        return false;
    }

    /**
     * T is the image source type; prepareBitmap handles Bitmap, String file path and Integer
     * resource id. rangeStart and rangeEnd are in microseconds.
     */
    public static class VideoProcessFormat<T> {
        public int width;
        public int height;
        public int bitrate;
        public int frameRate;
        public int profile;
        public int level;
        public long rangeStart;
        public long rangeEnd;
        public ScaleTypeUtils.ScaleType scaleType;
        public int rotation;
        public RectF crop;
        public boolean relativeCrop = false;
        public FilterConfig filter;
        public List<SpeedConfig> speeds;
        public T source;

        public VideoProcessFormat(int width, int height, int bitrate, int rate, int profile, int level,
                                  long rangeStart, long rangeEnd, ScaleTypeUtils.ScaleType scaleType) {
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.frameRate = rate;
            this.profile = profile;
            this.level = level;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.scaleType = scaleType;
        }

        @Override
        public String toString() {
            return "VideoProcessFormat:"
                    + hashCode()
                    + " <"
                    + "width:" + width
                    + " height:" + height
                    + " bitrate:" + bitrate
                    + " frameRate:" + frameRate
                    + " profile:" + profile
                    + " level:" + level
                    + " range:" + rangeStart + "~" + rangeEnd
                    + " scaleType:" + scaleType
                    + " crop:" + crop
                    + " speeds:" + speeds
                    + ">";
        }
    }

    /**
     * Prepare, run and stop all execute on this one looper thread, so they never overlap.
     */
    private class ProcessorHandler extends Handler {
        ProcessorHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0: { // MSG_PREPARE
                    if (prepareEncoder()) { // encoder ready, allow a later stop to release it
                        stopped = false;
                    } else {
                        // A null encoder signals failure to prepareBitmap; stopped is left as it
                        // was, so a later stop may return at once without releasing anything.
                        encoder = null;
                    }
                    synchronized (ImageProcessor.this) { // Notify prepared
                        prepared = true;
                        ImageProcessor.this.notifyAll();
                    }
                    break;
                }

                // Example at 25 fps: st is 40,000 µs; with duration 2,000,000 frames are drawn at
                // t = 0 through 2,000,000, 51 in all, and the loop breaks when t reaches
                // 2,040,000.
                case 1: { // MSG_RUN
                    int f = message.arg1;
                    boolean eof = f == 1;
                    long t = 0;
                    long st = 1000000 / frameRate;
                    // The bitmap is stretched to the full format size; the EditSurface then
                    // applies its own scale mode, rotation and crop.
                    Rect rect = new Rect(0, 0, format.width, format.height);
                    while (!eof) {
                        long pts = adjustTime(t);
                        try {
                            if (editSurface != null && eglInput != null) {
                                Canvas c = surface.lockCanvas(null);
                                c.drawColor(Color.BLACK); // the background color of bitmap play in video
                                c.drawBitmap(bitmap, null, rect, null);
                                surface.unlockCanvasAndPost(c);

                                editSurface.setSourceTime(-1L);
                                editSurface.drawImage(pts);

                                // The eglInput takes nanoseconds, while pts is in microseconds.
                                eglInput.setPresentationTime(pts * 1000);
                                eglInput.swapBuffers(); // Draw frame into output surface
                                encoder.notifyInputQueued();

                                t += st;
                                if (t > duration) {
                                    break;
                                }
                            } else {
                                // The loop also ends if the edit surface or GL wrapper is missing.
                                break;
                            }
                        } catch (Exception err) {
                            // An error is reported and the loop ends; shouldSendEosOnStop below is
                            // still called.
                            notifyError(err);
                            break;
                        }
                    }
                    // Called once however the loop ended, before the handler takes the next
                    // message.
                    encoder.shouldSendEosOnStop();
                    break;
                }

                // The stopped guard turns repeated stops into no-ops until a later successful
                // prepare clears it.
                case 2: { // MSG_STOP
                    if (stopped) {
                        return;
                    }
                    releaseResources();
                    synchronized (ImageProcessor.this) {
                        stopped = true;
                        ImageProcessor.this.notifyAll();
                    }
                    break;
                }
            }
        }
    }
}
