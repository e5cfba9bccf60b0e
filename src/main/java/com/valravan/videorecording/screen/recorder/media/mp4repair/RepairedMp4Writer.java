/*
 * Rebuilds a playable MP4 from a broken recording on a background thread, using tracks and
 * metadata already recovered and a box table of the damaged file. start hands these to a
 * RepairTask that runs on its own thread. The task first patches the input in place: it covers the
 * gap after ftyp with a free box, closes mdat, appends a new moov, then renames the input to the
 * destination. If any of that throws, it writes a fresh destination file instead: ftyp, then moov,
 * then the sample bytes copied out of the input's mdat. The listener gets progress only from that
 * copy, and one finish call per run.
 */
package com.valravan.videorecording.screen.recorder.media.mp4repair;

import com.valravan.videorecording.screen.recorder.media.mp4repair.util.RepairException;
import com.valravan.videorecording.screen.recorder.media.util.FileUtils;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;
import com.valravan.videorecording.screen.recorder.media.e.b.Mp4BoxParser.BoxTypes;
import com.valravan.videorecording.screen.recorder.media.muxer2.Mp4Muxer;
import com.valravan.videorecording.screen.recorder.media.mp4repair.track.AbstractTrack;
import com.valravan.videorecording.screen.recorder.media.mp4repair.util.SeekableFileReader;
import com.valravan.videorecording.screen.recorder.media.mp4repair.util.TrackTable;
import com.valravan.videorecording.screen.recorder.media.mp4repair.util.TrackTable.ChunkEntry;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Runs a repair on a background thread, trying an in-place rewrite of the input first and falling
 * back to writing a fresh file at the destination.
 */
class RepairedMp4Writer {
    /**
     * Both callbacks run on the task's thread, not on the thread that called start. onProgress is
     * reached only from the fallback copy, so a fast repair reports no progress.
     */
    public static interface RepairListener {
        void onProgress(RepairedMp4Writer repairer, int progress);

        // Called when the task ends; e is null on success.
        void onFinished(RepairedMp4Writer repairer, Exception e);
    }

    /**
     * The most recent task only; stop and a later start can cancel nothing older.
     */
    private RepairTask task;

    /**
     * Starting again cancels any running task, but only through its flag: the old thread is not
     * joined and may still be writing.
     */
    public void start(List<AbstractTrack> parts, Map<String, String> metaKeys, String fileToRepair, TrackTable boxReader,
                      String dstFile, RepairListener listener) {
        if (task != null) {
            task.cancel();
        }
        // The task keeps the caller's list and map references as given, so they are shared with
        // the running thread rather than copied.
        task = new RepairTask(parts, metaKeys, fileToRepair, boxReader, dstFile, listener);
        new Thread(task, "mp4mux").start();
    }

    /**
     * The flag is read only through the isCancelled callback passed to copyMdat, so the fast path
     * runs to its end regardless, and onFinished is still called.
     */
    public void stop() {
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Holds one repair's inputs; run executes on the thread that start creates.
     */
    private class RepairTask implements Runnable {
        List<AbstractTrack> parts;
        Map<String, String> metadata;
        String inputPath, outputPath;
        TrackTable boxReader;
        RepairListener listener;

        /**
         * Read by the copy thread and set by the caller's thread without synchronization, so the
         * copy may not see the change at once.
         */
        boolean cancelled = false;

        RepairTask(List<AbstractTrack> parts, Map<String, String> metadata,
                   String fileToRepair, TrackTable boxReader, String dstFile, RepairListener listener) {
            this.parts = parts;
            this.metadata = metadata;
            this.outputPath = dstFile;
            this.listener = listener;
            this.boxReader = boxReader;
            this.inputPath = fileToRepair;
        }

        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // Try the in-place repair first, fall back to writing a new file.
            Exception e = repairFast();
            // The fallback runs whenever the fast path throws, including after it has partly
            // rewritten the input file in place.
            if (e != null) {
                e = repairNormal();
            }
            if (listener != null) {
                // Always called exactly once per run, with null on success; a failure reports only
                // the fallback's exception.
                listener.onFinished(RepairedMp4Writer.this, e);
            }
        }


        /**
         * Returns the exception instead of throwing, so run can pick the fallback. Null means the
         * input was patched and renamed to outputPath. Needs both mdat and ftyp in the box table.
         * The ftyp and sample bytes stay where they are and the new moov goes after mdat.
         */
        private Exception repairFast() {
            Mp4Muxer muxer = null;
            Exception e = null;
            try {
                ChunkEntry mdatBox = boxReader.getBox(BoxTypes.MDAT);
                if (mdatBox == null) {
                    throw new RepairException("No mdat box found!");
                }
                ChunkEntry ftypBox = boxReader.getBox(BoxTypes.FTYP);
                if (ftypBox == null) {
                    throw new RepairException("No ftyp box found!");
                }
                // Opened read-write on the input itself, so every write below changes the broken
                // file.
                muxer = new Mp4Muxer(inputPath, "rw");
                // Positions just past the ftyp box, the sum of its offset, headerSize and payloadSize
                // fields.
                muxer.seek(ftypBox.offset + ftypBox.headerSize + ftypBox.payloadSize);
                // Bytes between the end of ftyp and the start of mdat, which must be covered by a
                // free box to keep the box chain contiguous. The cast assumes the gap fits in an
                // int.
                int freeSize = (int) (mdatBox.offset - muxer.getFilePointer());
                // A zero or negative gap writes nothing. For example, ftyp at 0 with 8 header and
                // 24 payload bytes ends at 32, and mdat at 40 leaves freeSize 8, exactly one
                // header-only free box.
                if (freeSize > 0) {
                    // The gap must hold at least a box header (size + type).
                    if (freeSize < 8) {
                        throw new RepairException("Format error");
                    } else {
                        muxer.writeFree(freeSize);
                    }
                }
                muxer.seek(mdatBox.offset);
                // Rewrites the mdat header at its original offset so that endMdat can later patch
                // in the real size.
                muxer.beginMdat(boxReader.isMdat32Bit());
                // endMdat is called with the pointer at the end of the payload recorded in the box
                // table.
                muxer.seek(mdatBox.offset + mdatBox.headerSize + mdatBox.payloadSize);
                muxer.endMdat();
                // moov is built from the track tables in parts and placed right after that
                // payload, so any bytes beyond it are overwritten or cut off by the truncation
                // that follows.
                muxer.writeMovie(parts, metadata);
                // Truncates any bytes left after the new moov box.
                muxer.setLength(muxer.getFilePointer());

                // The destination is deleted before the rename, so a failed rename leaves neither
                // file at the output path.
                FileUtils.deleteRecursively(new File(outputPath));
                if (!FileUtils.renameFile(inputPath, outputPath)) {
                    throw new RepairException("rename file failed");
                }

                MediaLog.logInfo("mwr", "write fast successfully");
            } catch (Exception ex) {
                e = ex;
            } finally {
                // The muxer is closed only here, after the rename, and a failure to close does not
                // turn a success into a fallback.
                if (muxer != null) {
                    try {
                        muxer.close();
                    } catch (IOException ex) {
                    }
                }
            }

            return e;
        }

        /**
         * Writes outputPath from scratch: ftyp, then moov built from parts, then the input's mdat
         * payload copied after it. Only mdat is needed from the box table. Returns null on
         * success, or the first exception.
         */
        private Exception repairNormal() {
            Mp4Muxer muxer = null;
            Exception e = null;
            SeekableFileReader reader = null;
            try {
                ChunkEntry mdatBox = boxReader.getBox(BoxTypes.MDAT);
                if (mdatBox == null) {
                    throw new RepairException("No mdat box found!");
                }
                reader = new SeekableFileReader(inputPath);
                // Skips the mdat header, so that only sample data is copied.
                reader.seek(mdatBox.offset + mdatBox.headerSize);

                // Any existing destination is removed first, so the muxer opens a new file.
                FileUtils.deleteRecursively(new File(outputPath));
                muxer = new Mp4Muxer(outputPath, "rw");
                muxer.writeFtyp();
                // The movie box goes before the copied mdat here, unlike the fast path, which
                // appends it after.
                muxer.writeMovie(parts, metadata);
                // The copy is the only step that reports progress or checks cancellation; its
                // progress values are passed straight to the listener.
                muxer.copyMdat(reader, boxReader.isMdat32Bit(), new Mp4Muxer.ProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        if (listener != null) {
                            listener.onProgress(RepairedMp4Writer.this, progress);
                        }
                    }

                    @Override
                    public boolean isCancelled() {
                        return cancelled;
                    }
                });
                MediaLog.logInfo("mwr", "write normal successfully");
            } catch (Exception ex) {
                e = ex;
            } finally {
                // Both the muxer and the reader are closed on every path, the reader after the
                // muxer.
                if (muxer != null) {
                    try {
                        muxer.close();
                    } catch (IOException ex) {
                    }
                }
                if (reader != null) {
                    reader.close();
                }
            }

            return e;
        }
    }
}
