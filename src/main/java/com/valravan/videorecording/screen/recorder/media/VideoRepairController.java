/*
 * Repairs a broken MP4 through Mp4Repairer, first supplying it with track information. If the
 * broken file's moov data holds track data, that is used directly. Otherwise the expected size is
 * fitted to the screen, and audio and video MediaFormats are taken from the first recorded files
 * that match the expected parameters, or else from encoder trial formats. Progress runs 0 at
 * start, up to 20 during preparation, then 20 to 100 scaled from the repairer's own progress. Set
 * the input and output paths, optionally the files and parameters, then call start.
 */
package com.valravan.videorecording.screen.recorder.media;

import android.content.Context;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.valravan.videorecording.screen.recorder.media.mp4repair.Mp4Repairer;
import com.valravan.videorecording.screen.recorder.media.muxer2.mp4.moov.MoovParser;
import com.valravan.videorecording.screen.recorder.media.muxer2.mp4.moov.Mp4MoovCache;
import com.valravan.videorecording.screen.recorder.media.util.EncoderCapabilityUtil;
import com.valravan.videorecording.screen.recorder.media.util.MediaFormatUtils;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the repairer's listener so it can rescale progress and relay each event to
 * the outside listener.
 */
public class VideoRepairController implements Mp4Repairer.RepairListener {

    /**
     * Earlier recordings scanned in order for formats that match repairParams.
     */
    private final List<File> videoFiles = new ArrayList<>();
    /**
     * Holds the expected track parameters. It is resized and, on the default-format path,
     * overwritten with the encoder's values.
     */
    private final RepairParams repairParams = new RepairParams();

    private Mp4Repairer.RepairListener listener;

    /**
     * Read once from the display at construction and used only by resizeToScreen.
     */
    private int screenLong;
    private int screenShort;
    /**
     * Cleared only by stop, so after one start a further start does nothing until stop is called.
     */
    private boolean running = false;
    /**
     * Starts at -1 so the first progress value, 0, is always passed on.
     */
    private int lastProgress = -1;
    private Mp4Repairer repairer;

    public VideoRepairController(Context context) {

        repairer = new Mp4Repairer();

        repairer.setListener(this);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager mWindowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getRealMetrics(dm);

        screenLong = Math.max(dm.widthPixels, dm.heightPixels);
        screenShort = Math.min(dm.widthPixels, dm.heightPixels);

    }

    public void setListener(Mp4Repairer.RepairListener listener) {
        this.listener = listener;
    }

    public void setInputPath(String inputPath) {
        repairer.setBrokenPath(inputPath);
    }

    public void setOutputPath(String outputPath) {
        repairer.setDestPath(outputPath);
    }

    public void addVideoFiles(List<File> recordFileList) {
        videoFiles.addAll(recordFileList);
    }


    /**
     * Copies the values, so later changes to params do not affect this controller. A null params
     * leaves the current values.
     */
    public void setRepairParams(RepairParams params) {
        repairParams.copyFrom(params);
    }


    public void start() {
        if (running) return;

        String inputFile = repairer.getBrokenPath();
        // Throws to the caller before any listener event or state change.
        if (TextUtils.isEmpty(inputFile) || !new File(inputFile).exists()) {
            throw new IllegalArgumentException("The broken video <" + inputFile + "> is not exists");
        }

        running = true;

        notifyStart(repairer);
        // Preparation reports up to 20 itself. The repairer's progress is then mapped onto 20–100
        // in onProgress.
        notifyProgress(repairer, 0);

        try {

            prepareMediaFormat(inputFile);

            notifyProgress(repairer, 20);

            // A stop during preparation skips the repair and reports done instead.
            if (running) {
                repairer.start();

            } else {
                notifyDone(repairer);
            }

        } catch (Exception e) {
            // Preparation failures, and anything repairer.start throws, reach the listener as
            // onError rather than the caller.
            notifyError(repairer, e);
        }

    }

    /**
     * Cancels the repairer and also stops the file scan at its next file.
     */
    public void stop() {
        repairer.cancel();
        running = false;
    }


    /**
     * Formats are prepared only when the moov data holds no track data; the resize happens first,
     * so the scan compares against screen-fitted sizes.
     */
    private void prepareMediaFormat(String inputFile) {
        if (readRecordInfo(inputFile)) {
            return;
        }

        resizeToScreen();

        prepareFormat(inputFile);
    }

    /**
     * When track data is found it is handed to the repairer, and no format scan is needed.
     */
    private boolean readRecordInfo(String inputFile) {
        Mp4MoovCache mediaInfo = MoovParser.parseMoov(inputFile);
        if (mediaInfo.hasTrackData()) {
            repairer.setMoovCache(mediaInfo);
            return true;
        }

        return false;
    }

    /**
     * On a 2340x1080 screen, expected 720x1280 becomes height (int)(720 × 2.1667) = 1560, aligned
     * to 1568, giving 720x1568. A 0x0 expectation stays 0x0.
     */
    private void resizeToScreen() {
        // resize video size to the screen's aspect ratio
        int width = repairParams.width;
        int height = repairParams.height;

        if (width >= height) {
            width = (int) (height * (screenLong * 1.0f / screenShort));
        } else {
            height = (int) (width * (screenLong * 1.0f / screenShort));
        }

        // align width and height to 16 pixels
        repairParams.width = (width + 15) & ~15;
        repairParams.height = (height + 15) & ~15;

        MediaLog.logInfo("dmre", "resize to [" + repairParams.width + "x" + repairParams.height + "] based on screen size [" + screenLong + "x" + screenShort + "]");
    }

    private void prepareFormat(String inputPath) {
        // Only changes the log wording in findMatchingFormats.
        boolean matchBasic = inputPath.contains("_basic_");

        if (findMatchingFormats(matchBasic)) {
            return;
        }

        buildDefaultFormats();
    }

    private boolean findMatchingFormats(boolean matchBasic) {
        MediaLog.logInfo("dmre", "prepare media format from " + (matchBasic ? "basic" : "advanced") + " recorded videos");
        try {
            // A track counts as wanted only when all of its parameters are positive.
            final boolean hasAudio = repairParams.sampleRate > 0 && repairParams.channelCount > 0;
            final boolean hasVideo = repairParams.width > 0 && repairParams.height > 0 && repairParams.frameRate > 0;

            // A track that is not wanted starts as found, so it never blocks the early return.
            boolean foundVideo = !hasVideo;
            boolean foundAudio = !hasAudio;

            MediaFormat[] formats;
            List<File> recordFiles = this.videoFiles;

            int num = 0;

            for (File file : recordFiles) {
                if (!running) return false;

                // num counts files scanned: with 3 files, progress goes 6, 13, 20 under integer
                // division.
                num++;
                // scanning the recorded files takes the first 20 percent of the progress
                notifyProgress(repairer, 20 * num / recordFiles.size());

                // Index 0 is read as the audio format and index 1 as the video format.
                formats = EncoderCapabilityUtil.getAudioVideoFormats(file.getPath());

                // Each track is checked until one file matches, after which later files are not
                // checked for it.
                if (hasVideo && !foundVideo) {
                    foundVideo = checkVideoFormat(repairParams, formats[1]);
                }

                if (hasAudio && !foundAudio) {
                    foundAudio = checkAudioFormat(repairParams, formats[0]);
                }

                // With no files this is never reached, so even a request wanting no tracks falls
                // through to false.
                if (foundAudio && foundVideo) return true;
            }
        } catch (Exception e) {/* do nothing */}

        // Reached when the files run out, a stop is seen or any exception occurs; the caller then
        // builds default formats.
        return false;
    }


    private void buildDefaultFormats() {
        // Asks the encoder for an AVC format at the expected size and frame rate. The other two
        // arguments are passed as -1.
        MediaFormat mediaFormat = EncoderCapabilityUtil.tryEncodeVideo("video/avc", -1, -1, repairParams.width, repairParams.height, repairParams.frameRate);

        // Audio is tried as AAC at 128000 bits per second.
        MediaFormat audioFormat = EncoderCapabilityUtil.tryEncodeAudio("audio/mp4a-latm", repairParams.sampleRate, repairParams.channelCount, 128 * 1000);

        if (mediaFormat != null) {
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, repairParams.frameRate);

            // Copying the encoder's values into repairParams makes the checks below compare the
            // format with itself on size and rate, so they succeed or fail on the codec-specific
            // data alone.
            repairParams.width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
            repairParams.height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        }

        if (audioFormat != null) {
            repairParams.sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            repairParams.channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }

        // Each check also sets the repairer's format, or null when the format is missing or
        // unsuitable.
        checkAudioFormat(repairParams, audioFormat);
        checkVideoFormat(repairParams, mediaFormat);
    }

    /**
     * Accepts only an exact sample rate and channel count plus csd-0. A missing key reads as -1
     * and fails the match.
     */
    private boolean checkAudioFormat(RepairParams params, MediaFormat matched) {
        if (matched == null) return false;

        final boolean sampleRateMatched = params.sampleRate == MediaFormatUtils.getIntOrDefault(matched, MediaFormat.KEY_SAMPLE_RATE, -1);
        final boolean channelCountMatched = params.channelCount == MediaFormatUtils.getIntOrDefault(matched, MediaFormat.KEY_CHANNEL_COUNT, -1);
        final boolean csd0Exists = matched.containsKey("csd-0");
        final boolean muxed = sampleRateMatched && channelCountMatched && csd0Exists;
        if (muxed) {
            repairer.setAudioFormat(matched);
            return true;

        } else {
            repairer.setAudioFormat(null);
            return false;
        }
    }

    /**
     * Needs an exact width and height plus both csd-0 and csd-1. A missing dimension reads as -1
     * and fails.
     */
    private boolean checkVideoFormat(RepairParams params, MediaFormat matched) {
        if (matched == null) return false;

        final boolean widthMatched = params.width == MediaFormatUtils.getIntOrDefault(matched, MediaFormat.KEY_WIDTH, -1);
        final boolean heightMatched = params.height == MediaFormatUtils.getIntOrDefault(matched, MediaFormat.KEY_HEIGHT, -1);
        final boolean csd0Exists = matched.containsKey("csd-0");
        final boolean csd1Exists = matched.containsKey("csd-1");
        final boolean muxed = widthMatched && heightMatched && csd0Exists && csd1Exists;
        if (muxed) {
            // The matched format gets the expected frame rate written into it before it is handed
            // over.
            matched.setInteger(MediaFormat.KEY_FRAME_RATE, params.frameRate);
            repairer.setVideoFormat(matched);

            return true;

        } else {
            repairer.setVideoFormat(null);
            return false;
        }
    }


    private void notifyStart(Mp4Repairer repairer) {
        if (listener != null) listener.onStarted(repairer);
    }

    private void notifyFinished(Mp4Repairer repairer, String filePath) {
        if (listener != null) listener.onSuccess(repairer, filePath);
    }

    /**
     * Repeated values are dropped, so progress that does not change is reported once.
     */
    private void notifyProgress(Mp4Repairer repairer, int progress) {
        if (progress != lastProgress) {
            lastProgress = progress;
            if (listener != null) listener.onProgress(repairer, progress);
        }
    }

    private void notifyDone(Mp4Repairer repairer) {
        if (listener != null) listener.onDone(repairer);
    }

    private void notifyError(final Mp4Repairer repairer, final Exception e) {
        MediaLog.logInfo("dmre", "notifyError: " + e);
        if (listener != null) listener.onError(repairer, e);
    }

    /**
     * Nothing to relay: start() has already reported the start itself.
     */
    @Override
    public void onStarted(Mp4Repairer repairer) {
    }

    /**
     * Maps repairer progress p onto 20 + 80 × p / 100: 0 gives 20, 50 gives 60, 100 gives 100.
     * Small p such as 1 still gives 20 and is dropped as a repeat.
     */
    @Override
    public void onProgress(Mp4Repairer repairer, int progress) {
        int base = 20;

        progress = (base + (100 - base) * progress / 100);
        notifyProgress(repairer, progress);
    }

    @Override
    public void onSuccess(Mp4Repairer repairer, String filePath) {
        notifyFinished(repairer, filePath);
    }

    @Override
    public void onError(Mp4Repairer repairer, Exception e) {
        notifyError(repairer, e);
    }

    @Override
    public void onDone(Mp4Repairer repairer) {
        notifyDone(repairer);
    }


    /**
     * Zero in any field means the matching track is not expected, see findMatchingFormats.
     */
    public static class RepairParams {
        public int width = 0;
        public int height = 0;
        public int frameRate;
        public int sampleRate = 0;
        public int channelCount = 0;

        public void copyFrom(RepairParams params) {
            if (params != null) {
                set(params.width,
                        params.height,
                        params.frameRate,
                        params.sampleRate,
                        params.channelCount);
            }
        }

        public void set(int width, int height, int frameRate, int sampleRate, int channelCount) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
        }

        @Override
        public String toString() {
            return ">>RepairParams[" +
                    "width:" + width +
                    " height:" + height +
                    " frameRate:" + frameRate +
                    " sampleRate:" + sampleRate +
                    " channelCount:" + channelCount +
                    "]";
        }

    }
}
