/*
 * Drives one live encoding session whose encoded samples go to a LiveEncoderCallback rather than a
 * file. prepare builds a GL screen encoder with overlays and a pause frame plus an audio encoder,
 * and startEncoding starts them. Both report through one shared listener: only after every added
 * source has requested its format is muxerStarted set, releasing sample threads waiting on this
 * object's monitor. Samples are then forwarded and elapsed time derived from their timestamps;
 * when the last started source stops, the callback hears onStopped for a requested stop or
 * onFinished otherwise.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.encoder;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.donation.goal.FixedGoalRendererFactory;
import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalRenderer;
import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalRendererFactory;
import com.valravan.videorecording.screen.recorder.main.donation.goal.TimedGoalRendererFactory;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.MultiCastPreferences;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSettingSecondary;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.recorder.watermark.WatermarkBitmap;
import com.valravan.videorecording.screen.recorder.main.recorder.watermark.WatermarkPrefs;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.AudioPermissionRequester;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.ScreenRecordPermissionManager;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.ImageItemInfo;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.TextItemInfo;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.WatermarkItem;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.text.WatermarkTextRenderer;
import com.valravan.videorecording.screen.recorder.media.audioprocess.AudioResampler;
import com.valravan.videorecording.screen.recorder.media.encoder.audio.AudioEncoder;
import com.valravan.videorecording.screen.recorder.media.capture.GlEncoder;
import com.valravan.videorecording.screen.recorder.media.encoding.timeline.TimedItem;
import com.valravan.videorecording.screen.recorder.media.encoding.timeline.TimedItemList;
import com.valravan.videorecording.screen.recorder.media.muxer.MediaSource;
import com.valravan.videorecording.screen.recorder.media.timeline.TimelineIndex;
import com.valravan.videorecording.screen.recorder.media.timeline.item.TimelineItem;
import com.valravan.videorecording.screen.recorder.media.timeline.item.source.BitmapSource;
import com.valravan.videorecording.screen.recorder.media.util.AudioRecordWrapper;
import com.valravan.videorecording.screen.recorder.media.util.MediaBuffer;
import com.valravan.videorecording.screen.recorder.media.util.Size;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
public class LiveEncoder {
    /**
     * User mute switch for the audio source, kept apart from paused so resume and the muxer start
     * restore whatever the user last chose.
     */
    private boolean audioEnabled = true;
    private boolean errored = false;
    private MediaSource videoSource, audioSource;
    private AudioRecordWrapper recorder;
    private AudioResampler resampler;
    /**
     * Set by pause and cleared by resume; while it is true setAudioEnabled only records the
     * choice.
     */
    private volatile boolean paused;
    /**
     * Starts as a fresh 480p preset; setConfig must run before prepare to take effect, since
     * prepare reads size, bitrate and frame rate from it.
     */
    private LiveCategory config = LiveCategory.create480p();
    /**
     * True when no microphone recorder exists and the audio encoder is built from a plain sample
     * rate, so startEncoding must also run the resampler.
     */
    private boolean needsResampler = false;
    /**
     * -1 means no sample seen yet; writeSample replaces it with the first presentation time in
     * microseconds and measures elapsed time from there.
     */
    private long videoBasePtsUs = -1;
    private long audioBasePtsUs = -1;
    /**
     * Whole milliseconds last reported through onElapsedUpdate, -1 before any sample; stop passes
     * the larger of the two to onFinished, so a session with no samples finishes with -1.
     */
    private long videoElapsedMs = -1;
    private long audioElapsedMs = -1;

    /**
     * Receives resampled PCM and pushes it into the audio source, sleeping after each push; e.g. a
     * 4,410-byte buffer sleeps 4410 * 1000 / 88200 = 50 ms.
     */
    private AudioResampler.AudioResamplerListener resamplerListener = new AudioResampler.AudioResamplerListener() {
        @Override
        public void onBufferReady(final MediaBuffer buffer) {
            if (audioSource != null) {
                audioSource.readSample(buffer);
                try {
                    // throttle to real time: 88200 bytes per second of 16-bit mono 44.1 kHz audio
                    Thread.sleep((buffer.bufferInfo.size) * 1000L / 88200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // Once release has nulled the audio source, buffers still arriving are released
                // here since nothing will consume them.
                buffer.release();
            }
        }
    };

    private MediaSource.MediaSourceListener sourceListener = new MediaSource.MediaSourceListener() {
        @Override
        public void onReady(MediaSource source, boolean isAudio) {
        }

        @Override
        public void onStarted(MediaSource source, boolean isAudio) {
        }

        @Override
        public void onFormatChanged(MediaSource source, boolean isAudio, MediaFormat format) {
        }

        @Override
        public int onFormatRequested(MediaSource source, boolean isAudio, MediaFormat format) {
            if (callback != null) {
                callback.onFormatRequested(source, isAudio, format);
            }

            // Counts this source as started; the request that completes the count sets
            // muxerStarted. The callback's own return value is discarded and 0 is returned
            // regardless.
            LiveEncoder.this.start();
            return 0;
        }

        @Override
        public void onSample(MediaSource source, boolean isAudio, MediaBuffer buffer) {

            // The flag is first read without the lock; if false it is re-checked under the
            // monitor, waiting in 100 ms slices so that release, which sets stopped, ends the wait
            // within about that time even without a notify.
            if (!muxerStarted) {
                synchronized (LiveEncoder.this) {
                    while (!stopped && !muxerStarted) {
                        Logger.info("LiveEncoder", "wait muxer ready isaudio:" + isAudio);
                        try {
                            LiveEncoder.this.wait(100);
                        } catch (InterruptedException e) {
                            // An interrupt abandons the wait; the check below then drops the
                            // sample unless the muxer started meanwhile.
                            break;
                        }
                    }
                    if (!muxerStarted) {
                        buffer.release();
                        return;
                    }
                }
            }

            // writeSample takes the monitor and rechecks muxerStarted and errored, so a sample
            // arriving after stop or an error is dropped; the buffer is released either way.
            writeSample(isAudio, buffer.buffer, buffer.bufferInfo);
            buffer.release();
        }

        @Override
        public void onStopped(MediaSource source, boolean isAudio) {
            Logger.info("LiveEncoder", "onStop " + isAudio);
            // A source that stops after the muxer started counts down toward completion; one that
            // stops before it ever did is treated as failing to start.
            if (muxerStarted) {
                LiveEncoder.this.stop();
            } else {
                onSourceFailed(isAudio);
            }
        }

        @Override
        public void onError(MediaSource source, boolean isAudio, Exception e) {
            Logger.info("LiveEncoder", "onError " + isAudio);
            // Only the first error reaches the callback through handleError; later ones only take
            // the stop or failure path below.
            handleError(e);
            if (muxerStarted) {
                LiveEncoder.this.stop();
            } else {
                onSourceFailed(isAudio);
            }
        }
    };

    /**
     * startedCount counts format requests and is counted back down by stop; sourceCount is how
     * many sources addSource has registered, at most two.
     */
    private int startedCount = 0;
    private int sourceCount = 0;
    private ArrayList<LiveGoalRenderer> goalRenderers;
    private boolean muxerStarted = false;
    /**
     * Set only by stopEncoding; decides whether final teardown reports onStopped or onFinished.
     */
    private boolean stopRequested;
    /**
     * Set by release and checked by sample threads waiting for the muxer, so they give up instead
     * of waiting on.
     */
    private boolean stopped;
    private LiveEncoderCallback callback;

    public LiveEncoder(LiveEncoderCallback callback) {
        this.callback = callback;
    }

    public void setConfig(LiveCategory config) {
        this.config = config;
    }

    /**
     * Resets per-session flags, then builds and prepares both sources. It must not run twice
     * without release in between, because addSource throws IllegalStateException while a source of
     * that kind is still registered. Returns false if video prepare fails, in which case audio is
     * not prepared, or if audio prepare fails.
     */
    public boolean prepare(Context context) {
        muxerStarted = false;
        stopRequested = false;
        stopped = false;
        errored = false;
        startedCount = 0;
        videoBasePtsUs = -1;
        audioBasePtsUs = -1;
        videoElapsedMs = -1;
        audioElapsedMs = -1;

        int screenDensity = context.getResources().getDisplayMetrics().densityDpi;

        // The encoder captures from this projection at the preset's width and height, the screen
        // density, and the preset's target bitrate and frame rate.
        MediaProjection projection = ScreenRecordPermissionManager.fetchProjection(context).projection;
        GlEncoder glEncoder = new GlEncoder(projection,
                config.resolution.width,
                config.resolution.height,
                screenDensity,
                config.bitrates.bitrate,
                config.frameRate.frameRate);

        List<TimelineItem> list = new ArrayList<TimelineItem>(1);

        List<WatermarkItem> watermarkItems = WatermarkPrefs.getLeftWatermarkItems();
        int w = SystemUtils.getRealScreenWidth(context);
        int h = SystemUtils.getRealScreenHeight(context);
        // Short and long screen sides, taken so the result is the same in portrait and landscape.
        int smallValue = Math.min(h, w);
        int largeValue = Math.max(w, h);
        if (watermarkItems.size() > 0) {
            for (WatermarkItem watermarkItem : watermarkItems) {
                TimelineItem timelineItem;
                if (watermarkItem instanceof ImageItemInfo) {
                    timelineItem = new TimelineItem<String>();
                    timelineItem.src = ((ImageItemInfo) watermarkItem).path;
                } else {
                    timelineItem = new TimelineItem<BitmapSource>();
                    final TextItemInfo textItem = (TextItemInfo) watermarkItem;
                    timelineItem.src = new BitmapSource() {
                        @Override
                        public Bitmap createBitmap(Size destSize) {
                            WatermarkTextRenderer watermarkTextRenderer = new WatermarkTextRenderer(context, textItem);
                            Bitmap bitmap = Bitmap.createBitmap(watermarkTextRenderer.getTextWidth(), watermarkTextRenderer
                                    .getTextHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            watermarkTextRenderer.draw(canvas);
                            return bitmap;
                        }
                    };
                }
                timelineItem.visible = true;
                timelineItem.centerX = watermarkItem.hCenterX;
                timelineItem.centerY = watermarkItem.hCenterY;
                // item sizes are scaled between the screen's short and long sides
                timelineItem.width = watermarkItem.width * smallValue / largeValue;
                timelineItem.height = watermarkItem.height * largeValue / smallValue;
                list.add(timelineItem);
            }
        }
        if (AppPrefs.isWatermarkEnabled()) {
            list.add(createWatermarkBitmap());
        }

        // Goal overlays are added only for a YouTube stream, alone or inside multicast; each
        // enabled kind adds a pair of renderers built with true and false and given the stream
        // frame size, up to six in all.
        if (hasLiveGoals()) {
            goalRenderers = new ArrayList<>(6);
            Point point = new Point(config.resolution.width, config.resolution.height);
            if (LiveSettingSecondary.getInstance().isPrimaryEnabled()) {
                goalRenderers.add(FixedGoalRendererFactory.createRenderer(context, point, true));
                goalRenderers.add(FixedGoalRendererFactory.createRenderer(context, point, false));
            }

            if (LiveSettingSecondary.getInstance().isSecondaryEnabled()) {
                goalRenderers.add(TimedGoalRendererFactory.createRenderer(context, point, true));
                goalRenderers.add(TimedGoalRendererFactory.createRenderer(context, point, false));
            }

            if (LiveToolsPrefs.isAnyGoalEnabled()) {
                goalRenderers.add(LiveGoalRendererFactory.createGoalRenderer(context, point, true));
                goalRenderers.add(LiveGoalRendererFactory.createGoalRenderer(context, point, false));
            }

            list.addAll(goalRenderers);
        }

        // Overlays are handed over in list order: user watermark items, then the app watermark,
        // then goal renderers, which are also kept in goalRenderers so release can free them.
        glEncoder.setFrameSource(new TimelineIndex(list));

        glEncoder.setBackgroundSource(new TimedItemList(createPauseItems(context)));

        addSource(glEncoder);

        AudioEncoder audioEncoder;
        // With a microphone recorder the encoder reads from it directly and no resampler is
        // needed; a rate other than 44100 Hz is only reported, not converted. Without one, a 44100
        // Hz mono encoder is fed by the resampler that startEncoding starts.
        recorder = AudioPermissionRequester.getRecorder();
        if (recorder != null) {
            audioEncoder = new AudioEncoder(recorder);
            needsResampler = false;
            int sampleRate = recorder.getSampleRate();

            if (sampleRate != 44100) {
                ReportUtils.reportKeyValue("record_details",
                        "live_audio_samplerate", sampleRate + "");
            }
        } else {
            audioEncoder = new AudioEncoder(44100, 1, false);
            needsResampler = true;
        }
        audioEncoder.keepCodecConfig();
        addSource(audioEncoder);


        // Video is prepared first; a failure skips the audio prepare, and the resolution report
        // below is sent either way, comparing the size the GL encoder settled on with the
        // requested preset size.
        boolean ok = true;
        if (videoSource != null) {
            ok = videoSource.prepare();
        }
        if (ok && audioSource != null)
            ok = audioSource.prepare();

        LiveEventReporter.reportResolution(getPlatformName(), glEncoder.getSize().getWidth(), glEncoder.getSize().getHeight(), config.resolution.width, config.resolution.height);
        return ok;
    }

    private boolean hasLiveGoals() {
        return LiveManager.isSelected(LiveManager.Platform.YOUTUBE)
                || (LiveManager.isSelected(LiveManager.Platform.MULTICAST) && MultiCastPreferences.getInstance().isYoutubeChecked());
    }

    /**
     * Builds one timed item holding the pause frame bitmap at the configured stream size: the
     * pause image chosen in the live settings, else the default one.
     */
    private List<TimedItem> createPauseItems(Context context) {
        List<TimedItem> items = new ArrayList<TimedItem>(1);
        TimedItem item = new TimedItem<Bitmap>();
        int width = config.resolution.width;
        int height = config.resolution.height;
        item.value = new PauseBitmapLoader().loadBitmap(context, width, height);
        items.add(item);
        return items;
    }

    /**
     * The first selected platform in the fixed order YouTube, Facebook, Twitch, multicast, Tamago
     * names the session for the resolution report; with none selected it is "unselected".
     */
    private String getPlatformName() {
        String result;
        if (LiveManager.isSelected(LiveManager.Platform.YOUTUBE)) {
            result = "YouTube";
        } else if (LiveManager.isSelected(LiveManager.Platform.FACEBOOK)) {
            result = "Facebook";
        } else if (LiveManager.isSelected(LiveManager.Platform.TWITCH)) {
            result = "Twitch";
        } else if (LiveManager.isSelected(LiveManager.Platform.MULTICAST)) {
            result = "multicast";
        } else if (LiveManager.isSelected(LiveManager.Platform.TAMAGO)) {
            result = "Tamago";
        } else {
            result = "unselected";
        }
        return result;
    }

    private WatermarkBitmap createWatermarkBitmap() {
        // Aspect of the stream frame, e.g. 1280 / 720 = 1.78 for the 720p preset; Tamago streams
        // use the four-argument constructor and their own watermark drawable.
        float screenAspect = 1.0f * config.resolution.width / config.resolution.height;
        WatermarkBitmap result;
        if (LiveManager.isSelected(LiveManager.Platform.TAMAGO)) {
            result = new WatermarkBitmap(screenAspect, getWatermarkResId(), 18.0f, 200.0f);
        } else {
            result = new WatermarkBitmap(screenAspect, getWatermarkResId());
        }
        return result;
    }

    private int getWatermarkResId() {
        int resId;
        if (LiveManager.isSelected(LiveManager.Platform.TAMAGO)) {
            resId = R.drawable.durec_live_watermark_tamago;
        } else {
            resId = R.drawable.durec_live_watermark;
        }
        return resId;
    }

    /**
     * Calls come in this order: onStarted from startEncoding, onFormatRequested once per source,
     * then onSample and onElapsedUpdate per forwarded sample, and finally onStopped or onFinished
     * when the last source stops; onError comes on a source error or when no source could start.
     */
    public interface LiveEncoderCallback {
        void onStarted();

        int onFormatRequested(MediaSource source, boolean isAudio, MediaFormat format);

        void onSample(boolean isAudio, ByteBuffer buffer, MediaCodec.BufferInfo info);

        void onStopped();

        void onFinished(long durationMs);

        void onError(Exception e);

        void onElapsedUpdate(long ms, boolean isAudio);
    }


    /**
     * onStarted fires right after the sources start, before the muxer is ready, since muxerStarted
     * is only set once every source has requested its format.
     */
    public synchronized void startEncoding() {
        if (videoSource != null)
            videoSource.start();

        if (audioSource != null) {
            audioSource.start();
            if (needsResampler) {
                startResampler();
            }
        }
        if (callback != null)
            callback.onStarted();
    }

    /**
     * Silences both sources without stopping them; the audio source is left alone if the user
     * already muted it, so resume only re-enables what pause disabled.
     */
    public synchronized void pause() {
        paused = true;
        if (videoSource != null) {
            videoSource.disableAudio();
        }
        if (audioSource != null && audioEnabled) {
            audioSource.disableAudio();
        }
    }

    public synchronized void resume() {
        paused = false;
        if (videoSource != null)
            videoSource.enableAudio();
        if (audioSource != null && audioEnabled) {
            audioSource.enableAudio();
        }
    }

    /**
     * Marks the stop as requested before release, so when the sources report stopping, stop sends
     * onStopped rather than onFinished.
     */
    public synchronized void stopEncoding() {
        stopRequested = true;
        release();
    }

    /**
     * Each resource is nulled after stopping, so a second call skips it, and prepare can register
     * new sources afterwards.
     */
    public synchronized void release() {
        stopped = true;
        if (videoSource != null) {
            videoSource.stop();
            videoSource = null;
        }

        if (audioSource != null) {
            audioSource.stop();
            audioSource = null;
        }
        // The microphone goes with the audio source; the requester forgets it too, unless a
        // later request has opened another, so nothing started next is handed a released one.
        if (recorder == AudioPermissionRequester.getRecorder()) {
            AudioPermissionRequester.releaseRecorder();
        }

        if (resampler != null) {
            resampler.stop();
            resampler = null;
        }

        if (goalRenderers != null) {
            for (LiveGoalRenderer g : goalRenderers) {
                g.release();
            }
            goalRenderers = null;
        }
    }

    /**
     * While paused the choice is only recorded; resume and the muxer start apply it later.
     */
    public synchronized void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
        if (audioSource != null && !paused) {
            if (enabled) {
                audioSource.enableAudio();
            } else {
                audioSource.disableAudio();
            }
        }
    }

    /**
     * Changes the target bitrate only when the video source is the GL encoder; before prepare or
     * after release it does nothing.
     */
    public synchronized void setVideoBitrate(int bitrate) {
        if (videoSource != null && videoSource instanceof GlEncoder)
            ((GlEncoder) videoSource).setVideoBitrate(bitrate);
    }

    private void addSource(MediaSource source) {
        if (source == null)
            throw new IllegalArgumentException("source cannot be null");

        if (!source.isAudio()) {
            if (videoSource != null)
                throw new IllegalStateException("Video source already added.");
            videoSource = source;
            videoSource.setListener(sourceListener);
        } else if (source.isAudio()) {
            if (audioSource != null)
                throw new IllegalStateException("Audio source already added.");
            audioSource = source;
            audioSource.setListener(sourceListener);
        } else {
            throw new IllegalArgumentException("unsupported source");
        }

        sourceCount = (videoSource != null ? 1 : 0) + (audioSource != null ? 1 : 0);
    }

    /**
     * With both video and audio added, sourceCount is 2: the first format request makes
     * startedCount 1 and returns false, the second makes it 2, sets muxerStarted, wakes waiting
     * sample threads and reapplies the mute state. With no sources it never starts.
     */
    private synchronized boolean start() {
        Logger.info("LiveEncoder", "start:" + startedCount);
        startedCount++;
        if (sourceCount > 0 && startedCount == sourceCount) {
            muxerStarted = true;
            LiveEncoder.this.notifyAll();
            Logger.info("LiveEncoder", "MediaMuxer started:");
            setAudioEnabled(audioEnabled);
        }
        return muxerStarted;
    }

    /**
     * Mirror of start: each stopping source decrements the count, and at zero or below the muxer
     * is marked stopped and the callback hears onStopped after stopEncoding, otherwise onFinished
     * with the longer elapsed time.
     */
    private synchronized void stop() {
        Logger.info("LiveEncoder", "stop:" + "mStartedCount=" + startedCount);

        startedCount--;
        if (sourceCount > 0 && startedCount <= 0) {
            Logger.info("LiveEncoder", "stop release!!!!!!");
            muxerStarted = false;
            if (callback != null) {
                if (stopRequested) callback.onStopped();
                else callback.onFinished(Math.max(videoElapsedMs, audioElapsedMs));
            }
        }
    }

    /**
     * Used when a source ends before the muxer started: the source is dropped, and only when
     * neither remains is the start abandoned with onError.
     */
    private synchronized void onSourceFailed(boolean isAudio) {
        if (!isAudio) videoSource = null;
        else audioSource = null;
        if (videoSource == null && audioSource == null) {
            Logger.info("LiveEncoder", "softStop release!!!!!!");
            startedCount = 0;
            muxerStarted = false;
            if (callback != null) callback.onError(new RuntimeException("cannot start"));
        }
    }

    private synchronized void writeSample(boolean isAudio, ByteBuffer buffer, MediaCodec.BufferInfo bi) {
        if (muxerStarted && !errored) {

            if (callback != null)
                callback.onSample(isAudio, buffer, bi);
            // Each branch anchors to the first presentation time it sees and reports whole
            // milliseconds since then, only when the value changes; e.g. a base of 5,000,000 µs
            // and a sample at 5,250,400 µs gives 250 ms.
            if (isAudio) {
                if (videoBasePtsUs == -1)
                    videoBasePtsUs = bi.presentationTimeUs;
                long ms = (bi.presentationTimeUs - videoBasePtsUs) / 1000;
                if (ms != videoElapsedMs) {
                    videoElapsedMs = ms;
                    if (callback != null) callback.onElapsedUpdate(ms, false);
                }
            } else {
                if (audioBasePtsUs == -1) audioBasePtsUs = bi.presentationTimeUs;
                long ms = (bi.presentationTimeUs - audioBasePtsUs) / 1000;
                if (ms != audioElapsedMs) {
                    audioElapsedMs = ms;
                    if (callback != null) callback.onElapsedUpdate(ms, true);
                }
            }
        }
    }

    /**
     * The errored flag both limits the callback to the first error and makes writeSample drop
     * every later sample; prepare clears it.
     */
    private void handleError(final Exception cause) {
        if (!errored) {
            errored = true;

            if (callback != null) {
                callback.onError(cause);
            }
        }
    }

    /**
     * A running resampler is stopped before a new one replaces it; its start time is the current
     * System.nanoTime clock converted to microseconds.
     */
    private void startResampler() {
        if (resampler != null) {
            resampler.stop();
        }

        resampler = new AudioResampler(44100, 1);
        resampler.setListener(resamplerListener);
        resampler.setStartTimeUs(System.nanoTime() / 1000L);
        resampler.start();
    }
}
