package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.trim;

import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer.TimeTrimUtils;

/**
 * Keeps music item positions lined up with the video when a trim or remove-middle range changes.
 */
public class TrimHelper {

    public static void applyTrimRange(VideoEditPlayerInfo info, int trimStart, int trimEnd) {
        // adjust music positions based on the new editing range
        if (null != info.music && null != info.music.musics) {
            // When there is no previous trim, an empty TrimInfo stands in as the old range.
            if (info.trim == null) {
                info.trim = new VideoEditPlayerInfo.TrimInfo();
            }

            // origin is the info's live object. Callers must write the new range into it only
            // after this method returns.
            VideoEditPlayerInfo.TrimInfo origin = info.trim;
            VideoEditPlayerInfo.TrimInfo newTrim = new VideoEditPlayerInfo.TrimInfo();
            newTrim.startTime = trimStart;
            newTrim.endTime = trimEnd;
            for (VideoEditPlayerInfo.MusicItem item : info.music.musics) {
                // map each position out of the old range, then into the new one
                item.positionLeft = TimeTrimUtils.mapThroughTrim(newTrim,
                        TimeTrimUtils.reverseTrim(origin, item.positionLeft, info.speed), info.speed);
                item.positionRight = TimeTrimUtils.mapThroughTrim(newTrim,
                        TimeTrimUtils.reverseTrim(origin, item.positionRight, info.speed), info.speed);
            }
        }
    }

    public static void applyRemoveMidRange(VideoEditPlayerInfo info, int removeMidStart, int removeMidEnd) {
        // adjust music positions based on the new editing range
        if (null != info.music && null != info.music.musics) {
            if (info.removeMid == null) {
                info.removeMid = new VideoEditPlayerInfo.RemoveMidInfo();
            }

            // Same order rule as applyTrimRange: origin is read before the caller overwrites
            // removeMid.
            VideoEditPlayerInfo.RemoveMidInfo origin = info.removeMid;
            VideoEditPlayerInfo.RemoveMidInfo newRemoveMid = new VideoEditPlayerInfo.RemoveMidInfo();
            newRemoveMid.startTime = removeMidStart;
            newRemoveMid.endTime = removeMidEnd;
            for (VideoEditPlayerInfo.MusicItem item : info.music.musics) {
                // map each position out of the old range, then into the new one
                item.positionLeft = TimeTrimUtils.mapThroughRemoveMid(newRemoveMid,
                        TimeTrimUtils.reverseRemoveMid(origin, item.positionLeft, info.speed), info.speed);
                item.positionRight = TimeTrimUtils.mapThroughRemoveMid(newRemoveMid,
                        TimeTrimUtils.reverseRemoveMid(origin, item.positionRight, info.speed), info.speed);
            }
        }
    }


    /**
     * Maps a timestamp through the edits of the given info; without info it is returned unchanged.
     */
    public static long adjustTimestamp(VideoEditPlayerInfo editPlayerInfo, long oriTimestamp) {
        if (editPlayerInfo == null) {
            return oriTimestamp;
        }
        return TimeTrimUtils.toEditedTime(editPlayerInfo, oriTimestamp);
    }

    /**
     * Maps a timestamp through the edits of the given info and clamps it to [0, maxTimestamp];
     * without info it is returned unchanged.
     */
    public static long clampTimestamp(VideoEditPlayerInfo editPlayerInfo, long oriTimestamp, long maxTimestamp) {
        long timestamp = oriTimestamp;
        if (editPlayerInfo != null) {
            timestamp = TimeTrimUtils.getEditedDuration(editPlayerInfo, timestamp);
            timestamp = Math.max(timestamp, 0);
            timestamp = Math.min(timestamp, maxTimestamp);
        }
        return timestamp;
    }

}
