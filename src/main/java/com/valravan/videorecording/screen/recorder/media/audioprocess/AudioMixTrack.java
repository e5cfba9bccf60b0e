/*
 * Plain holder for one background track to be mixed: its file path, the microsecond ranges it
 * covers in the source file and in the video, a volume multiplier that defaults to 1 and a loop
 * flag, with toString for logging.
 */
package com.valravan.videorecording.screen.recorder.media.audioprocess;

import android.util.Pair;

public class AudioMixTrack {
    public String name;
    public String path;
    public Pair<Long, Long> rangeInMusic;
    public Pair<Long, Long> rangeInVideo;
    public float volume = 1.0f;
    public boolean loop;

    @Override
    public String toString() {
        return "name:" + name
                + "\nrangeUsInMusic:" + rangeInMusic.first + " " + rangeInMusic.second
                + "\nrangeUsInVideo:" + rangeInVideo.first + " " + rangeInVideo.second
                + "\nloop:" + loop;
    }
}
