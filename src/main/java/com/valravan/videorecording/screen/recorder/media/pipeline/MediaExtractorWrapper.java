/*
 * Reads encoded samples of the first audio or video track of a file on a background thread and
 * hands them to a listener. prepare selects the track and allocates three reusable buffers, seekTo
 * may then set a start and end time, and start launches the thread, which fills one free buffer
 * per sample and passes it on. Buffers come back through onBufferReleased, so no more than three
 * samples are outstanding at once. The extractor is released when the thread ends or, if it never
 * ran, by stop.
 */
package com.valravan.videorecording.screen.recorder.media.pipeline;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.valravan.videorecording.screen.recorder.media.util.MediaBuffer;
import com.valravan.videorecording.screen.recorder.media.util.MediaFormatUtils;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;
import com.valravan.videorecording.screen.recorder.media.util.OnBufferReleasedListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MediaExtractorWrapper implements OnBufferReleasedListener, Runnable {

	/**
	 * Pool of free buffers, emptied by the reader thread and refilled by onBufferReleased, always
	 * touched under this object's lock.
	 */
	private final List<MediaBuffer> sampleQueue = new ArrayList<MediaBuffer>(3);
	private boolean working = false, prepared = false;
	private boolean audio;
	private String sourcePath;
    private MediaExtractor extractor;
	private ExtractorListener listener;
	/**
	 * -1 means unset, and a positive seekEndUs cuts extraction off at that time.
	 */
	private long seekStartUs = -1, seekEndUs = -1;
	private int seekMode;

	public interface ExtractorListener {
		void onStarted(MediaExtractorWrapper sl, boolean a);

		void onSampleReady(MediaExtractorWrapper sl, boolean a, MediaBuffer buffer);

		void onEnded(MediaExtractorWrapper sl, boolean a);
	}

	@Override
	public synchronized void onBufferReleased(MediaBuffer buffer, boolean le) {
		// Clearing resets position and limit so the next readSampleData writes from offset 0, and
		// notifyAll wakes the reader if it is waiting for a free buffer.
		buffer.buffer.clear();
		sampleQueue.add(buffer);
		notifyAll();
	}

	private boolean extracting = false;

	public MediaExtractorWrapper(String path, boolean audio) {
		sourcePath = path;
		this.audio = audio;
		extractor = new MediaExtractor();
	}

	public synchronized MediaFormat prepare() {

		if (working) {
			throw new IllegalStateException("MediaExtractorWrapper is working");
		}

		if (extractor == null) {
			throw new IllegalStateException("MediaExtractorWrapper has been released");
		}

        try {
            String prefix = audio ? "audio/" : "video/";
            extractor.setDataSource(sourcePath);
            // Only the first track whose MIME starts with the wanted prefix is used; if none
            // matches or setDataSource throws, null is returned and prepared stays false.
            for (int i = 0, count = extractor.getTrackCount(); i < count; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith(prefix)) {
                    MediaLog.logInfo("mewer", "prepare format:" + format);
                    //buffers
                    sampleQueue.clear();
                    for (int j = 0, l = 3; j < l; j++) {
                        // Each buffer holds the track's KEY_MAX_INPUT_SIZE bytes, or 1024 when the
                        // format lacks that key.
                        sampleQueue.add(new MediaBuffer(this, ByteBuffer.allocateDirect(MediaFormatUtils.getIntOrDefault(format, MediaFormat.KEY_MAX_INPUT_SIZE, 1024)), new MediaCodec.BufferInfo()));
                    }
                    extractor.selectTrack(i);
                    extractor.seekTo(seekStartUs, seekMode);
                    prepared = true;
                    return format;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

	public synchronized long seekTo(long startUs, long endUs, int seekMode) {

		if (!prepared) {
			throw new IllegalStateException("MediaExtractorWrapper has not been prepared");
		}

		if (extractor == null) {
			throw new IllegalStateException("MediaExtractorWrapper has been released");
		}

		// Any other mode value falls back to SEEK_TO_CLOSEST_SYNC.
		if (seekMode != MediaExtractor.SEEK_TO_CLOSEST_SYNC
				&& seekMode != MediaExtractor.SEEK_TO_NEXT_SYNC
				&& seekMode != MediaExtractor.SEEK_TO_PREVIOUS_SYNC) {
			seekMode = MediaExtractor.SEEK_TO_CLOSEST_SYNC;
		}

		seekStartUs = Math.max(startUs, 0);
		seekEndUs = endUs;
		this.seekMode = seekMode;
		extractor.seekTo(startUs, seekMode);
		// For video with SEEK_TO_PREVIOUS_SYNC, up to three more seeks try to land at or before
		// startUs, and the returned time is wherever the last seek left the extractor.
		if (this.seekMode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC && !audio) {
			// if the video sample still lies after the requested time, retry with the other seek modes
			if (extractor.getSampleTime() > startUs) {
				extractor.seekTo(startUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
			}
			if (extractor.getSampleTime() > startUs) {
				extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
			}
			if (extractor.getSampleTime() > startUs) {
				extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			}
		}
		return extractor.getSampleTime();
	}

	public synchronized void start() {

		if (!prepared) {
			throw new IllegalStateException("MediaExtractorWrapper has not been prepared");
		}

		if (extractor == null) {
			throw new IllegalStateException("MediaExtractorWrapper has been released");
		}

		if (working) {
			MediaLog.logWarn("mewer", "MediaExtractorWrapper is working");
			return;
		}

		extracting = true;
		working = true;
		new Thread(this, "ExtractTask").start();

	}

	public synchronized void stop() {
        // While the thread runs, this only clears working and lets run release the extractor at
        // its next check; otherwise nothing else would release it, so it happens here.
        if (!prepared || !extracting) {
            releaseExtractor();
        }
		working = false;
	}

	public void setListener(ExtractorListener l) {
		listener = l;
	}

	@Override
	public void run() {

		MediaBuffer buffer = null;

		if (listener != null) {
			listener.onStarted(this, audio);
		}

		try {
			while (working) {
				synchronized (this) {
					// The timed wait rechecks working every 10 ms, because stop does not notify.
					while (working && sampleQueue.isEmpty()) {
						wait(10);
					}
					if (!sampleQueue.isEmpty()) {
						buffer = sampleQueue.remove(0);
					} else {
						buffer = null;
					}
					if (buffer == null || !working) {
					    break;
					}
					int size = extractor.readSampleData(buffer.buffer, 0);
					long pts = extractor.getSampleTime();
					// Example: with seekEndUs at 5000000, a sample at 5000000 is treated as end of
					// stream, just like a read that returns -1 when the track runs out.
					if (seekEndUs > 0 && pts >= seekEndUs) {
						size = 0;
					}
					if (size > 0) {
						buffer.timestampUs = pts;

						int flag = ((extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;

						buffer.bufferInfo.set(0, size, pts, flag);

						extractor.advance();
					} else {
						MediaLog.logInfo("mewer", (audio ? "audio" : "video") + " saw eos.");
						break;
					}
				}
				// The listener is called outside the lock, so onBufferReleased from other threads
				// is not blocked while the consumer handles the sample.
				ExtractorListener current = listener;
				if (current != null) {
					current.onSampleReady(this, audio, buffer);
				}
			}
		} catch (InterruptedException e) {
			// ignore
		}
		releaseExtractor();
		if (listener != null) {
			listener.onEnded(this, audio);
		}

	}

	private synchronized void releaseExtractor() {
		working = false;
		if (extractor != null) {
			extractor.release();
			extractor = null;
		}
	}
}
