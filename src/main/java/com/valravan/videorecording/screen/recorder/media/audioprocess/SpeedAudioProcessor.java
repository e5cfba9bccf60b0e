/*
 * Converts the audio track of a media file into AAC output that matches a requested sample rate,
 * channel count, volume and speed schedule, or passes the compressed samples through unchanged
 * when nothing needs to change. start() picks one of three paths: extractor passthrough, decoding
 * and re-encoding through AudioDecoder, or a fallback in which an AudioResampler started at the
 * target format feeds PCM for a computed duration. Decoded or fallback PCM goes through
 * processBuffer, which resamples for speed, converts channels, scales volume, optionally mixes a
 * background track and hands pooled buffers to the encoder, whose samples leave through
 * notifyBufferReady. Output time stamps come from one outputTimeUs counter, which seekTo may set
 * only while not running.
 */
package com.valravan.videorecording.screen.recorder.media.audioprocess;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.media.audio.AudioDecoder;
import com.valravan.videorecording.screen.recorder.media.decoder.MediaDecoder;
import com.valravan.videorecording.screen.recorder.media.encoder.audio.AudioEncoder;
import com.valravan.videorecording.screen.recorder.media.codec.encoder.AbstractEncoder;
import com.valravan.videorecording.screen.recorder.media.muxer.MediaSource;
import com.valravan.videorecording.screen.recorder.media.pipeline.BaseProcessor;
import com.valravan.videorecording.screen.recorder.media.pipeline.MediaExtractorWrapper;
import com.valravan.videorecording.screen.recorder.media.speed.SpeedConfig;
import com.valravan.videorecording.screen.recorder.media.speed.SpeedHelper;
import com.valravan.videorecording.screen.recorder.media.util.MediaBuffer;
import com.valravan.videorecording.screen.recorder.media.util.MediaFormatUtils;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;
import com.valravan.videorecording.screen.recorder.media.util.OnBufferReleasedListener;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Process the audio with speed adjustment.
 */
public class SpeedAudioProcessor extends BaseProcessor {
    /**
     * Source path; if it is empty or the file is missing, start() can only take the fallback path.
     */
    private String filePath;
    private ProcessFormat format;
    /**
     * Optional mixer; when non-null it forces processing and is applied to every output buffer.
     */
    private BackgroundAudioMixer effect;
    private boolean allowFallback;
    /**
     * Rate and channels of the PCM as it arrives. They start at the target values and are replaced
     * by the source format in setOutputFormat.
     */
    private int sampleRate;
    private int channelCount;
    /**
     * Gates the processing loops, the wait in acquireBuffer and recycling into the pool.
     */
    private boolean running = false;

    private MediaExtractorWrapper extractor;
    // Sampling rate conversion.
    private Resampler rateConverter;
    /**
     * Staging input for rateConverter, sized 8192 * channelCount bytes per slice.
     */
    private ByteBuffer pendingBuffer;
    private ByteBuffer convertedBuffer;
    /**
     * Target rate the current converter was built for; -1 forces computeRate to choose a converter
     * on the first buffer.
     */
    private int lastRate;
    /**
     * Fallback end time on the output clock; queueOutput ends the stream once outputTimeUs reaches
     * it.
     */
    private long durationUs;
    private long totalBytes = 0; // Total bytes passed to the encoder.
    /**
     * Time stamp given to the next output buffer, offset by any seekTo before start.
     */
    private long outputTimeUs = 0;
    /**
     * -1 makes the first advanceTime call only record the input time; the processed path sets it
     * to 0 instead.
     */
    private long lastInputTimeUs = -1;
    private AudioResampler pcmProducer;
    private MediaDecoder audioSource;
    private AbstractEncoder encoder;
    private MediaFormat outputFormat;
    /**
     * Empty until the encoder reports its format, then holds three buffers that return here
     * through releaseListener.
     */
    private final List<MediaBuffer> bufferPool = new ArrayList<>(3);
    private SpeedHelper tempoFilter; // Audio playback speed adjustment.
    /**
     * Pooled buffer being filled, kept across processBuffer calls until it is queued.
     */
    private MediaBuffer pendingOutput;

    public SpeedAudioProcessor(String filePath, ProcessFormat format, BackgroundAudioMixer effect,
                               boolean allowFallback) {
        // A null format is rejected; sampleRate and channelCount start as the target values.
        if (format == null) {
            throw new IllegalArgumentException("The format is null!");
        }
        this.filePath = filePath;
        this.format = format;
        this.effect = effect;
        this.allowFallback = allowFallback;
        this.sampleRate = format.sampleRate;
        this.channelCount = format.channelCount;
    }

    public ProcessFormat getFormat() {
        return format;
    }

    @Override
    public boolean start() {
        boolean fallback = false;
        // A missing file can only be served by generated audio, so start fails if fallback is not
        // allowed.
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            if (!allowFallback) {
                return false;
            }
            fallback = true;
        } else if (format.volume <= 0) { // If the output is mute, try audio fallback.
            fallback = true;
        } else {
            extractor = new MediaExtractorWrapper(filePath, true);
            MediaFormat mediaFormat = extractor.prepare();
            // A null format or a negative seek result sends the source to the fallback path.
            if (mediaFormat != null && extractor.seekTo(format.rangeStart,
                    format.rangeEnd, 2) >= 0) {
                // When the source already matches, compressed samples skip decoding and are only
                // retimed in extractorListener.
                if (!needsProcessing(mediaFormat)) {
                    setOutputFormat(mediaFormat);
                    extractor.setListener(extractorListener);
                    extractor.start();
                    running = true;
                    return true;
                }
                // The extractor is only used for passthrough; the decoding path reads the file
                // through AudioDecoder.
                extractor.stop();
            } else {
                fallback = true;
            }
        }
        // The fallback path is only taken when it is allowed.
        if (fallback && !allowFallback) {
            return false;
        }

        // Processed output is timed by the bytes encoded, which count from 0: the first buffer
        // already advances the clock, so no two buffers share a time stamp.
        lastInputTimeUs = 0;
        // With lastRate at -1 and no converter, the first computeRate call decides whether
        // resampling is needed.
        lastRate = -1;
        rateConverter = null;
        // The encoder takes the target format; muxerListener receives its format and encoded
        // samples.
        encoder = new AudioEncoder(format.sampleRate, format.channelCount, false);
        encoder.setListener(muxerListener);
        if (encoder.prepare()) {
            encoder.start();
        } else {
            return false;
        }

        // Created before getDurationUs runs, because that method scales the range through it.
        tempoFilter = new SpeedHelper(format.speeds);
        if (!fallback) {
            audioSource = new AudioDecoder();
            audioSource.prepare(filePath);
            if (audioSource.configure()) {
                audioSource.setCallback(audioSourceListener);
                // Seek to the start position.
                audioSource.seekWithAccuracy(format.rangeStart, format.rangeEnd, false);
                audioSource.start();
            } else if (!allowFallback) {
                return false;
            } else {
                fallback = true;
            }
        }
        if (fallback) {
            // Generated PCM already has the target format, so computeRate returns the output rate
            // and rateConverter stays null.
            sampleRate = format.sampleRate;
            channelCount = format.channelCount;
            // Without a file the span is rangeEnd - rangeStart; otherwise the speed-scaled length
            // comes from metadata. Example: a range of 0 to 5,000,000 us with outputTimeUs
            // 2,000,000 gives durationUs 7,000,000. A zero from getDurationUs ends the stream at
            // the first queued buffer.
            durationUs = (TextUtils.isEmpty(filePath) || !new File(filePath).exists() ?
                    format.rangeEnd - format.rangeStart : getDurationUs(filePath)) + outputTimeUs;

            pcmProducer = new AudioResampler(format.sampleRate, format.channelCount);
            pcmProducer.setListener(producerListener);
            pcmProducer.start();
        }

        running = true;
        return true;
    }

    private void setOutputFormat(MediaFormat mediaFormat) {
        // Missing keys give 0 for rate or channels.
        outputFormat = mediaFormat;
        sampleRate = MediaFormatUtils.getIntOrDefault(mediaFormat,
                MediaFormat.KEY_SAMPLE_RATE, 0);
        channelCount = MediaFormatUtils.getIntOrDefault(mediaFormat,
                MediaFormat.KEY_CHANNEL_COUNT, 0);
    }

    @Override
    public void stop() {
        // Listeners are cleared before each stage stops, so no callbacks arrive afterwards.
        running = false;
        // Stop the source.
        if (audioSource != null) {
            audioSource.setCallback(null);
            audioSource.stop();
        }
        if (pcmProducer != null) {
            pcmProducer.setListener(null);
            pcmProducer.stop();
        }
        if (encoder != null) {
            encoder.setListener(null);
            encoder.stop();
        }
        if (extractor != null) {
            extractor.setListener(null);
            extractor.stop();
        }
    }

    @Override
    protected boolean notifyEnded() {
        // Every stage is stopped before the end is reported.
        stop();
        return super.notifyEnded();
    }

    /**
     * Reads the file duration in milliseconds, converts it to microseconds, clamps format.rangeEnd
     * in place and returns the span scaled by the speed schedule. Example: 10,000 ms gives
     * 10,000,000 us, and a rangeEnd of 12,000,000 becomes 10,000,000. Any RuntimeException, such
     * as an absent duration, yields 0.
     */
    private long getDurationUs(String filePath) {
        {
            long rc = 0;
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            try {
                metadataRetriever.setDataSource(filePath);
                String durationText = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                long durationUs = Integer.parseInt(durationText) * 1000L;
                long rangeStartUs = Math.max(format.rangeStart, 0);
                // && binds tighter than ||: the end is clamped if it lies past the file, or if it
                // is non-negative and before the start.
                if (format.rangeEnd > durationUs || format.rangeEnd >= 0
                        && format.rangeEnd < format.rangeStart) {
                    format.rangeEnd = durationUs;
                }
                // A negative end means the range runs to the end of the file.
                long rangeEndUs = format.rangeEnd < 0 ? durationUs : format.rangeEnd;
                durationUs = tempoFilter.getScaledDuration(rangeStartUs, rangeEndUs);
                rc = durationUs;
            } catch (RuntimeException ignore) {
            } finally {
                try {
                    metadataRetriever.release();
                } catch (Exception ignore) {
                }
            }
            return rc;
        }
    }

    /**
     * Any mismatch forces decoding. Example: a 44100 Hz stereo AAC track with target 44100 Hz
     * stereo, volume 1.0, no effect and no speeds returns false and is passed through.
     */
    private boolean needsProcessing(MediaFormat mediaFormat) {
        int sampleRate = MediaFormatUtils.getIntOrDefault(mediaFormat,
                MediaFormat.KEY_SAMPLE_RATE, 0);
        int channelCount = MediaFormatUtils.getIntOrDefault(mediaFormat,
                MediaFormat.KEY_CHANNEL_COUNT, 0);
        String mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
        MediaLog.logInfo("apor", "needToProcess:<" + channelCount + " " + this.format.channelCount + ">, "
                + "<" + sampleRate + " " + format.sampleRate + ">, " + "<" + format.volume + ">, "
                + "<" + (effect != null) + ">, " + "<" + mimeType + ">, "
                + "<speed size:" + (format.speeds == null ? null : format.speeds.size()) + ">");

        return channelCount != this.format.channelCount || sampleRate != format.sampleRate
                || format.volume != 1.0f || effect != null
                || !TextUtils.equals(mimeType, MediaFormat.MIMETYPE_AUDIO_AAC)
                || (null != format.speeds && !format.speeds.isEmpty());
    }

    /**
     * Returns output rate divided by speed. Example: 44100 at speed 2.0 gives 22050, so resampling
     * to 22050 and encoding as 44100 plays twice as fast. The converter is rebuilt only when
     * pendingBuffer holds nothing; otherwise processBuffer first flushes the staged slice.
     */
    private int computeRate(long timeUs) {
        if (pcmProducer != null) { // Generated audio keeps the output rate.
            return format.sampleRate;
        }
        float speed = tempoFilter.getSpeedAt(timeUs);
        int rate = (int) (format.sampleRate / speed);
        if (lastRate != rate && (pendingBuffer == null || pendingBuffer.position() == 0)) {
            // If the source already has the target rate, only channel conversion is applied.
            if (sampleRate != rate) {
                // Slice size in bytes, for example 16384 for stereo.
                int sliceSize = 8192 * channelCount;
                rateConverter = new Resampler(sampleRate, rate, channelCount, sliceSize);
                pendingBuffer = ByteBuffer.allocate(sliceSize);
                // The output capacity for one slice is taken from the converter itself.
                convertedBuffer = ByteBuffer.allocate(rateConverter.getLatency(sliceSize));
            } else {
                rateConverter = null;
            }
            lastRate = rate;
        }
        return rate;
    }

    @Override
    public synchronized void seekTo(long positionUs) {
        // Only the starting output time can be set, and only before start.
        if (running) { // Can not seek while running!
            return;
        }
        outputTimeUs = positionUs;
    }

    /**
     * Moves outputTimeUs forward by the growth in input time and ignores stamps that go backwards.
     * Example: lastInputTimeUs 1,000,000, outputTimeUs 3,000,000 and timeUs 1,023,000 give
     * 3,023,000.
     */
    private synchronized long advanceTime(long timeUs) {
        if (timeUs >= lastInputTimeUs) {
            if (lastInputTimeUs >= 0) {
                outputTimeUs += timeUs - lastInputTimeUs;
            }
            lastInputTimeUs = timeUs;
        }
        return outputTimeUs;
    }

    private void processBuffer(MediaBuffer buffer) {
        // The source buffer is windowed to the offset and size in its BufferInfo.
        ByteBuffer srcBuffer = buffer.buffer;
        ((Buffer) srcBuffer).clear();
        ((Buffer) srcBuffer).position(buffer.bufferInfo.offset);
        ((Buffer) srcBuffer).limit(buffer.bufferInfo.offset + buffer.bufferInfo.size);

        boolean isEnd = (buffer.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        // At end of stream with staged input or a partly filled output buffer but no new data, a
        // window of 2 * channelCount bytes makes the loop run once more to flush them.
        if (isEnd && (pendingBuffer != null && pendingBuffer.position() > 0 || pendingOutput != null)
                && srcBuffer.remaining() <= 0) {
            ((Buffer) srcBuffer).position(0);
            ((Buffer) srcBuffer).limit(2 * channelCount);
        }

        try {
            while (running && srcBuffer.remaining() > 0) {
                int rate = computeRate(buffer.bufferInfo.presentationTimeUs);
                ByteBuffer wrapBuffer = null;
                int lastSize = 0;
                // Without a converter, the input is channel-converted as a whole.
                if (rateConverter == null) {
                    wrapBuffer = AudioBufferUtils.convertChannels(srcBuffer, channelCount, format.channelCount);
                } else {
                    // Input accumulates in pendingBuffer; conversion runs when the rate changed,
                    // when the transfer returns true, or at end of stream.
                    if (rate != lastRate || (AudioBufferUtils.transferTo(srcBuffer, pendingBuffer) || isEnd)) {
                        if (rate != lastRate || isEnd) {
                            // With nothing staged there is nothing to convert, so the loop checks
                            // the input again.
                            if (pendingBuffer.position() <= 0) {
                                continue;
                            }
                            ((Buffer) pendingBuffer).flip();
                        }
                        // The final argument is true when the slice closes a rate segment or the
                        // stream.
                        rateConverter.process(pendingBuffer, convertedBuffer, pendingBuffer.remaining(),
                                rate != lastRate || isEnd && srcBuffer.remaining() <= 0);
                        wrapBuffer = AudioBufferUtils.convertChannels(convertedBuffer, channelCount, format.channelCount);
                        ((Buffer) pendingBuffer).clear();
                    }
                    // The input left over decides whether this is the last pass of an ending
                    // stream.
                    lastSize = srcBuffer.remaining();
                }
                if (wrapBuffer == null) {
                    continue;
                }

                boolean needsFlush = isEnd && lastSize <= 0;
                while (running && wrapBuffer.remaining() > 0) {
                    // A partly filled buffer from an earlier call is filled further before a new
                    // one is taken.
                    if (pendingOutput == null) {
                        pendingOutput = acquireBuffer();
                    }
                    // acquireBuffer returns null only after the processor has stopped.
                    if (pendingOutput == null) { // Aborted
                        return;
                    }
                    // Filling continues until the transfer returns true, unless this is the final
                    // flush.
                    if (!AudioBufferUtils.transferTo(wrapBuffer, pendingOutput.buffer) && !needsFlush) {
                        continue;
                    }
                    // A partial final buffer is flipped and sized by its data; other buffers
                    // report their full capacity.
                    if (needsFlush && pendingOutput.buffer.position() > 0) {
                        ((Buffer) pendingOutput.buffer).flip();
                        pendingOutput.bufferInfo.size = pendingOutput.buffer.remaining();
                    } else {
                        pendingOutput.bufferInfo.size = pendingOutput.buffer.capacity();
                    }

                    // Audio volume adjustment.
                    if (format.volume != 1.0f) {
                        AudioBufferUtils.scaleVolume(pendingOutput.buffer, pendingOutput.buffer,
                                format.volume, 0, pendingOutput.buffer.remaining(), 16);
                    }
                    {
                        int size = pendingOutput.buffer.remaining();
                        // The mixer receives the current output time in both time fields. A
                        // negative result skips mixing and halves the volume instead.
                        if (effect != null) {
                            pendingOutput.bufferInfo.presentationTimeUs = outputTimeUs;
                            pendingOutput.timestampUs = outputTimeUs;
                            size = effect.mix(pendingOutput, pendingOutput);
                            if (size < 0) {
                                size = pendingOutput.buffer.remaining();
                                AudioBufferUtils.scaleVolume(pendingOutput.buffer, pendingOutput.buffer,
                                        0.5f, 0, pendingOutput.buffer.remaining(), 16);
                            }
                        }
                        if (size > 0) {
                            pendingOutput.bufferInfo.offset = 0;
                            pendingOutput.bufferInfo.size = size;
                            // Running byte count that the output clock is derived from.
                            totalBytes += size;
                            // This set keeps the offset and size assigned just above and stamps
                            // the output time; end of stream is signalled separately.
                            pendingOutput.bufferInfo.set(0, size,
                                    outputTimeUs, pendingOutput.bufferInfo.flags);
                            pendingOutput.timestampUs = outputTimeUs;
                            // Time then follows bytes at 16 bits per sample. Example: 44100 Hz
                            // stereo is 176400 bytes per second, so 4096 bytes give 23219 us.
                            queueOutput(pendingOutput);

                            // Update output time
                            outputTimeUs = advanceTime(totalBytes * 1000L * 1000L
                                    / (format.sampleRate * format.channelCount * 2L));
                        }
                    }
                    // Cleared so the next pass acquires a fresh pooled buffer.
                    pendingOutput = null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The input buffer is released on every exit, including errors.
            buffer.release();
        }
    }

    private void queueOutput(MediaBuffer buffer) {
        encoder.readSample(buffer);
        // In fallback mode the generated stream is ended once the output clock reaches durationUs.
        if (null != pcmProducer && outputTimeUs >= durationUs) {
            pcmProducer.stop();
            sendEndOfStream();
        }
    }

    /**
     * Polls in 10 ms waits while running. It returns null when stopped or interrupted with the
     * pool empty.
     */
    private MediaBuffer acquireBuffer() {
        MediaBuffer buffer = null;
        try {
            synchronized (bufferPool) {
                while (running && bufferPool.isEmpty()) {
                    bufferPool.wait(10);
                }
                buffer = bufferPool.isEmpty() ? null : bufferPool.remove(0);
            }
        } catch (Exception ex) {
        }
        return buffer;
    }

    private void recycleBuffer(MediaBuffer buffer) {
        // update buffer states.
        synchronized (bufferPool) {
            // After stop, buffers are dropped instead of being pooled.
            if (!running) { // Cannot recycle buffers after stopped.
                return;
            }

            // Reset the buffer states
            ((Buffer) buffer.buffer).clear();
            buffer.bufferInfo.flags = 0;
            buffer.bufferInfo.size = 0;

            bufferPool.add(buffer);
            // Wakes a thread blocked in acquireBuffer.
            bufferPool.notifyAll();
        }
    }

    private void sendEndOfStream() {
        if (null != encoder) {
            // Skipped when the encoder was never created.
            encoder.readSample(new MediaBuffer(null, 0L));
        }
    }

    /**
     * Buffers released by the encoder go back into the pool.
     */
    private OnBufferReleasedListener releaseListener = new OnBufferReleasedListener() {
        @Override
        public void onBufferReleased(MediaBuffer mediaBuffer, boolean hasUpdate) {
            recycleBuffer(mediaBuffer);
        }
    };

    private MediaDecoder.Callback audioSourceListener = new MediaDecoder.Callback() {
        @Override
        public void onStarted(MediaDecoder source, boolean fromUser) {
            notifyStarted();
        }

        @Override
        public void onStopped(MediaDecoder source, boolean fromUser) {
        }

        @Override
        public void onError(MediaDecoder source, boolean fromUser, Exception e) {
            notifyError(e);
        }

        @Override
        public void onInputFormatReceived(MediaDecoder source, boolean fromUser, MediaFormat format) {
        }

        // The decoded PCM format updates sampleRate and channelCount for the conversions in
        // processBuffer.
        @Override
        public void onOutputFormatChanged(MediaDecoder source, boolean fromUser, MediaFormat format) {
            setOutputFormat(format);
        }

        @Override
        public void onBuffer(MediaDecoder source, boolean fromUser, MediaBuffer buffer) {
            processBuffer(buffer);
        }

        @Override
        public void onEos(MediaDecoder source, boolean fromUser) {
            // Pause the audio source.
            source.pause();
            sendEndOfStream();
        }
    };

    private MediaSource.MediaSourceListener muxerListener = new MediaSource.MediaSourceListener() {
        @Override
        public void onStarted(MediaSource source, boolean fromUser) {
        }

        @Override
        public void onStopped(MediaSource source, boolean fromUser) {
        }

        @Override
        public void onError(MediaSource source, boolean fromUser, Exception e) {
            notifyError(e);
        }

        @Override
        public int onFormatRequested(MediaSource source, boolean fromUser, MediaFormat format) {
            // The encoder's format is reported as this processor's output format.
            notifyFormatChanged(format);
            return 0;
        }

        @Override
        public void onFormatChanged(MediaSource source, boolean fromUser, MediaFormat format) {
            // Three direct buffers are sized by KEY_MAX_INPUT_SIZE when positive, otherwise 2048
            // bytes; until then acquireBuffer keeps polling.
            int bufferSize = 2 * 1024;
            if (null != format && format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                int maxSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                if (maxSize > 0) {
                    bufferSize = maxSize;
                }
            }
            for (int index = 0; index < 3; ++index) {
                MediaBuffer buffer = new MediaBuffer(releaseListener,
                        ByteBuffer.allocateDirect(bufferSize), new MediaCodec.BufferInfo());
                bufferPool.add(buffer);
            }
        }

        @Override
        public void onSample(MediaSource source, boolean fromUser, MediaBuffer buffer) {
            // An encoded sample that is not accepted downstream is released at once.
            if (!notifyBufferReady(buffer)) {
                buffer.release();
            }
        }

        @Override
        public void onReady(MediaSource source, boolean fromUser) {
            // The encoder has finished, so everything is stopped and the end is reported.
            notifyEnded();
        }
    };

    private AudioResampler.AudioResamplerListener producerListener = new AudioResampler.AudioResamplerListener() {
        @Override
        public void onBufferReady(MediaBuffer buffer) {
            // Generated PCM follows the same path as decoded PCM.
            processBuffer(buffer);
        }
    };

    private MediaExtractorWrapper.ExtractorListener extractorListener
            = new MediaExtractorWrapper.ExtractorListener() {
        @Override
        public void onStarted(MediaExtractorWrapper source, boolean fromUser) {
            // In passthrough the source format is the output format.
            notifyStarted();
            notifyFormatChanged(outputFormat);
        }

        @Override
        public void onEnded(MediaExtractorWrapper source, boolean fromUser) {
            notifyEnded();
        }

        @Override
        public void onSampleReady(MediaExtractorWrapper source, boolean fromUser,
                                  MediaBuffer buffer) {
            // Compressed samples are retimed onto the output clock. Example: with lastInputTimeUs
            // -1 and outputTimeUs 0, a first sample at 5,000,000 us is stamped 0.
            buffer.timestampUs = advanceTime(buffer.timestampUs);
            buffer.bufferInfo.presentationTimeUs = buffer.timestampUs;
            if (!notifyBufferReady(buffer)) {
                buffer.release();
            }
        }
    };

    @Override
    protected boolean isAudio() {
        return true;
    }

    /**
     * Audio processing parameters.
     */
    public static class ProcessFormat {
        public int sampleRate;
        public int channelCount;
        /**
         * A negative rangeEnd means to the end of the file; getDurationUs may overwrite it.
         */
        public long rangeStart; // In Us.
        public long rangeEnd; // In Us.
        /**
         * 1.0 leaves samples unscaled; 0 or below routes start() to the fallback path.
         */
        public float volume;
        /**
         * Null or empty means constant speed; a non-empty list forces processing.
         */
        public List<SpeedConfig> speeds;

        /**
         * speeds is not set here and is assigned directly on the field.
         */
        public ProcessFormat(int sampleRate, int channelCount,
                             long timeRangeStart, long timeRangeEnd, float volume) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.rangeStart = timeRangeStart;
            this.rangeEnd = timeRangeEnd;
            this.volume = volume;
        }

        @Override
        public String toString() {
            return "AudioProcessFormat:" + hashCode()
                    + " <sampleRate:" + sampleRate + " channels:" + channelCount
                    + " range:" + rangeStart + "~" + rangeEnd
                    + " volume:" + volume
                    + " speeds:" + speeds + ">";
        }
    }
}
