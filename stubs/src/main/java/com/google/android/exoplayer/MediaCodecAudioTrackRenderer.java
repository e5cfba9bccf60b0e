/*
 * Stand-in for ExoPlayer 1, which no registry here serves: only the members that the app calls, under the
 * names it calls them. It plays through the framework's MediaPlayer.
 */
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioTrack;

/** The audio track's renderer: it takes the volume (message 1) and the playback speed (message 2). */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    public MediaCodecAudioTrackRenderer(FrameworkSampleSource source, MediaCodecSelector selector,
            Object drmSessionManager, boolean playClearSamplesWithoutKeys, Handler handler, EventListener listener,
            AudioCapabilities capabilities, int streamType) {
        // Only the source is kept, so the listener is never called, unlike in ExoPlayer.
        super(source);
    }

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onAudioTrackInitializationError(AudioTrack.InitializationException e);

        void onAudioTrackWriteError(AudioTrack.WriteException e);

        /** The audio track ran dry. */
        void b(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
    }
}
