/*
 * Plays an audio file through an AudioTrack with adjustable volume, speed and a play range held in
 * microseconds. An AudioDecoder decodes the file and pushes PCM buffers into the callback, which
 * queues them on the AudioTrackWriter; a writer thread, started when the track is first opened,
 * drains that queue, handles speed by playback params or resampling, applies volume and writes
 * without blocking. Public calls move an int state among idle, ready, playing and complete:
 * prepare must succeed before start does anything, and a seek made before playing is held in
 * pendingSeekMs until start replays it. The writer thread, decoder callbacks and caller threads
 * all read and write state, playing, positionMs and the listeners.
 */
package com.valravan.videorecording.screen.recorder.media.audioprocess;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.PlaybackParams;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.valravan.videorecording.screen.recorder.media.audio.AudioDecoder;
import com.valravan.videorecording.screen.recorder.media.decoder.MediaDecoder;
import com.valravan.videorecording.screen.recorder.media.util.MediaBuffer;
import com.valravan.videorecording.screen.recorder.media.util.MediaFormatUtils;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AudioVolumePlayer {
    private final static String TAG = "avp";

    /**
     * prepare moves IDLE to READY, start moves READY or COMPLETE to PLAYING, the writer sets
     * COMPLETE after draining the end-of-stream buffer, a seek at or past the end also sets
     * COMPLETE, and stop returns to IDLE.
     */
    private final static int STATE_IDLE = 0;
    private final static int STATE_READY = 1;
    private final static int STATE_PLAYING = 2;
    private final static int STATE_COMPLETE = 3;

    private String sourcePath;
    private int state = STATE_IDLE;
    private float volume = 1.0f;
    private float speed = 1.0f;
    /**
     * A value of -1 for either end means that end is unset; prepare and start hand both values to
     * the decoder's seek.
     */
    private final PlayRange playRange = new PlayRange(-1, -1);
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private MediaDecoder player;
    /**
     * Holds the play or pause request; isPlaying also needs a state other than IDLE.
     */
    private boolean playing = false;
    /**
     * -1 means no seek is pending; seekTo records a position here while idle or ready, and start
     * replays it once the state is PLAYING.
     */
    private long pendingSeekMs = -1;
    /**
     * Set by seekTo and setPlayRangeMs, and by the writer thread from the timestamp of each buffer
     * it processes for writing.
     */
    private int positionMs = 0;
    private int durationMs = 0;

    private MediaDecoder.Callback playerListener = new MediaDecoder.Callback() {
        // Recomputed from every buffer, so it tells onEos whether the last buffer already carried
        // the end-of-stream flag.
        boolean endOfStream = false;
        // Set when the AudioTrack could not be opened; onStopped turns it into an error report.
        private boolean setupFailed = false;

        @Override
        public void onStarted(MediaDecoder decoder, boolean isAudio) {
        }

        @Override
        public void onStopped(MediaDecoder decoder, boolean isAudio) {
            // Releasing the writer nulls its track and wakes its thread, which then leaves its
            // loop and ends.
            audioWriter.release();
            if (setupFailed && errorListener != null) {
                errorListener.onError(AudioVolumePlayer.this, new RuntimeException("AudioTrack setup failed"));
            }
        }

        @Override
        public void onError(MediaDecoder decoder, boolean isAudio, Exception e) {
            audioWriter.release();
            if (errorListener != null) {
                errorListener.onError(AudioVolumePlayer.this, e);
            }
            stop();
        }

        @Override
        public void onInputFormatReceived(MediaDecoder decoder, boolean isAudio, MediaFormat format) {
            // KEY_DURATION is in microseconds; for example 3,500,000 us gives 3500 ms. The division
            // is done on the long value before the cast to int.
            durationMs = (int) (MediaFormatUtils.getLongOrDefault(format, MediaFormat.KEY_DURATION, 0) / 1000);
        }

        @Override
        public void onOutputFormatChanged(MediaDecoder decoder, boolean isAudio, MediaFormat format) {
            // The output format gives the decoded PCM rate and channel count; a missing channel
            // count becomes 0, which makes channelConfig throw inside open's try, so open returns
            // false and the decoder is stopped.
            int sampleRate = MediaFormatUtils.getIntOrDefault(format, MediaFormat.KEY_SAMPLE_RATE, 0);
            int channelCount = MediaFormatUtils.getIntOrDefault(format, MediaFormat.KEY_CHANNEL_COUNT, 0);
            if (!audioWriter.open(sampleRate, channelCount)) {
                setupFailed = true;
                audioWriter.release();
                decoder.stop();
            }
        }

        @Override
        public void onBuffer(MediaDecoder decoder, boolean isAudio, MediaBuffer buffer) {
            endOfStream = (buffer.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            audioWriter.enqueue(buffer);
        }

        @Override
        public void onEos(MediaDecoder decoder, boolean isAudio) {
            // The decoder is paused so it produces nothing more, and if the last buffer lacked the
            // end-of-stream flag a synthetic one is queued so the writer still reaches its
            // end-of-stream result and reports completion.
            decoder.pause();
            if (!endOfStream) {
                endOfStream = true;
                audioWriter.enqueue(MediaBuffer.createEndOfStream());
            }
        }
    };

    private MediaDecoder.FlushListener sourceListener = new MediaDecoder.FlushListener() {
        @Override
        public void onFlush(MediaDecoder decoder, boolean isAudio) {
            // Queued and partly written PCM from before the decoder flush is discarded so it is
            // not played after the jump.
            audioWriter.flush();
        }
    };

    private final AudioTrackWriter audioWriter = new AudioTrackWriter();

    /**
     * An empty or missing path returns false and leaves any earlier source in place.
     */
    public boolean setDataSource(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return false;
        }
        sourcePath = path;
        return true;
    }

    /**
     * @param vol >= 0
     */
    public void setVolume(float vol) {
        if (vol < 0) throw new IllegalArgumentException("Make sure volume >= 0");
        volume = vol;
    }

    public void setSpeed(float spd) {
        if (spd <= 0) throw new IllegalArgumentException("Make sure speed > 0");
        speed = spd;
    }

    public void setPlayRange(Pair<Integer, Integer> range) {
        // While not playing the range is applied with a jump to its start; while playing only the
        // decoder's range changes and the current position is kept.
        applyPlayRange(range, !isPlaying());
    }

    public void applyPlayRange(Pair<Integer, Integer> range, boolean startFromNow) {
        if (range == null) {
            playRange.startUs = -1;
            playRange.endUs = -1;
        } else {
            setPlayRangeMs(range.first, range.second, startFromNow);
        }
    }

    public void setPlayRangeMs(int startMs, int endMs, boolean startFromNow) {
        // Multiplying by 1000L promotes to long, so for example 3,000,000 ms becomes 3,000,000,000
        // us without int overflow.
        playRange.startUs = startMs * 1000L;
        playRange.endUs = endMs * 1000L;
        if (startFromNow) {
            // If the player is idle or ready this seek is only recorded as pending and replayed by
            // start.
            seekTo(startMs);
            positionMs = startMs;
        } else {
            if (player != null) {
                player.seekRange(playRange.startUs, playRange.endUs, true, false);
            }
        }
    }

    public void setEndMs(int endMs) {
        playRange.endUs = endMs * 1000L;
        if (player != null) {
            // Playback continues from the current position when it lies before the new end;
            // otherwise it restarts at the range start, so with position 8000 ms and a new end of
            // 5000 ms the decoder seeks to startUs.
            long posUs = positionMs < endMs ? positionMs * 1000L : playRange.startUs;
            player.seekRange(posUs, playRange.endUs, true, false);
            if (isPlaying()) {
                player.resume();
            }
        }
    }

    /**
     * Each call discards any previous decoder and builds a new one; if configure fails the player
     * returns to IDLE with no decoder.
     */
    public boolean prepare() {
        MediaLog.logInfo(TAG, "prepare AudioVolumePlayer");
        if (TextUtils.isEmpty(sourcePath) || !new File(sourcePath).exists()) {
            return false;
        }

        if (player != null) {
            player.release();
        }
        player = new AudioDecoder();
        player.prepare(sourcePath);
        player.setCallback(playerListener);
        player.setFlushListener(sourceListener);
        player.setContinueLoop(false);
        if (!player.configure()) {
            player.release();
            player = null;
            state = STATE_IDLE;
            return false;
        }
        // The decoder is positioned at the range start before any start call.
        player.seek(playRange.startUs, playRange.endUs);
        state = STATE_READY;
        return true;
    }

    public boolean isPlaying() {
        return state != STATE_IDLE && playing;
    }

    public void start() {
        MediaLog.logInfo(TAG, "start when state is " + stateName(state));
        if (state == STATE_IDLE) {
            return;
        }
        if (player != null) {
            playing = true;
            // From READY the decoder is seeked and started for the first time; from PLAYING it
            // only resumes.
            if (state == STATE_READY) {
                player.seek(playRange.startUs, playRange.endUs);
                player.start();
            } else {
                if (state == STATE_COMPLETE) {
                    // From COMPLETE playback rewinds to the range start in ms, or 0 if unset, so a
                    // startUs of 2,500,000 seeks to 2500 ms.
                    long posUs = playRange.startUs > 0 ? playRange.startUs / 1000 : 0;
                    seekTo(posUs);
                }
                player.resume();
            }
            state = STATE_PLAYING;
            // Replayed only after state is PLAYING, since seekTo would otherwise record it as
            // pending again.
            if (pendingSeekMs != -1) {
                seekTo(pendingSeekMs);
            }
            // The writer is unpaused last so it only writes after the decoder has been started or
            // resumed.
            audioWriter.resumeWriting();
        }
    }

    public void pause() {
        MediaLog.logInfo(TAG, "pause when state is " + stateName(state));
        if (state == STATE_IDLE) {
            return;
        }
        // The writer is paused before the decoder so no more PCM reaches the track while the
        // decoder stops.
        playing = false;
        audioWriter.pauseWriting();
        if (player != null) {
            player.pause();
        }
    }

    public void seekTo(long posMs) {
        MediaLog.logInfo(TAG, "seek to " + posMs + " ms when state is " + stateName(state));
        // Before playback begins the position is only remembered; start applies it.
        if (state == STATE_IDLE || state == STATE_READY || player == null) {
            pendingSeekMs = posMs;
            return;
        }

        pendingSeekMs = -1;
        positionMs = (int) posMs;
        // The end falls back to the file duration when no range end is set, so with endUs -1 and a
        // duration of 3500 ms endMs is 3500.
        int endMs = (int) (playRange.endUs >= 0 ? playRange.endUs / 1000 : durationMs);
        if (state == STATE_PLAYING) {
            // The writer is paused and its queue flushed before the decoder pauses, so audio
            // decoded before the seek is not written after it.
            audioWriter.pauseWriting();
            audioWriter.flush();
            player.pause();
            // Seeking to or past the end marks the player complete, so a later start rewinds to
            // the range start.
            if (posMs >= endMs) {
                state = STATE_COMPLETE;
            }
        } else if (state == STATE_COMPLETE) {
            if (posMs < endMs) {
                state = STATE_PLAYING;
            }
        }

        // The position is converted from ms to us for the decoder, keeping the current range end.
        player.seek(posMs * 1000, playRange.endUs);
        if (isPlaying()) {
            player.resume();
            audioWriter.resumeWriting();
        }
    }

    public void stop() {
        // Returns to IDLE, so prepare is needed again before start does anything.
        state = STATE_IDLE;
        playing = false;
        audioWriter.release();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * @return current position in millisecond
     */
    public int getPositionMs() {
        return positionMs;
    }

    /**
     * @return duration in millisecond
     */
    public int getDurationMs() {
        return durationMs;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    private String stateName(int state) {
        switch (state) {
            case STATE_IDLE:
                return "STATE_IDLE";
            case STATE_READY:
                return "STATE_READY";
            case STATE_PLAYING:
                return "STATE_PLAYING";
            case STATE_COMPLETE:
                return "STATE_COMPLETE";
            default:
                return "STATE_UNKNOWN";
        }
    }

    public interface OnCompletionListener {
        void onCompletion(AudioVolumePlayer player);
    }

    public interface OnErrorListener {
        void onError(AudioVolumePlayer player, Exception e);
    }

    /**
     * Both ends are in microseconds, with -1 meaning unset.
     */
    private class PlayRange {
        long startUs;
        long endUs;

        PlayRange(long startUs, long endUs) {
            this.startUs = startUs;
            this.endUs = endUs;
        }
    }

    /**
     * Runs on its own thread and writes decoded PCM to the AudioTrack; every field below is shared
     * with caller and decoder threads through this object's monitor.
     */
    private class AudioTrackWriter implements Runnable {
        private AudioTrack audioTrack = null;
        /**
         * Decoded buffers waiting to be written, in arrival order; only the head is worked on.
         */
        private final List<MediaBuffer> pendingFrames = new ArrayList<>(6);
        private boolean paused = false;
        private int sampleRate;
        private int channelCount;

        /**
         * Holds the target rate that syncSpeed last set up for, -1 before the first setup.
         */
        private int currentFrameIndex = -1;
        private ByteBuffer resampleInput;
        private ByteBuffer resampleOutput;

        /**
         * outputBuffer is whichever buffer holds the bytes to write next, remainingOutput counts
         * those bytes still unwritten, and remainingInput counts bytes of the head input buffer
         * still unprocessed.
         */
        private ByteBuffer outputBuffer;
        private int remainingInput;
        private int remainingOutput;
        private Resampler resampler;

        private ByteBuffer scratchBuffer;

        /**
         * Maps 1 to 8 channels to an output mask; for 8 channels before Android M the mask is
         * built from 5.1 plus two front-center positions, and any other count throws.
         */
        private int channelConfig(int channels) {
            int cfg;
            switch (channels) {
                case 1:
                    cfg = AudioFormat.CHANNEL_OUT_MONO;
                    break;
                case 2:
                    cfg = AudioFormat.CHANNEL_OUT_STEREO;
                    break;
                case 3:
                    cfg = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                    break;
                case 4:
                    cfg = AudioFormat.CHANNEL_OUT_QUAD;
                    break;
                case 5:
                    cfg = AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                    break;
                case 6:
                    cfg = AudioFormat.CHANNEL_OUT_5POINT1;
                    break;
                case 7:
                    cfg = AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_BACK_CENTER;
                    break;
                case 8:
                    cfg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? AudioFormat.CHANNEL_OUT_7POINT1_SURROUND
                            : AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_FRONT_LEFT_OF_CENTER | AudioFormat.CHANNEL_OUT_FRONT_RIGHT_OF_CENTER;
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported channel count: " + channels);
            }
            return cfg;
        }

        /**
         * The first open, or one after release, starts the writer thread; a reopen releases the
         * old track first. Any exception, such as an unsupported channel count, yields false.
         */
        public synchronized boolean open(int sampleRate, int channels) {
            if (audioTrack != null) {
                audioTrack.release();
            } else {
                new Thread(this, "audio volume player").start();
            }
            try {
                // Clearing queued data and counters keeps PCM in the old format from being written
                // to the new track.
                flush();
                this.sampleRate = sampleRate;
                this.channelCount = channels;
                int channelConfig = channelConfig(channels);
                int bufferSize = computeBufferSize(sampleRate, channels);
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                audioTrack.play();
                resumeWriting();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Uses four times the platform minimum, capped at 750 ms of 16-bit audio when that cap
         * exceeds the minimum; at 44,100 Hz stereo the cap is 750,000 × 44,100 × 4 / 1,000,000 =
         * 132,300 bytes, so a minimum of 40,000 gives 160,000, which is cut to 132,300.
         */
        private int computeBufferSize(int sampleRateHz, int channels) {
            int cfg = channelConfig(channels);
            int minBuffer = AudioTrack.getMinBufferSize(sampleRateHz, cfg, AudioFormat.ENCODING_PCM_16BIT);
            int bufferSize = 4 * minBuffer;
            long requiredDurationUs = 750000L;
            int maxAudioFrameSize = 2 * channels;
            int maxBufferSize = (int) ((requiredDurationUs * sampleRateHz * maxAudioFrameSize) / 1000000L);
            if (maxBufferSize > minBuffer && bufferSize > maxBufferSize) {
                bufferSize = maxBufferSize;
            }
            MediaLog.logInfo(TAG, "minBuffer:" + minBuffer + " maxBufferSize:" + maxBufferSize + " bufferSize:" + bufferSize);
            return bufferSize;
        }

        /**
         * Nulling the track and notifying wakes the writer thread, whose loop then finds no track
         * and exits.
         */
        public synchronized void release() {
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
            for (MediaBuffer buffer : pendingFrames) {
                buffer.release();
            }
            pendingFrames.clear();
            notifyAll();
        }

        /**
         * With no open track a buffer is released at once instead of queued.
         */
        public synchronized void enqueue(MediaBuffer buffer) {
            if (audioTrack != null) {
                pendingFrames.add(buffer);
                notifyAll();
            } else {
                buffer.release();
            }
        }

        public synchronized void setTrackVolume(float vol) {
            if (audioTrack != null) {
                audioTrack.setVolume(vol);
            }
        }

        /**
         * Besides dropping queued buffers, the partial-write counters and staging buffers are
         * reset so the next buffer is processed from its start.
         */
        public synchronized void flush() {
            for (MediaBuffer buffer : pendingFrames) {
                buffer.release();
            }
            pendingFrames.clear();
            if (resampleInput != null) {
                resampleInput.clear();
            }
            if (resampleOutput != null) {
                resampleOutput.clear();
            }
            if (outputBuffer != null) {
                outputBuffer.clear();
            }
            remainingInput = 0;
            remainingOutput = 0;
        }

        public synchronized void pauseWriting() {
            paused = true;
            notifyAll();
        }

        public synchronized void resumeWriting() {
            paused = false;
            notifyAll();
        }

        @Override
        public void run() {
            boolean writeError = false;
            while (true) {
                try {
                    synchronized (this) {
                        // Sleeps until there is a buffer and writing is not paused, or until
                        // release removes the track.
                        while (audioTrack != null && (pendingFrames.isEmpty() || paused)) {
                            wait();
                        }
                        // A released track, or a wake with an empty queue, ends the thread.
                        if (audioTrack == null || pendingFrames.isEmpty()) {
                            break;
                        }
                        // writeBuffer may need several passes for one buffer; a result of 0 leaves
                        // it at the head for the next pass.
                        MediaBuffer buffer = pendingFrames.get(0);
                        if (buffer != null) {
                            int result = writeBuffer(buffer);
                            if (result == 1) {
                                pendingFrames.remove(buffer);
                                buffer.release();
                            } else if (result == 3) {
                                pendingFrames.remove(buffer);
                                buffer.release();
                                if (pendingFrames.isEmpty()) {
                                    state = STATE_COMPLETE;
                                    playing = false;
                                    if (completionListener != null) {
                                        completionListener.onCompletion(AudioVolumePlayer.this);
                                    }
                                }
                            } else if (result == 2) {
                                writeError = true;
                                break;
                            }
                        }
                    }
                    // Sleeping 10 ms between passes, outside the lock, lets callers enqueue, pause
                    // or flush in between.
                    if (state == STATE_PLAYING) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // After a failed write the player is stopped before the error listener is called.
            if (writeError && errorListener != null) {
                stop();
                errorListener.onError(AudioVolumePlayer.this, new RuntimeException("AudioTrack write error"));
            }
        }

        // Returns 0 to keep the buffer, 1 when it is done, 2 on a write error, 3 at end of stream.
        private int writeBuffer(MediaBuffer buffer) {
            // Each call writes at most one chunk; the counters carry the buffer's progress between
            // calls.
            boolean endOfStream = (buffer.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

            // On the first visit to a buffer the unprocessed byte count starts at its declared
            // size.
            if (remainingInput == 0) {
                remainingInput = buffer.bufferInfo.size;
            }
            // New output is produced only after the previous output has been fully written;
            // remainingInput then becomes what the resampler left unread.
            if (remainingOutput == 0) {
                remainingOutput = processBuffer(buffer.buffer, endOfStream);
                remainingInput = buffer.buffer.remaining();
                if (remainingOutput > 0) {
                    applyVolume(outputBuffer, 0, remainingOutput);
                    // The position is taken from the buffer's timestamp, converted from us to ms.
                    positionMs = (int) (buffer.timestampUs / 1000);
                }
            }

            if (remainingOutput > 0) {
                // A non-blocking write may accept fewer bytes than offered; the rest is written on
                // later passes and a negative result counts as an error.
                int result = audioTrack.write(outputBuffer, remainingOutput, AudioTrack.WRITE_NON_BLOCKING);
                if (result < 0) {
                    return 2;
                }
                remainingOutput -= result;
            }
            if (remainingOutput == 0) {
                if (endOfStream) {
                    return 3;
                }
                // Once the position passes the range end the buffer is dropped even with input
                // left, so with endUs 5,000,000 a position of 5001 ms returns 1.
                if (playRange.endUs > 0 && positionMs * 1000L > playRange.endUs) {
                    return 1;
                }
            }
            // The buffer stays queued while input remains unprocessed, or while an end-of-stream
            // buffer still has output to write.
            if (remainingInput != 0 || endOfStream) {
                return 0;
            }
            return 1;
        }

        /**
         * Returns the rate at which input should be produced for the current speed, and rebuilds
         * the resampler when that rate changes.
         */
        private int syncSpeed() {
            // From Android M speed is set through the track's playback params with pitch equal to
            // speed, and the native rate is returned, so no resampler is ever built and
            // processBuffer copies input straight through.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PlaybackParams param = audioTrack.getPlaybackParams();
                param.setSpeed(speed);
                param.setPitch(speed);
                audioTrack.setPlaybackParams(param);
                return sampleRate;
            }

            // On older versions audio is resampled to a lower or higher rate and played at the
            // track's native rate, so at 44,100 Hz and speed 2 the target is 22,050 and playback
            // takes half the time.
            int targetRate = (int) (sampleRate / speed);
            // A new resampler is built only when the rate changed and no input is still staged in
            // resampleInput.
            if (currentFrameIndex != targetRate && (resampleInput == null || resampleInput.position() == 0)) {
                if (sampleRate != targetRate) {
                    // The input stage holds 8192 bytes per channel; the output stage is sized from
                    // the resampler's getLatency for that input size.
                    int maxChunkSize = 8192;
                    int maxInputSize = maxChunkSize * channelCount;
                    resampler = new Resampler(sampleRate, targetRate, channelCount, maxInputSize);
                    if (resampleInput == null || resampleInput.capacity() < maxInputSize) {
                        resampleInput = ByteBuffer.allocateDirect(maxInputSize);
                    }
                    resampleInput.clear();
                    int maxOutputSize = resampler.getLatency(maxInputSize);
                    if (resampleOutput == null || resampleOutput.capacity() < maxOutputSize) {
                        resampleOutput = ByteBuffer.allocateDirect(maxOutputSize);
                    }
                    resampleOutput.clear();
                } else {
                    resampler = null;
                }
                currentFrameIndex = targetRate;
            }
            return targetRate;
        }

        /**
         * Without a resampler the input is copied to a scratch buffer; with one, input accumulates
         * in resampleInput and is resampled into resampleOutput. The result is the number of bytes
         * ready to write, 0 if none yet.
         */
        private int processBuffer(ByteBuffer inputBuffer, boolean endOfStream) {
            int targetRate = syncSpeed();
            if (resampler == null) {
                if (inputBuffer.remaining() > 0) {
                    if (scratchBuffer == null || scratchBuffer.capacity() < inputBuffer.capacity()) {
                        scratchBuffer = ByteBuffer.allocateDirect(inputBuffer.capacity());
                    }
                    outputBuffer = scratchBuffer;
                    outputBuffer.clear();
                    if (!AudioBufferUtils.transferTo(inputBuffer, outputBuffer)) {
                        outputBuffer.flip();
                    }
                    return outputBuffer.remaining();
                }
                return 0;
            }
            if (targetRate == currentFrameIndex) {
                // Unless transferTo returns true or the stream has ended, input only accumulates
                // and no output is produced yet.
                if (!AudioBufferUtils.transferTo(inputBuffer, resampleInput) && !endOfStream) {
                    return 0;
                }
            }
            // A rate change or end of stream forces out whatever is staged; with nothing staged
            // there is no output.
            if (targetRate != currentFrameIndex || endOfStream) {
                if (resampleInput.position() > 0) {
                    resampleInput.flip();
                } else {
                    return 0;
                }
            }
            // The resampler is told the input has ended when the rate has changed or all input is
            // consumed at end of stream.
            boolean eos = targetRate != currentFrameIndex || (endOfStream && inputBuffer.remaining() <= 0);
            resampler.process(resampleInput, resampleOutput, resampleInput.remaining(), eos);
            resampleInput.clear();
            outputBuffer = resampleOutput;
            return outputBuffer.remaining();
        }

        /**
         * A volume up to AudioTrack.getMaxVolume is applied as track gain without copying; a
         * larger volume is applied by scaling 16-bit samples into the scratch buffer with track
         * gain 1, and volume 1 resets the gain.
         */
        private void applyVolume(ByteBuffer buffer, int offset, int len) {
            if (volume != 1.0f && volume <= AudioTrack.getMaxVolume()) {
                setTrackVolume(volume);
                outputBuffer = buffer;
                return;
            }
            if (volume != 1.0f) {
                if (scratchBuffer == null || scratchBuffer.capacity() < len) {
                    scratchBuffer = ByteBuffer.allocateDirect(len);
                }
                outputBuffer = scratchBuffer;
                outputBuffer.clear();
                AudioBufferUtils.scaleVolume(buffer, outputBuffer, volume, offset, len, 16);
                setTrackVolume(1.0f);
            } else {
                setTrackVolume(1.0f);
                outputBuffer = buffer;
            }
        }
    }
}
