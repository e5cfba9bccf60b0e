/*
 * Static helpers that match a timeline position against music clips by their inclusive
 * positionLeft..positionRight range, treating a null clip as matching nothing.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.player;

import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;

import java.util.List;

public class ClipUtils {
    /**
     * Linear scan that returns the first clip in list order whose range holds the position, or
     * null; where clips overlap, the earliest in the list wins.
     */
    public static VideoEditPlayerInfo.MusicItem findClipAt(List<VideoEditPlayerInfo.MusicItem> clips, int position) {
        for (VideoEditPlayerInfo.MusicItem clip : clips) {
            if (containsPosition(clip, position)) {
                return clip;
            }
        }

        return null;
    }

    public static boolean containsPosition(VideoEditPlayerInfo.MusicItem clip, int position) {
        if (clip == null) {
            return false;
        }

        // Both bounds are inclusive: a clip spanning 1000..5000 matches both 1000 and 5000.
        return position >= clip.positionLeft && position <= clip.positionRight;
    }

    /**
     * Only the bounds are compared, so clips with equal ranges but different music count as the
     * same; null on either side gives false.
     */
    public static boolean isSameRange(VideoEditPlayerInfo.MusicItem clip, VideoEditPlayerInfo.MusicItem other) {
        if (clip == null || other == null) {
            return false;
        }

        return clip.positionLeft == other.positionLeft && clip.positionRight == other.positionRight;
    }
}
