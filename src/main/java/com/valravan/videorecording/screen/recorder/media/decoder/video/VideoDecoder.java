/*
 * Picks the first video track of a MediaExtractor and builds a started MediaCodec decoder that
 * renders into the surface given by setSurface. selectTrack and createCodec are the MediaDecoder
 * hooks this class fills in. setSurface must run before createCodec, because configure reads the
 * field at that moment.
 */
package com.valravan.videorecording.screen.recorder.media.decoder.video;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.valravan.videorecording.screen.recorder.media.decoder.MediaDecoder;
import com.valravan.videorecording.screen.recorder.media.util.MediaCodecWrapper;

/**
 * Decoder for the first video track of a source, rendering into the surface set before
 * configure.
 */
public class VideoDecoder extends MediaDecoder {

    /**
     * Null until setSurface is called; createCodec hands it to configure as the output surface.
     */
    private Surface surface;

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    protected MediaFormat selectTrack(MediaExtractor extractor) {
        try {
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; ++i) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Tracks with no MIME key are skipped, and the first video track wins, so any
                // later video tracks are never selected.
                if (mime != null && mime.startsWith("video/")) {
                    log("prepare format:" + format);
                    extractor.selectTrack(i);
                    return format;
                }
            }
        } catch (Exception e) {
            // An exception while reading track formats ends up in the same null result as a source
            // with no video track.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected MediaCodecWrapper createCodec(MediaFormat format) {
        MediaCodecWrapper decoder = null;
        try {
            decoder = MediaCodecWrapper.createDecoder(format.getString(MediaFormat.KEY_MIME));
            // No crypto and flags 0, so the codec is configured as a decoder that writes frames to
            // the surface.
            decoder.configure(format, surface, null, 0);
            decoder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // If configure or start throws, the codec already created is released and null is
            // returned. If createDecoder itself throws, decoder is still null and there is nothing
            // to release.
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
        }
        return decoder;
    }

    @Override
    protected boolean isAudio() {
        return false;
    }
}
