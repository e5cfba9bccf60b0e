/*
 * Records up to one video and one audio source into a temporary ".rec" file through a RecordMuxer,
 * then renames it to the requested .mp4 when recording ends. Callers call setOutputPath and
 * addSource, then prepare, then startRecording. Each source asks for a track through
 * sourceListener, and the muxer starts only once every added source has asked. Samples then flow
 * through writeSampleData, which checks timestamps, reports progress and completes any deferred
 * pause. Each source stop lowers startedCount, and the last one finishes the file, decides between
 * completion, error and discard, and notifies the MuxerListener. Most shared state is guarded by
 * this instance's monitor, which onSample also waits on until the muxer starts.
 */
package com.valravan.videorecording.screen.recorder.media.muxer;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.media.muxer2.mp4.moov.FileNameUtil;
import com.valravan.videorecording.screen.recorder.media.report.ErrorReporter;
import com.valravan.videorecording.screen.recorder.media.util.ExceptionUtil;
import com.valravan.videorecording.screen.recorder.media.util.FileUtils;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;
import com.valravan.videorecording.screen.recorder.media.util.MediaBuffer;
import com.valravan.videorecording.screen.recorder.media.util.RecordingPaths;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Muxer for audio/video recording
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaMuxerWrapper {
    /**
     * Receives the recording events of the muxer.
     */
    public interface MuxerListener {
        /**
         * Called after the sources have been started
         */
        void onStart();

        /**
         * @param duration 录屏时长
         * @param error    录制中记录的第一个异常
         */
        void onComplete(String destPath, long duration, Exception error);

        /**
         * Recording ended without an output file; temp files have been deleted
         */
        void onStopped();

        /**
         * recording progress, called whenever the progress in ms changes
         *
         * @param ms current progress
         */
        void onProgress(long ms, boolean isAudio);

        /**
         * recoding paused
         */
        void onPaused();

        /**
         * recoding continued
         */
        void onResumed();

        /**
         * 所有编码都结束了
         */
        void onAllStopped();
    }

    /**
     * Guaranteed by setOutputPath to end with ".mp4"; buildTempPath strips that suffix by length.
     */
    private String outputPath; // 录屏目标文件路径
    private RecordMuxer muxer;
    private String tmpPath; // 临时文件路径
    /**
     * Set by stopSources so that samples blocked in onSample stop waiting when sources end before
     * the muxer ever starts.
     */
    private boolean muxerReady;
    /**
     * These settings are copied into the RecordMuxer only in prepare, so changing them later
     * affects only the next prepare.
     */
    private boolean flushOnStop = false;
    private boolean fastStart = true;
    private long startOffsetUs = 0;
    private boolean interleaved = false;

    /**
     * Number of added sources, 0 to 2, recomputed on every addSource.
     */
    private int trackCount;
    private MediaSource videoSource;
    private MediaSource audioSource;
    private MuxerListener listener;
    /**
     * Raised once per track request in start() and lowered once per source stop in stop(); the
     * muxer starts when it reaches trackCount and is finished when it drops to 0.
     */
    private int startedCount;
    private boolean started;
    /**
     * Counts tracks that have written their first sample; the output is kept only if this equals
     * trackCount.
     */
    private int readyTrackCount = 0;

    /**
     * First written pts of each track; -1 means no sample written yet, which is also how
     * writeSampleData detects a track's first sample.
     */
    private long videoStartUs = -1;
    private long audioStartUs = -1;

    /**
     * Progress in ms relative to each track's first pts, used for onProgress and as the reported
     * duration.
     */
    private long lastVideoMs = -1;
    private long lastAudioMs = -1;

    private boolean audioOn = true;
    private boolean cancelled = false;
    private Exception error = null;
    private boolean pausePending = false;//pause is deferred until all tracks have written data
    /**
     * Volatile so the flag reads current, though every accessor shown here is also synchronized.
     */
    private volatile boolean paused;
    private int drainedCount; // number of onReady callbacks received
    private long lastAudioUs = -1; // last written audio pts
    private long lastVideoUs = -1; // last written video pts
    private int videoTrackIx = -1; // muxer track index of the video track
    private int audioTrackIx = -1; // muxer track index of the audio track

    private final Object lock = new Object();
    private List<MediaBuffer> pendingSamples = new ArrayList<>();

    public MediaMuxerWrapper(MuxerListener listener) {
        if (listener == null) throw new NullPointerException("MediaMuxerListener is null");
        startedCount = 0;
        trackCount = 0;
        started = false;
        this.listener = listener;
    }

    /**
     * 准备录屏操作
     *
     * @return true prepare成功, false prepare失败
     */
    public boolean prepare() {
        // Resets all per-recording state so one instance can be reused for several recordings.
        if (TextUtils.isEmpty(outputPath)) {
            throw new IllegalStateException("You must set path first!");
        }

        // Releases any muxer left over from an earlier prepare.
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }

        readyTrackCount = 0;
        videoStartUs = -1;
        audioStartUs = -1;
        lastVideoMs = -1;
        lastAudioMs = -1;
        lastVideoUs = -1;
        lastAudioUs = -1;
        drainedCount = 0;
        videoTrackIx = -1;
        audioTrackIx = -1;
        started = false;
        muxerReady = false;
        cancelled = false;
        error = null;

        // With no sources this stays false and prepare fails; otherwise each present source must
        // prepare, video first, and audio is skipped once video fails.
        boolean ready = videoSource != null || audioSource != null;
        if (videoSource != null) {
            ready = videoSource.prepare();
        }
        if (ready && audioSource != null) {
            ready = audioSource.prepare();
        }
        if (ready) {
            // Built only after the sources are prepared, because the name encodes their size,
            // frame rate, sample rate and channel count.
            tmpPath = buildTempPath(outputPath);
            MediaLog.logInfo("MediaMuxerWrapper", "tmp path: " + tmpPath);
            File tmp = new File(tmpPath);
            FileUtils.ensureDirectory(tmp.getParent());
            // Removes any stale file at the same temporary path before the muxer creates it.
            FileUtils.deleteRecursively(tmp);
            muxer = new RecordMuxer(tmpPath, 0, fastStart);
            muxer.setFlushOnStop(flushOnStop);
            muxer.setStartOffsetUs(startOffsetUs);
            muxer.setInterleaved(interleaved);
        } else {
            MediaLog.logInfo("MediaMuxerWrapper", "prepare sources failed");
        }
        return ready;
    }

    /**
     * Example: path "/d/rec.mp4", video 1280x720 at 30 fps, audio 44100 Hz stereo gives
     * "rec_vi_1280_720_30_au_44100_2.rec" inside the directory from
     * RecordingPaths.getRecordingDir.
     */
    private String buildTempPath(String path) {
        String encodedInfo = "";
        if (videoSource != null) {//record encoder argument to temp video file name
            encodedInfo = "_vi_" + videoSource.getWidth() + "_" + videoSource.getHeight()
                    + "_" + videoSource.getFrameRate();
        }
        if (audioSource != null) {
            encodedInfo += "_au_" + audioSource.getSampleRate() + "_" + audioSource.getChannelCount();
        }
        String tmpDir = RecordingPaths.getRecordingDir(path);
        FileUtils.ensureDirectory(tmpDir);
        File file = new File(path);
        String videoName = file.getName();
        String fileName = videoName.substring(0, videoName.length() - ".mp4".length());
        fileName = fileName + encodedInfo + ".rec";
        return tmpDir + File.separator + fileName;
    }

    /**
     * Reverses buildTempPath, returning {width, height, frameRate, sampleRate, channelCount} with
     * -1 for a group that is absent or malformed. It returns null when the name does not end in
     * ".rec", has neither marker, or a number fails to parse.
     */
    public static int[] parseEncodedInfo(String tmpPath) {
        if (TextUtils.isEmpty(tmpPath) || !tmpPath.endsWith(".rec")) {
            return null;
        }
        String videoName = new File(tmpPath).getName();
        int vi = videoName.indexOf("_vi_");
        int au = videoName.indexOf("_au_");
        if (vi < 0 && au < 0) return null;
        try {
            // The marker indexes were taken before this strip, but they lie before the suffix, so
            // they stay valid.
            videoName = videoName.substring(0, videoName.length() - ".rec".length());
            int[] encodedInfo = null;
            if (vi >= 0) {
                int s = vi + "_vi_".length();
                int e = videoName.length();
                if (au >= 0) {
                    e = au;
                }
                // The video group ends at "_au_" when audio follows, so "1280_720_30" splits into
                // exactly three parts; any other count leaves the video slots at -1.
                String info = videoName.substring(s, e);
                String[] infos = info.split("_");
                if (infos.length == 3) {
                    encodedInfo = new int[]{-1, -1, -1, -1, -1};
                    encodedInfo[0] = Integer.parseInt(infos[0]);
                    encodedInfo[1] = Integer.parseInt(infos[1]);
                    encodedInfo[2] = Integer.parseInt(infos[2]);
                }
            }
            if (au >= 0) {
                // The audio group runs to the end of the name, so "44100_2" yields slots 3 and 4;
                // the earlier example parses to [1280, 720, 30, 44100, 2].
                String info = videoName.substring(au + "_au_".length());
                String[] infos = info.split("_");
                if (infos.length == 2) {
                    if (encodedInfo == null) {
                        encodedInfo = new int[]{-1, -1, -1, -1, -1};
                    }
                    encodedInfo[3] = Integer.parseInt(infos[0]);
                    encodedInfo[4] = Integer.parseInt(infos[1]);
                }
            }
            return encodedInfo;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Deletes the temporary recording and its companion moov file, whose path comes from
     * FileNameUtil.
     */
    private void deleteTempFiles() {
        if (!TextUtils.isEmpty(tmpPath)) {
            FileUtils.deleteRecursively(new File(tmpPath));
            FileUtils.deleteRecursively(new File(FileNameUtil.getMoovPath(tmpPath)));
        }
    }

    /**
     * Takes effect at the next prepare, when a new RecordMuxer is built.
     */
    public void setFastStart(boolean fastStart) {
        this.fastStart = fastStart;
    }

    public void setFlushOnStop(boolean flush) {
        flushOnStop = flush;
    }

    public void setInterleaved(boolean interleaved) {
        this.interleaved = interleaved;
    }

    /**
     * start encoder
     */
    public synchronized void startRecording() {
        // Starts video before audio. onStart fires once both start calls return, not when the
        // muxer starts, which waits for both track requests.
        if (muxer == null) {
            throw new IllegalStateException("You must prepare first!");
        }

        if (videoSource != null) {
            videoSource.start();
        }
        if (audioSource != null) {
            audioSource.start();
        }
        listener.onStart();
    }

    /**
     * Sets muxerReady before stopping so that waiting onSample calls can give up. Clearing the
     * sources makes later readSample calls release their buffers and lets writeSampleData skip
     * progress for them.
     */
    public synchronized void stopSources() {
        muxerReady = true;
        if (videoSource != null) {
            videoSource.stop();
            videoSource = null;
        }
        if (audioSource != null) {
            audioSource.stop();
            audioSource = null;
        }
    }

    public void cancel() {
        // The flag makes stop() discard the output instead of saving it.
        cancelled = true;
        stopSources();
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * request pause recording
     */
    public synchronized void pause() {
        // The paused flag is set immediately, even when the pause itself is deferred.
        paused = true;
        // Until every track has written its first sample, the pause is only recorded;
        // writeSampleData calls pause again once readyTrackCount reaches trackCount.
        if (readyTrackCount != trackCount) {
            MediaLog.logInfo("MediaMuxerWrapper", "need to wait until all tracks have written before pause");
            pausePending = true;
            return;
        }
        pausePending = false;
        if (videoSource != null) {
            videoSource.pause();
        }
        if (audioSource != null) {
            audioSource.pause();
        }
        listener.onPaused();
    }

    /**
     * request resume recording
     */
    public synchronized void resume() {
        // Also clears a pending deferred pause, so a pause requested before the first samples is
        // dropped by resume.
        if (videoSource != null) {
            videoSource.resume();
        }
        if (audioSource != null) {
            audioSource.resume();
        }
        paused = false;
        pausePending = false;
        listener.onResumed();
    }

    public synchronized void setOrientation(int rotation) {
        if (videoSource != null) {
            videoSource.setRotation(rotation);
        }
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    /**
     * 在录屏过程中开启或者关闭麦克风
     *
     * @param on true to enable the microphone, false to disable the microphone
     */
    public synchronized void setAudioOn(boolean on) {
        MediaLog.logInfo("MediaMuxerWrapper", "setAudioON " + on);
        // Kept so start() can apply the same setting again once the muxer starts.
        audioOn = on;
        if (audioSource != null) {
            if (on) {
                audioSource.enableAudio();
            } else {
                audioSource.disableAudio();
            }
        }
    }

    /**
     * Routes a caller's buffer to the matching source. Once that source has been cleared by a
     * stop, the buffer is released here instead.
     */
    public synchronized void readSample(boolean isAudio, com.valravan.videorecording.screen.recorder.media.util.MediaBuffer buffer) {
        if (isAudio) {
            if (audioSource != null) {
                audioSource.readSample(buffer);
            } else {
                buffer.release();
            }
        } else {
            if (videoSource != null) {
                videoSource.readSample(buffer);
            } else {
                buffer.release();
            }
        }
    }

    /**
     * set the mp4 file path that the recording is saved to
     * @param path mp4 file path that need to be saved
     */
    public void setOutputPath(String path) {
        // The ".mp4" suffix is required because buildTempPath strips exactly that suffix.
        if (TextUtils.isEmpty(path) || !path.endsWith(".mp4")) {
            throw new IllegalArgumentException("The path cannot be null and must end with .mp4");
        }
        outputPath = path;
    }

    /**
     * Accepts at most one video and one audio source and points both at sourceListener. Sources
     * must be added before prepare, which reads them.
     */
    public void addSource(MediaSource source) {
        if (source == null) {
            throw new IllegalArgumentException("source cannot be null");
        }
        if (!source.isAudio()) {
            if (videoSource != null) {
                throw new IllegalStateException("Video source already added.");
            }
            videoSource = source;
            source.setListener(sourceListener);
        } else if (!source.isAudio()) {
            throw new IllegalArgumentException("unsupported source");
        } else {
            if (audioSource != null) {
                throw new IllegalStateException("Audio source already added.");
            }
            audioSource = source;
            source.setListener(sourceListener);
        }
        trackCount = (videoSource != null ? 1 : 0)
                + (audioSource != null ? 1 : 0);
    }

    /**
     * Receives every source callback; each one routes through methods that take this instance's
     * monitor.
     */
    private MediaSource.MediaSourceListener sourceListener = new MediaSource.MediaSourceListener() {
        @Override
        public void onStopped(MediaSource source, boolean isAudio) {
            MediaLog.logInfo("MediaMuxerWrapper", "onStop " + isAudio);
            // After the muxer has started, a stop counts down in stop(); before that,
            // onSourceStopped tears down once both sources are gone.
            if (started) {
                stop();
            } else {
                onSourceStopped(isAudio);
            }
        }

        @Override
        public void onError(MediaSource source, boolean isAudio, Exception e) {
            MediaLog.logInfo("MediaMuxerWrapper", "onError " + isAudio);
            // The error is recorded first so that stop() or onSourceStopped sees it when choosing
            // the outcome.
            recordError(e);
            if (started) {
                stop();
            } else {
                onSourceStopped(isAudio);
            }
        }

        @Override
        public int onFormatRequested(MediaSource source, boolean isAudio, MediaFormat format) {
            // Rotation is taken only from a video format that carries the key, and only when it is
            // one of the four right angles.
            if (!isAudio && format.containsKey(MediaFormat.KEY_ROTATION)) {
                synchronized (MediaMuxerWrapper.this) {
                    if (muxer != null) {
                        int rotation = format.getInteger(MediaFormat.KEY_ROTATION);
                        if (rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270) {
                            muxer.setRotation(rotation);
                        }
                    }
                }
            }
            // The track is added before start() counts the request, because the last request
            // starts the muxer and addTrack rejects tracks after that.
            int trackIx = addTrack(format);
            if (isAudio) {
                audioTrackIx = trackIx;
            } else {
                videoTrackIx = trackIx;
            }
            start();
            return trackIx;
        }

        @Override
        public void onSample(MediaSource source, boolean isAudio, MediaBuffer sample) {
            // Samples arriving before the muxer starts wait in 100 ms steps until start() notifies
            // or stopSources sets muxerReady. If the muxer still has not started, or the wait is
            // interrupted, the sample is released and dropped.
            if (!started) {
                synchronized (MediaMuxerWrapper.this) {
                    while (!muxerReady && !started) {
                        MediaLog.logInfo("MediaMuxerWrapper", "wait muxer ready isaudio:" + isAudio);
                        try {
                            MediaMuxerWrapper.this.wait(100);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    if (!started) {
                        sample.release();
                        return;
                    }
                }
            }
            writeSample(sample);
        }

        @Override
        public void onReady(MediaSource source, boolean isAudio) {
            // Counts sources reporting onReady toward onAllStopped.
            onTrackFinished();
        }

        @Override
        public void onStarted(MediaSource source, boolean isAudio) {

        }

        @Override
        public void onFormatChanged(MediaSource source, boolean isAudio, MediaFormat outputFormat) {

        }
    };

    /**
     * start muxer
     *
     * @return whether the muxer has started
     */
    private synchronized boolean start() {
        // Example with two tracks: the first request makes startedCount 1 and nothing starts; the
        // second makes it 2, the muxer starts, and notifyAll wakes samples waiting in onSample.
        MediaLog.logInfo("MediaMuxerWrapper", "start:");
        startedCount++;
        if ((trackCount > 0) && (startedCount == trackCount)) {
            if (muxer != null) {
                muxer.start();
                started = true;
            }
            this.notifyAll();
            MediaLog.logInfo("MediaMuxerWrapper", "MediaMuxer started:");
            // Applies the stored microphone setting to the audio source now that recording is
            // live.
            setAudioOn(audioOn);
        }
        return started;
    }

    /**
     * the method to request stop recording
     */
    private synchronized void stop() {
        // Each source stop lowers the count, and only the last one, at zero or below, finishes the
        // muxer and chooses the outcome.
        MediaLog.logInfo("MediaMuxerWrapper", "stop:mStartedCount=" + startedCount);
        startedCount--;
        if ((trackCount > 0) && (startedCount <= 0)) {  //两个数据源都已经stop了，结束muxer
            boolean finished = true;
            if (muxer != null) {
                try {
                    MediaLog.logInfo("MediaMuxerWrapper", "stop release!!!!!!");
                    // RecordMuxer.stop reports whether the file was finished; a false result is
                    // recorded as the recording's error.
                    finished = muxer.stop();
                    if (!finished) {
                        recordError(new IOException("failed finishing " + tmpPath));
                    }
                } catch (final Exception e) {
                    MediaLog.logThrowable("MediaMuxerWrapper", "failed stopping muxer", e);
                } finally {
                    try {
                        // The release runs in finally so the muxer is released and cleared even
                        // when stop throws.
                        muxer.release();
                    } catch (final Exception e) {
                        MediaLog.logThrowable("MediaMuxerWrapper", "failed releasing muxer", e);
                    }
                    muxer = null;
                }
            }
            // When the muxer never started, nothing usable was written, so the temporary files are
            // deleted and onStopped fires.
            if (started) {
                if (cancelled) {
                    MediaLog.logInfo("MediaMuxerWrapper", "MediaMuxer cancelled:");
                    finishRecording();
                } else {
                    MediaLog.logInfo("MediaMuxerWrapper", "stop notify " + readyTrackCount + " " + trackCount
                            + " hasError:" + (error != null));
                    // The output is kept only if every track wrote at least one sample and the
                    // muxer finished the file; otherwise the partial temp file is discarded or
                    // reported as an error.
                    if (readyTrackCount == trackCount && finished) {
                        // Any existing file at the output path is deleted first so the rename can
                        // take its place.
                        FileUtils.deleteRecursively(new File(outputPath));
                        if (FileUtils.renameFile(tmpPath, outputPath)) {
                            // The reported duration is the larger of the two tracks' progress
                            // values, in ms.
                            listener.onComplete(outputPath, Math.max(lastVideoMs, lastAudioMs), error);
                            // The temporary recording has already been renamed, so this mainly
                            // removes the companion moov file.
                            deleteTempFiles();
                            if (trackCount > 1) {
                                // 2000000 µs is 2 s between the first audio and first video pts,
                                // which is reported as a sync failure.
                                if (Math.abs(videoStartUs - audioStartUs) > 2000000) { //超过了2s,明显有同步问题
                                    ErrorReporter.report(new ExceptionUtil.AVSyncException("a("
                                            + (audioStartUs / 1000) + ") v("
                                            + (videoStartUs / 1000) + ") sync failed."));
                                }
                            }
                        } else {
                            // The message notes whether the temporary file still existed when the
                            // rename failed.
                            recordError(new IOException("save file failed. " + outputPath
                                    + " <tmp file(" + tmpPath + ")"
                                    + (new File(tmpPath).exists() ? "" : " not") + " exists>"));
                            reportError();
                        }
                    } else {
                        // A failed finish has already recorded an error, so this branch is reached
                        // without an error only when some track wrote no sample; that output is
                        // discarded.
                        if (error != null) {
                            reportError();
                        } else {
                            finishRecording();
                        }
                    }
                    MediaLog.logInfo("MediaMuxerWrapper", "MediaMuxer stopped:");
                }
                started = false;
            } else {
                finishRecording();
            }
        }
    }

    /**
     * Handles stops that arrive before the muxer has started. It clears the stopped source and,
     * once both are gone, releases the muxer without stopping it and ends via reportError or
     * finishRecording.
     */
    private synchronized void onSourceStopped(boolean isAudio) {
        if (!isAudio) {
            videoSource = null;
        } else {
            audioSource = null;
        }
        if ((videoSource == null) && (audioSource == null)) {
            MediaLog.logInfo("MediaMuxerWrapper", "softStop release!!!!!!");
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (final Exception e) {
                    MediaLog.logThrowable("MediaMuxerWrapper", "failed release muxer", e);
                } finally {
                    muxer = null;
                }
            }
            // An empty temporary path means deleteTempFiles has nothing to delete, so the case is
            // reported.
            if (TextUtils.isEmpty(tmpPath)) {
                ErrorReporter.report("test softStop", new RuntimeException("tmp path is null"));
            }
            started = false;
            if (error != null) {
                reportError();
            } else {
                finishRecording();
            }
        }
    }


    /**
     * Rejects tracks once the muxer has started. Without a muxer it returns 0 without adding
     * anything.
     */
    private synchronized int addTrack(final MediaFormat format) {
        // can't set video format because already started
        if (started) throw new IllegalStateException("muxer already started");
        final int trackIx = (muxer != null) ? muxer.addTrack(format) : 0;
        MediaLog.logInfo("MediaMuxerWrapper", "addTrack:trackNum=" + trackCount + ",trackIx=" + trackIx + ",format=" + format);
        return trackIx;
    }

    private synchronized void writeSampleData(int trackIx, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        try {
            // Writing stops after the first recorded error, so later samples only have their
            // buffers released by writeSample.
            if (started && muxer != null && error == null) {
                // A pts lower than the track's previous one throws here, and the catch below
                // records it as the error, which stops the sources.
                if (checkTimestamp(trackIx, bufferInfo.presentationTimeUs)) {
                    muxer.writeSampleData(trackIx, byteBuf, bufferInfo);
                }
                long pts;
                // The track is identified through the source's own track index. Progress is
                // therefore updated even when checkTimestamp skipped the write.
                if (videoSource != null && trackIx == videoSource.getTrackIndex()) {
                    if (videoStartUs == -1) {
                        videoStartUs = bufferInfo.presentationTimeUs;
                        readyTrackCount++;
                        MediaLog.logInfo("MediaMuxerWrapper", "first video pts:" + (videoStartUs / 1000));
                    }
                    lastVideoUs = bufferInfo.presentationTimeUs;
                    // Example: first video pts 5000000 µs and current 5033333 µs give 33 ms;
                    // onProgress fires only when this ms value changes.
                    pts = (bufferInfo.presentationTimeUs - videoStartUs) / 1000;
                    if (pts != lastVideoMs) {
                        lastVideoMs = pts;
                        listener.onProgress(lastVideoMs, false);
                    }
                } else if (audioSource != null && trackIx == audioSource.getTrackIndex()) {
                    if (audioStartUs == -1) {
                        audioStartUs = bufferInfo.presentationTimeUs;
                        readyTrackCount++;
                        MediaLog.logInfo("MediaMuxerWrapper", "first audio pts:" + (audioStartUs / 1000));
                    }
                    lastAudioUs = bufferInfo.presentationTimeUs;
                    pts = (bufferInfo.presentationTimeUs - audioStartUs) / 1000;
                    if (pts != lastAudioMs) {
                        lastAudioMs = pts;
                        listener.onProgress(lastAudioMs, true);
                    }
                }
                // Completes a pause that was deferred until every track had written its first
                // sample.
                if (pausePending && readyTrackCount == trackCount) {//finished writing all pending tracks in paused state
                    pause();
                }
            }
        } catch (final Exception e) {
            MediaLog.logInfo("MediaMuxerWrapper", e.getMessage());
            // The message records the flags, the pts, and the track's last values to describe the
            // failing write.
            String errorMsg = "mux error";
            if (videoSource != null && trackIx == videoSource.getTrackIndex()) {
                errorMsg = "video mux error: " + started + " "
                        + bufferInfo.presentationTimeUs + " " + bufferInfo.flags + " "
                        + lastVideoUs + " " + lastVideoMs;
                MediaLog.logInfo("MediaMuxerWrapper", errorMsg);
            } else if (audioSource != null && trackIx == audioSource.getTrackIndex()) {
                errorMsg = "audio mux error: " + started + " " + bufferInfo.presentationTimeUs + " "
                        + bufferInfo.flags + " " + lastAudioUs + " " + lastAudioMs;
                MediaLog.logInfo("MediaMuxerWrapper", errorMsg);
            }
            recordError(new Exception(errorMsg, e));
        }
    }

    /**
     * Equal timestamps pass; an index matching neither track returns false, so the sample is
     * skipped but not treated as an error.
     */
    private boolean checkTimestamp(int trackIx, long timestampUs) {
        // Each track's pts must not go below the last one written, which writeSampleData stores
        // after each write. Both last values start at -1, so any non-negative first pts passes.
        if (trackIx == videoTrackIx) {
            // video timestamp
            if (timestampUs >= lastVideoUs) {
                return true;
            } else {
                throw new IllegalArgumentException("timestampUs " + timestampUs
                        + " < lastTimestampUs " + lastVideoUs + " for Video track");
            }
        } else if (trackIx == audioTrackIx) {
            // audio timestamp
            if (timestampUs >= lastAudioUs) {
                return true;
            } else {
                throw new IllegalArgumentException("timestampUs " + timestampUs
                        + " < lastTimestampUs " + lastAudioUs + " for Audio track");
            }
        }
        return false;
    }

    /**
     * Finish the recording
     */
    private void finishRecording() {
        // Ends without output: the temporary files are deleted and onStopped is reported.
        deleteTempFiles();
        listener.onStopped();
    }

    private void recordError(Exception e) {
        // Only the first error is kept; it also stops both sources so recording winds down.
        if (error == null) {//only record first error
            error = e;
            stopSources();
        }
    }

    private void reportError() {
        if (error != null) {
            // When some track wrote no sample, the temporary files are deleted; otherwise they are
            // left in place.
            if (readyTrackCount != trackCount) {
                deleteTempFiles();
            } else {
                // An interruption report is sent only when a video source is still held and it is
                // a GlEncoder.
                boolean encoderError = videoSource != null
                        && (videoSource instanceof com.valravan.videorecording.screen.recorder.media.capture.GlEncoder);
                if (encoderError) {
                    ErrorReporter.report(new ExceptionUtil.InterruptedException("screen record interrupted by error at "
                            + lastVideoMs, error));
                }
            }
            // A null path and zero duration tell the listener that no output was saved.
            listener.onComplete(null, 0, error);
        }
    }

    private synchronized void onTrackFinished() {
        drainedCount++;
        // onAllStopped fires when the onReady count equals the current positive startedCount,
        // which stop() may already have lowered.
        if (startedCount > 0 && drainedCount == startedCount) {
            listener.onAllStopped();
        }
    }

    private void writeSample(com.valravan.videorecording.screen.recorder.media.util.MediaBuffer buffer) {
        writeSampleData(buffer.trackIndex, buffer.buffer, buffer.bufferInfo);
        // The buffer is released whether or not it was written, so callers must not reuse it.
        buffer.release();
    }
}
