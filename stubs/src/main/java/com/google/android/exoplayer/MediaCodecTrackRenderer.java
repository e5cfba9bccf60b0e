/*
 * Stand-in for ExoPlayer 1, which no registry here serves: only the members that the app calls, under the
 * names it calls them. It plays through the framework's MediaPlayer.
 */
package com.google.android.exoplayer;

import android.media.MediaCodec;

/** A renderer that decodes its source's track. */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    /** The codec counters of this renderer. */
    public final CodecCounters a = new CodecCounters();
    final FrameworkSampleSource source;

    MediaCodecTrackRenderer(FrameworkSampleSource source) {
        this.source = source;
    }

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public static final class DecoderInitializationException extends Exception {
        public DecoderInitializationException(String message) {
            super(message);
        }
    }
}
