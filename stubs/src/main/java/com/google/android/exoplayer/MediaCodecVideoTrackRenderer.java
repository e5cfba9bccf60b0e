/*
 * Stand-in for ExoPlayer 1, which no registry here serves: only the members that the app calls, under the
 * names it calls them. It plays through the framework's MediaPlayer.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

/** The video track's renderer: it takes the surface (message 1). */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    public MediaCodecVideoTrackRenderer(Context context, FrameworkSampleSource source, MediaCodecSelector selector,
            int scalingMode, long allowedJoiningTimeMs, Handler handler, EventListener listener,
            int maxDroppedFrameCountToNotify) {
        // Only the source is kept, so the listener never hears of size changes or dropped frames,
        // unlike in ExoPlayer.
        super(source);
    }

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        /** Frames were dropped: how many, and over how long. */
        void a(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);
    }
}
