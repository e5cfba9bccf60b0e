/*
 * Stand-in for ExoPlayer 1, which no registry here serves: only the members that the app calls, under the
 * names it calls them. It plays through the framework's MediaPlayer.
 */
package com.google.android.exoplayer.dash;

import com.google.android.exoplayer.TimeRange;

/** Only its listener. */
public final class DashChunkSource {
    private DashChunkSource() {
    }

    public interface EventListener {
        void onAvailableRangeChanged(int sourceId, TimeRange availableRange);
    }
}
