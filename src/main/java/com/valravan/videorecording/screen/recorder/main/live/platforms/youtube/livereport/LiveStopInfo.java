/*
 * Fields of the stop report that LiveReporter fills and serializes; platform defaults to 1 and the
 * numbers to 0.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.livereport;

public class LiveStopInfo {
    public int platform;
    public String locale;
    public String videoId;
    public long viewCount;
    public long subscribeCount;
    public boolean subscribeHide;
    public int liveWatcher;

    public LiveStopInfo(){
        platform = 1;
    }
}
