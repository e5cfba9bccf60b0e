/*
 * Joins an ordered list of video and image sources into one output file on a background thread.
 * Callers set the extra audio tracks, timeline effects, background items and size limits, then
 * call start, which validates the sources, copies the settings into a StitchTask and runs it on a
 * new thread. The task first derives one output format from the video source with the longest
 * scaled duration. It then runs each source in turn through a MediaPipeline, waits until both of
 * its tracks end, and rewrites sample timestamps so each source continues the output timeline
 * before the samples go to one shared muxer. Listener callbacks are posted to the looper of the
 * thread that called start, or to the main looper, and only while the reporting task is the
 * registered one or none is registered.
 */
package com.valravan.videorecording.screen.recorder.media;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.media.audioprocess.AudioMixTrack;
import com.valravan.videorecording.screen.recorder.media.audioprocess.BackgroundAudioMixer;
import com.valravan.videorecording.screen.recorder.media.audioprocess.SpeedAudioProcessor;
import com.valravan.videorecording.screen.recorder.media.codec.avc.SeqParamSet;
import com.valravan.videorecording.screen.recorder.media.e.b.AnalysisResult;
import com.valravan.videorecording.screen.recorder.media.encoding.timeline.TimedItem;
import com.valravan.videorecording.screen.recorder.media.encoding.timeline.TimedItemList;
import com.valravan.videorecording.screen.recorder.media.filter.config.FilterConfig;
import com.valravan.videorecording.screen.recorder.media.report.ErrorReporter;
import com.valravan.videorecording.screen.recorder.media.image.ImageProcessor;
import com.valravan.videorecording.screen.recorder.media.image.VideoProcessor;
import com.valravan.videorecording.screen.recorder.media.muxer.MediaMuxerWrapper;
import com.valravan.videorecording.screen.recorder.media.muxer.MediaSimpleSource;
import com.valravan.videorecording.screen.recorder.media.pipeline.MediaPipeline;
import com.valravan.videorecording.screen.recorder.media.speed.SpeedConfig;
import com.valravan.videorecording.screen.recorder.media.speed.SpeedHelper;
import com.valravan.videorecording.screen.recorder.media.timeline.TimelineIndex;
import com.valravan.videorecording.screen.recorder.media.timeline.item.TimelineItem;
import com.valravan.videorecording.screen.recorder.media.e.MediaAnalyzer;
import com.valravan.videorecording.screen.recorder.media.util.CodecProfileUtil;
import com.valravan.videorecording.screen.recorder.media.util.BitmapUtil;
import com.valravan.videorecording.screen.recorder.media.util.DeviceUtil;
import com.valravan.videorecording.screen.recorder.media.util.EncoderCapabilityUtil;
import com.valravan.videorecording.screen.recorder.media.util.ExceptionUtil;
import com.valravan.videorecording.screen.recorder.media.util.FileUtils;
import com.valravan.videorecording.screen.recorder.media.util.MediaBuffer;
import com.valravan.videorecording.screen.recorder.media.util.MediaFormatUtils;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;
import com.valravan.videorecording.screen.recorder.media.util.RangeUtils;
import com.valravan.videorecording.screen.recorder.media.util.ScaleTypeUtils;
import com.valravan.videorecording.screen.recorder.media.util.Size;
import com.valravan.videorecording.screen.recorder.media.util.VideoFormatBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stitch a series of videos into one video
 */
public class VideoStitcher {

    private static final String TAG = "dvsr";

    /**
     * Extra audio tracks mixed under the sources. Each task copies this list at construction, so a
     * later setAudioSources call does not change a task that is already running.
     */
    private final List<AudioMixTrack> audioSources = new ArrayList<>();
    /**
     * Handed to each new task, which wraps it in a TimelineIndex only when it is non-empty; an
     * empty list leaves the task's effect chain null.
     */
    private final List<TimelineItem> videoEffects = new ArrayList<>();
    /**
     * Handed to each new task, which wraps it in a TimedItemList only when it is non-empty; a
     * non-null chain also switches the output to FIT_CENTER and can widen it.
     */
    private final List<TimedItem> backgroundItems = new ArrayList<>();

    private StitchListener listener;
    /**
     * -1 means no cap. Only a positive value that is smaller than the computed output height has
     * any effect.
     */
    private int maxHeight = -1;
    /**
     * Both values must be positive to override the computed output size; otherwise they are
     * ignored.
     */
    private int fixedWidth = -1, fixedHeight = -1;
    /**
     * Created by initHandler in start, before the task thread exists, so every notify method has
     * somewhere to post.
     */
    private Handler handler;
    /**
     * Blocks a second start while one run is active. It is cleared by stop, cancel and the
     * finished, cancelled and error notifications.
     */
    private boolean running = false;
    /**
     * The task whose callbacks are delivered. Terminal notifications and stop or cancel reset it
     * to null.
     */
    private StitchTask task;

    /**
     * Replaces the tracks; a null or empty argument just clears them. The method is synchronized
     * on the same monitor as the notify methods.
     */
    public synchronized void setAudioSources(List<AudioMixTrack> sources) {
        audioSources.clear();
        if (sources != null && !sources.isEmpty()) {
            audioSources.addAll(sources);
        }
    }

    public synchronized void setVideoEffects(List<TimelineItem> effects) {
        videoEffects.clear();
        if (effects != null) {
            videoEffects.addAll(effects);
        }
    }

    public synchronized void setBackgroundItems(List<TimedItem> effects) {
        backgroundItems.clear();
        if (effects != null) {
            backgroundItems.addAll(effects);
        }
    }

    /**
     * Not synchronized. The value is read only in start, when it is copied into the new task.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setFixedSize(int width, int height) {
        this.fixedWidth = width;
        this.fixedHeight = height;
    }

    /**
     * Returns 0 once the task thread is launched, 1 when a source fails validation and 2 when a
     * run is already active. An empty path or an empty source list throws instead. The listener is
     * not called for codes 1 and 2.
     */
    public int start(String savePath, List<Source> sources) {
        if (TextUtils.isEmpty(savePath)) {
            throw new IllegalArgumentException("[start] destPath cannot be empty");
        }
        if (sources == null || sources.isEmpty()) {
            throw new IllegalArgumentException("[start] sources cannot be empty");
        }
        if (!validateSources(sources)) {
            MediaLog.logError(TAG, "[start] source error");
            return 1;
        }

        if (running) {
            MediaLog.logError(TAG, "[start] has started");
            return 2;
        }
        // Set before the thread starts, so a start call that follows at once returns 2.
        running = true;

        initHandler();
        // Any existing file or directory at savePath is removed before the new task writes there.
        FileUtils.deleteRecursively(new File(savePath));

        // A leftover task is cancelled here. Once task points at the new one, isActiveTask rejects
        // the old task's later callbacks.
        if (task != null) {
            task.cancel();
        }
        task = new StitchTask(savePath, sources, audioSources, videoEffects, backgroundItems);
        task.setMaxHeight(maxHeight);
        task.setFixedSize(fixedWidth, fixedHeight);

        // The work runs on its own thread, and start returns without waiting for it.
        Thread stitchTask = new Thread(task, "StitchTask");
        stitchTask.start();
        return 0;
    }

    /**
     * Clears running in the task and wakes its wait loop, so no further source is begun. Setting
     * task to null makes isActiveTask accept the stopped task's later callbacks, since a null task
     * matches any caller.
     */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        if (task != null) {
            task.stop();
            task = null;
        }
    }

    /**
     * Like stop, but the task's cancelled flag makes onComplete delete the output and report
     * onCancelled instead of onFinished.
     */
    public void cancel() {
        if (!running) {
            return;
        }
        MediaLog.logInfo(TAG, "cancel");
        running = false;
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public synchronized void setListener(StitchListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks go to the looper of the thread that called start when it has one. A plain worker
     * thread without a looper falls back to the main looper.
     */
    private void initHandler() {
        Looper looper = Looper.myLooper();
        if (looper != null) {
            handler = new Handler(looper);
        } else {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * A video source needs a non-empty path to an existing file, and an image source needs a
     * non-null path. Any other type passes unchecked. A video path that is not a String throws
     * ClassCastException at the cast.
     */
    private boolean validateSources(List<Source> sources) {
        for (Source source : sources) {
            String videoPath = source.isVideo() ? (String) source.path : null;
            if (source.isVideo() && (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists())) {
                return false;
            }

            if (source.isImage() && source.path == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null task counts as active, so callbacks that arrive after stop, cancel or an earlier
     * terminal notification are still delivered.
     */
    private synchronized boolean isActiveTask(StitchTask task) {
        return this.task == null || this.task == task;
    }

    /**
     * The listener is read under the lock and captured in the Runnable, so a later setListener
     * does not redirect a callback that is already posted.
     */
    private synchronized void notifyStart(StitchTask task) {
        if (!isActiveTask(task))
            return;

        final StitchListener listener = this.listener;
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStart();
                }
            });
        }
    }

    /**
     * Only reports progress. Unlike the terminal notifications, it leaves running and task
     * untouched.
     */
    private synchronized void notifyProgress(StitchTask task, final int progress) {
        if (!isActiveTask(task))
            return;

        final StitchListener listener = this.listener;
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(progress);
                }
            });
        }
    }

    /**
     * Clears running and task before posting, so start may be called again as soon as this
     * returns, even before the listener runs.
     */
    private synchronized void notifyFinished(StitchTask task, final String path, final long duration) {
        if (!isActiveTask(task))
            return;

        this.running = false;
        this.task = null;

        final StitchListener listener = this.listener;
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinished(path, duration);
                }
            });
        }
    }

    /**
     * Also reached from run when the muxer never started, with the output already deleted.
     */
    private synchronized void notifyCancelled(StitchTask task) {
        if (!isActiveTask(task))
            return;

        this.running = false;
        this.task = null;

        final StitchListener listener = this.listener;
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCancelled();
                }
            });
        }
    }

    /**
     * Reached through handleError once the output has been deleted.
     */
    private synchronized void notifyError(StitchTask task, final Exception exp) {
        if (!isActiveTask(task))
            return;

        this.running = false;
        this.task = null;

        final StitchListener listener = this.listener;
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(exp);
                }
            });
        }
    }

    /**
     * Source video to be edited
     * 需要编辑的原视频
     */
    public static class Source<T> {
        /**
         * For a video this must be a String file path, because it is cast to String. For an image
         * it is passed unchanged to imageParams.source.
         */
        public T path;//Video or Image
        /**
         * Defaults to TYPE_VIDEO, and the constructor does not set it, so image sources must
         * assign TYPE_IMAGE directly.
         */
        public int type = TYPE_VIDEO;
        /**
         * Microseconds. prepareOutputFormat clamps a video range to the media duration, and a
         * negative endUs there means the end of the file. Image ranges are used as given.
         */
        public long startUs;
        public long endUs;
        /**
         * A value above zero on a video that has an audio track makes the output carry audio.
         */
        public float volume;//The volume of the original audio
        /**
         * A value of 90 or 270 swaps the output width and height when this source is the one
         * chosen for the format.
         */
        public int rotation;
        /**
         * Read as pixels, or as fractions of the output size when relativeCrop is true; for
         * example, a relative width of 0.5 on a 1920 output gives 960.
         */
        public RectF cropRect;
        public boolean relativeCrop;
        public List<SpeedConfig> effects;
        /**
         * The constructor sets both flags to true. Setting one to false keeps the shared
         * background or effect chain out of this source's pipeline.
         */
        public boolean hasBackground;
        public boolean hasVideoEffects;
        /**
         * processSource overwrites value with a frame taken from the previous source's pipeline,
         * or sets the field to null when no frame is taken. The first source therefore ends up
         * with no overlay.
         */
        public FilterConfig watermark;
        /**
         * UNKNOWN, the constructor default, makes the source use the task's scale mode, which is
         * FIT_XY unless the format step switched it to FIT_CENTER.
         */
        public ScaleTypeUtils.ScaleType scaleMode;

        public Source(T path, long start, long end, float volume, int rotation,
                      RectF cropRect, boolean relativeCrop, List<SpeedConfig> effects) {
            this.path = path;
            this.startUs = start;
            this.endUs = end;
            this.volume = volume;
            this.rotation = rotation;
            this.cropRect = cropRect;
            this.relativeCrop = relativeCrop;
            this.effects = effects;
            hasBackground = true;
            hasVideoEffects = true;
            scaleMode = ScaleTypeUtils.ScaleType.UNKNOWN;
        }

        public boolean isVideo() {
            return type == TYPE_VIDEO;
        }

        public boolean isImage() {
            return type == TYPE_IMAGE;
        }
    }

    /**
     * One stitching run. run writes these fields, and the pipeline and muxer listener callbacks
     * read them. The finished flags and timeline positions are changed under this task's monitor.
     */
    private class StitchTask implements Runnable {

        private String destPath;
        private final List<Source> sources;
        private final List<AudioMixTrack> audioSourceList;
        private TimelineIndex videoEffectChain;
        private TimedItemList backgroundChain;

        /**
         * Cleared by stop or by the muxer's onComplete. run checks it before each source and
         * inside its wait loop.
         */
        private boolean running = true;
        /**
         * Decides whether a clean onComplete reports onCancelled or onFinished.
         */
        private boolean cancelled = false;
        /**
         * Set by onEnded, or at pipeline start when a track did not start. The wait in run ends
         * only when both are true.
         */
        private boolean videoFinished = false;
        private boolean audioFinished = false;
        private int maxHeight = -1;
        private int fixedWidth = -1, fixedHeight = -1;
        /**
         * Set first by handleError. After that, samples are released instead of muxed, and muxer
         * callbacks only delete the output.
         */
        private boolean aborted = false;
        /**
         * Sum of the scaled durations of all sources, in milliseconds. It is the denominator for
         * progress.
         */
        private long durationMs = 0;

        private MediaPipeline currentSource;
        private BackgroundAudioMixer audioMixer;
        private MediaMuxerWrapper muxer;
        private ScaleTypeUtils.ScaleType scaleMode = ScaleTypeUtils.ScaleType.FIT_XY;

        /**
         * Built once by prepareOutputFormat and then changed in place for each source;
         * processSource and prepareAudioMixer both need them to exist first.
         */
        private VideoProcessor.VideoProcessFormat videoParams;
        private SpeedAudioProcessor.ProcessFormat audioParams;
        private ImageProcessor.VideoProcessFormat imageParams;
        /**
         * The last raw pipeline timestamp seen for each track. -1 marks that the current source
         * has not produced a sample yet.
         */
        private long lastVideoRaw;
        private long lastAudioRaw;
        /**
         * Output timeline positions in microseconds. They carry over from one source to the next.
         */
        private long videoTimeUs = 0;
        private long audioTimeUs = 0;
        /**
         * Whether the output has an audio track. prepareOutputFormat sets it from the sources, and
         * prepareAudioMixer can set it when a mixer starts.
         */
        private boolean hasAudio;

        public StitchTask(String destPath, List<Source> sources, List<AudioMixTrack> audioSources,
                          List<TimelineItem> videoEffects, List<TimedItem> backgroundItems) {
            this.destPath = destPath;
            // Copies the caller's list, so changes the caller makes to it afterwards do not reach
            // this task.
            this.sources = new ArrayList<>(sources.size());
            this.sources.addAll(sources);

            this.audioSourceList = new ArrayList<>(audioSources.size());
            this.audioSourceList.addAll(audioSources);

            // Effects and backgrounds get a chain only when present. The null chains are what
            // processSource and prepareOutputFormat test.
            if (videoEffects != null && !videoEffects.isEmpty()) {
                this.videoEffectChain = new TimelineIndex(videoEffects);
            }

            if (backgroundItems != null && !backgroundItems.isEmpty()) {
                this.backgroundChain = new TimedItemList(backgroundItems);
            }
        }

        public void setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
        }

        public void setFixedSize(int width, int height) {
            this.fixedWidth = width;
            this.fixedHeight = height;
        }

        /**
         * notifyAll wakes the wait(10) in run at once instead of at its next timeout.
         */
        public synchronized void stop() {
            running = false;
            notifyAll();
        }

        /**
         * cancelled is set before running is cleared, so a thread that sees the loop stop already
         * finds the cancel flag.
         */
        public void cancel() {
            cancelled = true;
            stop();
        }

        /**
         * aborted is set first, so samples still arriving are dropped and later muxer callbacks
         * only delete the file. Then the run is cancelled and the error is reported if this task
         * is still active.
         */
        private void handleError(Exception exp) {
            MediaLog.logError(TAG, "handleError ");
            aborted = true;
            FileUtils.deleteRecursively(new File(destPath));

            cancel();
            notifyError(this, exp);
        }

        @Override
        public void run() {
            // The start callback is posted before any file is opened, so it comes even when format
            // preparation fails.
            notifyStart(this);
            try {
                // Unsupported, corrupt and out-of-space cases come back as a returned exception
                // rather than a thrown one.
                Exception exp = prepareOutputFormat(sources);
                if (exp != null) {
                    handleError(exp);
                } else {
                    // Created after the format step, so its progress callbacks use the final
                    // durationMs.
                    muxer = new MediaMuxerWrapper(muxerListener);
                    muxer.setOutputPath(destPath);

                    // Must follow prepareOutputFormat because it reads audioParams. It may raise
                    // the sample rate and channel count and set hasAudio before the first pipeline
                    // is built.
                    prepareAudioMixer();
                    for (Source source : sources) {
                        if (!running) {
                            break;
                        }
                        MediaLog.logInfo(TAG, "stitch --- 1");
                        // Sources are played back to back. processSource returns at once, and the
                        // wait below holds the loop until this source's tracks end.
                        processSource(source);
                        synchronized (this) {
                            // Polls every 10 ms, or is woken by stop. It ends when both tracks
                            // have ended or the run stops.
                            while (running && !(videoFinished && audioFinished)) {
                                wait(10);
                            }
                        }
                        MediaLog.logInfo(TAG, "stitch --- 2 " + running + " " + videoFinished + " " + audioFinished);
                    }
                }
            } catch (InterruptedException ex) {
                //Ignored
            } catch (Exception e) {
                //Shouldn't be here
                handleError(e);
            }

            // When no error happened but the muxer never started, the output is deleted and
            // cancelled is reported from here.
            if (!aborted && muxer != null && !muxer.isStarted()) {
                FileUtils.deleteRecursively(new File(destPath));
                notifyCancelled(this);
            }
            // Reached after the loop ends or after an exception is caught.
            release();
        }

        private void release() {
            if (currentSource != null) {
                // The listener is detached before stopping, so the stopped pipeline's late events
                // no longer reach this task.
                currentSource.setListener(null);
                currentSource.stop();
            }
            if (audioMixer != null) {
                audioMixer.stop();
            }
            if (muxer != null) {
                muxer.stopSources();
            }
            if (videoEffectChain != null) {
                videoEffectChain.clear();
            }
            if (backgroundChain != null) {
                backgroundChain.clear();
            }
        }

        /**
         * Sets up and starts the pipeline for one source. Its start position on the output
         * timeline follows the end of the previous source.
         */
        private void processSource(Source source) {
            // Reset so that the first sample of the new source only records a base, adding no
            // time.
            lastVideoRaw = lastAudioRaw = -1;
            // Both tracks resume at the later of the two ends, plus one frame interval. For
            // example, with video at 5,000,000, audio at 4,980,000 and 25 fps, both become
            // 5,040,000. The first source starts at 0.
            audioTimeUs = Math.max(audioTimeUs, videoTimeUs);
            if (audioTimeUs > 0) {
                audioTimeUs += 1000_000 / videoParams.frameRate;
            }
            videoTimeUs = audioTimeUs;

            Bitmap image = null;
            // The frame is taken from the previous pipeline before that pipeline is stopped just
            // below.
            if (source.watermark != null && source.watermark.isEnabled() && currentSource != null) {
                if (!currentSource.hasVideoProcessor())
                    image = BitmapUtil.flipBitmap(currentSource.getImageFrame(), true);
                else
                    image = currentSource.getVideoFrame();
            }
            if (image != null) {
                source.watermark.value = image;
            } else {
                source.watermark = null;
            }

            //Leave the previous one behind
            if (currentSource != null) {
                currentSource.setListener(null);
                currentSource.stop();
            }

            // Only one of these locals is non-null, and that tells the pipeline whether to read a
            // video file or an image.
            ImageProcessor.VideoProcessFormat imageParams = null;
            VideoProcessor.VideoProcessFormat videoParams = null;
            if (source.isVideo()) {
                // Every range, crop and overlay field is written for each video source, so nothing
                // carries over from the previous one.
                this.videoParams.startUs = source.startUs;
                this.videoParams.endUs = source.endUs;
                this.videoParams.rotation = source.rotation;
                this.videoParams.crop = source.cropRect;
                this.videoParams.relativeCrop = source.relativeCrop;
                this.videoParams.speeds = source.effects;
                this.videoParams.overlay = source.watermark;
                if (source.scaleMode != ScaleTypeUtils.ScaleType.UNKNOWN) {
                    this.videoParams.scaleType = source.scaleMode;
                } else {
                    this.videoParams.scaleType = scaleMode;
                }
                videoParams = this.videoParams;
            } else if (source.isImage()) {
                // The same full rewrite for images; the image path and overlay go into source and
                // filter.
                this.imageParams.rangeStart = source.startUs;
                this.imageParams.rangeEnd = source.endUs;
                this.imageParams.rotation = source.rotation;
                this.imageParams.crop = source.cropRect;
                this.imageParams.relativeCrop = source.relativeCrop;
                this.imageParams.speeds = source.effects;
                this.imageParams.source = source.path;
                this.imageParams.filter = source.watermark;
                if (source.scaleMode != ScaleTypeUtils.ScaleType.UNKNOWN) {
                    this.imageParams.scaleType = source.scaleMode;
                } else {
                    this.imageParams.scaleType = scaleMode;
                }
                imageParams = this.imageParams;
            }

            // The audio range, volume and speeds come from every source, whatever its type.
            this.audioParams.rangeStart = source.startUs;
            this.audioParams.rangeEnd = source.endUs;
            this.audioParams.volume = source.volume;
            this.audioParams.speeds = source.effects;
            String path = source.isVideo() ? (String) source.path : null;
            // The effect and background chains are passed only when the source's flags allow them.
            // The mixer and hasAudio are shared by every pipeline.
            currentSource = new MediaPipeline(path, videoParams, audioParams, imageParams,
                    source.hasVideoEffects ? videoEffectChain : null,
                    source.hasBackground ? backgroundChain : null,
                    audioMixer, hasAudio);
            currentSource.setListener(sourceListener);
            // The new pipeline is given the output position where this source starts.
            currentSource.seekTo(audioTimeUs);
            boolean startOK = currentSource.start();
            if (startOK) {
                // A track that did not start counts as already finished, so the wait loop does not
                // block on it.
                videoFinished = !currentSource.isVideoStarted();
                audioFinished = !currentSource.isAudioStarted();
            }
            MediaLog.logInfo(TAG, "startOK:" + startOK + " " + videoFinished + " " + audioFinished);
            // A failed start, or a start where neither track began, aborts the whole run.
            if (!startOK || videoFinished && audioFinished) {
                handleError(new RuntimeException("An error data: " + source.path));
            }
        }

        private MediaPipeline.PipelineListener sourceListener = new MediaPipeline.PipelineListener() {
            @Override
            public void onFormatsReady(MediaPipeline pipeline, MediaFormat af, MediaFormat vf) {
                // Only the first pipeline's formats set up the muxer. Formats reported by later
                // sources are ignored, and their samples go to the tracks already added.
                if (muxer.isStarted()) {
                    return;
                }

                try {
                    if (af != null) {
                        muxer.addSource(new MediaSimpleSource(af));
                    }

                    if (vf != null) {
                        if (vf.containsKey(MediaFormat.KEY_ROTATION)) {
                            vf.setInteger(MediaFormat.KEY_ROTATION, 0);
                        }
                        muxer.addSource(new MediaSimpleSource(vf));
                    }
                    // The muxer is prepared and started only after both tracks are added. Any
                    // failure aborts the run.
                    muxer.prepare();
                    muxer.startRecording();
                } catch (Exception e) {
                    e.printStackTrace();
                    handleError(e);
                }
            }

            @Override
            public void onStarted(MediaPipeline pipeline, boolean isVideo) {
                //Ignored
            }

            @Override
            public void onSampleReady(MediaPipeline pipeline, MediaBuffer buffer, boolean isAudio) {
                // After an abort, buffers are still released so the pipeline does not keep them.
                if (aborted) {
                    buffer.release();
                    return;
                }

                // The timestamp is mapped onto the output timeline and written to both the buffer
                // and its BufferInfo before the muxer reads it.
                buffer.timestampUs = updateTimestamp(buffer.timestampUs, !isAudio);
                buffer.bufferInfo.presentationTimeUs = buffer.timestampUs;
                muxer.readSample(isAudio, buffer);
            }

            @Override
            public void onEnded(MediaPipeline pipeline, boolean isAudio) {
                // Uses the task monitor that the wait loop in run holds.
                synchronized (StitchTask.this) {
                    if (isAudio)
                        audioFinished = true;
                    else
                        videoFinished = true;
                }
            }

            @Override
            public void onError(MediaPipeline pipeline, Exception exp, boolean isVideo) {
                handleError(exp);
            }
        };

        /**
         * Skips null or silent tracks, tracks with an invalid range and files without an audio
         * format. It raises the output sample rate to the highest one found and the channel count
         * to at most 2. For example, 44100 Hz mono with a 48000 Hz stereo track becomes 48000 Hz
         * and 2 channels, and a 6-channel track changes only the rate.
         */
        private void prepareAudioMixer() {
            if (audioSourceList.isEmpty()) {
                return;
            }

            int sampleRate = audioParams.sampleRate;
            int channelCount = audioParams.channelCount;
            List<AudioMixTrack> skippedList = new ArrayList<>();
            for (AudioMixTrack track : audioSourceList) {
                if (track == null || track.volume <= 0 || RangeUtils.isInvalid(track.rangeInMusic) ||
                        RangeUtils.isInvalid(track.rangeInVideo)) {
                    skippedList.add(track);
                    continue;
                }

                // Index 0 of the result is the audio format and index 1 the video format.
                final MediaFormat[] mfs = EncoderCapabilityUtil.getAudioVideoFormats(track.path);
                final MediaFormat mf = mfs[0];
                if (mf == null) {
                    skippedList.add(track);
                    continue;
                }

                final int previousSampleRate = sampleRate;
                final int otherSampleRate = MediaFormatUtils.getIntOrDefault(mf, MediaFormat.KEY_SAMPLE_RATE, 0);
                final int previousChannel = channelCount;
                final int otherChannel = MediaFormatUtils.getIntOrDefault(mf, MediaFormat.KEY_CHANNEL_COUNT, 0);
                if (otherSampleRate > previousSampleRate) {
                    sampleRate = otherSampleRate;
                }
                if (otherChannel > previousChannel && otherChannel <= 2) {
                    channelCount = otherChannel;
                }
            }
            // Skipped tracks are removed after the loop rather than during it, which would break
            // the iteration.
            audioSourceList.removeAll(skippedList);

            if (audioSourceList.isEmpty()) {
                return;
            }

            this.audioParams.sampleRate = sampleRate;
            this.audioParams.channelCount = channelCount;
            this.audioMixer = new BackgroundAudioMixer(this.audioSourceList, this.audioParams.sampleRate,
                    this.audioParams.channelCount);
            // A mixer that fails to start is dropped, and hasAudio keeps the value set from the
            // sources.
            if (!this.audioMixer.start()) {
                this.audioMixer = null;
            } else {
                this.hasAudio = true;
            }
        }

        /**
         * Returns null on success, or an exception for the caller to report. All output parameter
         * objects are built only on success.
         */
        private Exception prepareOutputFormat(List<Source> sources) {
            // Reset here and set again when any video source has an audio track and a volume above
            // zero.
            hasAudio = false;
            int profile = -1;
            int level = -1;

            SeqParamSet sequenceParams = null;
            long maxDurationUs = -1;
            long overallDurationUs = 0;
            // Defaults used when the chosen source reports no bitrate, frame rate or audio format.
            int bitrate = 8_000_000;
            int frameRate = 25;
            int outWidth = 0, outHeight = 0;
            int sampleRate = 16000, channelCount = 1;

            // Replaced by the longest video source. With only image sources, the first source
            // stays and supplies the crop.
            Source videoSource = sources.get(0);
            MediaAnalyzer analyzer = new MediaAnalyzer();
            for (Source source : sources) {
                if (source.isImage()) {
                    // Image sources add their range to the total without opening a file.
                    overallDurationUs += source.endUs - source.startUs;
                    continue;
                }

                // A new retriever for each source, released in the finally block.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                String path = (String) source.path;

                try {
                    //Retrieves audio format and video format.
                    final MediaFormat[] mfs = EncoderCapabilityUtil.getAudioVideoFormats(path);
                    final MediaFormat audioFormat = mfs[0], videoFormat = mfs[1];
                    final boolean hasVideo = videoFormat != null;
                    final boolean hasAudio = audioFormat != null;

                    // Returning here stops the loop, and run reports the exception through
                    // handleError.
                    if (!hasVideo) {
                        return new ExceptionUtil.UnsupportedFileException("The source doesn't has video track. " + path);
                    }

                    if (hasAudio && source.volume > 0) {
                        this.hasAudio = true;
                    }

                    retriever.setDataSource(path);
                    String strDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // Duration metadata is in milliseconds; multiplying by 1000 gives a value
                    // compared with startUs and endUs.
                    long duration = Integer.parseInt(strDuration) * 1000L;

                    //Refresh value of startUs and endUs with media duration
                    source.startUs = Math.max(source.startUs, 0);
                    // endUs is clamped to the media duration, and an end before the start is
                    // replaced by the full duration; a negative endUs means "to the end".
                    if (source.endUs > duration || source.endUs >= 0 && source.endUs < source.startUs) {
                        source.endUs = duration;
                    }
                    // With a negative endUs, the full media duration is the end point.
                    long usefulDuration = source.endUs >= 0 ? source.endUs : duration;
                    long sourceDurationUs = new SpeedHelper(source.effects).getScaledDuration(
                            source.startUs, usefulDuration);

                    //Find the longest video before the final dimensions are determined.
                    overallDurationUs += sourceDurationUs;
                    SeqParamSet sourceParams = VideoFormatBuilder.parseAvcConfig(videoFormat);
                    int sourceProfile = sourceParams != null ? CodecProfileUtil.profileToFlag(sourceParams.profileIdc) : -1;
                    int sourceLevel = sourceParams != null ? CodecProfileUtil.levelToFlag(sourceParams.levelIdc) : -1;
                    MediaLog.logInfo(TAG, "profile:" + sourceProfile + " level:" + sourceLevel);
                    int width = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                    int height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    // Strictly greater, so on a tie the earlier source keeps the format.
                    if (sourceDurationUs > maxDurationUs) {
                        //Calculate video by source files
                        AnalysisResult result = null;
                        // An analysis failure is ignored, and retriever metadata serves as the
                        // fallback.
                        try {
                            analyzer.start(path);
                            result = analyzer.getVideoTrack();
                        } catch (Exception ex) {
                        }

                        int sourceFrameRate = MediaFormatUtils.getIntOrDefault(videoFormat, MediaFormat.KEY_FRAME_RATE, -1);
                        int sourceBitrate = -1;
                        if (result != null) {
                            if (sourceFrameRate <= 0 && result.durationUs > 0) {
                                // Frame rate is counted from samples; for example, 750 samples
                                // over 30,000,000 µs gives 25.
                                sourceFrameRate = (int) (result.sampleTable.sampleCount * 1000000L / result.durationUs);
                            }

                            if (result.format.bitrate > 0) {
                                sourceBitrate = result.format.bitrate;
                            }
                        }

                        if (sourceBitrate <= 0) {
                            String strBitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

                            if (strBitrate != null) {
                                sourceBitrate = Integer.parseInt(strBitrate);
                            }
                        }

                        bitrate = sourceBitrate > 0 ? sourceBitrate : bitrate;
                        frameRate = sourceFrameRate > 0 ? sourceFrameRate : frameRate;
                        // A 90 or 270 rotation tag swaps the dimensions, and a source rotation of
                        // 90 or 270 swaps them again. For example, 1920x1080 tagged 90 with source
                        // rotation 90 ends as 1920x1080.
                        if (videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                            int rotation = videoFormat.getInteger(MediaFormat.KEY_ROTATION);
                            if (rotation == 90 || rotation == 270) {
                                outWidth = height;
                                outHeight = width;
                            } else {
                                outWidth = width;
                                outHeight = height;
                            }
                        } else {
                            outWidth = width;
                            outHeight = height;
                        }
                        if (source.rotation == 90 || source.rotation == 270) {
                            int tmp = outWidth;
                            outWidth = outHeight;
                            outHeight = tmp;
                        }

                        if (hasAudio) {
                            // The chosen source's audio sets the output rate and channels. A
                            // missing key gives 0.
                            sampleRate = MediaFormatUtils.getIntOrDefault(audioFormat, MediaFormat.KEY_SAMPLE_RATE, 0);
                            channelCount = MediaFormatUtils.getIntOrDefault(audioFormat, MediaFormat.KEY_CHANNEL_COUNT, 0);
                        }

                        videoSource = source;
                        sequenceParams = sourceParams;
                        maxDurationUs = sourceDurationUs;
                        profile = sourceProfile;
                        level = sourceLevel;
                    }
                } catch (Exception e) {
                    //Can not find a available video source.
                    return new ExceptionUtil.UnsupportedFileException("The source is a corrupt video file. " + path, e);
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception re) {
                        //Ignored
                    }
                }
            }

            //Raise low bitrates
            bitrate = bitrate < 3_000_000 ? bitrate + 1_000_000 : bitrate;
            // The crop of the chosen source sets the output size before the background, fixed-size
            // and height rules below run.
            if (videoSource.cropRect != null) {
                outWidth = (int) (videoSource.cropRect.width() * (videoSource.relativeCrop ? outWidth : 1));
                outHeight = (int) (videoSource.cropRect.height() * (videoSource.relativeCrop ? outHeight : 1));
            }
            // With backgrounds, a portrait or square output is widened to 16:9 of its height,
            // e.g. 1080 high gives 1920 wide, and frames are fitted inside.
            if (backgroundChain != null) {
                if (outWidth <= outHeight) {
                    outWidth = (outHeight * 16 / 9);
                }
                this.scaleMode = ScaleTypeUtils.ScaleType.FIT_CENTER;
            }
            if (fixedWidth > 0 && fixedHeight > 0) {//Use the specified dimensions if necessary
                outWidth = fixedWidth;
                outHeight = fixedHeight;
                this.scaleMode = ScaleTypeUtils.ScaleType.FIT_CENTER;
            }
            // Keeps the aspect ratio. For example, 1920x1080 with maxHeight 720 gives a scale of
            // about 1.78, so the output is 1280x720.
            if (maxHeight > 0 && outHeight > maxHeight) {//Performs size transformation as needed.
                float scale = outWidth * 1.0f / outHeight;
                outHeight = maxHeight;
                outWidth = (int) (scale * outHeight);
            }

            // The encoder may adjust the size, and this adjusted size is final.
            Size destSize = EncoderCapabilityUtil.selectEncoderSize(MediaFormat.MIMETYPE_VIDEO_AVC, outWidth, outHeight);
            outWidth = destSize.getWidth();
            outHeight = destSize.getHeight();
            MediaLog.logInfo(TAG, "Finally dest size is " + outWidth + "x" + outHeight);

            // Profile and level are recomputed for the final size and frame rate. A null config
            // sets both to -1.
            if (profile != -1) {
                sequenceParams = VideoFormatBuilder.createAvcConfig(MediaFormat.MIMETYPE_VIDEO_AVC,
                        profile, level, outWidth, outHeight, frameRate);
                profile = sequenceParams != null ? CodecProfileUtil.profileToFlag(sequenceParams.profileIdc) : -1;
                level = sequenceParams != null ? CodecProfileUtil.levelToFlag(sequenceParams.levelIdc) : -1;
            }
            MediaLog.logInfo(TAG, "Finally dest profile&level is " + profile + "&" + level);

            this.durationMs = overallDurationUs / 1000;
            this.videoParams = new VideoProcessor.VideoProcessFormat(outWidth, outHeight, bitrate,
                    frameRate, profile, level, -1, -1, scaleMode, sequenceParams);
            this.imageParams = new ImageProcessor.VideoProcessFormat<>(outWidth, outHeight, bitrate,
                    frameRate, profile, level, -1, -1, scaleMode);
            // Range -1..-1 and speed 1.0 are placeholders that processSource overwrites for each
            // source.
            this.audioParams = new SpeedAudioProcessor.ProcessFormat(sampleRate, channelCount, -1, -1, 1.0f);
            MediaLog.logInfo(TAG, "prepareSources v:" + this.videoParams + "\n" + "a:" + this.audioParams);
            ErrorReporter.report("media_sdk", "merge_vid_time", durationMs + "ms");
            // 128,000 bits per second is added to the video bitrate when the output has audio.
            if (!checkSpace(durationMs, hasAudio ? bitrate + 128_000 : bitrate)) {
                return new ExceptionUtil.OutOfSpaceException("Your storage space is not enough");
            }
            return null;
        }

        /**
         * Adds a 20 MiB margin to the estimated file size and checks free space in the output's
         * parent directory.
         */
        private boolean checkSpace(long duration, int bitrate) {
            long space = EncoderCapabilityUtil.estimateFileSize(duration, bitrate);
            space += 20 * 1024 * 1024;
            return DeviceUtil.hasEnoughSpace(new File(destPath).getParent(), space);
        }

        /**
         * Advances the output time by the raw gap between samples of the same track. A raw stamp
         * lower than the previous one adds nothing and gets the current output time. For example,
         * raw video at 1,000,000 then 1,040,000 advances the output by 40,000.
         */
        private synchronized long updateTimestamp(long stamp, boolean isVideo) {
            if (isVideo) {
                if (stamp >= lastVideoRaw) {
                    if (lastVideoRaw >= 0) {
                        videoTimeUs += stamp - lastVideoRaw;
                    }
                    lastVideoRaw = stamp;
                }
                stamp = videoTimeUs;
            } else {
                if (stamp >= lastAudioRaw) {
                    if (lastAudioRaw >= 0) {
                        audioTimeUs += stamp - lastAudioRaw;
                    }
                    lastAudioRaw = stamp;
                }
                stamp = audioTimeUs;
            }
            return stamp;
        }

        /**
         * Turns muxer track times into a percentage and maps muxer end states to listener
         * callbacks.
         */
        private MediaMuxerWrapper.MuxerListener muxerListener = new MediaMuxerWrapper.MuxerListener() {
            private int lastPercent = 0;
            private long videoTimeMs = 0;
            private long audioTimeMs = 0;

            @Override
            public void onStart() {
                //Ignored
            }

            @Override
            public void onProgress(long timeMs, boolean isAudio) {
                long currentMs = timeMs;
                if (isAudio) {
                    audioTimeMs = currentMs;
                } else {
                    videoTimeMs = currentMs;
                }

                // With audio, the mean of the two track times is used. For example, video 3000 ms,
                // audio 2000 ms and durationMs 10000 give 25.
                currentMs = hasAudio ? ((videoTimeMs + audioTimeMs) / 2) : timeMs;
                // durationMs and the muxer time are both in milliseconds as reported; with audio
                // the percent uses the mean of the two track times so neither track alone reaches
                // 100.
                int progress = (int) (currentMs * 1.0f / durationMs * 100);
                // With durationMs 0, a positive time gives Infinity, which is clamped here to 100,
                // and a zero time gives NaN, which casts to 0.
                if (progress > 100) {
                    progress = 100;
                }
                // Only changes are posted, so repeated samples at the same percent cause no
                // callbacks.
                if (progress != lastPercent) {
                    notifyProgress(StitchTask.this, progress);
                    lastPercent = progress;
                }
            }

            @Override
            public void onPaused() {
                //Ignored
            }

            @Override
            public void onResumed() {
                //Ignored
            }

            @Override
            public void onStopped() {
                // The output is deleted either way. Cancelled is reported only when no error was
                // handled.
                if (!aborted) {
                    FileUtils.deleteRecursively(new File(destPath));
                    notifyCancelled(StitchTask.this);
                } else {
                    FileUtils.deleteRecursively(new File(destPath));
                }
            }

            @Override
            public void onAllStopped() {
                // Makes sure a final 100 is reported even when the computed percent stopped short.
                if (lastPercent < 100) {
                    notifyProgress(StitchTask.this, 100);
                    lastPercent = 100;
                }
            }

            @Override
            public void onComplete(String file, long duration, Exception exp) {
                // Clearing running lets the wait loop in run exit. The outcome is then an error,
                // cancelled or finished, or only a delete after an abort.
                running = false;
                if (exp != null) {
                    handleError(exp);
                } else if (!aborted) {
                    if (cancelled) {
                        FileUtils.deleteRecursively(new File(destPath));
                        notifyCancelled(StitchTask.this);
                    } else {
                        notifyFinished(StitchTask.this, destPath, duration);
                    }
                } else {
                    FileUtils.deleteRecursively(new File(destPath));
                }
            }
        };
    }

    /**
     * Type values compared by isVideo and isImage; any other value passes validation
     * unchecked.
     */
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_IMAGE = 16;


    /**
     * Callbacks are posted to the handler chosen in start. Exactly one of onError, onFinished and
     * onCancelled ends a run, unless isActiveTask drops it.
     */
    public interface StitchListener {

        void onStart();

        void onProgress(int progress);

        void onError(Exception exp);

        void onFinished(String videoPath, long duration);

        void onCancelled();
    }
}
