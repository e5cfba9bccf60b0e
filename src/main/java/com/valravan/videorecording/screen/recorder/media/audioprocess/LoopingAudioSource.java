/*
 * Feeds audio from a file into the pipeline as PCM at the configured sample rate, channel count
 * and volume, with an optional mixer applied to each output. With a positive volume an
 * AudioDecoder decodes the requested range; otherwise, or if the decoder fails to configure, and
 * with the loop flag set, an AudioResampler supplies timestamped buffers instead. Both sources
 * feed processBuffer, which either passes a buffer through with only its timestamp adjusted or
 * converts it and copies the result into 2 KB output buffers drawn from a pool of three. Output
 * timestamps are derived from bytes written and advance through syncTimestamp.
 */
package com.valravan.videorecording.screen.recorder.media.audioprocess;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.media.audio.AudioDecoder;
import com.valravan.videorecording.screen.recorder.media.decoder.MediaDecoder;
import com.valravan.videorecording.screen.recorder.media.pipeline.BaseProcessor;
import com.valravan.videorecording.screen.recorder.media.util.MediaBuffer;
import com.valravan.videorecording.screen.recorder.media.util.MediaFormatUtils;
import com.valravan.videorecording.screen.recorder.media.util.OnBufferReleasedListener;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Acquires the source audio from a file, processes (volume, sampleRate, channel)
 * each buffer and outputs a new buffer.
 */
public class LoopingAudioSource extends BaseProcessor {
    /*
     * Target format configuration; together with the original audio file it decides
     * whether the audio needs to be processed or not
     */
    public static class PcmProcessFormat {
        public int sampleRate;
        public int channels;
        public float volume;
        public boolean loop;
        /**
         * readDurationUs treats a negative start as 0 and a negative end as the end of the file.
         */
        public long rangeStartUs;//range start position of the audio
        public long rangeEndUs;// range end position of the audio

        @Override
        public String toString() {
            return "AudioPCMProcessFormat:" + hashCode() + " <sampleRate:" + sampleRate
                + " channels:" + channels + " range:" + rangeStartUs + "~" + rangeEndUs
                + " volume:" + volume + " loop:" + loop + ">";
        }
    }

    /**
     * Guarded by its own monitor: takeFreeBuffer waits on it and returnBuffer notifies it.
     */
    private final List<MediaBuffer> freeBuffers;
    /**
     * Set by start and cleared by stop; it ends the processing loops, makes takeFreeBuffer give up
     * and stops returnBuffer from re-pooling.
     */
    private boolean running;
    private String path;
    private PcmProcessFormat formatConfig;
    private BackgroundAudioMixer effects;
    /**
     * Source format: starts equal to the target, so no format conversion is assumed, and is
     * replaced when the decoder reports its output format.
     */
    private int sampleRate;
    private int channelCount;
    /**
     * Selects the generated-buffer fallback in start; formatConfig.loop instead rewinds the
     * decoder and disables end-of-stream handling.
     */
    private boolean loop;
    private int bytesWritten;
    private long presentationTimeUs;

    /**
     * pendingInput collects source bytes until full before each resampler pass; resampledInput
     * receives that pass's output.
     */
    private ByteBuffer pendingInput;
    private ByteBuffer resampledInput;
    private Resampler resampler;
    /**
     * A partly filled output buffer kept across processBuffer calls until it is full or the stream
     * ends.
     */
    private MediaBuffer outputBuffer;
    private MediaDecoder decoder;
    private long lastInputTimeUs = -1;
    private AudioResampler pcmProducer;
    /**
     * -1 when looping; otherwise the time at which generated output ends, checked only while
     * pcmProducer exists and only when positive.
     */
    private long endTimeUs;
    private OnBufferReleasedListener sinkListener = new OnBufferReleasedListener() {

        @Override
        public void onBufferReleased(MediaBuffer buffer, boolean isEosBuffer) {
            returnBuffer(buffer);
        }
    };
    private MediaDecoder.Callback decoderListener = new MediaDecoder.Callback() {

        @Override
        public void onStarted(MediaDecoder decoder, boolean isVideo) {
            notifyStarted();
        }

        @Override
        public void onStopped(MediaDecoder decoder, boolean isVideo) {
        }

        @Override
        public void onError(MediaDecoder decoder, boolean isVideo, Exception error) {
            notifyError(error);
        }

        @Override
        public void onInputFormatReceived(MediaDecoder decoder, boolean isVideo, MediaFormat format) {
        }

        @Override
        public void onOutputFormatChanged(MediaDecoder decoder, boolean isVideo, MediaFormat format) {
            // Overwrites the source format; a missing key yields 0.
            sampleRate = MediaFormatUtils.getIntOrDefault(format, MediaFormat.KEY_SAMPLE_RATE, 0);
            channelCount = MediaFormatUtils.getIntOrDefault(format, MediaFormat.KEY_CHANNEL_COUNT, 0);
        }

        @Override
        public void onBuffer(MediaDecoder decoder, boolean isVideo, MediaBuffer buffer) {
            processBuffer(buffer);
        }

        @Override
        public void onEos(MediaDecoder decoder, boolean isVideo) {
            decoder.pause();

            // If looping, rewind and keep the decoder playing
            if (running && formatConfig.loop) {
                decoder.flush();
                decoder.resume();
            } else {
                // notifyEnded also calls stop, which detaches this callback and stops the decoder.
                notifyEnded();
            }
        }
    };
    private AudioResampler.AudioResamplerListener producerListener = new AudioResampler.AudioResamplerListener() {
        @Override
        public void onBufferReady(MediaBuffer buffer) {
            processBuffer(buffer);
        }
    };

    /**
     * @param path:            path of the target file
     * @param processorParams: target format, range, volume and loop settings
     * @param loop:            if set, generated buffers are produced when the file is not decoded
     */
    public LoopingAudioSource(String path, PcmProcessFormat processorParams, boolean loop) {
        this(path, processorParams, null, loop);
    }

    /**
     * @param path:            path of target audio file
     * @param processorParams: target format, range, volume and loop settings
     * @param effects:         optional extra processing applied to each output buffer
     * @param loop:            if set, generated buffers are produced when the file is not decoded
     */
    public LoopingAudioSource(String path, PcmProcessFormat processorParams, BackgroundAudioMixer effects, boolean loop) {
        // Each output buffer reports its release to sinkListener, which puts it back into this
        // pool.
        freeBuffers = new ArrayList<>(3); // pool of 3 output buffers
        this.path = path;
        this.formatConfig = processorParams;
        this.effects = effects;
        this.loop = loop;
        sampleRate = processorParams.sampleRate;
        channelCount = processorParams.channels;
        for (int x = 0; x < 3; x++) {
            freeBuffers.add(new MediaBuffer(sinkListener,ByteBuffer.allocateDirect(2 * 1024), // 2k
                    new MediaCodec.BufferInfo()));
        }
    }

    @Override
    public boolean start() {
        // A missing file fails start even when the generated fallback is enabled.
        if (TextUtils.isEmpty(path) || !new File(path).exists())
            return false;
        // A non-positive volume skips decoding entirely, and a decoder that fails to configure
        // falls through to the fallback below.
        if (formatConfig.volume > 0) {
            decoder = new AudioDecoder();
            decoder.prepare(path);
            decoder.seekWithAccuracy(formatConfig.rangeStartUs, formatConfig.rangeEndUs, false);
            decoder.setCallback(decoderListener);
            if (decoder.configure()) {
                decoder.start();
                running = true;
                return true;
            }
        }
        if (loop) {
            if (formatConfig.loop) {
                endTimeUs = -1;
            } else {
                // endTimeUs is offset by any earlier seekTo: a 5,000,000 us range after
                // seekTo(2000000) ends generated output at 7,000,000 us.
                endTimeUs = readDurationUs(path) + presentationTimeUs;
            }
            // The producer runs at the target format, so sampleRate and channelCount already match
            // and only volume or effects trigger processing; a volume of 0 makes scaleVolume zero
            // every sample.
            pcmProducer = new AudioResampler(formatConfig.sampleRate, formatConfig.channels);
            pcmProducer.setListener(producerListener);
            pcmProducer.start();
            running = true;
            return true;
        }
        return false;
    }

    @Override
    public void stop() {
        // Cleared first so in-flight loops stop and released buffers are no longer pooled;
        // callbacks are detached before each source is stopped.
        running = false;
        if (decoder != null) {
            decoder.setCallback(null);
            decoder.stop();
        }
        if (pcmProducer != null) {
            pcmProducer.setListener(null);
            pcmProducer.stop();
        }
    }

    @Override
    protected boolean notifyEnded() {
        // Stops the sources before the end is reported to the superclass.
        stop();
        return super.notifyEnded();
    }

    @Override
    protected boolean isAudio() {
        return true;
    }

    private void initResampler() {
        if (resampler != null) {
            return;
        }

        // Built once, on the first buffer that needs processing, and only when the rates differ;
        // for stereo the input chunk is 10 * 2 * 1024 * 2 = 40960 bytes, and the output buffer is
        // sized by getLatency.
        if (sampleRate != formatConfig.sampleRate) {
            int inSize = 10 * 2 * 1024 * channelCount;// 20K per channel
            resampler = new Resampler(sampleRate, formatConfig.sampleRate, channelCount, inSize);
            pendingInput = ByteBuffer.allocate(inSize);
            int outSize = resampler.getLatency(inSize);
            resampledInput = ByteBuffer.allocate(outSize);
        }
    }

    /**
     * Returns the requested range's length in microseconds, or 0 if the metadata can't be read.
     * Example: a 10,000 ms file with rangeStartUs 2,000,000 gives 8,000,000 with no end, or
     * 3,000,000 with rangeEndUs 5,000,000. A result of 0 with no prior seek makes endTimeUs 0,
     * which queueOutput never treats as an end.
     */
    private long readDurationUs(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            long time = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            time *= 1000;

            long trimRange = formatConfig.rangeStartUs;
            if (trimRange < 0) {
                trimRange = 0;
            }

            long duration = time - trimRange;
            // Clamps formatConfig.rangeEndUs itself, so the caller's format object changes.
            if (formatConfig.rangeEndUs > time || (formatConfig.rangeEndUs >= 0 && formatConfig.rangeEndUs < formatConfig.rangeStartUs)) {
                formatConfig.rangeEndUs = time;
            }
            if (formatConfig.rangeEndUs >= 0) {
                duration = formatConfig.rangeEndUs - trimRange;
            }
            return duration;
        } catch (RuntimeException error) {
            // Do nothing
        } finally {
            try {
                retriever.release();
            } catch (Exception error) {
                // Do nothing
            }
        }
        return 0;
    }

    /**
     * Check whether pcm data needs to be processed or not
     */
    private boolean needsProcessing() {
        return channelCount != formatConfig.channels ||
            sampleRate != formatConfig.sampleRate ||
            formatConfig.volume != 1f ||
            effects != null;
    }

    @Override
    public synchronized void seekTo(long timestamp) {
        // Ignored once running; before start it sets the base for output timestamps and endTimeUs.
        if (running) {
            return;
        }
        presentationTimeUs = timestamp;
    }

    // advances the presentation time by the time elapsed since the last input timestamp
    private synchronized long syncTimestamp(long time) {
        // Times earlier than the last recorded one are ignored and change nothing. Example: last
        // 1,000,000 then 1,023,000 adds 23,000 us; the first call only records the baseline.
        if (time >= lastInputTimeUs) {
            if (lastInputTimeUs >= 0) {
                presentationTimeUs += (time - lastInputTimeUs);
            }
            lastInputTimeUs = time;
        }
        return presentationTimeUs;
    }

    private void processBuffer(MediaBuffer inputBuffer) {
        if (!needsProcessing()) { // no conversion needed, only the timestamp is adjusted
            presentationTimeUs = syncTimestamp(inputBuffer.timestampUs);
            inputBuffer.timestampUs = presentationTimeUs;
            inputBuffer.bufferInfo.presentationTimeUs = presentationTimeUs;
            queueOutput(inputBuffer);
            return;
        }
        initResampler();
        ByteBuffer input = inputBuffer.buffer;
        // clear first so a limit left from earlier use can't cut off the range set next.
        input.clear();
        input.position(inputBuffer.bufferInfo.offset);
        input.limit(inputBuffer.bufferInfo.offset + inputBuffer.bufferInfo.size);
        boolean endOfStream = !formatConfig.loop && (inputBuffer.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;// no loop and the end
        // an empty end of stream buffer still has to flush pending data
        if (endOfStream && ((pendingInput != null && pendingInput.position() > 0) || outputBuffer != null) && input.remaining() <= 0) {
            // For stereo the limit becomes 4 bytes, one frame, enough to run the loop once and
            // flush pendingInput and outputBuffer.
            input.position(0);
            input.limit(2 * channelCount);
        }
        try {
            while (running && input.remaining() > 0) {
                ByteBuffer convertedInput = null;
                int extra = 0;
                if (sampleRate == formatConfig.sampleRate) {
                    // With equal channel counts convertChannels returns input itself and the inner
                    // loop drains it via transferTo; otherwise input is consumed entirely into a
                    // new buffer.
                    convertedInput = AudioBufferUtils.convertChannels(input, channelCount, formatConfig.channels);
                } else {
                    // specify when we've reached the end of stream
                    if (AudioBufferUtils.transferTo(input, pendingInput) || endOfStream) {
                        // transferTo returns true once pendingInput is full, already flipped; a
                        // partial fill at end of stream is flipped here, and a full one is not
                        // flipped twice since its position is 0.
                        if (endOfStream && pendingInput.position() > 0) {
                            pendingInput.flip();
                        }
                        // The final flag is passed only at end of stream with no input left over.
                        resampler.process(pendingInput, resampledInput, pendingInput.remaining(), endOfStream && input.remaining() <= 0);
                        convertedInput = AudioBufferUtils.convertChannels(resampledInput, channelCount, formatConfig.channels);
                        pendingInput.clear();
                    }
                    // Leftover input means another pass is needed, so the end-of-stream output
                    // flag waits until this is 0.
                    extra = input.remaining();
                }

                if (convertedInput != null) {
                    boolean endOfStreamOutput = endOfStream && extra <= 0;
                    while (running && convertedInput.remaining() > 0) {
                        // get output buffer and set the timestamp
                        if (outputBuffer == null) {
                            outputBuffer = takeFreeBuffer();
                        }
                        // takeFreeBuffer returns null only when stopped with the pool empty; the
                        // input is still released in finally.
                        if (outputBuffer == null) {
                            return;
                        }

                        // True when the output buffer fills; at end of stream a partial buffer is
                        // also emitted, flipped to its written bytes.
                        if (AudioBufferUtils.transferTo(convertedInput, outputBuffer.buffer) || endOfStreamOutput) {
                            if (endOfStreamOutput && outputBuffer.buffer.position() > 0) {
                                outputBuffer.buffer.flip();
                                outputBuffer.bufferInfo.size = outputBuffer.buffer.remaining();
                            } else {
                                // A filled buffer was flipped by transferTo, so its whole
                                // 2048-byte capacity is valid.
                                outputBuffer.bufferInfo.size = outputBuffer.buffer.capacity();
                            }
                            // apply custom processing
                            if (formatConfig.volume != 1f) {
                                // Scales in place over the buffer's readable bytes as 16-bit
                                // samples.
                                AudioBufferUtils.scaleVolume(outputBuffer.buffer, outputBuffer.buffer,
                                        formatConfig.volume, 0, outputBuffer.buffer.remaining(), 16);
                            }

                            int size;
                            if (effects != null) {
                                outputBuffer.bufferInfo.presentationTimeUs = presentationTimeUs;
                                outputBuffer.timestampUs = presentationTimeUs;
                                size = effects.mix(outputBuffer, outputBuffer);
                                // A negative result from mix falls back to the buffer's remaining
                                // byte count.
                                if (size < 0) {
                                    size = outputBuffer.buffer.remaining();
                                }
                            } else {
                                size = outputBuffer.buffer.remaining();
                            }

                            outputBuffer.bufferInfo.offset = 0;
                            outputBuffer.bufferInfo.size = size;
                            bytesWritten += size;

                            // set the actual flags and pass on the buffer
                            outputBuffer.bufferInfo.set(0, size, presentationTimeUs,
                                endOfStreamOutput && convertedInput.remaining() <= 0 ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                            outputBuffer.timestampUs = presentationTimeUs;
                            queueOutput(outputBuffer);

                            // get presentation time from written bytes
                            outputBuffer = null;
                            // The first output sets a baseline of 0 so the byte-derived times
                            // below advance presentationTimeUs.
                            if (lastInputTimeUs < 0) {
                                syncTimestamp(0);
                            }
                            // Example at 44100 Hz stereo: after one 2048-byte buffer, 2048 *
                            // 1000000 / 176400 = 11609 us.
                            presentationTimeUs = syncTimestamp(bytesWritten * 1000000L / (formatConfig.sampleRate * formatConfig.channels * 2L));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Swallowed, so that we avoid disturbing the user
        } finally {
            // Runs on every exit, including the early return and swallowed exceptions.
            inputBuffer.release();
        }
    }

    private void queueOutput(MediaBuffer buffer) {
        if (!notifyBufferReady(buffer)) {
            // Return the buffer back if no-one wanted it
            buffer.release();// recycle
        }
        // Only generated output with a positive end time can end the stream here.
        if (pcmProducer != null && endTimeUs > 0) {
            if (presentationTimeUs >= endTimeUs) {
                notifyEnded();
            }
        }
    }

    private MediaBuffer takeFreeBuffer() {
        try {
            synchronized (freeBuffers) {
                // Waits in 10 ms slices so a stop is noticed even without a notify.
                while (running && freeBuffers.isEmpty()) {
                    freeBuffers.wait(10);
                }

                if (!freeBuffers.isEmpty()) {
                    return freeBuffers.remove(0);
                }

            }
        } catch (Exception e) {
            // Swallowed
        }

        return null;
    }

    private void returnBuffer(MediaBuffer buffer) {
        synchronized (freeBuffers) {
            if (!running) { // buffers are not pooled once stopped
                return;
            }

            buffer.buffer.clear();
            buffer.bufferInfo.flags = 0;
            buffer.bufferInfo.size = 0;
            freeBuffers.add(buffer);
            // Wakes takeFreeBuffer if it is waiting for a free buffer.
            freeBuffers.notifyAll();
        }
    }
}
