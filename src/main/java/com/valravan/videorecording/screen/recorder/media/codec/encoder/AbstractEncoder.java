/*
 * Wraps an Android MediaCodec encoder as a media source whose encoded samples go downstream to a
 * muxer; subclasses create the codec in prepareCodec and say whether it is audio. After prepare(),
 * start() launches an output thread that drains the codec and, unless a subclass opts out, an
 * input thread that feeds it samples queued by readSample. Every flag, the sample queue, the
 * wrapper pool and the pending-output count are guarded by stateLock, which is also the
 * wait/notifyAll monitor linking the caller and both threads. stop() sets stopped; the input
 * thread then normally queues end-of-stream, and the output thread drains the remaining output
 * before reporting stopped or error. onRelease waits for both threads to exit and then releases
 * the codec.
 */
package com.valravan.videorecording.screen.recorder.media.codec.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;

import com.valravan.videorecording.screen.recorder.media.report.ErrorReporter;
import com.valravan.videorecording.screen.recorder.media.muxer.MediaSource;
import com.valravan.videorecording.screen.recorder.media.util.MediaBuffer;
import com.valravan.videorecording.screen.recorder.media.util.MediaCodecWrapper;
import com.valravan.videorecording.screen.recorder.media.util.MediaFormatUtils;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;
import com.valravan.videorecording.screen.recorder.media.util.OnBufferReleasedListener;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
public abstract class AbstractEncoder extends MediaSource implements OnBufferReleasedListener {
    /**
     * A drain pass gives up after this many consecutive INFO_TRY_AGAIN_LATER results; with the 50
     * ms timeout, the sixth empty result ends the pass after about 300 ms, or after about 550 ms
     * once input end-of-stream is set.
     */
    private static final int MAX_EMPTY_BUFFER_COUNT = 5;
    private static final int MAX_EMPTY_BUFFER_COUNT_AFTER_EOS = 10;
    /**
     * Timeout in microseconds used for both dequeueInputBuffer and dequeueOutputBuffer.
     */
    private static final int TIMEOUT_US = 50000;
    /**
     * Guards the state flags, pendingInputs, freeBuffers and pendingBuffers, and is the monitor
     * every thread here waits on.
     */
    protected final Object stateLock = new Object();
    protected MediaCodecWrapper codec;
    /**
     * Set once end-of-stream has been queued to the codec, or once sending it was abandoned; the
     * output thread waits on it during stop.
     */
    protected boolean inputEos;
    protected MediaFormat format;
    /**
     * Once true, drainOutputBuffers returns at once.
     */
    protected boolean outputEos;
    protected volatile boolean paused;
    protected volatile boolean stopped;
    private volatile boolean suspended;
    /**
     * Microsecond timestamp from System.nanoTime taken at pause; resume or stop adds the elapsed
     * time to totalPausedTimeUs, which start resets to zero.
     */
    private long pauseTimeUs;
    protected long totalPausedTimeUs = 0;
    protected volatile boolean started = false;
    protected Exception error = null;
    /**
     * FIFO of samples from readSample waiting for the input thread; anything left at release is
     * released there.
     */
    private List<MediaBuffer> pendingInputs = new ArrayList<MediaBuffer>();
    protected int maxInputSize = -1;
    /**
     * While true, codec-config output buffers get size 0, so they are returned to the codec
     * instead of going downstream.
     */
    private boolean dropCodecConfig = true;
    private volatile boolean released = false;
    /**
     * Pool of MediaBuffer wrappers returned through onBufferReleased and reused by queueOutput.
     */
    private List<MediaBuffer> freeBuffers = new ArrayList<MediaBuffer>();
    /**
     * Inputs queued to the codec whose output has not yet been handed on; the output thread sleeps
     * while it is zero. Audio pins it to 1 and never decrements it, so audio drains continuously
     * after its first input.
     */
    private volatile int pendingBuffers;
    /**
     * Last presentation time handed downstream; queueOutput clamps later timestamps to it.
     */
    private long lastPtsUs = 0;
    private Bundle params = new Bundle();
    /**
     * The running flags let stop, notifyStarted and onRelease wait for the worker threads to begin
     * or end.
     */
    private volatile boolean outputThreadRunning = false;
    private volatile boolean inputThreadRunning = false;
    /**
     * Reused by the output thread on every dequeue, so queueOutput copies its fields instead of
     * keeping it.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Subclass hooks: onStarted and onStopped run on the caller's thread outside stateLock,
     * onPaused and onResumed run while holding it (onPaused can also run on the output thread at
     * end-of-stream), and the suspend hooks run after the lock is released.
     */
    protected void onStarted() {
    }

    protected void onStopped() {
    }

    protected void onPaused() {
    }

    protected void onResumed() {
    }

    protected void onSuspended() {
    }

    protected void onUnsuspended() {
    }

    /**
     * Resets per-run state, lets the subclass build the codec, then publishes the codec's input
     * format so the listener can size what it feeds; returns false only when prepareCodec fails.
     */
    @Override
    public final boolean prepare() {
        super.prepare();
        if (this.codec != null) {
            markFinished();
        }
        released = false;
        this.trackIndex = -1;
        this.started = false;
        this.maxInputSize = -1;
        if (!prepareCodec()) {
            return false;
        }
        MediaFormat format = null;
        try {
            format = this.codec.getInputFormat();
            // When the codec reports no max input size, the capacity of its first input buffer is
            // used: a 65536-byte buffer gives 65536, and a null first buffer gives 0.
            if (!format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                ByteBuffer[] buffers = this.codec.getInputBuffers();
                if (buffers != null && buffers.length > 0) {
                    ByteBuffer buffer = buffers[0];
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, buffer != null ? buffer.capacity() : 0);
                }
            }
            // Any exception while reading the format leaves maxInputSize at -1 and still returns
            // true; if getInputFormat itself throws, a null format is published.
            this.maxInputSize = MediaFormatUtils.getIntOrDefault(format, MediaFormat.KEY_MAX_INPUT_SIZE, -1);
        } catch (Exception e) {
            // ignore
        }
        this.format = format;
        // The listener sizes the buffers it feeds from this input format (max input size).
        notifyFormatChanged(format);
        return true;
    }

    @Override
    public void setRotation(int rotation) {
        // ignore
    }

    /**
     * Flags are set under the lock before the threads launch, so both threads see started already
     * true; onStarted can run before either thread has begun.
     */
    @Override
    public final void start() {
        logMessage("startRecording");
        synchronized (stateLock) {
            this.started = true;
            this.stopped = false;
            this.paused = false;
            this.suspended = false;
            this.totalPausedTimeUs = 0;
            stateLock.notifyAll();
        }
        new Thread(new OutputRunnable(), (isAudio() ? "audio" : "video") + "encode out thread").start();
        if (hasInputThread())
            new Thread(new InputRunnable(), (isAudio() ? "audio" : "video") + "encode in thread").start();
        onStarted();
    }

    /**
     * Repeated calls return early, and a stop before start only marks the source finished. If
     * stopped while paused, the open pause interval is added to the paused total.
     */
    @Override
    public final void stop() {
        logMessage("stopRecording " + isAudio() + " " + stopped + " " + started);
        synchronized (stateLock) {
            if (!started) {
                markFinished();
                return;
            }
            if (stopped) {
                return;
            }
            if (paused) {
                totalPausedTimeUs += (System.nanoTime() / 1000 - pauseTimeUs);
            }
            // Waits until the needed worker threads have flagged themselves running, so stopped is
            // not set before they begin; an interrupt abandons the wait and stops anyway.
            boolean hasInput = hasInputThread();
            try {
                while ((hasInput && !inputThreadRunning) || (!outputThreadRunning)) {
                    stateLock.wait();
                }
            } catch (InterruptedException e) {
                // ignore
            }
            stopped = true;
            // Wakes the input thread, which leaves its loop and queues end-of-stream, and the
            // output thread, which starts its final drain.
            stateLock.notifyAll();
        }
        onStopped();
        if (!hasInputThread())
            shouldSendEosOnStop();
    }

    /**
     * Only a running, unpaused encoder pauses; the output thread also calls this when it sees
     * output end-of-stream.
     */
    @Override
    public final void pause() {
        logMessage("pauseRecording");
        synchronized (stateLock) {
            if (started && !stopped && !paused) {
                paused = true;
                pauseTimeUs = System.nanoTime() / 1000;
                stateLock.notifyAll();
                onPaused();
            }
        }
    }

    /**
     * Adds the pause length to the total; for example, paused at 1,000,000 µs and resumed at
     * 3,500,000 µs adds 2,500,000 µs.
     */
    @Override
    public final void resume() {
        logMessage("resumeRecording");
        synchronized (stateLock) {
            if (started && !stopped && paused) {
                totalPausedTimeUs += (System.nanoTime() / 1000 - pauseTimeUs);
                paused = false;
                stateLock.notifyAll();
                onResumed();
            }
        }
    }

    /**
     * Toggles the suspended flag only while running, and calls the hook only when the flag
     * actually changes; enableAudio mirrors this.
     */
    @Override
    public void disableAudio() {
        logMessage("suspendRecording");
        synchronized (stateLock) {
            if (!started || stopped || suspended) {
                return;
            }
            suspended = true;
        }
        onSuspended();
    }

    @Override
    public void enableAudio() {
        logMessage("unSuspendRecording");
        synchronized (stateLock) {
            if (!started || stopped || !suspended) {
                return;
            }
            suspended = false;
        }
        onUnsuspended();
    }

    /**
     * Takes ownership of the buffer: it is either queued for the input thread, which releases it
     * after feeding, or released here when rejected or when the encoder is not running.
     */
    @Override
    public void readSample(MediaBuffer buffer) {
        if (acceptInput(buffer)) {
            synchronized (stateLock) {
                if (started && !stopped) {
                    pendingInputs.add(buffer);
                    stateLock.notifyAll();
                } else {
                    buffer.release();
                }
            }
        } else {
            buffer.release();
        }
    }

    public void keepCodecConfig() {
        dropCodecConfig = false;
    }

    /**
     * Called by the input thread after each fed sample. For video, three frames fed before a drain
     * leave the count at 3, and each non-empty output buffer lowers it by one.
     */
    protected void notifyInputQueued() {
        synchronized (stateLock) {
            if (!started || stopped) {
                return;
            }
            if (isAudio()) {
                pendingBuffers = 1;
            } else {
                ++pendingBuffers;
            }
            stateLock.notifyAll();
        }
    }

    private void decrementPending() {
        synchronized (stateLock) {
            if (!isAudio() && pendingBuffers > 0) {
                --pendingBuffers;
            }
        }
    }

    /**
     * Idempotent through released. Setting stopped and both end-of-stream flags makes the threads
     * skip further codec work and leave their loops before the codec is stopped.
     */
    @Override
    protected void onRelease() {
        logMessage("release enc:");
        synchronized (stateLock) {
            if (released) {
                return;
            }
            stopped = true;
            inputEos = true;
            outputEos = true;
            stateLock.notifyAll();
            boolean hasInput = hasInputThread();
            // wait for the worker threads to exit; an interrupt stops waiting
            for (; ; ) {
                if ((hasInput && inputThreadRunning) || outputThreadRunning) {
                    try {
                        logMessage("wait InputRunnable and OutputRunnable stopped");
                        stateLock.wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                } else {
                    break;
                }
            }

            for (int i = pendingInputs.size() - 1; i >= 0; --i) {
                pendingInputs.remove(i).release();
            }
            freeBuffers.clear();
            // The codec is released in finally, so it is freed even when stop() throws.
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception e) {
                    MediaLog.logThrowable("mer", "failed stop MediaCodec", e);
                    // ignore
                } finally {
                    logMessage("release MediaCodec enc");
                    codec.release();
                    codec = null;
                }
            }
            released = true;

        }
    }

    /**
     * Records the error so the output thread reports it through notifyError instead of
     * notifyStopped once it exits.
     */
    protected void onError(Exception e) {
        error = e;
        stop();
    }

    /**
     * Copies the shared BufferInfo into a fresh or pooled wrapper, because the output thread
     * reuses it. Timestamps never go backwards: if the last one was 40,000 µs and this one is
     * 33,000 µs, it is sent as 40,000 µs.
     */
    protected void queueOutput(int bufferIndex, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        if (bufferInfo.presentationTimeUs < lastPtsUs) {
            bufferInfo.presentationTimeUs = lastPtsUs;
        }
        lastPtsUs = bufferInfo.presentationTimeUs;
        MediaBuffer outputBuffer = null;
        synchronized (stateLock) {
            if (freeBuffers.isEmpty()) {
                MediaCodec.BufferInfo cached = new MediaCodec.BufferInfo();
                cached.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                outputBuffer = new MediaBuffer(this, bufferIndex, trackIndex, cached,
                        buffer, cached.presentationTimeUs);
            } else {
                outputBuffer = freeBuffers.remove(0);
                outputBuffer.buffer = buffer;
                outputBuffer.bufferInfo.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                outputBuffer.trackIndex = trackIndex;
                outputBuffer.timestampUs = outputBuffer.bufferInfo.presentationTimeUs;
                outputBuffer.bufferIndex = bufferIndex;
            }
        }
        // If no one takes the sample, the codec buffer goes straight back to the codec.
        if (!notifySample(outputBuffer)) {
            codec.releaseOutputBuffer(bufferIndex, false);
        }
    }

    /**
     * Runs when downstream is done with a sample: returns the codec's output buffer (skipped once
     * release has nulled the codec) and puts the wrapper back in the pool.
     */
    @Override
    public void onBufferReleased(MediaBuffer buffer, boolean render) {
        synchronized (stateLock) {
            try {
                if (codec != null) {
                    codec.releaseOutputBuffer(buffer.bufferIndex, render);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            freeBuffers.add(buffer);
        }
    }

    @Override
    abstract public boolean isAudio();

    abstract protected boolean prepareCodec();

    /**
     * The start notification is forwarded only once every needed worker thread has flagged
     * running; earlier calls are dropped, so the later-starting thread is the one that delivers
     * it.
     */
    @Override
    protected void notifyStarted() {
        synchronized (stateLock) {
            if ((hasInputThread() && !inputThreadRunning) || !outputThreadRunning) {
                return;
            }
        }
        super.notifyStarted();
    }

    /**
     * Video formats lacking a frame rate get getFrameRate() before the track is requested.
     */
    @Override
    protected int requestTrack(MediaFormat newFormat) {
        if (!isAudio() && !newFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            newFormat.setInteger(MediaFormat.KEY_FRAME_RATE, getFrameRate());
        }
        return super.requestTrack(newFormat);
    }

    /**
     * Defaults for subclasses: use an input thread, accept every sample, and let the input thread
     * send end-of-stream.
     */
    protected boolean hasInputThread() {
        return true;
    }

    protected boolean acceptInput(MediaBuffer buffer) {
        return true;
    }

    protected boolean shouldSendEosOnStop() {
        return false;
    }

    protected void onFormatChanged(MediaFormat format) {
    }

    /**
     * Applies only while running; the shared bundle is cleared first, so each call sends just this
     * one key, and an IllegalStateException from the codec is ignored.
     */
    protected void setParameter(String key, int value) {
        synchronized (stateLock) {
            if (!started || stopped) {
                return;
            }
            params.clear();
            params.putInt(key, value);
            try {
                if (codec != null) {
                    codec.setParameters(params);
                }
            } catch (IllegalStateException e) {
                // ignore
            }
        }
    }

    protected void logMessage(String message) {
        MediaLog.logInfo("mer", ((isAudio() ? "[audio]" : "[video]") + message));
    }

    /**
     * Body of the output thread: sleeps until there is pending output or a stop, drains the codec,
     * and delivers the final stopped or error notification.
     */
    private class OutputRunnable implements Runnable {
        /**
         * Only the first INFO_OUTPUT_FORMAT_CHANGED requests a muxer track; later format changes
         * are just logged.
         */
        private boolean formatReceived = false;

        @Override
        public void run() {
            synchronized (stateLock) {
                outputThreadRunning = true;
                stateLock.notifyAll();
            }
            notifyStarted();
            try {
                for (; ; ) {
                    boolean stoppedNow;
                    boolean hasPending;
                    synchronized (stateLock) {
                        // Sleeps until stop is requested or some queued input is awaiting output.
                        while (!stopped && pendingBuffers <= 0) {
                            stateLock.wait();
                        }
                        stoppedNow = stopped;
                        hasPending = pendingBuffers > 0;
                    }
                    // On stop, drains once, polls every 10 ms until the input thread has sent
                    // end-of-stream, then drains again to collect the tail before exiting.
                    if (stoppedNow) {
                        drainOutputBuffers();
                        synchronized (stateLock) {
                            while (!inputEos) {
                                stateLock.wait(10);
                            }
                        }
                        drainOutputBuffers();
                        break;
                    } else if (hasPending) {
                        drainOutputBuffers();
                    }
                }
            } catch (InterruptedException e) {
                // ignore
            }
            logMessage("Encoder thread exiting");
            synchronized (stateLock) {
                outputThreadRunning = false;
                stateLock.notifyAll();
            }
            // The running flag is cleared first, so onRelease waiting on the lock can proceed
            // while the final notification is sent.
            markFinished();
            if (error != null) {
                notifyError(error);
            } else {
                notifyStopped();
            }
        }

        /**
         * Pulls encoded buffers from the codec and hands them downstream. Before input
         * end-of-stream it returns after one non-empty buffer or a run of timeouts; after it, it
         * keeps draining until output end-of-stream or the longer timeout limit.
         */
        private void drainOutputBuffers() {
            if (!started || error != null) {
                return;
            }
            if (outputEos) {
                return;
            }
            final int MAX_EMPTY_COUNT = inputEos ? MAX_EMPTY_BUFFER_COUNT_AFTER_EOS : MAX_EMPTY_BUFFER_COUNT;
            int count = 0;
            try {
                while (started) {
                    if (error != null) {
                        logMessage("has error ...");
                        break;
                    }
                    int bufferIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
                    if (bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        if (++count > MAX_EMPTY_COUNT) {
                            // After input end-of-stream, a long silence is taken as the end of
                            // output even though no end-of-stream buffer arrived.
                            if (inputEos) {
                                logMessage("stop wait eos. saw out eos.");
                                outputEos = true;
                                notifyReady();
                                pause();
                            }
                            break;
                        }
                    } else if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        logMessage("INFO_OUTPUT_FORMAT_CHANGED");
                        MediaFormat newFormat = codec.getOutputFormat();
                        logMessage("output format:" + newFormat);
                        if (!formatReceived) {
                            formatReceived = true;
                            trackIndex = requestTrack(newFormat);
                        }
                        logMessage("INFO_OUTPUT_FORMAT_CHANGED out");
                    } else if (bufferIndex < 0) {
                        MediaLog.logWarn("mer", "drain:unexpected result from encoder#dequeueOutputBuffer: " + bufferIndex);
                    } else {
                        ByteBuffer encodedData = codec.getOutputBuffer(bufferIndex);
                        if (encodedData == null) {
                            throw new RuntimeException("encoderOutputBuffer " + bufferIndex + " was null");
                        }
                        // Codec-config data, such as the codec's setup headers, is dropped by
                        // zeroing its size unless keepCodecConfig was called.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            logMessage("drain:BUFFER_FLAG_CODEC_CONFIG");
                            if (dropCodecConfig) {
                                bufferInfo.size = 0;
                            }
                        }
                        // Non-empty buffers go downstream and reset the empty-result counter;
                        // empty ones are returned to the codec at once.
                        if (bufferInfo.size != 0) {
                            queueOutput(bufferIndex, encodedData, bufferInfo);
                            count = 0;
                        } else {
                            // ignore the result, don't put back
                            codec.releaseOutputBuffer(bufferIndex, false);
                        }
                        // Output end-of-stream ends this pass and every later drain.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            logMessage("saw out eos.");
                            outputEos = true;
                            notifyReady();
                            pause();
                            break;
                        }

                        // Before input end-of-stream, one sample per pass lets the outer loop
                        // recheck the pending count and the stop flag.
                        if (bufferInfo.size != 0) {
                            decrementPending();
                            if (inputEos) {
                                continue;
                            } else {
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (e instanceof MediaCodec.CodecException) {
                    MediaCodec.CodecException codecException = (MediaCodec.CodecException) e;
                    logMessage("drainOutputBuffer error isTransient:" + codecException.isTransient()
                            + " isRecoverable:" + codecException.isRecoverable());
                }
                e.printStackTrace();
                // Failures after input end-of-stream are logged only; earlier ones stop the
                // encoder with an error.
                if (!inputEos) {
                    onError(new Exception("drainOutputBuffer error", e));
                }
            }
        }
    }

    /**
     * Body of the input thread: feeds queued samples one by one to the codec until stopped, then
     * normally queues end-of-stream.
     */
    private class InputRunnable implements Runnable {
        @Override
        public void run() {
            synchronized (stateLock) {
                inputThreadRunning = true;
                stateLock.notifyAll();
            }
            notifyStarted();
            // Local copy of the last input timestamp, so end-of-stream is stamped 10,000 µs after
            // it: a last sample at 2,000,000 µs gives 2,010,000 µs.
            long lastPtsUs = 0;
            while (!stopped) {
                MediaBuffer pendingInput = null;
                synchronized (stateLock) {
                    // Waits only while the queue is empty; after waking it takes at most one
                    // sample, and the loop condition rechecks stopped.
                    if (!stopped && pendingInputs.isEmpty()) {
                        try {
                            stateLock.wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    if (!pendingInputs.isEmpty()) {
                        pendingInput = pendingInputs.remove(0);
                    }
                }
                if (pendingInput != null) {
                    lastPtsUs = pendingInput.timestampUs;
                    feedInputBuffer(pendingInput.buffer, pendingInput.remaining(),
                            pendingInput.timestampUs,
                            pendingInput.bufferInfo == null ? 0 : pendingInput.bufferInfo.flags);
                    pendingInput.release();
                    notifyInputQueued();
                }
            }
            // Skipped when the subclass sends end-of-stream itself or it was already sent.
            if (!shouldSendEosOnStop() && !inputEos) {
                logMessage("sending EOS to encoder");
                feedInputBuffer(null, 0, lastPtsUs + 10000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                inputEos = true;
            }
            // Clearing the flag under the lock wakes onRelease, which waits for this thread to
            // exit.
            synchronized (stateLock) {
                inputThreadRunning = false;
                stateLock.notifyAll();
            }
        }

        /**
         * Copies one sample into a codec input buffer, or queues end-of-stream when byteread is
         * zero or less or the flags carry end-of-stream. It does nothing once stopped, on error or
         * after end-of-stream.
         */
        private void feedInputBuffer(ByteBuffer inputBuffer, int byteread, long ptsUs, int flags) {
            if (!started || error != null || inputEos) {
                return;
            }
            try {
                int count = 0;
                do {
                    if (!started) {
                        return;
                    }
                    synchronized (stateLock) {
                        if (error != null) {
                            return;
                        }
                    }
                    // An end-of-stream send gets ten tries at about 50 ms each; then inputEos is
                    // set anyway, so the output thread does not wait forever. A data sample keeps
                    // retrying while the codec has no free input buffer.
                    if (byteread <= 0) {
                        if (++count > 10) {
                            logMessage("stop send BUFFER_FLAG_END_OF_STREAM. saw input eos");
                            inputEos = true;
                            return;
                        }
                    }
                    final int id = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (id >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(id);
                        if (buffer != null) {
                            ((Buffer) buffer).clear();
                            // Data longer than the codec buffer is cut to fit: 10,000 bytes into
                            // 8,192 free bytes queues 8,192. The source is read from position 0
                            // regardless of its previous position.
                            int size = byteread;
                            if (inputBuffer != null) {
                                if (byteread > buffer.remaining()) {
                                    size = buffer.remaining();
                                }
                                ((Buffer) inputBuffer).position(0);
                                ((Buffer) inputBuffer).limit(size);
                                buffer.put(inputBuffer);
                            }
                            // A sample flagged end-of-stream is queued with its bytes and the
                            // end-of-stream flag, and ends all further input.
                            if (byteread > 0 && (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                                codec.queueInputBuffer(id, 0, size, ptsUs, 0);
                            } else {
                                inputEos = true;
                                logMessage("send BUFFER_FLAG_END_OF_STREAM");
                                if (byteread <= 0) {
                                    byteread = 0;
                                }
                                codec.queueInputBuffer(id, 0, byteread, ptsUs,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            }
                        }
                        // Returns even when getInputBuffer gave null, so that sample is not
                        // queued.
                        return;
                    }
                } while (true);
            } catch (IllegalStateException e) {
                if (e instanceof MediaCodec.CodecException) {
                    MediaCodec.CodecException codecException = (MediaCodec.CodecException) e;
                    logMessage("feedInputBuffer error isTransient:" + codecException.isTransient()
                            + " isRecoverable:" + codecException.isRecoverable());
                }
                e.printStackTrace();
                // A failed end-of-stream send still sets inputEos, which releases the output
                // thread's stop wait, and is reported; a failed data sample stops the encoder with
                // an error unless end-of-stream was already sent.
                if (byteread <= 0) {
                    logMessage("send BUFFER_FLAG_END_OF_STREAM failed");
                    inputEos = true;
                    ErrorReporter.report("send eos failed", e);
                    return;
                }
                if (!inputEos) {
                    onError(new Exception("feedInputBuffer error", e));
                }
            }
        }
    }
}
