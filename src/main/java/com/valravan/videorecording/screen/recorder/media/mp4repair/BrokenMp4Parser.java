/*
 * Recovers per-track sample tables from an MP4 file whose index may be missing or damaged, working
 * on a background thread. start builds a ParseTask that opens the file and creates a video track
 * plus an optional audio track. run first walks the top-level boxes to find mdat. It then takes
 * the tables from the moov cache, else from a MediaAnalyzer pass over the file, else by scanning
 * the mdat bytes for sample starts. Progress, the chosen source and one finish callback go to the
 * ParseListener; that callback carries either an exception or the non-empty tracks with the box
 * table.
 */
package com.valravan.videorecording.screen.recorder.media.mp4repair;

import android.media.MediaFormat;

import com.valravan.videorecording.screen.recorder.media.e.MediaAnalyzer;
import com.valravan.videorecording.screen.recorder.media.e.b.AnalysisResult;
import com.valravan.videorecording.screen.recorder.media.e.b.ByteBuf;
import com.valravan.videorecording.screen.recorder.media.e.b.Mp4BoxParser;
import com.valravan.videorecording.screen.recorder.media.muxer2.mp4.moov.Mp4MoovCache;
import com.valravan.videorecording.screen.recorder.media.mp4repair.track.AacTrack;
import com.valravan.videorecording.screen.recorder.media.mp4repair.track.AbstractTrack;
import com.valravan.videorecording.screen.recorder.media.mp4repair.track.AvcTrack;
import com.valravan.videorecording.screen.recorder.media.mp4repair.util.RepairException;
import com.valravan.videorecording.screen.recorder.media.mp4repair.util.SeekableFileReader;
import com.valravan.videorecording.screen.recorder.media.mp4repair.util.TrackTable;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * parse the broken mp4 file to collect all the track sample data
 *
 */
class BrokenMp4Parser {

    /**
     * Which of the three sources produced the sample tables; run tries them in declaration order
     * and reports the first that succeeds, with REBUILD as the fallback.
     */
    public enum ParseSource {
        PARSE_FROM_MOOV_CACHE, PARSE_FROM_BROKEN_VIDEO, REBUILD
    }

    /**
     * Callbacks of a parse; apart from a failed file open inside start, they are called from the
     * parse thread.
     */
    public interface ParseListener {

        /**
         * Either exception is set and both tracks and table are null, or exception is null and the
         * list holds only tracks with at least one sample.
         */
        void onFinished(BrokenMp4Parser parser, Exception exception,
                        List<AbstractTrack> trackData, TrackTable boxTable);

        /**
         * Progress starts at 0; the cache and analyzer paths stop at 20, while a rebuild climbs
         * from 20 toward 100 as the reader moves through the file; a value equal to the last one
         * is not sent again.
         */
        void onProgress(BrokenMp4Parser parser, int progress);

        /**
         * Sent once the mdat walk succeeds; for REBUILD it arrives before the byte scan starts, so
         * a listener can change how it weights the progress that follows.
         */
        void onSourceChosen(ParseSource source);
    }

    /**
     * Task of the most recent start call; stop and the next start cancel it.
     */
    private ParseTask parseTask;

    /**
     * start parse sample tables, a running parse is cancelled first
     */
    public void start(String brokenPath, MediaFormat audioFormat,
                      MediaFormat videoFormat, Mp4MoovCache moovCache, ParseListener listener) {
        // The ParseTask constructor opens the file, so an IOException is reported to the listener
        // on the caller's thread and no parse thread is started.
        try {
            // A cancelled task only ends its box and sample loops early; it still runs to the end
            // and calls its listener's onFinished.
            if (parseTask != null) {
                parseTask.cancel();
            }

            parseTask = new ParseTask(brokenPath, audioFormat,
                    videoFormat, moovCache, listener);

            Thread t = new Thread(parseTask, "brokenMp4Parse");
            t.start();
        } catch (IOException exception) {
            if (listener != null) {
                listener.onFinished(
                        this, exception, null, null);
            }
        }
    }
    /**
     * Ends the current task's loops; the task then still calls onFinished with the data gathered
     * so far or with an error.
     */
    public void stop() {
        if (parseTask != null) {
            parseTask.cancel();
        }
    }
    /**
     * parser the broken video to get the sample table.
     */
    private class ParseTask implements Runnable {
        /**
         * Room for one box header: 8 bytes of size and type, plus 8 more when the size is stored
         * as 64 bits.
         */
        private ByteBuf headerBuffer;
        /**
         * Header bytes consumed for the current box: 0, 8 or 16; 0 makes readAtomHeader read a
         * fresh header.
         */
        private int headerLength;
        private boolean extendedSize;
        /**
         * Size of the last box header read, header included; once the walk ends it still holds
         * that value for rebuildTable.
         */
        private long atomSize;
        /**
         * Type of the last box header read, also named in the error text when parsing throws.
         */
        private int atomType;
        /**
         * Records offset, header length and payload size of each top-level box met; handed to the
         * listener along with the tracks.
         */
        private TrackTable boxTable;
        private SeekableFileReader reader;
        /**
         * Starts true, so a file whose mdat has a plain 32-bit size keeps 32-bit chunk offsets.
         */
        private boolean mdat32Bit = true;
        /**
         * Starts at -1 so the first reportProgress(0) is delivered.
         */
        private int lastProgress = -1;
        /**
         * File position of the first payload byte of the last mdat met; tracks use it as their
         * base offset.
         */
        private long mdatOffset = 0;
        private String sourcePath;
        /**
         * Video track first with id 1, then an audio track with id 2 when an audio format exists;
         * empty tracks are removed before finishing.
         */
        List<AbstractTrack> tracks;
        /**
         * Cleared by cancel to end the box walk and the sample scan early.
         */
        private boolean running;
        private ParseListener listener;
        private Mp4MoovCache moovCache;

        ParseTask(String sourcePath,
                  MediaFormat audioFormat, MediaFormat videoFormat,
                  Mp4MoovCache moovCache, ParseListener listener) throws IOException {
            this.boxTable = new TrackTable();
            this.tracks = new ArrayList<>(2);
            this.sourcePath = sourcePath;
            reader = new SeekableFileReader(sourcePath);
            headerBuffer = new ByteBuf(16);
            headerBuffer.setPosition(0);
            headerLength = 0; extendedSize = false;
            this.running = true;
            this.listener = listener;
            this.moovCache = moovCache;

            // A video track is always created; audio only when audioFormat is non-null.
            tracks.add(new AvcTrack(1, videoFormat));
            if (audioFormat != null) {
                tracks.add(new AacTrack(2, audioFormat));
            }
        }

        void cancel() {
            running = false;
        }

        @Override
        public void run() {
            try {
                reportProgress(0);

                //get samples
                parseAtoms();

                // Without an mdat box there is no sample data to recover, so the parse fails.
                if (boxTable.getBox(Mp4BoxParser.BoxTypes.MDAT) != null) {
                    // All tracks follow the mdat's size width: an mdat with a 64-bit size selects
                    // 64-bit chunk offsets.
                    for (AbstractTrack t: tracks) {
                        t.setUse32BitOffsets(mdat32Bit);
                    }
                    // Sources are tried in order: the moov cache, then the file's own index via
                    // MediaAnalyzer, then a byte scan of mdat.
                    if (loadFromMoovCache()) {
                        MediaLog.logInfo("bmp", "got sample table from the moov cache of the broken video.");
                        notifySource(ParseSource.PARSE_FROM_MOOV_CACHE);
                    } else if (parseFromFile(sourcePath)) {
                        MediaLog.logInfo("bmp", "got sample table from the broken video.");
                        notifySource(ParseSource.PARSE_FROM_BROKEN_VIDEO);
                    } else {
                        MediaLog.logInfo("bmp", "build sample table from the broken video.");
                        notifySource(ParseSource.REBUILD);
                        //rebuild
                        rebuildTable();
                        //fix duration
                        fixDuration();
                    }

                    //remove empty tracks
                    for (int i=tracks.size()-1; i>=0; i--) {
                        // Walking backwards lets remove(i) drop an entry without skipping the one
                        // after it.
                        if (tracks.get(i).getSampleSizes().isEmpty()) {
                            tracks.remove(i);
                        }
                    }

                    // When every track was dropped, the error carries the mdat payload offset and
                    // the file length.
                    notifyFinished(tracks.isEmpty() ?
                            new RepairException("Repair mp4 file error, empty data, " +
                                    mdatOffset + " " + reader.getLength()) : null);
                } else {
                    notifyFinished(new RepairException("No mdat box found!!"));
                }

            } catch (Exception e) {
                // Any exception, including one from the rebuild, is wrapped with the numeric and
                // named type of the last box header read.
                notifyFinished(new RepairException(
                        "Repair mp4 file error when parsing atom " + atomType + " " +
                        Mp4BoxParser.BoxTypes.getTypeName(atomType), e));
            } finally {
                // Runs on every path, including after cancellation, so the file is released once
                // the task ends.
                reader.close();
            }
        }

        /**
         * Tracks and box table are passed only on success; with an error both are null.
         */
        private void notifyFinished(Exception e) {
            if (listener != null) {
                if (e != null) {
                    listener.onFinished(BrokenMp4Parser.this, e, null, null);
                } else {
                    listener.onFinished(BrokenMp4Parser.this, null, tracks, boxTable);
                }
            }
        }

        private void reportProgress(int progress) {
            // Suppresses repeats, which matters in rebuildFromMdat where it is called once per
            // sample.
            if (lastProgress != progress) {
                lastProgress = progress;
                if (listener != null) {
                    listener.onProgress(BrokenMp4Parser.this, progress);
                }
            }
        }

        private void notifySource(ParseSource source) {
            if (listener != null) {
                listener.onSourceChosen(source);
            }
        }

        private void parseAtoms() {
            while (running && readAtomHeader()) {
                // Payload is the box size minus its header, e.g. size 1000 with an 8-byte header
                // leaves 992 bytes.
                long atomPayloadSize = atomSize - headerLength;
                long remainingFileSize = reader.getLength() - reader.getPosition();
                // A size of 0 (box runs to end of file) gives 0 - 8 = -8, and a box cut short by
                // truncation exceeds what is left; both clamp to the remaining bytes, so the walk
                // never skips past the end.
                if (atomPayloadSize > remainingFileSize || atomPayloadSize <= 0) {
                    atomPayloadSize = remainingFileSize;
                }

                //only handle top boxes
                boxTable.addBox(atomType, reader.getPosition() - headerLength,
                        headerLength, atomPayloadSize);

                if (atomType == Mp4BoxParser.BoxTypes.MDAT) {
                    // an mdat with a 64-bit size clears mdat32Bit; remember where its payload starts
                    mdat32Bit = !extendedSize;
                    boxTable.setMdat32Bit(mdat32Bit);
                    // The reader sits just past the header here, so this is the first payload
                    // byte.
                    mdatOffset = reader.getPosition();
                }
                // Skipping the whole payload moves to the next top-level box; nested boxes are
                // never read.
                reader.skip(atomPayloadSize);
                // Makes readAtomHeader read a fresh header for the next box.
                headerLength = 0;
            }
        }

        private void rebuildTable() {
            //the mdat length is taken from the last atom size, or from the file size if that is not positive
            long length = atomSize - headerLength;
            // headerLength is 0 once parseAtoms has ended, so nothing is subtracted from the size
            // here.
            rebuildFromMdat(tracks, length);
        }

        /**
         * Runs only after a rebuild: when the audio lasts longer than the video, the video timing
         * table is rewritten so the video spans the audio duration.
         */
        private void fixDuration() {
            AbstractTrack audio = null;
            AbstractTrack video = null;
            for (AbstractTrack t: tracks) {
                if (t.isAudio()) {
                    audio = t;
                } else {
                    video = t;
                }
            }
            // With only one track, audio or video stays null and nothing changes.
            if (audio != null && video != null && audio.getDurationUs(-1) > video.getDurationUs(-1)) {
                if (video.getSampleSizes().size() > 1) {
                    //spread the audio duration over all video samples except the first
                    long duration = audio.getDurationUs(-1);
                    int length = video.getSampleSizes().size() - 1;
                    video.getTimeToSample().clear();
                    video.getTimeToSample().add(new int[] { 1, 0});//first sample has no duration
                    // Each later sample gets duration/length microseconds in timescale units,
                    // rounded: 10,000,000 us over 300 samples is 33,333 us, times a 90,000
                    // timescale is 2,999,970,000, plus 500,000, divided by 1,000,000 gives 3000.
                    video.getTimeToSample().add(new int[] {
                            length, (int)((duration / length * video.getTimescale() + 500000) / 1000000)});
                    video.setBaseTime(duration);
                }
            }
        }

        private boolean readAtomHeader() {
            // parseAtoms resets headerLength to 0 after each box, so a new header is read for
            // every box.
            if ( headerLength == 0) {
                // read 8 bytes from file
                int readSize = reader.read(headerBuffer.data, 0, 8);
                // A read short of the 8 header bytes is end of file and ends the box walk.
                if (readSize < 8) {
                    return false;
                }
                headerLength = 8;

                headerBuffer.setPosition(0);
                // The size is read unsigned, so 32-bit sizes of 2 GiB and above stay positive.
                atomSize = headerBuffer.readUnsignedInt();
                atomType = headerBuffer.readInt();
                extendedSize = false;
            }
            //a size of 1 means the real size follows as a 64-bit value in the next 8 bytes
            if (atomSize == 1) {
                // The extra bytes go to offsets 8 to 15 of the 16-byte buffer, and headerLength
                // becomes 16 so parseAtoms subtracts the full header from the 64-bit size.
                reader.read(headerBuffer.data, 8, 8);
                headerLength += 8;
                atomSize = headerBuffer.readLong();
                extendedSize = true;
            }
            MediaLog.logInfo("bmp", "atom: " + Mp4BoxParser.BoxTypes.getTypeName(atomType));

            return true;
        }

        private void rebuildFromMdat(List<AbstractTrack> tracks, long length) {
            // The scan starts at the first mdat payload byte, wherever the walk left the reader.
            reader.seek(mdatOffset);

            if (length <= 0) {
                length = reader.getLength() - mdatOffset;
            }

            for (AbstractTrack t: tracks) {
                t.setBaseOffset(mdatOffset);
            }

            byte[] buf = new byte[6];
            int bufLen = 0;
            // bufLen counts bytes taken as samples; the scan ends at length, on cancel, at end of
            // file, or at bytes no track recognises.
            while (running && bufLen < length) {
                if (listener != null) {
                    // File position is mapped onto 20..100: halfway through the file reports 20 +
                    // 40 = 60.
                    reportProgress(20 + (int)(80 * reader.getPosition() / (double)reader.getLength()));
                }

                // The 6 peeked bytes are not consumed; each track inspects them to decide whether
                // one of its samples starts here.
                if (reader.peek(buf, 0, 6) <= 0) {
                    break; //reach an unexpected end
                }

                // A single sample read is capped at the bytes left in mdat and at 800000 bytes.
                int maxReadSize = (int)Math.min(length - bufLen, 800000);
                boolean sampleFound = false;
                // The first track that recognises the bytes and reads a positive size claims the
                // sample; video is asked first because it is first in the list.
                for (AbstractTrack track: tracks) {
                    if (track.isSampleStart(buf)) {
                        long size = track.readSample(reader, maxReadSize);
                        if (size > 0) {
                            bufLen += size;
                            sampleFound = true;
                            break;
                        }
                    }
                }

                // Bytes no track recognises end the scan, keeping the samples found so far.
                if (!sampleFound) {
                    MediaLog.logInfo("bmp",
                            "Reach an unexpected end in " + reader.getPosition() + "/" + reader.getLength() + ".");
                    break;
                }
            }

            MediaLog.logInfo("bmp", "Seek to the end of mdat atom.");
            reader.seek(mdatOffset + length);
            MediaLog.logInfo("bmp", "oooooooooooooooooo " + mdatOffset + " " + reader.getLength());
        }

        /**
         * Succeeds when at least one track gets a non-empty sample list from the cache; a track
         * with no cached entries stays empty and is removed later.
         */
        private boolean loadFromMoovCache() {
            if (moovCache == null || !moovCache.hasTrackData()) {
                return false;
            }

            boolean loadedAny = false;
            List<Mp4MoovCache.SampleEntry> aSamples = moovCache.getAudioSampleTable();
            List<Mp4MoovCache.SampleEntry> vSamples = moovCache.getVideoSampleTable();

            AbstractTrack audio = null;
            AbstractTrack video = null;
            for (AbstractTrack t: tracks) {
                if (t.isAudio()) {
                    audio = t;
                } else if (!t.isAudio()) {
                    video = t;
                }
            }
            if (audio != null && !aSamples.isEmpty()) {
                audio.loadSamples(aSamples);
                loadedAny = true;
            }
            if (video != null && !vSamples.isEmpty()) {
                video.loadSamples(vSamples);
                loadedAny = true;
            }
            return loadedAny;
        }

        /**
         * Uses MediaAnalyzer to read the file's own sample tables; success needs at least one
         * track with samples.
         */
        private boolean parseFromFile(String sourcePath) {
            MediaAnalyzer analyzer = null;
            boolean loaded = false;
            try {
                analyzer = new MediaAnalyzer();
                analyzer.start(sourcePath);

                AnalysisResult aRes = null;
                AnalysisResult vRes = null;

                AbstractTrack audio = null;
                AbstractTrack video = null;
                for (AbstractTrack t: tracks) {
                    t.setBaseOffset(mdatOffset);
                    if (t.isAudio()) {
                        audio = t;
                    } else if (!t.isAudio()) {
                        video = t;
                    }
                }

                reportProgress(10); 

                boolean aLoaded = false;
                boolean vLoaded = false;

                if (audio != null) {
                    aRes = analyzer.getAudioTrack();

                    if (aRes != null) {
                        MediaFormat format = audio.getFormat();
                        // Audio whose channel count or sample rate differs from the expected
                        // format rejects this whole path, even if video could load.
                        if (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                                != aRes.format.channelCount
                                || format.getInteger(
                                MediaFormat.KEY_SAMPLE_RATE) !=
                                aRes.format.sampleRate) {
                            // Returning here still reports 20 from finally, and run falls back to
                            // the rebuild.
                            return false;
                        }
                        if (aRes.sampleTable.sampleCount > 0) {
                            audio.loadBatch(aRes.sampleTable);
                            aLoaded = true;
                        }
                    }
                }

                reportProgress(15);

                if (video != null) {
                    vRes = analyzer.getVideoTrack();
                    if (vRes != null && vRes.sampleTable.sampleCount > 0) {
                        video.loadBatch(vRes.sampleTable);
                        vLoaded = true;
                    }
                }

                // loaded is set only here, so an exception thrown earlier leaves it false and run
                // falls back to the rebuild.
                loaded = aLoaded || vLoaded;
            } catch (Exception e) {
                // the sample table will be rebuilt instead
            } finally {
                reportProgress(20);
            }

            return loaded;
        }
    }
}
