/*
 * Specializes the shared decoder for sound. It selects the first track whose MIME type starts with
 * "audio/", then creates, configures and starts a decoder for that type with no output surface,
 * and turns on millisecond rounding for end-time checks.
 */
package com.valravan.videorecording.screen.recorder.media.audio;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.valravan.videorecording.screen.recorder.media.decoder.MediaDecoder;
import com.valravan.videorecording.screen.recorder.media.util.MediaCodecWrapper;

public class AudioDecoder extends MediaDecoder {

    public AudioDecoder() {
        // With rounding on, a sample at 2,000,400 µs compares as 2,000,000 against an end time of
        // 2,000,000, so it is still queued.
        setRoundToMillis(true);
    }

    @Override
    protected MediaFormat selectTrack(MediaExtractor extractor) {
        MediaFormat format = null;
        try {
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; ++i) {
                format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Only the first audio track is taken; if none matches or reading throws, null
                // comes back and prepare returns false.
                if (mime.startsWith("audio/")) {
                    log("prepare format:" + format);
                    extractor.selectTrack(i);
                    return format;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected MediaCodecWrapper createCodec(MediaFormat format) {
        MediaCodecWrapper decoder = null;
        String mime = format.getString(MediaFormat.KEY_MIME);
        try {
            decoder = MediaCodecWrapper.createDecoder(mime);
            decoder.configure(format, null, null, 0);
            decoder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // A codec that was created but failed to configure or start is released, so configure
            // gets null rather than a half-ready codec.
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
        }
        return decoder;
    }

    @Override
    protected boolean isAudio() {
        return true;
    }
}
