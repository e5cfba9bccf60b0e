/*
 * Decodes one extractor track through a MediaCodec on its own worker thread and passes each
 * decoded output buffer to a Callback, either directly on that thread or posted to a Handler.
 * Callers run prepare to pick a track through the subclass, then configure to build the codec,
 * then start; the run loop waits while paused, applies any pending flush and seek, drains output,
 * then feeds input until a stop is requested. A seek sets a start position and an optional end
 * time: output before the start is dropped and input past the end becomes end of stream. Delivered
 * buffers stay counted as pending until onBufferReleased hands them back to the codec, and release
 * waits for them and for the worker before freeing the codec and extractor.
 */
package com.valravan.videorecording.screen.recorder.media.decoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;

import com.valravan.videorecording.screen.recorder.media.report.ErrorReporter;
import com.valravan.videorecording.screen.recorder.media.util.MediaBuffer;
import com.valravan.videorecording.screen.recorder.media.util.MediaCodecWrapper;
import com.valravan.videorecording.screen.recorder.media.util.MediaFormatUtils;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;
import com.valravan.videorecording.screen.recorder.media.util.OnBufferReleasedListener;

import java.io.FileDescriptor;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
public abstract class MediaDecoder implements OnBufferReleasedListener, Runnable {

    /**
     * Monitor shared by caller threads and the worker: it guards the flags, pendingBuffers and
     * outputPool, and both the paused worker and release wait on it.
     */
    private final Object lock = new Object();
    private boolean started;
    private MediaCodecWrapper codec;
    private boolean seekAccurate = false;
    /**
     * Start of the wanted range in microseconds; output stamped earlier is dropped unless the
     * range is ending.
     */
    private long positionUs = 0;
    /**
     * End of the range in microseconds; any negative value means no end limit.
     */
    private long endTimeUs = -1;
    private boolean inputEos;
    private boolean outputEos;
    /**
     * Wrappers handed back through onBufferReleased, reused by emitBuffer instead of allocating
     * new ones.
     */
    private List<MediaBuffer> outputPool = new ArrayList<>();
    /**
     * Buffers given to the callback and not yet handed back; release and a codec flush wait until
     * this reaches zero.
     */
    private int pendingBuffers = 0;
    private MediaExtractor extractor;
    private MediaFormat trackFormat;
    private Exception error = null;
    private boolean roundToMillis = false;
    private volatile boolean paused;
    private volatile boolean stopRequested;
    /**
     * When false, drainOutput and feedInput run once per loop pass instead of repeating while they
     * make progress.
     */
    private volatile boolean continueLoop = true;
    private volatile boolean releasing;
    /**
     * Timestamp of the last video sample queued inside the range, or -1; the output carrying this
     * timestamp is treated as end of stream.
     */
    private long eosTimeUs;
    private volatile boolean flushRequested = false;
    private volatile boolean workerActive = false;
    /**
     * True until the first loop pass finishes; a flush applied on that pass skips codec.flush.
     */
    private volatile boolean loopFirstPass = true;
    /**
     * Set once a queued sample reached positionUs; cleared by each applied flush.
     */
    private boolean reachedTarget = false;
    /**
     * Set for video when the range ends before any sample reached positionUs; it then disables
     * both the end-time cut and the dropping of early frames.
     */
    private boolean inputEnded = false;
    /**
     * Set by the first format report and not cleared in this class, so onOutputFormatChanged fires
     * once per object.
     */
    private boolean outputFormatChanged = false;
    /**
     * Output index held back while its format change is reported first; -1 when none is held.
     */
    private int savedIndex = -1;
    private Callback callback;
    private Handler handler = null;
    /**
     * Reused by every dequeue, so emitBuffer copies its fields into each MediaBuffer before the
     * next dequeue overwrites them.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private FlushListener flushListener;

    public interface FlushListener {
        void onFlush(MediaDecoder decoder, boolean audio);
    }

    public interface Callback {
        /**
         * 线程已经就绪
         */
        void onStarted(MediaDecoder decoder, boolean audio);

        /**
         * input 格式已就绪
         */
        void onInputFormatReceived(MediaDecoder decoder, boolean audio, MediaFormat format);

        /**
         * 输出buffer 已就绪
         */
        void onBuffer(MediaDecoder decoder, boolean audio, MediaBuffer buffer);

        /**
         * decoder 中发生异常
         */
        void onError(MediaDecoder decoder, boolean audio, Exception error);

        /**
         * decoder 线程已经停止
         */
        void onStopped(MediaDecoder decoder, boolean audio);

        /**
         * decoder outputformat 已改变
         */
        void onOutputFormatChanged(MediaDecoder decoder, boolean audio, MediaFormat format);

        /**
         * output eos
         */
        void onEos(MediaDecoder decoder, boolean audio);
    }

    /**
     * 是否取整到毫秒
     */
    public void setRoundToMillis(boolean roundToMillis) {
        this.roundToMillis = roundToMillis;
    }

    /**
     * seek and flush
     */
    public void seek(long position, long seekOffSet) {
        // The second argument becomes the end time of the range, with accurate seeking and a
        // forced flush.
        seekRange(position, seekOffSet, true, true);
    }

    /**
     * seek and flush
     */
    public void seekWithAccuracy(long position, long seekOffSet, boolean accurate) {
        seekRange(position, seekOffSet, accurate, true);
    }

    public void seekRange(long position, long endTimeUs, boolean accurate, boolean flush) {
        // Negative positions clamp to 0. A flush is forced once either end of stream has been
        // seen, since feedInput and drainOutput stay idle until a flush clears those flags.
        this.positionUs = Math.max(position, 0);
        this.endTimeUs = endTimeUs;
        this.seekAccurate = accurate;
        if (flush || outputEos || inputEos) {
            flush();
        }
    }

    public boolean prepare(String path) {
        // Failures are swallowed; the result only reflects whether trackFormat is set afterwards.
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            trackFormat = selectTrack(extractor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return trackFormat != null;
    }

    public boolean prepare(FileDescriptor fd) {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(fd);
            trackFormat = selectTrack(extractor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return trackFormat != null;
    }

    public boolean configure() {
        // An existing codec is torn down through release, which also frees the extractor and sets
        // stopRequested.
        if (codec != null) {
            release();
        }
        started = false;
        if (trackFormat != null) {
            // The input format is reported before the codec is created, so the callback sees it
            // even when creation fails.
            handleInputFormat(trackFormat);
            codec = createCodec(trackFormat);
            return codec != null;
        }
        return false;
    }

    public boolean reconfigure() {
        // Swaps in a new codec for the same track without touching the extractor, the flags or the
        // pending count.
        if (codec != null) {
            codec.release();
        }
        codec = createCodec(trackFormat);
        return codec != null;
    }

    public MediaFormat getTrackFormat() {
        return trackFormat;
    }

    public void start() {
        // Flags are reset under the lock before the worker exists, so it never inherits a stop or
        // pause from an earlier run.
        synchronized (lock) {
            started = true;
            inputEos = false;
            outputEos = false;
            stopRequested = false;
            paused = false;
            releasing = false;
            eosTimeUs = -1;
        }
        new Thread(this, "mDecoder").start();
    }

    public void stop() {
        synchronized (lock) {
            // Before start there is no worker to clean up, so resources are freed here. Once
            // started, the flag and notifyAll wake a paused worker, which leaves its loop and
            // releases itself.
            log("stop " + stopRequested);
            if (!started) {
                release();
            }
            if (stopRequested) return;
            stopRequested = true;
            lock.notifyAll();
        }
    }

    public void pause() {
        synchronized (lock) {
            // Ignored before start, after a stop, or when already paused. The worker then blocks
            // at the top of its next pass, and drain and feed return at once.
            if (!started || stopRequested) return;
            else if (paused) return;
            paused = true;
            lock.notifyAll();
        }
    }

    public boolean isPaused() {
        synchronized (lock) {
            return started && paused;
        }
    }

    public void resume() {
        synchronized (lock) {
            // drainOutput pauses the worker at output end of stream, so decoding continues only
            // after a resume, usually following a seek.
            if (!started || stopRequested) return;
            else if (!paused) return;
            if (paused) {
                paused = false;
            }
            lock.notifyAll();
        }
    }

    public void setContinueLoop(boolean continueLoop) {
        this.continueLoop = continueLoop;
    }

    public void flush() {
        // Only records the request, so repeated calls collapse into one. The worker applies it at
        // the start of its next pass, so the seek and codec flush run on that thread.
        synchronized (lock) {
            log("flush media decoder");
            if (stopRequested) return;
            flushRequested = true;
        }
    }

    public void release() {
        // Callable from the worker at the end of run or from any caller. Waits in 10 ms slices
        // until the worker has left its loop and every delivered buffer is back; an interrupt ends
        // the wait early.
        synchronized (lock) {
            if (!stopRequested) {
                stopRequested = true;
                lock.notifyAll();
            }
            releasing = true;
            //wait for all buffers back
            if (pendingBuffers > 0) {
                log("wait for all buffers back. count: " + pendingBuffers);
            }
            if (workerActive) {
                log("wait for breaking run work");
            }
            try {
                while (workerActive || pendingBuffers > 0) {
                    lock.wait(10);
                }
            } catch (InterruptedException e) {
            }
            if (codec != null) {
                try {
                    // A failing stop is only logged; the finally block still releases the codec.
                    codec.stop();
                } catch (Exception e) {
                    logError("failed stop MediaCodec", e);
                } finally {
                    log("release MediaCodec dec");
                    codec.release();
                    codec = null;
                }
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            // Pooled wrappers point at buffers of the freed codec, so the pool is emptied.
            outputPool.clear();
        }
    }


    public boolean getInputEnded() {
        return inputEnded;
    }

    @Override
    public void run() {
        notifyStarted();
        loopFirstPass = true;
        workerActive = true;
        // Each pass waits while paused, applies a pending flush, drains every ready output, then
        // feeds input. Both helpers return true only after progress, so with continueLoop set each
        // repeats until it stalls.
        while (!stopRequested) {
            synchronized (lock) {
                while (!stopRequested && paused) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt only ends this wait; with paused still set, drain and feed
                        // return at once and the next pass waits again.
                        break;
                    }
                }
            }

            handleFlushRequest();
            // handle output
            while (drainOutput() && continueLoop)
                ;
            // handle input
            while (feedInput() && continueLoop)
                ;
            loopFirstPass = false;
        }
        // Cleared before release so that release's wait for the worker does not block on this very
        // thread.
        workerActive = false;
        release();
        // An error stored by feedInput or drainOutput is reported instead of onStopped.
        if (error != null) {
            notifyError(error);
        } else {
            notifyStopped();
        }
    }

    private void handleFlushRequest() {
        boolean doFlush;
        synchronized (lock) {
            // The request is consumed under the lock; one arriving after this point is applied on
            // the next pass.
            doFlush = !stopRequested && flushRequested;
            if (doFlush) {
                flushRequested = false;
            }
        }
        if (doFlush) {
            // The listener runs on the worker thread, before the extractor seek and codec flush.
            if (flushListener != null) {
                flushListener.onFlush(this, isAudio());
            }
            boolean seeked = false;
            //seek position
            if (extractor != null && positionUs != extractor.getSampleTime()) {
                seekExtractor();
                seeked = true;

                // With an inexact seek, the range starts at the sync sample actually reached. For
                // example, asking for 5,200,000 µs, landing on 6,000,000 µs, with an end of
                // 5,500,000 makes both positionUs and endTimeUs 6,000,000.
                if (!seekAccurate) {
                    positionUs = extractor.getSampleTime();
                    if (endTimeUs >= 0 && positionUs > endTimeUs) {
                        endTimeUs = positionUs;
                    }
                }
            }
            if (codec != null) {
                // The codec is flushed only after data has passed through it: never on the first
                // pass, and otherwise only after an end of stream or a real seek.
                if (!loopFirstPass && (inputEos || outputEos || seeked)) {
                    synchronized (lock) {
                        if (pendingBuffers > 0) {
                            log("wait for all buffers back. count: " + pendingBuffers);
                        }
                        try {
                            // Delivered buffers must come back first, since a codec flush
                            // invalidates the indices consumers still hold; a stop ends the wait.
                            while (!stopRequested && pendingBuffers > 0) {
                                lock.wait(10);
                            }
                        } catch (InterruptedException e) {

                        }
                    }
                    log("flush MediaCodec");
                    try {
                        codec.flush();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Per-range state is reset so the next range is fed and drained from scratch.
            reachedTarget = false;
            inputEnded = false;
            inputEos = false;
            outputEos = false;
            eosTimeUs = -1L;
        }
    }

    private void seekExtractor() {
        // Accurate seeks start at the previous sync sample so decoding can run up to positionUs;
        // emitBuffer drops the frames before it.
        if (seekAccurate) {
            extractor.seekTo(positionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            if (isAudio()) {
                // do nothing
            } else {
                // For video, each further mode is tried only while the reached sample still lies
                // after positionUs; audio keeps the previous-sync result.
                if (extractor.getSampleTime() > positionUs) {
                    extractor.seekTo(positionUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
                }
                if (extractor.getSampleTime() > positionUs) {
                    extractor.seekTo(positionUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }
                if (extractor.getSampleTime() > positionUs) {
                    extractor.seekTo(positionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                }
            }
        } else {
            // Inexact seeks take the nearest sync sample, which may lie before or after
            // positionUs.
            extractor.seekTo(positionUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }
    }

    private boolean feedInput() {
        // Returns true only when a real sample was queued. No free input slot within 10 ms, an end
        // of stream, or any guard yields false.
        if (codec == null || inputEos || stopRequested || error != null || paused) return false;
        try {
            // 等待10ms
            int inIndex = codec.dequeueInputBuffer(10000L);

            if (inIndex >= 0) {
                ByteBuffer buffer = codec.getInputBuffer(inIndex);
                if (buffer != null) {
                    // A negative size from readSampleData at the end of the data falls into the
                    // end-of-stream branch below.
                    int sampleSize = extractor.readSampleData(buffer, 0);
                    long presentationTimeUs = extractor.getSampleTime();
                    extractor.advance();
                    // The following sample's time tells whether this one is the last of the range:
                    // either none is left (-1) or the next lies past endTimeUs. With endTimeUs at
                    // 3,000,000 and samples at 2,960,000 and 3,000,000, the first is not last.
                    long nextPts = extractor.getSampleTime();
                    boolean end = nextPts < 0 || (endTimeUs >= 0 && nextPts > endTimeUs);
                    //check reach end
                    if (!reachedTarget
                            && end && !isAudio()) {
                        inputEnded = true;
                    }
                    // A sample past the end time becomes end of stream instead of being queued,
                    // unless inputEnded keeps it.
                    if (endTimeUs >= 0 && alignTime(presentationTimeUs) > endTimeUs && !inputEnded) {
                        sampleSize = 0;
                    }
                    if (sampleSize > 0) {
                        if (presentationTimeUs >= positionUs) {
                            reachedTarget = true;
                        }

                        codec.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUs, 0);
                        // The last in-range video sample's time is kept so drainOutput can
                        // recognize that frame as the end by its timestamp.
                        if (end && !isAudio()) {
                            log("saw input EOS ~1. <" + sampleSize + " " + presentationTimeUs + ">");
                            eosTimeUs = presentationTimeUs;
                        }
                        return true;
                    } else {
                        log("saw input EOS ~2.");
                        // Queues an empty end-of-stream buffer; inputEos then keeps feedInput idle
                        // until a flush.
                        codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputEos = true;
                    }
                }
            }
        } catch (IllegalStateException e) {
            // The failure is stored and a stop requested; run reports it through onError after
            // releasing.
            e.printStackTrace();
            error = e;
            stop();
        }
        return false;
    }

    private long alignTime(long value) {
        if (roundToMillis) {
            return (value / 1000L) * 1000L;
        } else {
            return value;
        }
    }

    private boolean drainOutput() {
        // True means progress: a buffer delivered short of the end, a format change, or changed
        // buffers. A timeout, end of stream or error returns false.
        if (codec == null || outputEos || stopRequested || error != null || paused) return false;
        try {
            int outIndex;
            if (savedIndex >= 0) {
                outIndex = savedIndex;
            } else {
                outIndex = codec.dequeueOutputBuffer(bufferInfo, 10000L);
            }
            // keep the buffer index until the output format has been reported
            if (outIndex >= 0 && !outputFormatChanged) {
                savedIndex = outIndex;
                outIndex = MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
            }
            if (outIndex >= 0) {
                savedIndex = -1;
                ByteBuffer buffer = codec.getOutputBuffer(outIndex);
                boolean eos = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                //this video track is end
                if (!eos && !isAudio() && eosTimeUs >= 0 && eosTimeUs == bufferInfo.presentationTimeUs) {
                    eos = true;
                }
                if (eos) {
                    bufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    // An empty end buffer gets a zero-length window so a consumer reads no bytes.
                    if (bufferInfo.size <= 0) {
                        if (buffer != null) {
                            ((Buffer) buffer).position(0);
                            ((Buffer) buffer).limit(0);
                        }
                        bufferInfo.size = 0;
                    }
                }
                emitBuffer(outIndex, buffer, bufferInfo, eos);
                if (eos) {
                    log("saw output EOS. <" + (bufferInfo.size) + " " + bufferInfo.presentationTimeUs + ">");
                    // The worker pauses after end of stream and stays idle until resumed.
                    pause();
                    outputEos = true;
                    notifyEos();
                    return false;
                }
                return true;
            } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (!outputFormatChanged) {
                    outputFormatChanged = true;
                    handleFormatChanged();
                }
                return true;
            } else return outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            error = e;
            stop();
            return false;
        }
    }

    private void handleFormatChanged() {
        MediaFormat format = codec.getOutputFormat();
        logWarning("output format has changed to " + format);
        notifyOutputFormat(format);
        if (isAudio()) {
            // Audio with more than two channels is passed to ErrorReporter; the format has already
            // gone to the callback.
            int channelCount = MediaFormatUtils.getInt(format, MediaFormat.KEY_CHANNEL_COUNT);
            if (channelCount > 2) {
                ErrorReporter.report("media_sdk", "audio_mult_ch", "" + channelCount);
            }
        }
    }

    private void emitBuffer(int outIndex, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo, boolean end) {
        // Without a callback, each buffer is released to the codec with rendering on and nothing
        // is counted.
        if (callback != null) {
            MediaBuffer mediaBuffer;
            synchronized (lock) {
                // A new wrapper gets its own BufferInfo copy; a pooled one is refilled with this
                // buffer's index, data and timing.
                if (outputPool.isEmpty()) {
                    mediaBuffer = new MediaBuffer(this,
                            outIndex,
                            buffer,
                            bufferInfo.presentationTimeUs
                    );
                    mediaBuffer.bufferInfo = new MediaCodec.BufferInfo();
                    mediaBuffer.bufferInfo.set(bufferInfo.offset,
                            bufferInfo.size,
                            bufferInfo.presentationTimeUs,
                            bufferInfo.flags);

                } else {
                    mediaBuffer = outputPool.remove(0);
                    mediaBuffer.buffer = buffer;
                    mediaBuffer.timestampUs = bufferInfo.presentationTimeUs;
                    mediaBuffer.bufferIndex = outIndex;
                    mediaBuffer.bufferInfo.set(bufferInfo.offset,
                            bufferInfo.size,
                            bufferInfo.presentationTimeUs,
                            bufferInfo.flags);
                }
            }
            // Frames before the start position are released unrendered, except the end frame or
            // when inputEnded is set. After an accurate seek to 5,000,000 µs from a sync sample at
            // 4,000,000 µs, frames from 4,000,000 to 4,999,999 µs never reach the callback.
            if (bufferInfo.presentationTimeUs < positionUs && !end && !inputEnded) {
                codec.releaseOutputBuffer(outIndex, false);
            } else {
                synchronized (lock) {
                    // Counted before the callback runs, so release and flush wait for the buffer
                    // while a consumer holds it.
                    pendingBuffers++;
                }
                notifyBuffer(mediaBuffer);
            }
        } else {
            codec.releaseOutputBuffer(outIndex, true);
        }
    }

    protected abstract MediaFormat selectTrack(MediaExtractor extractor);

    protected abstract MediaCodecWrapper createCodec(MediaFormat format);

    private void handleInputFormat(MediaFormat format) {
        log("onInputFormatReceived " + format);
        notifyInputFormat(format);
    }

    protected void log(String message) {
        MediaLog.logInfo("mdr", formatLogMessage(isAudio(), message));
    }

    private static String formatLogMessage(boolean audio, String message) {
        // Prefixes each message with [audio] or [video] according to isAudio.
        StringBuffer buf = new StringBuffer()
                .append("[").append(audio ? "audio" : "video").append("]")
                .append(message);
        return buf.toString();
    }

    private void logWarning(String message) {
        MediaLog.logWarn("mdr", formatLogMessage(isAudio(), message));
    }

    private void logError(String message, Exception error) {
        MediaLog.logThrowable("mdr", formatLogMessage(isAudio(), message), error);
    }

    protected abstract boolean isAudio();

    @Override
    public void onBufferReleased(MediaBuffer buffer, boolean render) {
        // Each buffer given through onBuffer should come back here once; the count it lowers gates
        // release and flush. The index is rendered only when asked and the buffer holds data.
        synchronized (lock) {
            pendingBuffers--;
            if (codec != null) {
                try {
                    codec.releaseOutputBuffer(
                            buffer.bufferIndex, render && buffer.bufferInfo
                                    .size > 0
                    );
                    // The wrapper returns to the pool only when the codec accepted the index;
                    // without a codec, or when the release throws, it is dropped.
                    outputPool.add(buffer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (releasing && pendingBuffers <= 0) {
                log("all buffers back");
            }
        }
    }

    public void setCallback(Callback callback) {
        setCallback(callback, null);
    }

    public void setCallback(Callback callback, Handler handler) {
        this.callback = callback;
        // A Handler is kept only if it has a Looper. Otherwise callbacks run on the calling
        // thread: the worker for most events, and the configure caller for the input format.
        if (handler != null && handler.getLooper() != null) {
            this.handler = handler;
        } else {
            this.handler = null;
        }
    }

    private void notifyStarted() {
        // The callback is read once into a local, so a concurrent setCallback cannot change it
        // between the null check and the call; every notify method follows this pattern.
        final Callback callback = this.callback;
        if (callback != null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStarted(MediaDecoder.this, isAudio());
                    }
                });
            } else {
                callback.onStarted(this, isAudio());
            }
        }
    }

    private void notifyStopped() {
        final Callback callback = this.callback;
        if (callback != null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStopped(MediaDecoder.this, isAudio());
                    }
                });
            } else {
                callback.onStopped(this, isAudio());
            }
        }
    }

    private void notifyError(final Exception error) {
        final Callback callback = this.callback;
        if (callback != null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(MediaDecoder.this, isAudio(), error);
                    }
                });
            } else {
                callback.onError(this, isAudio(), error);
            }
        }
    }

    private void notifyInputFormat(final MediaFormat format) {
        final Callback callback = this.callback;
        if (callback != null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onInputFormatReceived(MediaDecoder.this, isAudio(), format);
                    }
                });
            } else {
                callback.onInputFormatReceived(this, isAudio(), format);
            }
        }
    }

    private void notifyOutputFormat(final MediaFormat format) {
        final Callback callback = this.callback;
        if (callback != null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onOutputFormatChanged(MediaDecoder.this, isAudio(), format);
                    }
                });
            } else {
                callback.onOutputFormatChanged(this, isAudio(), format);
            }
        }
    }

    private void notifyBuffer(final MediaBuffer buffer) {
        final Callback callback = this.callback;
        if (callback != null) {
            if (handler != null) {
                // A posted buffer reaches the consumer after it was counted, so pendingBuffers
                // also covers its time in the handler queue.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBuffer(MediaDecoder.this, isAudio(), buffer);
                    }
                });
            } else {
                callback.onBuffer(this, isAudio(), buffer);
            }
        }
    }

    private void notifyEos() {
        final Callback callback = this.callback;
        if (callback != null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onEos(MediaDecoder.this, isAudio());
                    }
                });
            } else {
                callback.onEos(this, isAudio());
            }
        }
    }

    /**
     * The listener runs on the worker thread each time a flush is applied.
     */
    public void setFlushListener(FlushListener listener) {
        this.flushListener = listener;
    }
}
