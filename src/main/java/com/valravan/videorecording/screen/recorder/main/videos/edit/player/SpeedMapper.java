/*
 * Holds a list of speed items and answers the playback speed at a timestamp by delegating to
 * TimeTrimUtils.speedAt. The list is kept by reference, so later changes to it are seen by later
 * lookups.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.player;

import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer.TimeTrimUtils;

import java.util.List;

public class SpeedMapper {
    private List<VideoEditPlayerInfo.SpeedItem> speedPoints;

    public void setSpeedPoints(List<VideoEditPlayerInfo.SpeedItem> points) {
        speedPoints = points;
    }

    public float getSpeedAt(long timestamp) {
        return TimeTrimUtils.speedAt(timestamp, speedPoints);
    }
}
