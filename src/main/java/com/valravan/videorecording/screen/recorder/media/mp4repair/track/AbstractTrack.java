/*
 * Builds the sample tables shared by the repair tracks. Subclasses locate samples in the file and
 * call addSample, which records each sample's size, its offset relative to baseOffset as its own
 * chunk offset, the sync sample numbers, and run-length groups of timestamp deltas in the track
 * timescale. The muxer reads these lists through the TrackSource getters. getTimeToSample closes
 * the pending run, so it belongs after the last addSample. loadBatch and loadSamples rebuild the
 * lists from stored sample data.
 */
package com.valravan.videorecording.screen.recorder.media.mp4repair.track;

import android.media.MediaFormat;

import com.valravan.videorecording.screen.recorder.media.e.b.AnalysisResult;
import com.valravan.videorecording.screen.recorder.media.muxer2.Mp4Muxer;
import com.valravan.videorecording.screen.recorder.media.muxer2.mp4.moov.Mp4MoovCache;
import com.valravan.videorecording.screen.recorder.media.mp4repair.util.SeekableFileReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractTrack implements Mp4Muxer.TrackSource {
	private int trackId;

	private long baseTime;

	private int timescale;

	private MediaFormat format;

	private boolean audio;

	private int sampleRate;

	private int channelCount;

	private int width;

	private int height;

	private List<Integer> sampleSizes = new ArrayList<Integer>();
	private List<Integer> chunkOffsets32 = new ArrayList<Integer>();
	private List<Long> chunkOffsets64 = new ArrayList<Long>();
	private List<Integer> keyFrameCounts = new ArrayList<Integer>();
	private List<int[]> sampleRuns = new ArrayList<int[]>();

	private long baseOffset = 0L;
	private boolean use32BitOffsets = true;
	private int lastDelta = -1;
	private long lastDuration = 0L;
	private long firstSampleTime = -1L;
	private int runLength = 0;

	public AbstractTrack(int trackId, MediaFormat format) {
		this.trackId = trackId;
		this.baseTime = 0L;
		// Video uses 90000 ticks per second; audio replaces this below with its sample rate.
		this.timescale = 90000;
		this.format = format;

		this.audio = format.getString(MediaFormat.KEY_MIME).startsWith("audio/");
		if (this.audio) {
			this.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			this.channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			this.timescale = this.sampleRate;
		} else {
			this.width = format.getInteger(MediaFormat.KEY_WIDTH);
			this.height = format.getInteger(MediaFormat.KEY_HEIGHT);
		}
	}

	public void setBaseOffset(long baseOffset) {
		this.baseOffset = baseOffset;
	}

	public void setUse32BitOffsets(boolean use32BitOffsets) {
		this.use32BitOffsets = use32BitOffsets;
	}

	public void loadBatch(AnalysisResult.Batch batch) {
		// firstSampleTime and lastDelta are not reset, so timing continues from the
		// previous load.
		this.lastDuration = -1L;
		this.sampleSizes.clear();
		this.keyFrameCounts.clear();
		this.chunkOffsets32.clear();
		this.sampleRuns.clear();
		this.chunkOffsets64.clear();

		if (batch != null) {
            int numSamples = batch.sampleCount;
			if (numSamples > 0) {
				for (int i = 0; i < numSamples; i++) {
					// Only a flag value of exactly 1 marks a sync sample.
					this.addSample(batch.offsets[i], batch.sizes[i], batch.timestamps[i], 1 == batch.flags[i]);
				}
			}
		}
	}

	public void loadSamples(List<Mp4MoovCache.SampleEntry> entries) {
		this.lastDuration = -1L;
		this.sampleSizes.clear();
		this.keyFrameCounts.clear();
		this.chunkOffsets32.clear();
		this.sampleRuns.clear();
		this.chunkOffsets64.clear();

		if (entries != null) {
			for (Mp4MoovCache.SampleEntry entry : entries) {
				this.addSample(entry.offset, entry.size, entry.time, entry.sync);
			}
		}
	}

	public MediaFormat getFormat() {
		return this.format;
	}

	public void setBaseTime(long baseTime) {
		this.baseTime = baseTime;
	}

	/**
	 * The first argument is the sample's file offset; it is stored minus baseOffset and returned
	 * as the chunk offsets.
	 */
	void addSample(long fileOffset, int size, long time, boolean sync) {
		this.sampleSizes.add(size);

		// Only the list matching use32BitOffsets grows, so setBaseOffset and setUse32BitOffsets
		// must be set before samples are added.
		if (this.use32BitOffsets) {
			this.chunkOffsets32.add((int) (fileOffset - this.baseOffset));
		} else {
			this.chunkOffsets64.add(fileOffset - this.baseOffset);
		}

		// handle stts atom
		if (this.firstSampleTime < 0) {
			// Times are rebased so the first sample ever added is at 0.
			this.firstSampleTime = time;
			this.runLength = 1;
		}
		time -= this.firstSampleTime;
		// delta since the previous sample, in timescale ticks
		int duration = (int) (((time - this.lastDuration) * this.timescale + 500000L) / 1000000L);
		if (this.lastDelta > 0 && duration != this.lastDelta) {
			// timestamps are Ticks at Timescale speed,
			// convert difference in 1000000 timescale
			long delta = ((this.lastDelta - duration) * 1000000L + this.timescale / 2) / this.timescale;
			// if it's less than 100us, we can correct
			if (delta > -100 && delta < 100) {
				duration = this.lastDelta;
				time += delta;
			}
		}

		if (this.sampleSizes.size() == 1) {
			this.runLength = 1;
		}
		// Each stts entry uses the delta to the next sample, so runs lag by one. At the third
		// sample the run (1, d2) covering sample 1 is written. From then on, runLength counts the
		// samples waiting on lastDelta until a different delta closes the run.
		if (this.sampleSizes.size() > 2) {
			if (this.sampleSizes.size() == 3 || duration != this.lastDelta) {
				this.addRun(this.runLength, this.lastDelta);
				this.runLength = 1;
			} else {
				this.runLength += 1;
			}
		}

		this.lastDelta = duration;
		// lastDuration holds the previous corrected time, not a duration; the next delta is
		// measured from it.
		this.lastDuration = time;

		// baseTime keeps the largest rebased time, which getDurationUs reports.
		if (time > this.baseTime) {
			this.baseTime = time;
		}

		// handle stss atom
		if (sync) {
			// stss entries are 1-based sample numbers, which is why the list size after the add is
			// used.
			this.keyFrameCounts.add(this.sampleSizes.size());
		}
	}

	private void addRun(int runLength, int runDuration) {
		this.sampleRuns.add(new int[] { runLength, runDuration });
	}

	private long timeDelta(long zeroTS) {
		// Returns how far this track's first timestamp lies after zeroTS: first 1500000 and zero
		// 1000000 give 500000. It returns 0 when zeroTS is negative, no sample was added, or the
		// two match.
		if (zeroTS < 0 || this.firstSampleTime == -1 || this.firstSampleTime == zeroTS) {
			return 0;
		}
		return this.firstSampleTime - zeroTS;
	}

	@Override
	public int getTrackId() {
		return this.trackId;
	}

	@Override
	public boolean isAudio() {
		return this.audio;
	}

	@Override
	public int getWidth() {
		return this.width;
	}

	@Override
	public int getHeight() {
		return this.height;
	}

	@Override
	public int getSampleRate() {
		return this.sampleRate;
	}

	@Override
	public int getChannelCount() {
		return this.channelCount;
	}

	@Override
	public long getDurationUs(long startTime) {
		return this.baseTime + this.timeDelta(startTime);
	}

	@Override
	public long getFirstTimestamp() {
		return this.firstSampleTime;
	}

	@Override
	public byte[] getCodecSpecificData() {
		return new byte[0];
	}

	@Override
	public int getTimescale() {
		return this.timescale;
	}

	@Override
	public String getMimeType() {
		return this.format.getString(MediaFormat.KEY_MIME);
	}

	@Override
	public List<Integer> getSampleSizes() {
		return this.sampleSizes;
	}

	@Override
	public List<Integer> getChunkOffsets32() {
		return this.chunkOffsets32;
	}

	@Override
	public List<Long> getChunkOffsets64() {
		return this.chunkOffsets64;
	}

	@Override
	public List<Integer> getSyncSamples() {
		return this.keyFrameCounts;
	}

	@Override
	public List<int[]> getTimeToSample() {
		// Closes the pending run, counting the last sample, which reuses the final delta. One
		// sample gives a single run (1, 0). Two samples give two runs of 1 with the second delta.
		// Three samples with deltas d2 and d3 give (1, d2) then (2, d3). Resetting runLength to 0
		// makes repeated calls return the same list unchanged.
		if (this.runLength > 0) {
			if (this.sampleSizes.size() == 1) {
				this.lastDelta = 0;
			} else {
				this.runLength += 1;
			}

			if (this.sampleSizes.size() <= 2) {
				this.addRun(1, this.lastDelta);
				if (this.runLength - 1 > 0) {
					this.addRun(this.runLength - 1, this.lastDelta);
				}
			} else {
				this.addRun(this.runLength, this.lastDelta);
			}

			this.runLength = 0;
		}

		return this.sampleRuns;
	}

	@Override
	public List<int[]> getSampleToChunk() {
		return Collections.emptyList();
	}

	public abstract long readSample(SeekableFileReader input, int avail);

	public abstract boolean isSampleStart(byte[] buffer);

	@Override
	public int getCodecSpecificDataLength() {
		return 0;
	}

	@Override
	public boolean isOffsetDeferred() {
		return true;
	}
}
