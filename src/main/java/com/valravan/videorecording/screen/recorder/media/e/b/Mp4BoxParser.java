/*
 * Reads a track's type, timing and format out of the box tree that MediaAnalyzer built, and
 * expands the sample table into per-sample arrays. parseSampleTable converts times with
 * track.timescale, so parseTrack must run on the same track first. Every ByteBuf holds a whole
 * box, including its 8-byte header. Each parser sets the cursor to an absolute offset before
 * reading, so a box can be parsed again regardless of where an earlier read left its cursor.
 */
package com.valravan.videorecording.screen.recorder.media.e.b;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the boxes that MediaAnalyzer collected from moov into tracks: the handler, the media
 * header and the sample description give the format, and the sample table boxes give every
 * sample's offset, size, time and sync flag.
 */
public final class Mp4BoxParser {

    /**
     * These are compared with the handler_type int that parseTrack reads from hdlr.
     */
    private static final int HANDLER_VIDEO = FourCc.toInt("vide");
    private static final int HANDLER_SOUND = FourCc.toInt("soun");

    private Mp4BoxParser() {
    }

    /**
     * Returns null for a track that is neither audio nor video, or that lacks mdia, mdhd or hdlr.
     */
    public static AnalysisResult parseTrack(BoxTypes.ContainerAtom trak, BoxTypes.LeafAtom mvhd,
                                            boolean isQuickTime) {
        // Lookups return the first child of the given type, so duplicate boxes after the first are
        // ignored.
        BoxTypes.ContainerAtom mdia = trak.getContainerAtomOfType(BoxTypes.MDIA);
        if (mdia == null) {
            return null;
        }
        BoxTypes.LeafAtom hdlr = mdia.getLeafAtomOfType(BoxTypes.HDLR);
        BoxTypes.LeafAtom mdhd = mdia.getLeafAtomOfType(BoxTypes.MDHD);
        if (hdlr == null || mdhd == null) {
            return null;
        }
        ByteBuf hdlrData = hdlr.data;
        // header, version and flags, pre_defined
        hdlrData.setPosition(16);
        int handler = hdlrData.readInt();
        AnalysisResult track = new AnalysisResult();
        if (handler == HANDLER_VIDEO) {
            track.type = AnalysisResult.TYPE_VIDEO;
        } else if (handler == HANDLER_SOUND) {
            track.type = AnalysisResult.TYPE_AUDIO;
        } else {
            return null;
        }

        ByteBuf mdhdData = mdhd.data;
        mdhdData.setPosition(8);
        // The version is the top byte of the version-and-flags word. Version 1 stores 64-bit times
        // and a 64-bit duration.
        int version = mdhdData.readInt() >>> 24;
        // creation and modification times
        mdhdData.skipBytes(version == 0 ? 8 : 16);
        track.timescale = mdhdData.readUnsignedInt();
        long duration = version == 0 ? mdhdData.readUnsignedInt() : mdhdData.readLong();
        // For example, a duration of 900000 at timescale 90000 gives 10000000 us.
        track.durationUs = track.timescale > 0 ? duration * 1000000L / track.timescale : 0;

        // The tkhd box is optional; without it the id and rotation stay 0.
        BoxTypes.LeafAtom tkhd = trak.getLeafAtomOfType(BoxTypes.TKHD);
        if (tkhd != null) {
            parseTkhd(track, tkhd.data);
        }
        BoxTypes.ContainerAtom minf = mdia.getContainerAtomOfType(BoxTypes.MINF);
        // When minf, stbl or stsd is missing, the track is still returned, but its format has no
        // MIME type.
        BoxTypes.ContainerAtom stbl = minf != null ? minf.getContainerAtomOfType(BoxTypes.STBL) : null;
        BoxTypes.LeafAtom stsd = stbl != null ? stbl.getLeafAtomOfType(BoxTypes.STSD) : null;
        if (stsd != null) {
            parseStsd(track, stsd.data, isQuickTime);
        }
        return track;
    }

    private static void parseTkhd(AnalysisResult track, ByteBuf data) {
        // The version sits at offset 8, and the version-0 creation and modification times take 8
        // bytes where version 1 takes 16.
        data.setPosition(8);
        int version = data.readInt() >>> 24;
        data.skipBytes(version == 0 ? 8 : 16);
        track.id = data.readInt();
        // reserved, duration, reserved, layer, alternate group, volume, reserved
        data.skipBytes(4 + (version == 0 ? 4 : 8) + 8 + 8);
        int a = data.readInt();
        int b = data.readInt();
        // The rotation is read from the first two matrix entries, which hold cos and sin.
        if (a == 0 && b == 0x10000) {
            track.format.rotation = 90;
        } else if (a == 0 && b == -0x10000) {
            track.format.rotation = 270;
        } else if (a == -0x10000 && b == 0) {
            track.format.rotation = 180;
        }
    }

    private static void parseStsd(AnalysisResult track, ByteBuf data, boolean isQuickTime) {
        // header, version and flags, entry count, then the first entry's size and type
        data.setPosition(16);
        // This check needs room for the first entry's size and type. An empty stsd leaves the
        // format untouched.
        if (data.bytesLeft() < 8) {
            return;
        }
        data.skipBytes(4);
        // trim drops padding spaces and zero bytes, so a short code still matches in the
        // comparisons below and in the "video/" or "audio/" fallback.
        String codec = FourCc.toString(data.readInt()).trim();
        // reserved and data reference index
        data.skipBytes(8);
        // Only audio tracks reach the else branch, because parseTrack returns null for any other
        // handler.
        if (track.type == AnalysisResult.TYPE_VIDEO) {
            track.format.mimeType = "avc1".equals(codec) || "avc3".equals(codec) ? "video/avc"
                    : "hvc1".equals(codec) || "hev1".equals(codec) ? "video/hevc"
                    : "mp4v".equals(codec) ? "video/mp4v-es"
                    : "s263".equals(codec) ? "video/3gpp" : "video/" + codec;
            // pre_defined and reserved
            data.skipBytes(16);
            // Width and height are 16-bit values in the visual sample entry.
            track.format.width = data.readUnsignedShort();
            track.format.height = data.readUnsignedShort();
        } else {
            track.format.mimeType = "mp4a".equals(codec) ? "audio/mp4a-latm"
                    : "samr".equals(codec) ? "audio/3gpp"
                    : "sawb".equals(codec) ? "audio/amr-wb" : "audio/" + codec;
            // In QuickTime files, the 8 reserved bytes start with a 2-byte sound version. Reading
            // it consumes 2 of the 8, so only 6 are skipped after it.
            int soundVersion = isQuickTime ? data.readUnsignedShort() : 0;
            data.skipBytes(isQuickTime ? 6 : 8);
            track.format.channelCount = data.readUnsignedShort();
            // sample size, pre_defined, reserved
            data.skipBytes(6);
            // a 16.16 fixed-point number
            track.format.sampleRate = (int) (data.readUnsignedInt() >>> 16);
            if (soundVersion == 2) {
                // QuickTime sound version 2 holds the rate as a double and the channels after it.
                data.skipBytes(4);
                track.format.sampleRate = (int) Math.round(Double.longBitsToDouble(data.readLong()));
                track.format.channelCount = data.readInt();
            }
        }
    }

    /**
     * Builds the samples from stsz, stco or co64, stsc, stts, ctts and stss. Without stss every
     * sample is a sync sample.
     */
    public static AnalysisResult.Batch parseSampleTable(AnalysisResult track,
                                                        BoxTypes.ContainerAtom stbl) {
        AnalysisResult.Batch batch = new AnalysisResult.Batch();
        BoxTypes.LeafAtom stsz = stbl != null ? stbl.getLeafAtomOfType(BoxTypes.STSZ) : null;
        BoxTypes.LeafAtom stco = stbl != null ? stbl.getLeafAtomOfType(BoxTypes.STCO) : null;
        boolean chunkOffsets64 = false;
        // When stco is missing, co64 is tried, and chunkOffsets64 switches the offset reads to 8
        // bytes.
        if (stbl != null && stco == null) {
            stco = stbl.getLeafAtomOfType(BoxTypes.CO64);
            chunkOffsets64 = true;
        }
        BoxTypes.LeafAtom stsc = stbl != null ? stbl.getLeafAtomOfType(BoxTypes.STSC) : null;
        BoxTypes.LeafAtom stts = stbl != null ? stbl.getLeafAtomOfType(BoxTypes.STTS) : null;
        // When any required box is missing, the batch comes back with sampleCount 0 and null
        // arrays, syncTimestamps included.
        if (stsz == null || stco == null || stsc == null || stts == null) {
            return batch;
        }

        ByteBuf sizes = stsz.data;
        sizes.setPosition(12);
        // A non-zero fixed size means every sample has that size and no per-sample table follows.
        int fixedSize = sizes.readInt();
        int count = sizes.readInt();
        batch.sampleCount = count;
        batch.sizes = new int[count];
        batch.offsets = new long[count];
        batch.timestamps = new long[count];
        batch.flags = new int[count];
        for (int i = 0; i < count; i++) {
            batch.sizes[i] = fixedSize != 0 ? fixedSize : sizes.readInt();
            batch.totalSize += batch.sizes[i];
        }

        // Chunk offsets, spread over the samples by the sample-to-chunk runs.
        ByteBuf chunks = stco.data;
        chunks.setPosition(12);
        // Chunk numbers are 1-based. Each stsc entry holds a first chunk, a samples-per-chunk
        // count and a description index, and it applies until the next entry's first chunk.
        int chunkCount = chunks.readInt();
        ByteBuf runs = stsc.data;
        runs.setPosition(12);
        int runCount = runs.readInt();
        // Integer.MAX_VALUE never matches a chunk number, so the last run covers every remaining
        // chunk.
        int nextRunFirstChunk = runCount > 0 ? runs.readInt() : Integer.MAX_VALUE;
        int samplesPerChunk = 0;
        int sample = 0;
        // The loop ends when either all samples are placed or the chunks run out. Samples left
        // without a chunk keep offset 0.
        for (int chunk = 1; chunk <= chunkCount && sample < count; chunk++) {
            long offset = chunkOffsets64 ? chunks.readLong() : chunks.readUnsignedInt();
            // A while loop rather than an if, so that consecutive entries naming the same first
            // chunk are all consumed, and the last one sets the count. For example, runs (1, 3)
            // and (3, 1) with chunk offsets 100, 200 and 300 and 10-byte samples give offsets 100,
            // 110, 120, 200, 210, 220 and 300.
            while (chunk == nextRunFirstChunk) {
                samplesPerChunk = runs.readInt();
                // sample description index
                runs.skipBytes(4);
                runCount--;
                nextRunFirstChunk = runCount > 0 ? runs.readInt() : Integer.MAX_VALUE;
            }
            for (int i = 0; i < samplesPerChunk && sample < count; i++, sample++) {
                batch.offsets[sample] = offset;
                offset += batch.sizes[sample];
            }
        }

        // Decode times from stts, shifted by the composition offsets of ctts.
        long[] ticks = new long[count];
        ByteBuf deltas = stts.data;
        deltas.setPosition(12);
        int deltaRuns = deltas.readInt();
        long time = 0;
        sample = 0;
        // Each stts entry is a sample count and a delta. For example, a run (3, 1000) gives decode
        // times 0, 1000 and 2000.
        for (int run = 0; run < deltaRuns && sample < count; run++) {
            long runLength = deltas.readUnsignedInt();
            long delta = deltas.readUnsignedInt();
            for (long i = 0; i < runLength && sample < count; i++, sample++) {
                ticks[sample] = time;
                time += delta;
            }
        }
        // stbl cannot be null here, because the earlier return covers a missing stbl.
        BoxTypes.LeafAtom ctts = stbl.getLeafAtomOfType(BoxTypes.CTTS);
        if (ctts != null) {
            ByteBuf offsets = ctts.data;
            offsets.setPosition(12);
            int offsetRuns = offsets.readInt();
            sample = 0;
            for (int run = 0; run < offsetRuns && sample < count; run++) {
                long runLength = offsets.readUnsignedInt();
                // The offset is read signed so that negative composition offsets move a time
                // earlier. For example, a decode time of 1000 with an offset of 2000 gives 3000.
                int offset = offsets.readInt();
                for (long i = 0; i < runLength && sample < count; i++, sample++) {
                    ticks[sample] += offset;
                }
            }
        }
        // A timescale of 0 is treated as 1, which keeps the division below from failing.
        long timescale = track.timescale > 0 ? track.timescale : 1;
        for (int i = 0; i < count; i++) {
            // For example, 3003 ticks at timescale 30000 gives 100100 us.
            batch.timestamps[i] = ticks[i] * 1000000L / timescale;
        }

        BoxTypes.LeafAtom stss = stbl.getLeafAtomOfType(BoxTypes.STSS);
        if (stss == null) {
            Arrays.fill(batch.flags, 1);
            batch.syncTimestamps = batch.timestamps.clone();
        } else {
            ByteBuf syncs = stss.data;
            syncs.setPosition(12);
            int syncCount = syncs.readInt();
            List<Long> syncTimes = new ArrayList<>();
            for (int i = 0; i < syncCount; i++) {
                // 1-based sample numbers
                int index = syncs.readInt() - 1;
                // Sample numbers of 0, or above the sample count, are skipped.
                if (index >= 0 && index < count) {
                    batch.flags[index] = 1;
                    syncTimes.add(batch.timestamps[index]);
                }
            }
            batch.syncTimestamps = new long[syncTimes.size()];
            for (int i = 0; i < batch.syncTimestamps.length; i++) {
                batch.syncTimestamps[i] = syncTimes.get(i);
            }
        }
        // With ctts, the presentation times of sync samples need not rise in stss order, so they
        // are sorted here for both branches.
        Arrays.sort(batch.syncTimestamps);
        return batch;
    }

    /**
     * Reads the QuickTime metadata of udta: the names in meta/keys, paired in order with the
     * texts of the data boxes found under meta and ilst.
     */
    public static Map<String, String> parseMetadata(BoxTypes.ContainerAtom udta) {
        // The result maps key names to texts; when a name appears twice, its later value
        // overwrites the earlier one.
        Map<String, String> metadata = new HashMap<>();
        BoxTypes.ContainerAtom meta = udta.getContainerAtomOfType(BoxTypes.META);
        if (meta == null) {
            return metadata;
        }
        List<String> keys = new ArrayList<>();
        BoxTypes.LeafAtom keysAtom = meta.getLeafAtomOfType(BoxTypes.KEYS);
        if (keysAtom != null) {
            ByteBuf data = keysAtom.data;
            // Each keys entry holds a size that counts its own 8 header bytes, a namespace and the
            // name, so the name takes size - 8 bytes.
            data.setPosition(12);
            int keyCount = data.readInt();
            for (int i = 0; i < keyCount && data.bytesLeft() >= 8; i++) {
                int size = data.readInt();
                // key namespace
                data.skipBytes(4);
                byte[] name = new byte[size - 8];
                data.readBytes(name, 0, name.length);
                // The name is decoded with the platform default charset.
                keys.add(new String(name));
            }
        }
        List<String> values = new ArrayList<>();
        // Values are collected depth first: meta's own data boxes come first, then each child
        // container in order. Pairing is by position, and any extra keys or values are dropped.
        collectData(meta, values);
        for (int i = 0; i < keys.size() && i < values.size(); i++) {
            metadata.put(keys.get(i), values.get(i));
        }
        return metadata;
    }

    private static void collectData(BoxTypes.ContainerAtom container, List<String> values) {
        for (BoxTypes.LeafAtom leaf : container.leafChildren) {
            // A data box holds an 8-byte header, a 4-byte type indicator and a 4-byte locale, so
            // the text starts at offset 16. Boxes with no text are skipped, which shifts the
            // pairing of every later value.
            if (leaf.type == BoxTypes.DATA && leaf.data.data.length > 16) {
                // header, type indicator, locale
                values.add(new String(leaf.data.data, 16, leaf.data.data.length - 16));
            }
        }
        for (BoxTypes.ContainerAtom child : container.containerChildren) {
            collectData(child, values);
        }
    }

    /**
     * The box types that MediaAnalyzer reads, and the tree it builds from them.
     */
    public static final class BoxTypes {
        public static final int FTYP = FourCc.toInt("ftyp");
        public static final int MOOV = FourCc.toInt("moov");
        public static final int MVHD = FourCc.toInt("mvhd");
        public static final int TRAK = FourCc.toInt("trak");
        public static final int TKHD = FourCc.toInt("tkhd");
        public static final int EDTS = FourCc.toInt("edts");
        public static final int ELST = FourCc.toInt("elst");
        public static final int MDIA = FourCc.toInt("mdia");
        public static final int MDHD = FourCc.toInt("mdhd");
        public static final int HDLR = FourCc.toInt("hdlr");
        public static final int MINF = FourCc.toInt("minf");
        public static final int STBL = FourCc.toInt("stbl");
        public static final int STSD = FourCc.toInt("stsd");
        public static final int STTS = FourCc.toInt("stts");
        public static final int CTTS = FourCc.toInt("ctts");
        public static final int STSS = FourCc.toInt("stss");
        public static final int STSC = FourCc.toInt("stsc");
        public static final int STSZ = FourCc.toInt("stsz");
        public static final int STCO = FourCc.toInt("stco");
        public static final int CO64 = FourCc.toInt("co64");
        public static final int UDTA = FourCc.toInt("udta");
        public static final int META = FourCc.toInt("meta");
        public static final int KEYS = FourCc.toInt("keys");
        public static final int ILST = FourCc.toInt("ilst");
        public static final int DATA = FourCc.toInt("data");
        public static final int MDAT = FourCc.toInt("mdat");
        public static final int FREE = FourCc.toInt("free");

        private BoxTypes() {
        }

        /**
         * For example, MOOV gives "moov".
         */
        public static String getTypeName(int type) {
            return FourCc.toString(type);
        }

        public static class LeafAtom {
            public final int type;
            public final ByteBuf data;

            public LeafAtom(int type, ByteBuf data) {
                this.type = type;
                this.data = data;
            }
        }

        public static class ContainerAtom {
            public final int type;
            public final long endPosition;
            public final List<LeafAtom> leafChildren = new ArrayList<>();
            public final List<ContainerAtom> containerChildren = new ArrayList<>();

            public ContainerAtom(int type, long endPosition) {
                this.type = type;
                this.endPosition = endPosition;
            }

            /**
             * Leaves and containers go into separate lists, so the order within each kind is kept,
             * but the order between a leaf and a container sibling is lost.
             */
            public void add(LeafAtom atom) {
                leafChildren.add(atom);
            }

            public void add(ContainerAtom atom) {
                containerChildren.add(atom);
            }

            public LeafAtom getLeafAtomOfType(int type) {
                for (LeafAtom atom : leafChildren) {
                    if (atom.type == type) {
                        return atom;
                    }
                }
                return null;
            }

            public ContainerAtom getContainerAtomOfType(int type) {
                for (ContainerAtom atom : containerChildren) {
                    if (atom.type == type) {
                        return atom;
                    }
                }
                return null;
            }
        }
    }
}
