/*
 * Drives one source file through a video stage and an audio stage and merges their callbacks into
 * one PipelineListener. The constructor builds an ImageProcessor or a VideoProcessor plus a
 * SpeedAudioProcessor, and all of them report to one shared inner listener. start launches video
 * first, then audio, and then sets prepared. Format callbacks wait for that flag, and sample
 * callbacks wait until every started stage has a format, so the consumer gets onFormatsReady
 * before any sample. stop releases each stage and lets waiting callbacks return.
 */
package com.valravan.videorecording.screen.recorder.media.pipeline;

import android.graphics.Bitmap;
import android.media.MediaFormat;

import com.valravan.videorecording.screen.recorder.media.audioprocess.BackgroundAudioMixer;
import com.valravan.videorecording.screen.recorder.media.audioprocess.SpeedAudioProcessor;
import com.valravan.videorecording.screen.recorder.media.timeline.TimelineIndex;
import com.valravan.videorecording.screen.recorder.media.encoding.timeline.TimedItemList;
import com.valravan.videorecording.screen.recorder.media.image.ImageProcessor;
import com.valravan.videorecording.screen.recorder.media.image.VideoProcessor;
import com.valravan.videorecording.screen.recorder.media.util.MediaBuffer;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;

public class MediaPipeline {
    /**
     * These flags are volatile because processor callback threads read them while start and stop
     * change them under the pipeline lock.
     */
    private volatile boolean running = false;
    private volatile boolean videoStarted;
    private volatile boolean audioStarted;
    private volatile boolean prepared = false;
    private volatile boolean finished = false;

    /**
     * The videoProcessor field holds the ImageProcessor and imageProcessor holds the
     * VideoProcessor, and only one of the two is created.
     */
    private ImageProcessor videoProcessor;
    private VideoProcessor imageProcessor;
    private SpeedAudioProcessor audioProcessor;
    private MediaFormat audioFormat, videoFormat;

    private PipelineListener listener;

    private String sourcePath;
    private BaseProcessor.ProcessorListener processorListener = new BaseProcessor.ProcessorListener() {
        @Override
        public void onStarted(BaseProcessor p, boolean audio) {
            PipelineListener current = listener;
            if (current != null) {
                current.onStarted(MediaPipeline.this, audio);
            }
        }

        @Override
        public void onFormatChanged(BaseProcessor p, MediaFormat format, boolean audio) {
            MediaLog.logInfo("dpor", "onOutputFormatReceived " + format + " " + audio + " " + audioStarted + " " + videoStarted);
            // This lock and its waits are on the inner listener object, not on the pipeline, so a
            // thread blocked here does not hold up start or stop.
            synchronized (this) {
                try {
                    // Polls every 10 ms until start sets prepared, so audioStarted and
                    // videoStarted are final before they are checked; a stop during the wait ends
                    // the loop and the format is dropped.
                    while (running && !prepared) {
                        wait(10);
                    }
                } catch (InterruptedException e) {
                    // ignore
                }

                if (!running || !prepared) {
                    return;
                }

                if (audio) {
                    audioFormat = format;
                } else {
                    videoFormat = format;
                }

                // A stage that did not start needs no format. Example: if both started and audio
                // reports first, videoFormat is still null, so nothing fires until the video
                // format arrives.
                if ((!audioStarted || audioFormat != null)
                        && (!videoStarted || videoFormat != null)) {
                    MediaLog.logInfo("dpor", "all onOutputFormatReceived " + format + " " + audio);
                    if (listener != null) {
                        listener.onFormatsReady(MediaPipeline.this, audioFormat, videoFormat);
                    }
                    // Setting finished frees the sample callbacks waiting in onBufferReady.
                    finished = true;
                }
            }
        }

        @Override
        public void onBufferReady(BaseProcessor p, MediaBuffer buffer, boolean audio) {
            synchronized (this) {
                try {
                    // Samples are held until the formats are reported, and if the pipeline stops
                    // first, the buffer is released instead of delivered.
                    while (running && !finished) {
                        wait(10);
                    }
                } catch (InterruptedException e) {
                    // ignore
                }

                if (!running || !finished) {
                    buffer.release();
                    return;
                }
            }

            PipelineListener current = listener;
            if (current != null) {
                current.onSampleReady(MediaPipeline.this, buffer, audio);
            } else {
                buffer.release();
            }
        }

        @Override
        public void onEnded(BaseProcessor p, boolean audio) {
            synchronized (this) {
                // If video ends without ever giving a format, video counts as not started so audio
                // alone can finish the format handshake; otherwise audio samples would wait until
                // stop.
                if (!finished && !audio && videoFormat == null) {
                    videoStarted = false;
                    if (!audioStarted || audioFormat != null) {
                        // If audio also never started, finished is set without calling
                        // onFormatsReady.
                        if (audioFormat != null && listener != null) {
                            listener.onFormatsReady(MediaPipeline.this, audioFormat, null);
                        }
                        finished = true;
                    }
                }
            }

            if (listener != null) {
                listener.onEnded(MediaPipeline.this, audio);
            }
        }

        @Override
        public void onError(BaseProcessor p, Exception e, boolean audio) {
            if (listener != null) {
                listener.onError(MediaPipeline.this, e, audio);
            }
        }
    };

    public MediaPipeline(String sourcePath, VideoProcessor.VideoProcessFormat videoConfig,
                         SpeedAudioProcessor.ProcessFormat audioConfig,
                         ImageProcessor.VideoProcessFormat imageConfig,
                         TimelineIndex timelineIndex, TimedItemList timedItems,
                         BackgroundAudioMixer audioMixer, boolean preCacheAudio) {

        // A mixer whose sample rate or channel count differs from the audio config is rejected
        // before any processor is created.
        if (audioMixer != null) {
            if (audioMixer.getSampleRate() != audioConfig.sampleRate
                    || audioMixer.getChannelCount() != audioConfig.channelCount) {
                throw new IllegalArgumentException("Audio format error!");
            }
        }

        this.sourcePath = sourcePath;
        // imageConfig wins when both configs are given.
        if (imageConfig != null) {
            videoProcessor = new ImageProcessor(sourcePath, imageConfig, timelineIndex, timedItems);
            videoProcessor.setListener(processorListener);
        } else if (videoConfig != null) {
            imageProcessor = new VideoProcessor(sourcePath, videoConfig, timelineIndex, timedItems);
            imageProcessor.setListener(processorListener);
        } else {
            throw new IllegalArgumentException("VideoProcessor and ImageProcessor are both null!");
        }
        audioProcessor = new SpeedAudioProcessor(sourcePath, audioConfig, audioMixer, preCacheAudio);
        audioProcessor.setListener(processorListener);
    }

    public synchronized boolean start() {

        // stop nulls the processors, so a stopped pipeline cannot be started again.
        if ((imageProcessor == null && videoProcessor == null) || audioProcessor == null) {
            throw new IllegalStateException("DuVideoProcessor has been released!");
        }

        running = true;
        if (videoProcessor != null) {
            // A failed video start clears running and skips the audio start, while a failed audio
            // start only leaves audioStarted false.
            videoStarted = videoProcessor.start();
            if (!videoStarted) {
                running = false;
                return false;
            }
        } else {
            videoStarted = imageProcessor.start();
            if (!videoStarted) {
                running = false;
                return false;
            }
            // On the VideoProcessor path, the audio range begins at the video config's startUs.
            audioProcessor.getFormat().rangeStart = imageProcessor.getConfig().startUs;
        }
        audioStarted = audioProcessor.start();

        prepared = true;

        return true;
    }

    public synchronized void stop() {

        // Clearing running first lets callbacks in the wait loops return at their next poll while
        // the stages are torn down.
        running = false;
        if (imageProcessor != null) {
            imageProcessor.stop();
            imageProcessor.release();
            imageProcessor = null;
        }
        if (audioProcessor != null) {
            audioProcessor.stop();
            audioProcessor.release();
            audioProcessor = null;
        }
        if (videoProcessor != null) {
            videoProcessor.stop();
            videoProcessor.release();
            videoProcessor = null;
        }
    }

    public synchronized boolean isAudioStarted() {
        return audioStarted;
    }

    public synchronized boolean isVideoStarted() {
        return videoStarted;
    }

    public synchronized boolean hasVideoProcessor() {
        return videoProcessor != null;
    }

    /**
     * Passes the same time to every stage still present, so after stop this does nothing.
     */
    public synchronized void seekTo(long time) {

        if (imageProcessor != null) {
            imageProcessor.seekTo(time);
        }
        if (audioProcessor != null) {
            audioProcessor.seekTo(time);
        }
        if (videoProcessor != null) {
            videoProcessor.seekTo(time);
        }
    }

    public Bitmap getImageFrame() {
        if (imageProcessor != null) {
            return imageProcessor.getCurrentFrame();
        }
        return null;
    }

    public Bitmap getVideoFrame() {
        if (videoProcessor != null) {
            return videoProcessor.getBitmap();
        }
        return null;
    }

    public void setListener(PipelineListener l) {
        listener = l;
    }

    public interface PipelineListener {
        void onStarted(MediaPipeline p, boolean audio);

        void onFormatsReady(MediaPipeline p, MediaFormat audioformat, MediaFormat videoformat);

        void onSampleReady(MediaPipeline p, MediaBuffer buffer, boolean audio);

        void onError(MediaPipeline p, Exception e, boolean audio);

        void onEnded(MediaPipeline p, boolean audio);
    }
}
