/*
 * Cuts one source video into the time ranges a caller picks and hands the rendering to a
 * VideoStitcher, forwarding its progress to a CutListener. Callers first call setSource, which
 * reads duration, size and track info and resets the range list to the whole video, then
 * optionally set ranges, volume, audio overlays, filters, watermarks, crop, output size and angle,
 * and start/end images. start checks the source and free space, builds one Source per range in
 * microseconds, adds any image segments, and launches the stitcher. Stitcher callbacks pass
 * through the notify methods, which post to a Handler on the thread that called start and clear
 * the cutting flag once a run ends. Most public methods are synchronized and share the cutting
 * flag, which freezes the range list while a run is active.
 */
package com.valravan.videorecording.screen.recorder.media;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.valravan.videorecording.screen.recorder.media.VideoStitcher.Source;
import com.valravan.videorecording.screen.recorder.media.VideoStitcher.StitchListener;
import com.valravan.videorecording.screen.recorder.media.encoding.timeline.TimedItem;
import com.valravan.videorecording.screen.recorder.media.filter.config.FilterConfig;
import com.valravan.videorecording.screen.recorder.media.timeline.item.TimelineItem;
import com.valravan.videorecording.screen.recorder.media.audioprocess.AudioMixTrack;
import com.valravan.videorecording.screen.recorder.media.speed.SpeedConfig;
import com.valravan.videorecording.screen.recorder.media.report.ErrorReporter;
import com.valravan.videorecording.screen.recorder.media.util.DeviceUtil;
import com.valravan.videorecording.screen.recorder.media.util.EncoderCapabilityUtil;
import com.valravan.videorecording.screen.recorder.media.util.FileUtils;
import com.valravan.videorecording.screen.recorder.media.util.MediaFormatUtils;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;
import com.valravan.videorecording.screen.recorder.media.util.ScaleTypeUtils;
import com.valravan.videorecording.screen.recorder.media.util.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
public class VideoCutter {

    /**
     * Callbacks arrive on the Handler created in start, not on the stitcher's thread.
     */
    public interface CutListener {

        void onStart();

        void onProgress(int percent);

        void onError(Exception e);

        void onFinished(String inputPath, long duration);

        void onComplete();
    }

    /**
     * True from a successful start until the run finishes, errors, is cancelled or is stopped; the
     * range setters do nothing while it is set.
     */
    private boolean cutting = false;

    private String sourcePath;
    /**
     * Millisecond (start, end) pairs in the source; after setSource the list always holds at least
     * one entry, and a negative end means "to the end of the video".
     */
    private final List<Pair<Long, Long>> ranges = new ArrayList<Pair<Long, Long>>();
    private long durationMs;
    /**
     * Sum of the lengths of all ranges in ms; overlapping ranges are counted twice, e.g. (0,5000)
     * appended twice gives 10000.
     */
    private long cutDurationMs;
    private int videoWidth;
    private int videoHeight;
    private boolean hasAudio;
    private boolean sourceValid = true;
    private float volume = 1.0f;
    private String outputPath;
    private CutListener listener;
    private final List<AudioMixTrack> overlays = new ArrayList<AudioMixTrack>();
    private final List<TimelineItem> videoFilters = new ArrayList<TimelineItem>();
    private final List<TimedItem> backgroundItems = new ArrayList<TimedItem>();
    private int rotation = -1;
    private int videoOutputWidth = -1, videoOutputHeight = -1;
    private int videoOutputAngle = 0;
    private boolean relativeCrop;
    private RectF cutCropRect;
    private Handler uiHandler;
    private VideoStitcher transcoder;
    private final List<SpeedConfig> watermarks = new ArrayList<SpeedConfig>();
    private Source startImageSegment;
    private Source endImageSegment;
    /**
     * Relays each stitcher event to the matching notify method; a cancellation is reported to the
     * listener as onComplete.
     */
    private StitchListener transcodeCallback = new StitchListener() {
        @Override
        public void onStart() {
            notifyStart();
        }

        @Override
        public void onFinished(String inputPath, long duration) {
            notifyFinished(inputPath, duration);
        }

        @Override
        public void onCancelled() {
            notifyComplete();
        }

        @Override
        public void onError(Exception e) {
            notifyError(e);
        }

        @Override
        public void onProgress(int percent) {
            notifyProgress(percent);
        }
    };

    /**
     * Defaults the output to "cut.tmp" in external storage; if that lookup throws, outputPath
     * stays null until setOutputPath supplies one.
     */
    public VideoCutter() {
        try {
            outputPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            outputPath = outputPath + "/cut.tmp";
        } catch (Exception e) {
        }
    }

    /**
     * Resets the validity and audio flags, then reads the duration and the audio/video track
     * formats; any exception, such as parseInt on a missing duration key, marks the source
     * invalid.
     */
    private void loadMetadata(String source) {
        sourceValid = true;
        hasAudio = false;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source);
            durationMs = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            MediaFormat[] mediaFormats = EncoderCapabilityUtil.getAudioVideoFormats(source);
            // Index 1 is read as the video format and index 0 as the audio format.
            MediaFormat videoFormat = mediaFormats[1];
            if (videoFormat == null) {
                logEvent("unsupport_video", "NoVideoTrack");
                sourceValid = false;
            } else {
                int rotation = MediaFormatUtils.getIntOrDefault(videoFormat, "rotation-degrees", 0);
                // Reports the displayed size: a 1920x1080 stream tagged with 90 degrees yields
                // width 1080 and height 1920.
                if (rotation == 90 || rotation == 270) {
                    videoWidth = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    videoHeight = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                } else {
                    videoWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                    videoHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                }
            }
            MediaFormat audioFormat = mediaFormats[0];
            hasAudio = audioFormat != null;
        } catch (Exception e) {
            sourceValid = false;
        } finally {
            // The retriever is released even when reading failed, and errors from release are
            // ignored.
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }

    private static void logEvent(String key, String value) {
        ErrorReporter.report("media_sdk", key, value);
    }

    /**
     * Rejects null, a start past the source end, or a non-negative end that is not after the
     * start; with a 10000 ms source, (12000,-1) and (3000,3000) are invalid while (-500,2000) and
     * (3000,-1) pass and are clamped by appendRange.
     */
    private boolean isInvalidRange(Pair<Long, Long> range) {
        return range == null || range.first > durationMs || (range.second >= 0 && range.first >= range.second);
    }

    public synchronized void setListener(CutListener l) {
        listener = l;
    }

    /**
     * An empty or missing path returns false and leaves all state unchanged; otherwise the
     * metadata is read and the range reset happens even when the source proves invalid.
     */
    public synchronized boolean setSource(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            MediaLog.logError("dcr", "[setSourcePath] source path<" + path + "> error");
            return false;
        }

        sourcePath = path;

        loadMetadata(path);

        cutDurationMs = durationMs;
        // Replaces any earlier ranges with the full-length range of the new source.
        ranges.clear();
        ranges.add(new Pair<Long, Long>(0L, cutDurationMs));
        return sourceValid;
    }

    /**
     * Valid only after setSource has succeeded, since that is the only place sourcePath is set.
     */
    public synchronized int getDuration() {
        if (sourcePath == null) {
            throw new IllegalStateException("You must call setSourcePath first!");
        } else {
            return (int) durationMs;
        }
    }

    public synchronized Size getSize() {
        if (sourcePath == null) {
            throw new IllegalStateException("You must call setSourcePath first!");
        } else {
            return new Size(videoWidth, videoHeight);
        }
    }

    public synchronized void setOutputPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            outputPath = path;
        }
    }

    /**
     * Same as setRange with a new pair: earlier ranges are dropped, not kept.
     */
    public synchronized long addRange(long startPosition, long stopPosition) {
        if (cutting) {
            return cutDurationMs;
        }
        return setRange(new Pair<Long, Long>(startPosition, stopPosition));
    }

    /**
     * Clears the list and total before appending, so an invalid range ends up as the full-length
     * range.
     */
    public synchronized long setRange(Pair<Long, Long> range) {
        if (cutting) {
            return cutDurationMs;
        }
        ranges.clear();
        cutDurationMs = 0;
        return appendRange(range);
    }

    /**
     * An invalid range is ignored, but if the list is empty the full-length range is added so
     * start always has a segment to render.
     */
    public synchronized long appendRange(Pair<Long, Long> range) {
        if (cutting) {
            return cutDurationMs;
        }

        if (isInvalidRange(range)) {
            if (ranges.isEmpty()) {
                ranges.add(new Pair<Long, Long>(0L, durationMs));
                cutDurationMs = durationMs;
            }
            return cutDurationMs;
        }

        // Clamps to the source: with durationMs 10000, (-500,12000) becomes (0,10000) and adds
        // 10000, and (2000,-1) becomes (2000,10000) and adds 8000.
        long start = Math.max(range.first, 0);
        long end = range.second < 0 ? durationMs : Math.min(range.second, durationMs);
        cutDurationMs += end - start;
        // A new Pair is created only when clamping changed a value; otherwise the caller's own
        // Pair object is stored.
        if (start != range.first || end != range.second) {
            range = new Pair<Long, Long>(start, end);
        }
        ranges.add(range);

        return cutDurationMs;
    }

    /**
     * A null or empty list, like a list with only invalid entries, leaves just the full-length
     * range.
     */
    public synchronized long setRanges(final List<? extends Pair<Long, Long>> ranges) {
        if (cutting) {
            return cutDurationMs;
        }
        this.ranges.clear();
        if (ranges != null && !ranges.isEmpty()) {
            cutDurationMs = 0;
            for (Pair<Long, Long> range : ranges) {
                // Invalid entries are skipped. If every entry is invalid, only the
                // full-length range remains.
                if (!isInvalidRange(range)) {
                    appendRange(range);
                }
            }
            if (this.ranges.isEmpty()) {
                this.ranges.add(new Pair<Long, Long>(0L, durationMs));
                cutDurationMs = durationMs;
            }
        } else {
            this.ranges.add(new Pair<Long, Long>(0L, durationMs));
            cutDurationMs = durationMs;
        }

        return cutDurationMs;
    }

    /**
     * Only negative values are rejected; the value is passed into every range Source built by
     * start.
     */
    public synchronized void setVolume(float volume) {
        if (volume < 0.0f) {
            throw new IllegalArgumentException("Make sure volume >= 0");
        }
        this.volume = volume;
    }

    /**
     * The setters copy elements into internal lists, so later changes to the caller's list do not
     * affect this cutter.
     */
    public synchronized void setOverlays(final List<AudioMixTrack> overlays) {
        this.overlays.clear();
        if (overlays != null && !overlays.isEmpty()) {
            this.overlays.addAll(overlays);
        }
    }

    public synchronized void setVideoFilters(final List<TimelineItem> filterList) {
        this.videoFilters.clear();
        if (filterList != null) {
            this.videoFilters.addAll(filterList);
        }
    }

    public synchronized void addVideoFilters(final List<TimelineItem> filterList) {
        this.videoFilters.addAll(filterList);
    }

    public synchronized void setBackgroundItems(final List<TimedItem> filterList) {
        this.backgroundItems.clear();
        if (filterList != null) {
            this.backgroundItems.addAll(filterList);
        }
    }

    public synchronized void setWatermarks(final List<SpeedConfig> list) {
        this.watermarks.clear();
        if (list != null) {
            watermarks.addAll(list);
        }
    }


    /**
     * Returns 0 when the stitcher was launched; nonzero codes report why nothing started, and
     * cutting is reset on every such path.
     */
    public synchronized int start() {
        if (cutting) {
            MediaLog.logError("dcr", "[start] source path<" + sourcePath + "> error: cut has started");
            // already cutting
            return 2;
        }

        // Set before the checks so a concurrent caller sees the cut as started; each failure path
        // clears it again.
        cutting = true;
        if (TextUtils.isEmpty(sourcePath) || !new File(sourcePath).exists()) {
            MediaLog.logError("dcr", "[start] source path<" + sourcePath + "> error");
            cutting = false;
            // bad input
            return 1;
        }

        // Estimated output size: share of the source covered by the ranges, plus 20 MB headroom.
        long request = (long) (1.0 * cutDurationMs / (durationMs + 1) * (new File(sourcePath)).length()) + (20 << 20);
        MediaLog.logInfo("dcr", "start cut and request size (KB):" + (request / 1024));
        // Requests above 0xffffffff bytes, about 4 GiB, are refused before the free-space check.
        if (request > 0xffffffffL) {
            cutting = false;
            // output too large
            return 4;
        }
        boolean enough = true;
        try {
            enough = DeviceUtil.hasEnoughSpace(sourcePath, request);
        } catch (Exception e) {
            cutting = false;
            // space check failed
            return 5;
        }
        if (!enough) {
            cutting = false;
            // not enough free space
            return 3;
        }

        // Must precede the stitcher start: the notify methods post to uiHandler, which is bound
        // here to the caller's looper or the main looper.
        createHandler();

        // Any file or directory already at the output path is removed first.
        FileUtils.deleteRecursively(new File(outputPath));

        // The old stitcher's listener is detached before cancelling so its late callbacks cannot
        // reach this cutter's listener.
        if (transcoder != null) {
            transcoder.setListener(null);
            transcoder.cancel();
        }

        transcoder = new VideoStitcher();
        transcoder.setAudioSources(overlays);
        transcoder.setVideoEffects(videoFilters);
        transcoder.setBackgroundItems(backgroundItems);
        transcoder.setMaxHeight(rotation);
        transcoder.setFixedSize(videoOutputWidth, videoOutputHeight);
        transcoder.setListener(transcodeCallback);
        List<Source> sources = new ArrayList<Source>(ranges.size());
        Source imageSegment;
        for (final Pair<Long, Long> range : ranges) {
            // Range bounds are converted from ms to µs: (2000,10000) becomes 2000000 to 10000000.
            imageSegment = new Source(sourcePath, range.first * 1000, range.second * 1000, volume, videoOutputAngle, cutCropRect, relativeCrop, watermarks);
            sources.add(imageSegment);
        }
        // sources is never empty here because setSource always leaves one range; the first clip
        // takes the start image's fade filter when it has no watermark of its own, then the image
        // is placed before it.
        if (startImageSegment != null) {
            Source first = sources.get(0);
            if (first.watermark == null) {
                first.watermark = startImageSegment.watermark;
            }
            sources.add(0, startImageSegment);
        }
        if (endImageSegment != null) {
            sources.add(endImageSegment);
        }
        transcoder.start(outputPath, sources);

        return 0;
    }

    /**
     * Does nothing unless a cut is running; unlike cancel, it calls stop on the stitcher, and in
     * both cases the reference is dropped so the next start builds a fresh one.
     */
    public synchronized void stop() {
        if (!cutting) {
            return;
        }
        cutting = false;

        if (transcoder != null) {
            transcoder.stop();
            transcoder = null;
        }
    }


    public synchronized void cancel() {
        if (!cutting) {
            return;
        }
        cutting = false;

        if (transcoder != null) {
            transcoder.cancel();
            transcoder = null;
        }
    }

    /**
     * Not synchronized; the value is read by start and passed to the stitcher's setMaxHeight.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Passed to the stitcher's setFixedSize; both default to -1.
     */
    public void setOutputSize(int outputWidth, int outputHeight) {
        videoOutputWidth = outputWidth;
        videoOutputHeight = outputHeight;
    }

    /**
     * Only the four right-angle values are accepted; the angle is applied to every range Source.
     */
    public void setOutputAngle(int angle) {
        if (angle != 0 && angle != 90 && angle != 180 && angle != 270) {
            throw new IllegalArgumentException("Unsupported angle: " + angle);
        }
        videoOutputAngle = angle;
    }

    /**
     * The rect and flag are passed to every range Source; relativeCrop is passed alongside so the
     * stitcher can tell how to read the rect.
     */
    public void setCrop(RectF rect, boolean relativeCrop) {
        this.relativeCrop = relativeCrop;
        cutCropRect = rect;
    }

    /**
     * Only a Bitmap produces a segment; any other value, including null, clears an earlier start
     * image.
     */
    public void setStartImage(Object path, long duration) {
        startImageSegment = createImageSegment(path, 0, duration);
    }

    public void setEndImage(Object path, long duration) {
        endImageSegment = createImageSegment(path, 0, duration);
    }

    /**
     * Builds an image clip starting at 0 µs, so the duration in ms becomes its end time in µs;
     * scaling is FIT_XY with no background or video effects, plus a transparency filter over its
     * first second.
     */
    private Source createImageSegment(final Object input, final long startMs, final long durationMs) {
        Source segment = null;
        if (input != null) {
            if (input instanceof Bitmap) {
                segment = new Source(sourcePath, startMs * 1000, durationMs * 1000, 1, 0, null, true, null);
                segment.type = VideoStitcher.TYPE_IMAGE;
            }
            if (segment != null) {
                segment.path = input;
                segment.hasBackground = false;
                segment.hasVideoEffects = false;
                segment.scaleMode = ScaleTypeUtils.ScaleType.FIT_XY;
                FilterConfig<String> filter = new FilterConfig<String>();
                // fade over the first second (microseconds)
                filter.timeRange = Pair.create(0L, 1000000L);
                filter.filterName = "TransparencyChangeFilter";
                segment.watermark = filter;
            }
        }
        return segment;
    }

    private synchronized void notifyStart() {
        // The listener is read under the lock and the callback is posted, so it runs on the
        // handler's thread after this method returns.
        final CutListener l = listener;
        if (l != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    l.onStart();
                }
            });
        }
    }


    private synchronized void notifyProgress(final int percent) {
        final CutListener l = listener;
        if (l != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    l.onProgress(percent);
                }
            });
        }
    }

    private synchronized void notifyFinished(final String inputPath, final long duration) {
        // A finished, cancelled or failed run clears cutting, so ranges can be changed and start
        // can be called again.
        cutting = false;
        final CutListener l = listener;
        if (l != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    l.onFinished(inputPath, duration);
                }
            });
        }
    }

    private synchronized void notifyComplete() {
        cutting = false;
        final CutListener l = listener;
        if (l != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    l.onComplete();
                }
            });
        }
    }

    private synchronized void notifyError(final Exception e) {
        cutting = false;
        final CutListener l = listener;
        if (l != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    l.onError(e);
                }
            });
        }
    }

    /**
     * Uses the calling thread's looper when it has one, otherwise the main looper, so callbacks
     * always have a thread to run on.
     */
    private void createHandler() {
        Looper looper = Looper.myLooper();
        if (looper != null) {
            uiHandler = new Handler(looper);
        } else {
            uiHandler = new Handler(Looper.getMainLooper());
        }
    }

}
