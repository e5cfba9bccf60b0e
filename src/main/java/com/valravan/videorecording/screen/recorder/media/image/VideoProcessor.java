/*
 * Cuts a video file to the range from startUs to endUs and delivers the video track in one of
 * three ways: copying compressed samples through an extractor, re-encoding every frame, or
 * re-encoding only up to the next sync frame and then copying the rest. In re-encode mode, decoded
 * frames go to an EditSurface, which applies scale, rotation, crop, overlays and filter, then
 * through the EGL surface into a SurfaceEncoder. Setup, frame drawing and release all run as
 * messages on one handler thread; start() and stop() block on this object's monitor until that
 * thread answers. Both the copy path and the re-encode path pass timestamps through
 * adjustTimestamp, so output time keeps running on across the hand-over.
 */
package com.valravan.videorecording.screen.recorder.media.image;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.valravan.videorecording.screen.recorder.media.codec.avc.SeqParamSet;
import com.valravan.videorecording.screen.recorder.media.decoder.video.VideoDecoder;
import com.valravan.videorecording.screen.recorder.media.gles.Muxer;
import com.valravan.videorecording.screen.recorder.media.decoder.MediaDecoder;
import com.valravan.videorecording.screen.recorder.media.encoding.SurfaceEncoder;
import com.valravan.videorecording.screen.recorder.media.encoding.timeline.TimedItemList;
import com.valravan.videorecording.screen.recorder.media.filter.FilterSelector;
import com.valravan.videorecording.screen.recorder.media.filter.config.FilterConfig;
import com.valravan.videorecording.screen.recorder.media.muxer.MediaSource;
import com.valravan.videorecording.screen.recorder.media.report.ErrorReporter;
import com.valravan.videorecording.screen.recorder.media.pipeline.BaseProcessor;
import com.valravan.videorecording.screen.recorder.media.pipeline.MediaExtractorWrapper;
import com.valravan.videorecording.screen.recorder.media.speed.SpeedConfig;
import com.valravan.videorecording.screen.recorder.media.speed.SpeedHelper;
import com.valravan.videorecording.screen.recorder.media.timeline.TimelineIndex;
import com.valravan.videorecording.screen.recorder.media.util.CodecProfileUtil;
import com.valravan.videorecording.screen.recorder.media.util.MediaBuffer;
import com.valravan.videorecording.screen.recorder.media.util.MediaFormatUtils;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;
import com.valravan.videorecording.screen.recorder.media.util.ScaleTypeUtils;
import com.valravan.videorecording.screen.recorder.media.util.Size;
import com.valravan.videorecording.screen.recorder.media.util.VideoFormatBuilder;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Results, format, start, end and errors are reported through the BaseProcessor notify methods;
 * callers use start(), stop(), seekTo() and release().
 */
public class VideoProcessor extends BaseProcessor {
    private String path;
    private VideoProcessFormat config;
    private ProcessHandler handler;
    private FilterSelector filterSelector;
    private TimelineIndex timeline;
    private TimedItemList timedItems;
    private VideoDecoder decoder;
    private SurfaceEncoder encoder;
    private Muxer eglInput;
    private SpeedHelper timeMapper;
    /**
     * Drops frames in sped-up sections so the output does not go over the configured frame rate.
     */
    private FrameRateLimiter speedController;

    /**
     * prepared and stopped form a handshake with the handler thread, using wait/notifyAll on this
     * object; stopped starts false so the first stop() still gets its release message answered.
     */
    private boolean prepared = false;
    private boolean running = false;
    private boolean stopped = false;
    private EditSurface editor;
    /**
     * Pixels of the frame flagged as last, read back for getCurrentFrame.
     */
    private ByteBuffer pixelBuffer;
    private HandlerThread encoderThread;

    /**
     * Encoder flag values taken from the source SPS, or -1 when it could not be parsed.
     */
    private int mSrcProfile, mSrcLevel;
    private String mimeType;
    private int width, height;
    private SeqParamSet mSrcSps;
    /**
     * timeOffset is the next output timestamp; lastInputTime of -1 means no input has been mapped
     * since the last seek.
     */
    private long timeOffset = 0;
    private long lastInputTime = -1;

    private MediaDecoder.Callback decoderCallback = new MediaDecoder.Callback() {
        // Set once a frame ends the decoded part (a sync frame while the extractor waits to copy
        // the rest, or end of stream); onEos reads it to avoid sending a second last-frame
        // message.
        boolean keyFrameFound = false;

        @Override
        public void onInputFormatReceived(MediaDecoder decoder, boolean audio, MediaFormat format) {
        }

        @Override
        public void onOutputFormatChanged(MediaDecoder decoder, boolean audio, MediaFormat format) {
        }

        @Override
        public void onStarted(MediaDecoder decoder, boolean audio) {
            notifyStarted();
        }

        @Override
        public void onBuffer(MediaDecoder decoder, boolean audio, MediaBuffer buffer) {
            // Uses the same monitor as prepare, stop, seekTo and adjustTimestamp.
            synchronized (VideoProcessor.this) {
                if (!running) {
                    // Not started or already stopped.
                    buffer.release(false);
                    return;
                }
                // Because && binds tighter than ||, a frame is kept when input has ended or when
                // it is at or after startUs; with an extractor present, a frame exactly at startUs
                // is dropped as well. Example: with startUs 2,000,000, a frame at 1,966,000 is
                // released, and one at 2,000,000 is kept only when there is no extractor.
                if (decoder.getInputEnded()
                        || buffer.timestampUs >= config.startUs
                        && (extractor == null || buffer.timestampUs != config.startUs)) {
                    // When the extractor copies the rest, decoding stops at the first key frame.
                    if (extractor != null && (buffer.bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                            || (buffer.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // Pausing stops further output; this buffer is still posted with arg1 = 1,
                        // so the handler marks the encoder to send end of stream after drawing it.
                        keyFrameFound = true;
                        decoder.pause();
                    }
                } else {
                    buffer.release(false);
                    return;
                }
            }

            // Posted outside the lock; the handler thread does the drawing, so GL work stays on
            // the thread whose context is current.
            handler.obtainMessage(ProcessHandler.MSG_EDIT_FRAME, keyFrameFound ? 1 : 0, 0, buffer).sendToTarget();
        }

        @Override
        public void onEos(MediaDecoder decoder, boolean audio) {
            // If onBuffer already posted the last frame, do nothing; otherwise a null-buffer
            // last-frame message still makes the encoder send end of stream.
            if (keyFrameFound)
                return;

            MediaLog.logInfo("vpsr", "2 found key frame!");
            decoder.pause();
            handler.obtainMessage(ProcessHandler.MSG_EDIT_FRAME, 1, 0, null).sendToTarget();
        }

        @Override
        public void onStopped(MediaDecoder decoder, boolean audio) {
        }

        @Override
        public void onError(MediaDecoder decoder, boolean audio, Exception e) {
            notifyError(e);
        }
    };

    private MediaSource.MediaSourceListener encoderCallback = new MediaSource.MediaSourceListener() {
        @Override
        public void onStarted(MediaSource encoder, boolean audio) {
        }

        @Override
        public void onFormatChanged(MediaSource encoder, boolean audio, MediaFormat encodeFormat) {
        }

        @Override
        public int onFormatRequested(MediaSource encoder, boolean audio, MediaFormat encodeFormat) {
            // Forwards the encoder's chosen format as this processor's output format.
            notifyFormatChanged(encodeFormat);
            return 0;
        }

        @Override
        public void onSample(MediaSource encoder, boolean audio, MediaBuffer data) {
            // After stop(), samples are released here instead of being passed on.
            if (!running) {
                data.release();
                return;
            }

            // A false return means nobody took the sample, so it is released here.
            if (!notifyBufferReady(data))
                data.release();
        }

        @Override
        public void onStopped(MediaSource encoder, boolean audio) {
            // With an extractor, the copied tail ends later, and the extractor's onEnded reports
            // the end instead.
            if (extractor == null)
                notifyEnded();
        }

        @Override
        public void onReady(MediaSource encoder, boolean audio) {
            // Called once the encoder has drained the frames drawn so far.
            MediaLog.logInfo("vpsr", "encoder finish finding key frame!");
            if (!running)
                return;

            // Full re-encode mode is finished at this point. In hybrid mode the encoder is paused
            // and the extractor, already positioned at the next sync frame, copies the rest.
            if (extractor == null)
                stop();
            else {
                encoder.pause();
                extractor.start();
            }
        }

        @Override
        public void onError(MediaSource encoder, boolean audio, Exception e) {
            notifyError(e);
        }
    };

    private MediaExtractorWrapper.ExtractorListener extractorCallback = new MediaExtractorWrapper.ExtractorListener() {
        @Override
        public void onStarted(MediaExtractorWrapper extractor, boolean audio) {
            // Notify format
            if (decoder == null) {
                notifyStarted();
                notifyFormatChanged(sourceFormat);
            }
        }

        @Override
        public void onEnded(MediaExtractorWrapper extractor, boolean audio) {
            notifyEnded();
        }

        @Override
        public void onSampleReady(MediaExtractorWrapper extractor, boolean audio, MediaBuffer buffer) {
            // Copied samples get the same speed mapping and output offset as re-encoded frames, so
            // they follow on from the last encoded timestamp.
            long timestamp = timeMapper.advance(buffer.timestampUs);
            timestamp = adjustTimestamp(timestamp);
            buffer.timestampUs = timestamp;
            buffer.bufferInfo.presentationTimeUs = buffer.timestampUs;
            if (!notifyBufferReady(buffer))
                buffer.release();
        }
    };
    private MediaFormat sourceFormat;
    private MediaExtractorWrapper extractor;

    /**
     * Starts the handler thread at once; a filter selector exists only when an overlay config is
     * given.
     */
    public VideoProcessor(String path, VideoProcessFormat format, TimelineIndex overlay, TimedItemList overlays) {
        this.path = path;
        this.config = format;
        this.timeline = overlay;
        this.timedItems = overlays;
        if (config.overlay != null)
            this.filterSelector = new FilterSelector(config.overlay);

        HandlerThread thread = new HandlerThread("VideoProcessor");
        thread.start();
        handler = new ProcessHandler(thread.getLooper());
    }

    /**
     * Stops any earlier pipeline, then blocks until the handler thread has run setupPipeline.
     * Returns true for either a full decoder and encoder pair or an extractor.
     */
    private boolean prepare() {
        if (TextUtils.isEmpty(path) || !new File(path).exists())
            return false;
        if (config == null)
            return false;

        stop();

        // Clamps a negative start to zero.
        config.startUs = Math.max(config.startUs, 0);
        synchronized (this) {
            prepared = false;
        }
        handler.sendEmptyMessage(ProcessHandler.MSG_PREPARE);
        synchronized (this) {
            try {
                while (!prepared)
                    wait();
            } catch (InterruptedException ignored) {
            }
        }
        // Read as (decoder && encoder) || extractor.
        return decoder != null && encoder != null || extractor != null;
    }

    /**
     * Runs on the handler thread. It opens the source with an extractor, decides between copying,
     * hybrid and full re-encoding, and builds the needed parts; it returns false only when nothing
     * usable could be built.
     */
    private boolean setupPipeline() {
        // Decoding stops here; in hybrid mode it is lowered to the next sync frame.
        long decoderEndUs = config.endUs;

        decoder = null;
        encoder = null;
        extractor = new MediaExtractorWrapper(path, false);
        sourceFormat = extractor.prepare();
        if (sourceFormat == null) {
            extractor.stop();
            extractor = null;
            return false;
        }
        timeMapper = new SpeedHelper(config.speeds);
        speedController = new FrameRateLimiter(config.frameRate);

        width = sourceFormat.getInteger(MediaFormat.KEY_WIDTH);
        height = sourceFormat.getInteger(MediaFormat.KEY_HEIGHT);
        mimeType = sourceFormat.getString(MediaFormat.KEY_MIME);
        // Without an SPS, profile and level become -1, which needsProcessing treats as needing a
        // re-encode.
        mSrcSps = VideoFormatBuilder.parseAvcConfig(sourceFormat);
        if (mSrcSps != null) {
            mSrcProfile = CodecProfileUtil.profileToFlag(mSrcSps.profileIdc);
            mSrcLevel = CodecProfileUtil.levelToFlag(mSrcSps.levelIdc);
        } else {
            mSrcProfile = -1;
            mSrcLevel = -1;
        }
        MediaLog.logInfo("vpsr", "mSrcProfile:" + mSrcProfile + " mSrcLevel:" + mSrcLevel);
        MediaLog.logInfo("vpsr", "mSrcSPS:" + mSrcSps);

        // A negative endUs means the end of the source. Example: endUs -1 with duration 10,000,000
        // gives 10,000,000, and endUs 12,000,000 is clamped to 10,000,000.
        long durationUs = MediaFormatUtils.getLongOrDefault(sourceFormat, MediaFormat.KEY_DURATION, 0L);
        config.startUs = Math.max(config.startUs, 0);
        config.endUs = config.endUs >= 0 ? Math.min(durationUs, config.endUs) : durationUs;

        boolean needProcess = needsProcessing();
        MediaLog.logInfo("vpsr", "This video need" + (needProcess ? " " : " not ") + "process");
        // Copying is possible; the checks below decide whether the start point allows pure
        // copying.
        if (!needsProcessing()) {

            extractor.setListener(extractorCallback);

            final long preferredStart = config.startUs;
            // Example: a request at 3,000,000 with a sync frame at 2,700,000 differs by 300,000,
            // so the start moves to 2,700,000 and samples are copied; a sync frame at 2,000,000 is
            // 1,000,000 away and needs a precise seek.
            long actualStart = extractor.seekTo(preferredStart, config.endUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

            // A sync frame within 500 ms of the requested start is accepted as the new start.
            if (Math.abs(actualStart - preferredStart) <= 500000) {
                config.startUs = actualStart;
                return true;
            }

            MediaLog.logInfo("vpsr", "need precise seek");
            // Re-encode from the requested start up to the next sync frame;
            // the extractor copies the rest from there.
            decoderEndUs = extractor.seekTo(preferredStart, config.endUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
            // If no sync frame follows the start, the whole range is re-encoded. If the next one
            // is at or past the end, the decoder covers the full range and the extractor is kept.
            if (decoderEndUs <= preferredStart || decoderEndUs >= config.endUs) {
                // No sync frame inside the range.
                if (decoderEndUs <= preferredStart)
                    needProcess = true;
                decoderEndUs = config.endUs;
            }
        }

        // Full re-encode: the extractor is dropped, so the encoder's onReady and onStopped take
        // the no-extractor branches.
        if (needProcess) {
            extractor.setListener(null);
            extractor.stop();
            extractor = null;
        }

        encoder = new SurfaceEncoder(config.width, config.height, config.bitrate, config.frameRate, config.profile, config.level);
        if (encoderThread == null) {
            encoderThread = new HandlerThread("VideoProcessorEnc");
            encoderThread.start();
        }
        // Encoder callbacks run on their own thread, created once and reused on later prepares.
        encoder.setListener(encoderCallback, new Handler(encoderThread.getLooper()));
        try {
            if (encoder.prepare()) {
                // The context is made current on the handler thread, and processFrame draws on
                // that same thread.
                eglInput = new Muxer(encoder.getSurface());
                eglInput.makeCurrent();

                decoder = new VideoDecoder();
                decoder.prepare(path);

                // For 90 or 270 degrees the source sizes are swapped; for example, 1920x1080 with
                // rotation 90 is given to the editor as 1080x1920.
                int rotation = MediaFormatUtils.getIntOrDefault(sourceFormat, MediaFormat.KEY_ROTATION, 0);
                boolean swapDimens = rotation == 90 || rotation == 270;

                Size encodeSize = encoder.getSize();
                editor = new EditSurface(encodeSize.getWidth(), encodeSize.getHeight(), swapDimens ? height : width, swapDimens ? width : height);
                editor.setDecorations(timeline);
                editor.setBackgroundItems(timedItems);
                editor.setEffect(filterSelector);

                editor.setScaleMode(config.scaleType);
                editor.setRotation(config.rotation);
                editor.setCrop(config.crop, config.relativeCrop);

                // The decoder renders into the editor's surface. The editor draws onto the
                // encoder's input surface through the eglInput's current context.
                decoder.setSurface(editor.getInputSurface());
                decoder.setCallback(decoderCallback);
                if (decoder.configure()) {
                    // Limits decoding to the range from startUs to decoderEndUs.
                    decoder.seek(config.startUs, decoderEndUs);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when the encoder or decoder setup failed; parts already built are torn down.
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
        if (encoder != null) {
            encoder.stopAndWait();
            encoder = null;
        }

        // If copying was possible, fall back to pure copying from the sync frame closest to the
        // start.
        if (extractor != null) {
            // Seek again.
            config.startUs = extractor.seekTo(config.startUs, config.endUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            return true;
        }

        return false;
    }

    /**
     * Runs on the handler thread through MSG_RELEASE; setupPipeline reassigns the decoder, encoder
     * and extractor fields on the next prepare.
     */
    private void releaseResources() {
        if (decoder != null)
            decoder.release();
        if (encoder != null)
            encoder.stopAndWait();
        if (extractor != null)
            extractor.stop();
        if (eglInput != null) {
            eglInput.release();
            eglInput = null;
        }
        if (editor != null) {
            editor.release();
            editor = null;
        }
    }

    /**
     * In hybrid mode only the encoder and decoder start here; the extractor starts from the
     * encoder's onReady.
     */
    @Override
    public boolean start() {
        if (prepare()) {
            if (encoder != null && decoder != null) {
                encoder.start();
                decoder.start();
            } else
                extractor.start();
            // Callbacks check running and drop buffers while it is false.
            running = true;
            return true;
        }

        return false;
    }

    /**
     * Clears running first so callbacks stop forwarding, then blocks until the handler thread has
     * released resources.
     */
    @Override
    public void stop() {
        running = false;
        handler.sendEmptyMessage(ProcessHandler.MSG_RELEASE);

        synchronized (this) {
            try {
                while (!stopped)
                    wait();
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Override
    public void release() {
        // quitSafely lets messages already queued run before the loopers stop.
        super.release();
        handler.getLooper().quitSafely();
        if (encoderThread != null) {
            encoderThread.quitSafely();
        }
    }

    @Override
    protected boolean isAudio() {
        return false;
    }

    public VideoProcessFormat getConfig() {
        return config;
    }

    // Callbacks
    @Override
    protected boolean notifyEnded() {
        // Tears the pipeline down before reporting the end.
        stop();
        return super.notifyEnded();
    }
    // End callbacks

    private boolean needsProcessing() {
        // Output window used for the overlay checks. Example: timeOffset 5,000,000, start
        // 1,000,000 and end 4,000,000 give the window (5,000,000, 8,000,000).
        Pair<Long, Long> timeRange = new Pair<>(timeOffset, timeOffset + config.endUs - config.startUs);
        boolean needSpeedAdjust = timeMapper.isSignificantlySped(config.startUs, config.endUs);
        boolean spsEquals = mSrcSps != null && mSrcSps.equals(config.sps);

        MediaLog.logInfo("vpsr", "needToProcess:" +
                "<" + width + ", " + config.width + ">, " +
                "<" + height + " " + config.height + ">, " +
                "<" + mimeType + ">, " +
                "<" + mSrcProfile + " " + config.profile + ">, " +
                "<" + mSrcLevel + " " + config.level + ">, " +
                "<" + config.rotation + ">, " +
                "<need rebuild fr:" + needSpeedAdjust + ">" +
                "<sps equals:"+ spsEquals+">");

        return width != config.width
                || height != config.height
                // Only AVC video is copied as is
                || !TextUtils.equals(mimeType, "video/avc")
                // An unknown source profile is always processed.
                || mSrcProfile == -1
                || mSrcProfile != config.profile
                || !CodecProfileUtil.isCompatible(mSrcLevel, config.level)
                // If rotation is necessary, video must be processed
                || config.rotation != 0
                // Also process video with given crop range.
                || (config.crop != null && config.crop.width() > 0 && config.crop.height() > 0)
                // If overlay is used, we need to re-encode the video
                || (timeline != null && timeline.overlaps(timeRange))
                || (timedItems != null && timedItems.containsRange(timeRange))
                || needSpeedAdjust
                // If filter is used, we need to re-encode the video
                || (filterSelector != null && filterSelector.isEnabled())
                || !spsEquals;
    }

    /**
     * Turns input times into continuous output times. The offset grows by the gap between
     * successive non-decreasing inputs, and an input that goes backwards returns the current
     * offset unchanged. Example: after seekTo(0), inputs 100, 133 and 166 give 0, 33 and 66; a
     * later 120 gives 66.
     */
    private synchronized long adjustTimestamp(long timestamp) {
        if (timestamp >= lastInputTime) {
            if (lastInputTime >= 0) {
                timeOffset += timestamp - lastInputTime;
            }
            lastInputTime = timestamp;
        }
        return timeOffset;
    }

    @Override
    public synchronized void seekTo(long time) {
        if (running)
            return;
        timeOffset = time;
        lastInputTime = -1;
    }

    /**
     * Runs on the handler thread. It returns false only when drawing throws, which tells the
     * handler not to request end of stream.
     */
    private boolean processFrame(MediaBuffer buffer) {
        // Empty buffers are released without rendering.
        if (buffer.bufferInfo.size <= 0) {
            buffer.release(false);
            return true;
        }

        boolean lastFrame = (buffer.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        long targetPts = timeMapper.advance(buffer.timestampUs);
        // In sections faster than 1x, frames over the frame-rate limit are dropped, except the
        // last frame.
        if (timeMapper.getSpeedAt(buffer.timestampUs) > 1.0f) {
            if (speedController.isOverFpsLimit(targetPts) && !lastFrame) {
                buffer.release(false);
                return true;
            }
        }
        speedController.recordFrame(targetPts);

        targetPts = adjustTimestamp(targetPts);

        // Rendering the buffer to the editor's input surface produces the image that awaitNewImage
        // waits for.
        buffer.release(true);
        try {
            if (editor != null && eglInput != null) {
                editor.awaitNewImage();
                editor.drawImage(targetPts);
                if (lastFrame)
                    pixelBuffer = editor.readPixels();
                // targetPts is in microseconds and the presentation time is in nanoseconds.
                eglInput.setPresentationTime(targetPts * 1000);
                eglInput.swapBuffers();
                encoder.notifyInputQueued();
            }
            return true;
        } catch (Exception e) {
            ErrorReporter.report("edit error", e);
            notifyError(e);
            return false;
        }
    }

    /**
     * Returns null until a last frame has been read back; the bitmap uses the encoder's output
     * size.
     */
    public Bitmap getCurrentFrame() {
        Bitmap bitmap = null;
        if (encoder != null && pixelBuffer != null && pixelBuffer.remaining() > 0) {
            bitmap = Bitmap.createBitmap(encoder.getSize().getWidth(),
                    encoder.getSize().getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(pixelBuffer);
        }

        return bitmap;
    }

    /**
     * Keeps setup, drawing and release in order on one thread, so the GL context made current in
     * setup is the one drawing uses.
     */
    private class ProcessHandler extends Handler {
        public static final int MSG_PREPARE = 0;
        public static final int MSG_EDIT_FRAME = 1;
        public static final int MSG_RELEASE = 2;

        ProcessHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PREPARE:
                    // stopped is cleared only on a successful setup, so after a failed setup the
                    // next release message returns early.
                    if (setupPipeline())
                        stopped = false;
                    synchronized (VideoProcessor.this) {
                        prepared = true;
                        VideoProcessor.this.notifyAll();
                    }
                    break;
                case MSG_EDIT_FRAME:
                    boolean lastFrame = msg.arg1 == 1;
                    if (lastFrame) {
                        // A null buffer comes from onEos. End of stream is requested unless
                        // drawing the last frame failed.
                        if (msg.obj == null || processFrame((MediaBuffer) msg.obj)) {
                            encoder.shouldSendEosOnStop();
                        }
                    } else {
                        processFrame((MediaBuffer) msg.obj);
                    }
                    break;
                case MSG_RELEASE:
                    // Repeated release messages do nothing until the next successful setup.
                    if (stopped)
                        return;
                    releaseResources();
                    synchronized (VideoProcessor.this) {
                        stopped = true;
                        VideoProcessor.this.notifyAll();
                    }
                    break;
            }
        }
    }

    /**
     * Target output settings. Setup changes startUs and endUs in place: clamping them, and moving
     * the start to a sync frame when copying.
     */
    public static class VideoProcessFormat {
        // for target resolution;
        public int width;
        public int height;
        public int bitrate;
        public int frameRate;
        public int profile;
        public int level;

        public long startUs;
        /**
         * A negative value means up to the end of the source.
         */
        public long endUs;

        public ScaleTypeUtils.ScaleType scaleType;
        public boolean relativeCrop = false;
        public int rotation;
        public RectF crop;

        public FilterConfig overlay;
        public List<SpeedConfig> speeds;
        /**
         * The target SPS; it must equal the source SPS for copying.
         */
        public SeqParamSet sps;

        public VideoProcessFormat(int width,
                                  int height,
                                  int bitrate,
                                  int frameRate,
                                  int profile,
                                  int level,
                                  long startUs,
                                  long endUs,
                                  ScaleTypeUtils.ScaleType scaleType,
                                  SeqParamSet sps) {
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.frameRate = frameRate;

            this.profile = profile;
            this.level = level;

            this.startUs = startUs;
            this.endUs = endUs;

            this.scaleType = scaleType;
            this.sps = sps;
        }

        @Override
        public String toString() {
            // hashCode tells apart instances in the logs.
            return "VideoProcessFormat:" + hashCode() + " " +
                    "<width:" + width + " " +
                    "height:" + height + " " +
                    "bitrate:" + bitrate + " " +
                    "frameRate:" + frameRate + " " +
                    "profile:" + profile + " " +
                    "level:" + level + " " +
                    "range:" + startUs + "~" + endUs + " " +
                    "scaleType:" + scaleType + " " +
                    "crop:" + crop + " " +
                    "speeds:" + speeds + " " +
                    "sps:" + sps + ">";
        }
    }
}
