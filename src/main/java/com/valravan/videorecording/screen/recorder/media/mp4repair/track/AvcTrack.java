/*
 * Splits an H.264 stream of 4-byte length-prefixed NAL units into samples and builds avcC codec
 * data from the format's csd-0 and csd-1. Each recorded unit gets a presentation time advanced by
 * one frame period from the previous one. The constructor relies on super having set width and
 * height before maxSampleSize is computed.
 */
package com.valravan.videorecording.screen.recorder.media.mp4repair.track;

import android.media.MediaFormat;

import com.valravan.videorecording.screen.recorder.media.util.MediaFormatUtils;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;
import com.valravan.videorecording.screen.recorder.media.util.ByteUtils;
import com.valravan.videorecording.screen.recorder.media.mp4repair.util.SeekableFileReader;

import java.nio.ByteBuffer;

/**
 * isSampleStart parses a 4-byte length prefix and stores nalLength and nalType; readSample depends on
 * that call coming first.
 */
public class AvcTrack extends AbstractTrack {
	private byte[] codecSpecificData;
	private int nalType;
	private int nalLength;
	private long maxSampleSize;
	private long presentationTime = 0;
	private long sampleDuration;
	private int codecSpecificSize = 0;

	public AvcTrack(int trackId, MediaFormat format) {
		super(trackId, format);
		buildCodecConfig(format);
		// This is the frame period in microseconds; without a frame rate key, 25 gives 40000.
		sampleDuration = 1000000L / MediaFormatUtils.getIntOrDefault(format,
				MediaFormat.KEY_FRAME_RATE, 25);
		// Upper bound for a plausible unit: 1280x720 gives 1382400 bytes.
		maxSampleSize = getWidth() * getHeight() * 3 / 2;
	}

	@Override
	public long readSample(SeekableFileReader input, int avail) {
		long offset = input.getPosition();
		// nalLength already includes the 4-byte prefix. The sample is recorded only when the whole
		// unit was skipped, and type 5 (IDR slice) marks it as sync.
		if (nalLength == input.skip(nalLength)) {
			addSample(offset, nalLength, presentationTime, nalType == 0x05);
			presentationTime += sampleDuration;
		}

		return (input.getPosition() - offset);
	}

	@Override
	public boolean isSampleStart(byte[] buffer) {
		nalLength = ByteUtils.readInt(buffer);
		// nalLength is stored before any check, so a rejected candidate still overwrites it.
		if (nalLength < 0 || nalLength > maxSampleSize) {
			return false;
		}
		nalType = buffer[4] & 0x1f;
		// A zero length is accepted only for type 9, the access unit delimiter.
		if (nalLength == 0
				&& nalType != 9) {
			return false;
		}
		nalLength += 4;
		if (nalType > 21) {
			return false;
		}
		return buffer[0] == 0;
	}

	@Override
	public byte[] getCodecSpecificData() {
		return codecSpecificData;
	}

	@Override
	public int getCodecSpecificDataLength() {
		return codecSpecificSize;
	}

	private void buildCodecConfig(MediaFormat format) {
		ByteBuffer csd0 = format.getByteBuffer("csd-0");
		ByteBuffer csd1 = format.getByteBuffer("csd-1");

		byte[] config0 = new byte[csd0.remaining()];
		csd0.mark();
		csd0.get(config0);
		csd0.reset();
		byte[] config1 = new byte[csd1.remaining()];
		csd1.mark();
		csd1.get(config1);
		csd1.reset();
		// avcC header: version 1, profile 100, level 13 until the SPS is copied, 4-byte NAL lengths
		codecSpecificData = new byte[Math.max(1024, 7 + config0.length + config1.length)];
		codecSpecificData[0] = 1;
		codecSpecificData[1] = 0x64;
		codecSpecificData[2] = 0;
		codecSpecificData[3] = 13;
		codecSpecificData[4] = (byte) 0xff;
		int off = 6;
		int start = 0;
		int cnt = 0;
		int pos = 0;
		int len = config0.length;
		// Splits csd-0 at 00 00 00 01 start codes. start stays 0 until the first start code, so
		// any bytes before it are dropped. Once fewer than 4 bytes remain, pos jumps to the end so
		// the last unit runs to the buffer's end. Example: 12 bytes with one start code at 0 write
		// length 8 at offset 6 and then the 8 bytes, leaving off at 16 and cnt at 1.
		do {
			if (pos >= len - 4 || (config0[pos] == 0 && config0[pos + 1] == 0 && config0[pos + 2] == 0
					&& config0[pos + 3] == 1)) {
				if (pos >= len - 4) {
					pos = len;
				}
				if (start > 0) {
					int l = pos - start;
					codecSpecificData[off++] = (byte) (l >> 8);
					codecSpecificData[off++] = (byte) (l & 0xff);
					System.arraycopy(config0, start, codecSpecificData, off, l);
					off += l;
					cnt++;
				}

				pos += 4;
				start = pos;
			} else {
				pos++;
			}
		} while (pos < len);
		MediaLog.logInfo("avtr", "csd0 contains " + cnt + " params");

		codecSpecificData[5] = (byte) (0xE0 | cnt);
		// Profile, compatibility and level are taken from the first unit, after its 2-byte length
		// and NAL header byte.
		if (cnt > 0 && (((codecSpecificData[6] & 0xff) << 8) | (codecSpecificData[7] & 0xff)) >= 4) {
			// A length of at least 4 keeps bytes 9 to 11 inside the first unit.
			System.arraycopy(codecSpecificData, 9, codecSpecificData, 1, 3);
		}
		cnt = 0;
		// The count byte is written as 0 here and patched once the csd-1 units are copied.
		int ppsCountPos = off;
		codecSpecificData[off++] = (byte) cnt;
		pos = start = 0;
		len = config1.length;
		do {
			if (pos >= len - 4 || (config1[pos] == 0 && config1[pos + 1] == 0 && config1[pos + 2] == 0
					&& config1[pos + 3] == 1)) {
				if (pos >= len - 4) {
					pos = len;
				}
				if (start > 0) {
					int l = pos - start;
					codecSpecificData[off++] = (byte) (l >> 8);
					codecSpecificData[off++] = (byte) (l & 0xff);
					System.arraycopy(config1, start, codecSpecificData, off, l);
					off += l;
					cnt++;
				}
				pos += 4;
				start = pos;
			} else {
				pos++;
			}
		} while (pos < len);
		codecSpecificData[ppsCountPos] = (byte) cnt;
		codecSpecificSize = off;
	}
}
