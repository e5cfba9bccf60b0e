/*
 * Repairs a broken MP4 recording on a background thread: if the file already has a readable track
 * it is copied to the output path, and otherwise a VideoRepairController rebuilds it from video
 * and audio parameters gathered here. The broken and repaired paths must be set before start.
 * start checks the input and reports start and progress 0. The worker thread then lists
 * neighbouring recordings, reads the metadata stored in the broken file, probes its formats and
 * fills the shared RepairParams. Controller callbacks come back through the RepairListener methods
 * and go to the Listener. The running flag is shared with the worker thread, and stop clears it to
 * end copying and audio probing early.
 */
package com.valravan.videorecording.screen.recorder.main.videos.repair;

import android.content.Context;
import android.media.MediaFormat;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.media.MediaRecordParams;
import com.valravan.videorecording.screen.recorder.media.VideoRepairController;
import com.valravan.videorecording.screen.recorder.media.d.FileTimeStamper;
import com.valravan.videorecording.screen.recorder.media.mp4repair.Mp4Repairer;
import com.valravan.videorecording.screen.recorder.media.mp4repair.util.RepairException;
import com.valravan.videorecording.screen.recorder.media.muxer.MediaMuxerWrapper;
import com.valravan.videorecording.screen.recorder.media.util.EncoderCapabilityUtil;
import com.valravan.videorecording.screen.recorder.media.util.Size;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BrokenVideoRepairer implements Mp4Repairer.RepairListener {
    /**
     * Used only when no frame size is stored in the metadata, to turn the current resolution
     * setting to portrait or landscape; NONE keeps the setting as stored.
     */
    public enum Orientation {
        Horizontal,
        Vertical,
        NONE
    }

    private static final String TAG = "vidrep";

    /**
     * Filled step by step by prepareParams and its helpers on the worker thread, then handed to
     * the controller before it starts.
     */
    private final VideoRepairController.RepairParams params = new VideoRepairController.RepairParams();
    private VideoRepairController writer;
    private Listener listener;
    private Orientation orientation = Orientation.NONE;
    /**
     * Set by start and cleared by stop; a second start call while this is true is ignored.
     */
    private boolean running = false;
    private String brokenPath;
    private String repairedPath;
    /**
     * Starts at -1 so the first notifyProgress(0) in start is always delivered.
     */
    private int lastProgress = -1;
    /**
     * Metadata read from the broken file, or a blank one when reading fails; the sizes and frame
     * rate chosen here are written into it, and it is later written to the output or back to the
     * broken file.
     */
    private FileTimeStamper metadata;

    public BrokenVideoRepairer(Context context) {
        writer = new VideoRepairController(context);
        writer.setListener(this);
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Also forwarded to the controller, so this must be set before start.
     */
    public void setBrokenPath(String brokenPath) {
        this.brokenPath = brokenPath;
        writer.setInputPath(brokenPath);
    }

    public void setRepairedPath(String repairedPath) {
        this.repairedPath = repairedPath;
        writer.setOutputPath(repairedPath);
    }

    /**
     * With forceRepair true the playable check is skipped and the full repair always runs.
     */
    public void start(final boolean forceRepair) {
        if (running) {
            return;
        }
        final String path = brokenPath;
        // Thrown on the caller's thread before running is set or any listener call is made.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            throw new IllegalArgumentException("The broken video <" + path + "> is not exists");
        }
        running = true;
        notifyStart();
        notifyProgress(0);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only recordings made in the same mode as the broken file are handed to the
                // controller.
                List<File> videoFiles = listRepairCandidates(path, true);
                writer.addVideoFiles(videoFiles);
                readMetadata(path);
                MediaFormat[] formats = EncoderCapabilityUtil.getAudioVideoFormats(path);
                if (!forceRepair && handlePlayable(formats)) {
                    return;
                }
                try {
                    prepareParams(path, formats, metadata);
                    writer.setRepairParams(params);
                    writer.start();
                } catch (RepairException e) {
                    notifyError(e);
                }
            }
        }).start();
    }

    /**
     * Does not wait for the worker thread; that thread sees the cleared flag at its next check in
     * the copy loop or the audio probe loops.
     */
    public void stop() {
        writer.stop();
        running = false;
    }

    /**
     * An audio format at index 0 or a video format at index 1 counts as playable, so the file is
     * copied instead of repaired. copyWithProgress also returns true when stop cut the copy short,
     * so running is checked again: a partial copy is deleted and only onDone is reported. A failed
     * copy returns false and the full repair runs.
     */
    private boolean handlePlayable(MediaFormat[] formats) {
        if (formats != null && (formats[1] != null || formats[0] != null)) {

            String srcPath = brokenPath;
            String outputPath = repairedPath;
            if (copyWithProgress(srcPath, outputPath)) {
                Logger.info(TAG, "The broken video <" + srcPath + "> is a playable mp4.");
                if (running) {
                    finishRepair(outputPath);
                } else {
                    notifyDone();
                    FileHelper.deleteFile(new File(outputPath));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Any read failure leaves blank metadata, and an empty stored name falls back to the broken
     * file's own name so prepareParams can still try to parse it.
     */
    private void readMetadata(String path) {
        try {
            metadata = FileTimeStamper.read(new File(path));
        } catch (Exception e) {
            // ignore
        }
        if (metadata == null) {
            metadata = new FileTimeStamper();
        }
        if (TextUtils.isEmpty(metadata.getObfuscatedFileName())) {
            metadata.setObfuscatedFileName(new File(path).getName());
        }
    }

    /**
     * Order of sources: encoded info in the path, then in the stored name, then stored frame sizes
     * with audio formats. An early return skips the audio step and the final check, because
     * params.set has already filled the values.
     */
    private void prepareParams(String path, MediaFormat[] formats, FileTimeStamper metadata) throws RepairException {
        if (applyPathParams(path)) {
            return;
        }
        if (applyPathParams(metadata.getObfuscatedFileName())) {
            return;
        }
        applyMetadataParams(metadata);
        applyAudioParams(formats[0]);
        Logger.info(TAG, params.toString());
        // Rejects a result with no usable size or frame rate, for example when a stored size has a
        // zero side.
        if (params.width <= 0 || params.height <= 0 || params.frameRate <= 0) {
            throw new RepairException("prepare video params failed");
        }
        // Fills a missing stored frame rate so the metadata written back later carries the rate
        // actually used.
        if (metadata.getFrameRate() <= 0) {
            metadata.setFrameRate(params.frameRate);
        }
    }


    /**
     * The five values parsed from the name go to params.set in order, with the third replaced by
     * 25 when it is not positive; a parsed rate of 0 becomes 25.
     */
    private boolean applyPathParams(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        int[] info = MediaMuxerWrapper.parseEncodedInfo(path);
        if (info != null) {
            Logger.info(TAG, "prepare params from path:"
                    + info[0] + " "
                    + info[1] + " "
                    + info[2] + " "
                    + info[3] + " "
                    + info[4]);
            int frameRate = info[2] > 0 ? info[2] : 25;
            params.set(info[0], info[1], frameRate, info[3], info[4]);
            return true;
        }
        return false;
    }

    /**
     * Sizes come from the first and last sizes stored in the metadata, with their sides swapped
     * into params; with no first size the current resolution setting is used instead.
     */
    private void applyMetadataParams(FileTimeStamper metadata) throws RepairException {
        Size firstSize = metadata.getFrSize();
        Size lastSize = metadata.getLrSize();
        if (firstSize != null) {
            Logger.info(TAG, "get video params from attach info");
            if (lastSize != null) {
                boolean firstPortrait = firstSize.getHeight() > firstSize.getWidth();
                boolean lastPortrait = lastSize.getHeight() > lastSize.getWidth();
                // Same orientation and not square: the last size is used, so a stored last size of
                // 1920x1080 gives width 1080 and height 1920.
                if (firstPortrait == lastPortrait && lastSize.getWidth() != lastSize.getHeight()) {
                    params.width = lastSize.getHeight();
                    params.height = lastSize.getWidth();
                } else {
                    // Otherwise a neighbouring entry of the resolution list is chosen; a missing
                    // list makes the repair fail.
                    Size guessSize = pickResolution(firstSize, lastSize);
                    if (guessSize == null) {
                        throw new RepairException("There is no resolution settings!");
                    }
                    Logger.info(TAG, "firstSize:" + firstSize.toString()
                            + " lastSize:" + lastSize.toString()
                            + " nextSize:" + guessSize.toString());

                    // The guess is landscape (long side first), so a portrait first size with
                    // guess 1280x720 gives width 720 and height 1280.
                    params.width = firstPortrait ? guessSize.getHeight() : guessSize.getWidth();
                    params.height = firstPortrait ? guessSize.getWidth() : guessSize.getHeight();
                }
            } else {
                params.width = firstSize.getHeight();
                params.height = firstSize.getWidth();
            }
            params.frameRate = MediaRecordParams.getAutoFrameRate();
        } else {
            applyDefaultParams();
        }
        // Stored as the first size when none exists, else as the last size, so a later attempt
        // reads it as history.
        setVideoSize(params.width, params.height);

        // a frame rate stored in the metadata takes precedence
        int frameRate = metadata.getFrameRate();
        if (frameRate > 0) {
            params.frameRate = frameRate;
        }

    }

    /**
     * Compares both sides independent of orientation, so 720x1280 matches the entry (1280, 720);
     * returns -1 when nothing matches or the list is empty.
     */
    private static int indexOfResolution(Size size) {
        List<Pair<Integer, Integer>> resolutions = MediaRecordParams.getResolutions();
        if (resolutions == null || resolutions.isEmpty()) {
            return -1;
        }
        int width = Math.max(size.getWidth(), size.getHeight());
        int height = Math.min(size.getWidth(), size.getHeight());
        for (int i = 0; i < resolutions.size(); i++) {
            Pair<Integer, Integer> pair = resolutions.get(i);
            if (width == Math.max(pair.first, pair.second)
                    && height == Math.min(pair.first, pair.second)) {
                return i;
            }
        }
        return -1;
    }

    private static Size pickResolution(Size firstSize, Size lastSize) {
        List<Pair<Integer, Integer>> resolutions = MediaRecordParams.getResolutions();
        if (resolutions == null || resolutions.isEmpty()) {
            return null;
        }
        // With one entry there is nothing to step to, and the first size is returned as stored,
        // not turned to landscape.
        if (resolutions.size() == 1) {
            return firstSize;
        }
        int firstPos = indexOfResolution(firstSize);
        int lastPos = indexOfResolution(lastSize);
        int resolutionSize = resolutions.size();
        int nextPos = nextIndex(firstPos, lastPos, resolutionSize);
        // No usable neighbour, for example when the first size is not in the list: falls back to
        // the first size in landscape form.
        if (nextPos < 0) {
            return new Size(Math.max(firstSize.getWidth(), firstSize.getHeight()),
                    Math.min(firstSize.getWidth(), firstSize.getHeight()));
        }
        Pair<Integer, Integer> pair = resolutions.get(nextPos);
        return new Size(Math.max(pair.first, pair.second),
                Math.min(pair.first, pair.second));
    }

    private void setVideoSize(int width, int height) {
        FileTimeStamper metadata = this.metadata;
        if (metadata.getFrSize() == null) {
            metadata.setFrSize(width, height);
        } else {
            metadata.setLrSize(width, height);
        }
    }

    /**
     * With a setting of (1280, 720), Vertical gives 720x1280, Horizontal gives 1280x720, and NONE
     * keeps 1280x720.
     */
    private void applyDefaultParams() {
        Logger.info(TAG, "get video params from current setting");
        Pair<Integer, Integer> size = MediaRecordParams.getResolutionSetting();
        int w = Math.max(size.first, size.second);
        int h = Math.min(size.first, size.second);
        if (orientation == Orientation.Vertical) {
            params.width = h;
            params.height = w;
        } else if (orientation == Orientation.Horizontal) {
            params.width = w;
            params.height = h;
        } else {
            params.width = size.first;
            params.height = size.second;
        }
        params.frameRate = MediaRecordParams.getAutoFrameRate();
    }

    /**
     * Both keys must be present to trust the broken file's audio; otherwise other recordings are
     * probed, and only if that finds nothing are 44100 Hz mono used.
     */
    private void applyAudioParams(MediaFormat format) {
        if (format != null && format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                && format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            Logger.info(TAG, "get audio params from broken file");
            params.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            params.channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        } else {
            if (probeRecordedAudio()) {
                return;
            }
            Logger.info(TAG, "get default audio params");
            params.sampleRate = 44100;
            params.channelCount = 1;
        }
    }

    /**
     * Uses every candidate regardless of mode, sorted newest first. It begins near the broken
     * file's timestamp, walks toward newer files (lower indices), then toward older ones, and
     * stops at the first file with an audio format. Any exception ends the search with false, and
     * so does a stop.
     */
    private boolean probeRecordedAudio() {
        try {
            Logger.info(TAG, "get audio params from recorded video");
            final String path = brokenPath;
            List<File> files = listRepairCandidates(path, false);
            if (files.isEmpty()) {
                return false;
            }
            int index = findStartIndex(path, files);
            // newer recordings
            for (int i = index; i >= 0; i--) {
                if (!running) {
                    return false;
                }
                if (probeAudioFile(files.get(i))) {
                    return true;
                }
            }
            // older recordings
            for (int i = index; i < files.size(); i++) {
                if (!running) {
                    return false;
                }
                if (probeAudioFile(files.get(i))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the oldest file that is not older than the broken file. With times 50, 40, 30 and a
     * broken file at 35, index 2 is the first older file, so 1 is returned; with no older file, or
     * only older files, it returns 0.
     */
    private static int findStartIndex(final String path, List<File> files) {
        long picTime = new File(path).lastModified();
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            if (file.lastModified() < picTime) {
                return i > 0 ? i - 1 : 0;
            }
        }
        return 0;
    }

    /**
     * A found audio format overwrites the audio values in params directly.
     */
    private boolean probeAudioFile(File file) {
        MediaFormat[] formats = EncoderCapabilityUtil.getAudioVideoFormats(file.getPath());
        if (formats[0] != null) {
            params.sampleRate = formats[0].getInteger(MediaFormat.KEY_SAMPLE_RATE);
            params.channelCount = formats[0].getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            return true;
        }
        return false;
    }

    private void notifyStart() {
        Listener listener = this.listener;
        if (listener != null) {
            listener.onStart(this);
        }
    }

    /**
     * The listener hears of success before the metadata is written into the output file; a write
     * failure is only printed.
     */
    private void finishRepair(String path) {
        Listener listener = this.listener;
        if (listener != null) {
            listener.onFinished(this, path);
        }
        if (metadata != null) {
            try {
                FileTimeStamper.write(new File(path), metadata, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Repeated values are dropped, so the copy loop and the controller can report the same
     * percentage many times without flooding the listener.
     */
    private void notifyProgress(int progress) {
        if (progress != lastProgress) {
            lastProgress = progress;
            Listener listener = this.listener;
            if (listener != null) {
                listener.onProgressUpdate(this, progress);
            }
        }
    }

    private void notifyDone() {
        Listener listener = this.listener;
        if (listener != null) {
            listener.onDone(this);
        }
    }

    /**
     * Writing the metadata back to the broken file keeps values chosen in this attempt, such as
     * the frame size and frame rate, where readMetadata will read them next time.
     */
    private void notifyError(Exception e) {
        Logger.info(TAG, "notifyError: " + e);
        Listener listener = this.listener;
        if (listener != null) {
            listener.onFailed(this, e);
        }
        if (metadata != null) {
            try {
                FileTimeStamper.write(new File(brokenPath), metadata, false);
            } catch (Exception e2) {
                // ignored
            }
        }
    }

    @Override
    public void onProgress(Mp4Repairer controller, int progress) {
        notifyProgress(progress);
    }

    @Override
    public void onSuccess(Mp4Repairer controller, String outFile) {
        finishRepair(outFile);
    }

    /**
     * Nothing is forwarded here because start has already called notifyStart.
     */
    @Override
    public void onStarted(Mp4Repairer controller) {

    }

    @Override
    public void onError(Mp4Repairer controller, Exception e) {
        notifyError(e);
    }

    @Override
    public void onDone(Mp4Repairer controller) {
        notifyDone();
    }

    /**
     * Copies in 1 MiB chunks and reports progress as bytes written over available(), capped at
     * 100; for a 3 MiB file the first chunk reports 33. The loop ends at end of stream or once
     * running is cleared, and it returns true in both cases. On an exception the target is deleted
     * and false is returned.
     */
    private boolean copyWithProgress(String source, String target) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            File file = new File(source);
            if (!file.exists()) {
                return false;
            }
            inputStream = new FileInputStream(source);
            outputStream = new FileOutputStream(target);

            byte[] buffer = new byte[1024 * 1024];
            long bytesWritten = 0L;
            long total = inputStream.available();
            int length;
            while (running) {
                length = inputStream.read(buffer);
                if (length <= 0) {
                    break;
                }
                outputStream.write(buffer, 0, length);
                bytesWritten += length;
                int progress = (int) Math.min(bytesWritten * 100L / total, 100L);
                notifyProgress(progress);
            }
            // Asks the media scanner to index both the source and the copy.
            FileHelper.scanFilesWithListener(new String[]{source, target}, null);
            return true;
        } catch (Exception e) {
            FileHelper.deleteFile(new File(target));
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignore it
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // ignore it
                }
            }
        }
    }

    /**
     * Collects .mp4 files from every recorder directory, skipping names that start with
     * "Repaired_". With filterByMode, a path containing "_basic_" keeps only files whose metadata
     * has recommend 1. Any other path keeps files with no readable metadata or another recommend
     * value.
     */
    private static List<File> listRepairCandidates(String path, boolean filterByMode) {
        boolean isBasicMode = path.contains("_basic_");
        List<File> files = new ArrayList<>();
        for (String dir : AppStoragePaths.ScreenRecorderPaths.getRecorderDirs()) {
            if (!TextUtils.isEmpty(dir)) {
                File[] children = new File(dir).listFiles();
                if (children != null && children.length > 0) {
                    for (File file : children) {
                        if (file.isFile() && file.getName().endsWith(".mp4") && !file.getName().startsWith("Repaired_")) {
                            FileTimeStamper info = null;
                            try {
                                info = FileTimeStamper.read(file);
                            } catch (Exception e) {
                                // ignore
                            }
                            // keep only recordings made in the same mode as the broken video
                            if (!filterByMode
                                    || !isBasicMode && (info == null || info.getRecommend() != 1)
                                    || isBasicMode && info != null && info.getRecommend() == 1) {
                                files.add(file);
                            }
                        }
                    }
                }
            }
        }
        // newest first
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                // The long difference is clamped to -1, 0 or 1 so that casting it to int cannot
                // overflow and flip the sign.
                return (int) Math.max(Math.min(file2.lastModified() - file1.lastModified(), 1L), -1L);
            }
        });
        return files;
    }

    // Steps from the current index away from the last one; when that leaves the list,
    // takes the neighbour of the last index, and falls back to the current index.
    private static int nextIndex(int current, int last, int count) {
        int next;
        // With current 2, last 3 and count 5 the result is 0. With current 1 and last 3 it is -2,
        // so last + 1 = 4 is used. With current 3 and last 1 it is 5, which is out of range, so
        // last - 1 = 0 is used.
        if (last >= current) {
            next = current - (last - current + 1);
            if (next < 0) {
                next = last + 1;
            }
        } else {
            next = current - last + current;
            if (next >= count) {
                next = last - 1;
            }
        }
        return next >= 0 && next < count ? next : current;
    }


    /**
     * onStart and the first progress call run on the thread that called start; later calls can
     * come from the worker thread or from the controller's callbacks.
     */
    public interface Listener {
        void onStart(BrokenVideoRepairer thiz);

        void onProgressUpdate(BrokenVideoRepairer thiz, int progress);

        void onFailed(BrokenVideoRepairer thiz, Exception e);

        void onFinished(BrokenVideoRepairer thiz, String outFile);

        void onDone(BrokenVideoRepairer thiz);
    }

}
