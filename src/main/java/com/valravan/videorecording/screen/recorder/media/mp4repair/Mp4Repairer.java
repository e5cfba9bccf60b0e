/*
 * Drives a repair on a background thread: the broken path, destination, formats and optional moov
 * cache are set first, then start checks the paths and launches a RepairRunnable. The runnable
 * hands the broken file to BrokenMp4Parser and, when tracks come back, passes them to
 * RepairedMp4Writer, mapping both stages' progress onto one 0..100 scale. Results reach the
 * RepairListener as onStarted, onProgress, then onSuccess, onError or onDone. Error and done
 * delete the destination. A new start or cancel takes over from the running repair, and a run
 * replaced by a newer one stops reporting.
 */
package com.valravan.videorecording.screen.recorder.media.mp4repair;

import android.media.MediaFormat;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.media.muxer2.mp4.moov.Mp4MoovCache;
import com.valravan.videorecording.screen.recorder.media.mp4repair.track.AbstractTrack;
import com.valravan.videorecording.screen.recorder.media.mp4repair.util.RepairException;
import com.valravan.videorecording.screen.recorder.media.mp4repair.util.TrackTable;
import com.valravan.videorecording.screen.recorder.media.util.FileUtils;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Fix a broken mp4 video: the track formats are taken from the given formats or the moov cache,
 * the sample tables are parsed from the broken video and written to the destination video
 *
 */
public class Mp4Repairer {
    private String brokenPath;
    private String destPath;

    private Map<String, String> metadata;
    private MediaFormat audioFormat;
    private MediaFormat videoFormat;

    private Mp4MoovCache moovCache;

    private RepairListener listener;

    /**
     * Volatile because each run compares itself with this field from its own threads to learn
     * whether it was replaced.
     */
    private volatile RepairRunnable worker;

    public void setListener(RepairListener listener) {
        this.listener = listener;
    }

    /**
     * Sets mp4 which will be repaired
     * @param path the broken file path
     */
    public void setBrokenPath(String path) {
        this.brokenPath = path;
    }

    /**
     * Sets the destination path
     * @param path the destination path
     */
    public void setDestPath(String path) {
        this.destPath = path;
    }

    /**
     * Keeps the format only when it has mime, sample rate, channel count and csd-0; otherwise
     * audio is cleared and the parser creates no audio track.
     */
    public void setAudioFormat(MediaFormat aFormat) {
        if (aFormat != null && aFormat.containsKey(MediaFormat.KEY_MIME)
                && aFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                && aFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                && aFormat.containsKey("csd-0")) {
            this.audioFormat = aFormat;
        } else {
            this.audioFormat = null;
        }
    }

    /**
     * A video format missing mime, width, height, csd-0 or csd-1 is cleared, which makes the run
     * fail with an error.
     */
    public void setVideoFormat(MediaFormat vFormat) {
        if (vFormat != null && vFormat.containsKey(MediaFormat.KEY_MIME)
                && vFormat.containsKey(MediaFormat.KEY_WIDTH)
                && vFormat.containsKey(MediaFormat.KEY_HEIGHT)
                && vFormat.containsKey("csd-0") && vFormat.containsKey("csd-1")) {
            this.videoFormat = vFormat;
        } else {
            this.videoFormat = null;
        }
    }

    /**
     * A cache without track data is ignored; otherwise its formats replace any set before and pass
     * the same checks, so an incomplete cached format clears the field.
     */
    public void setMoovCache(Mp4MoovCache moovCache) {
        if (moovCache.hasTrackData()) {
            this.moovCache = moovCache;
            setAudioFormat(moovCache.getAudioFormat());
            setVideoFormat(moovCache.getVideoFormat());
        } else {
            this.moovCache = null;
        }
    }

    /**
     *
     * @return the broken path
     */
    public String getBrokenPath() {
        return brokenPath;
    }

    /**
     * start the repair work
     */
    public void start() {
        // Checked on the caller's thread, so bad paths fail at once with IllegalArgumentException
        // rather than through the listener.
        if (TextUtils.isEmpty(brokenPath) || !new File(brokenPath).exists()) {
            throw new IllegalArgumentException("The broken video <" + brokenPath +"> is not exists");
        }

        if (TextUtils.isEmpty(destPath)) {
            throw new IllegalArgumentException("You must set dest video path first");
        }

        // Cancelling stops the previous run's parser and writer; assigning worker below marks it
        // replaced, so it reports nothing more.
        if (worker != null) {
            worker.cancel();
        }

        // The runnable keeps the format references current at this moment; setter calls made
        // afterwards do not affect this run.
        worker = new RepairRunnable(audioFormat, videoFormat, moovCache, metadata);

        Thread thread = new Thread(worker, "mp4repair");
        thread.start();
    }

    /**
     * Sets the current run's cancelled flag and stops both stages; a stage finishing without error
     * then leads to onDone.
     */
    public void cancel() {
        if (worker != null) {
            worker.cancel();
        }
    }

    private class RepairRunnable implements Runnable {
        /**
         * Checked in the finish callbacks: a cancelled run reports onDone and deletes the
         * destination, unless a later start has replaced it; a replaced run reports nothing.
         */
        private boolean cancelled = false;

        private MediaFormat audioFormat;
        private MediaFormat videoFormat;
        private Map<String, String> metadata;
        private Mp4MoovCache moovCache;

        /**
         * Each run owns its own writer and parser, so stopping them leaves a newer run untouched.
         */
        private RepairedMp4Writer repairer = new RepairedMp4Writer();
        private BrokenMp4Parser parser = new BrokenMp4Parser();

        /**
         * Share of the 0..100 scale given to parsing: 30, or 60 when the parser reports REBUILD.
         */
        private int progressWeight = 30;

        RepairRunnable(MediaFormat aFormat, MediaFormat vFormat,
                       Mp4MoovCache moovCache, Map<String, String> metadata) {
            this.audioFormat = aFormat;
            this.videoFormat = vFormat;
            this.metadata = metadata;
            this.moovCache = moovCache;
        }

        void cancel() {
            cancelled = true;
            parser.stop();
            repairer.stop();
        }

        /**
         * True once start has installed a newer run.
         */
        private boolean isReplaced() {
            return worker != this;
        }

        @Override
        public void run() {
            // A run replaced before its thread got here reports nothing.
            if (isReplaced()) {
                return;
            }
            notifyStarted();
            notifyProgress(0);

            try {

                if (videoFormat == null) {
                    throw new RepairException("No video format found!");
                }

                MediaLog.logInfo("mre", "aFormat:" + audioFormat);
                MediaLog.logInfo("mre", "vFormat:" + videoFormat);

                // parseTracks only starts the parser thread and returns; the rest happens in the
                // listener callbacks.
                parseTracks(audioFormat, videoFormat, moovCache);
            } catch (Exception e) {
                if (!isReplaced()) {
                    notifyError(e);
                }
            }
        }

        private void parseTracks(MediaFormat audioFormat, MediaFormat videoFormat, Mp4MoovCache moovCache) {
            parser.start(brokenPath, audioFormat, videoFormat, moovCache,
                    new BrokenMp4Parser.ParseListener() {
                        int lastPercent = -1;

                        @Override
                        public void onFinished(BrokenMp4Parser parser, Exception e,
                                               List<AbstractTrack> tracks, TrackTable table) {
                            if (isReplaced()) {
                                return;
                            }
                            // A parser error takes precedence over cancellation; a cancelled parse
                            // that finishes cleanly reports onDone and never starts the writer.
                            if (e !=null) {
                                notifyError(e);
                            } else if (cancelled) {
                                notifyCancelled();
                            } else {
                                repairTracks(tracks, table);
                            }
                        }

                        @Override
                        public void onProgress(BrokenMp4Parser parser, int progress) {
                            if (isReplaced()) {
                                return;
                            }
                            // Parse progress is scaled into 0..weight: with weight 30, parser
                            // progress 20 shows as 6; during a rebuild with weight 60, 100 shows
                            // as 60.
                            progress = progress * progressWeight / 100;
                            if (progress != lastPercent) {
                                lastPercent = progress;
                                notifyProgress(progress);
                            }
                        }

                        @Override
                        public void onSourceChosen(BrokenMp4Parser.ParseSource source) {
                            // The parser reports the source before it rebuilds or finishes, so the
                            // weight is set before later parse progress and all writer progress
                            // are mapped.
                            if (source == BrokenMp4Parser.ParseSource.REBUILD) {
                                progressWeight = 60;
                            } else {
                                progressWeight = 30;
                            }
                        }
                    });
        }

        private void repairTracks(List<AbstractTrack> tracks, TrackTable table) {
            repairer.start(tracks, metadata, brokenPath, table, destPath,
                    new RepairedMp4Writer.RepairListener() {
                        int lastPercent = -1;

                        @Override
                        public void onFinished(RepairedMp4Writer repairer, Exception e) {
                            // Completion arrives through onFinished; a null exception on a run not
                            // cancelled is reported as onSuccess with destPath.
                            if (isReplaced()) {
                                return;
                            }
                            if (e !=null) {
                                notifyError(e);
                            } else if (cancelled) {
                                notifyCancelled();
                            } else {
                                notifySuccess();
                            }
                        }

                        @Override
                        public void onProgress(RepairedMp4Writer repairer, int progress) {
                            if (isReplaced()) {
                                return;
                            }
                            // Writer progress fills the rest of the scale: with weight 30,
                            // progress 50 gives 30 + 50 * 70 / 100 = 65, and 100 gives 100.
                            progress = progressWeight + progress * (100 - progressWeight) / 100;
                            if (progress != lastPercent) {
                                lastPercent = progress;
                                notifyProgress(progress);
                            }
                        }
                    });
        }
    }

    private void notifyStarted() {
        if (listener != null) {
            listener.onStarted(this);
        }
    }

    private void notifySuccess() {
        if (listener != null) {
            listener.onSuccess(this, destPath);
        }
    }

    private void notifyCancelled() {
        if (listener != null) {
            listener.onDone(this);
        }
        FileUtils.deleteRecursively(new File(destPath));
    }

    /**
     * The destination is deleted after the listener is told, so a failed repair leaves no partial
     * output.
     */
    private void notifyError(Exception e) {
        if (listener != null) {
            listener.onError(this, e);
        }
        FileUtils.deleteRecursively(new File(destPath));
    }

    private void notifyProgress(int progress) {
        if (listener != null) {
            listener.onProgress(this, progress);
        }
    }

    public interface RepairListener {
        void onStarted(Mp4Repairer repairer);

        void onProgress(Mp4Repairer repairer, int progress);

        void onError(Mp4Repairer repairer, Exception e);

        void onSuccess(Mp4Repairer repairer, String destPath);

        /**
         * Reports a cancelled repair; the destination has been removed by then.
         */
        void onDone(Mp4Repairer repairer);
    }

}
