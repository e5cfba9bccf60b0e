/*
 * Stand-in for ExoPlayer 1, which no registry here serves: only the members that the app calls, under the
 * names it calls them. It plays through the framework's MediaPlayer.
 */
package com.google.android.exoplayer.upstream;

import android.os.Handler;

/** No network streams here, so there is never an estimate. */
public final class DefaultBandwidthMeter implements BandwidthMeter {
    /**
     * Ignored; ExoPlayer's meter reports samples to the listener.
     */
    public DefaultBandwidthMeter(Handler handler, EventListener listener) {
    }

    @Override
    public long getBitrateEstimate() {
        return NO_ESTIMATE;
    }
}
