package com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer;

import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.media.util.RangeUtils;

import java.util.List;

/**
 * Converts between original video time and edited time, taking trim, remove-mid and speed segments
 * into account; trim takes precedence over remove-mid when both are set.
 */
public class TimeTrimUtils {

    private static void validateTrimInfo(VideoEditPlayerInfo.TrimInfo trimInfo) {
        if (trimInfo == null) throw new NullPointerException("TrimInfo can not be null.");
        if (trimInfo.startTime > trimInfo.endTime) throw new IllegalArgumentException("TrimInfo has error value");
    }

    private static void validateRemoveMidInfo(VideoEditPlayerInfo.RemoveMidInfo removeMidInfo) {
        if (removeMidInfo == null) throw new NullPointerException("RemoveMidInfo can not be null.");
        if (removeMidInfo.startTime > removeMidInfo.endTime) throw new IllegalArgumentException("RemoveMidInfo has error value");
    }

    /**
     * Get edited video duration
     *
     * @param info        edit info
     * @param videoLength video length
     */
    public static long getEditedDuration(VideoEditPlayerInfo info, long videoLength) {
        if (info == null) {
            return videoLength;
        }

        // Trim maps the full video length, which counts from trim start to video end, not to trim
        // end.
        return info.trim != null ? mapThroughTrim(info.trim, videoLength, info.speed)
                : info.removeMid != null ? mapThroughRemoveMid(info.removeMid, videoLength, info.speed)
                : getPlayedDuration(videoLength, info.speed);
    }

    /**
     * Get  video duration
     *
     * @param videoLength video duration
     */
    public static long getPlayedDuration(long videoLength, VideoEditPlayerInfo.SpeedInfo speedInfo) {
        return rangeDuration(0, videoLength, speedInfo);
    }

    /**
     * Map original time to time after trimmed
     *
     * @param originalTime  original time
     */
    public static long mapThroughTrim(VideoEditPlayerInfo.TrimInfo trimInfo, long originalTime, VideoEditPlayerInfo.SpeedInfo speedInfo) {
        validateTrimInfo(trimInfo);

        return rangeDuration(trimInfo.startTime, originalTime, speedInfo);
    }

    /**
     * Map original time to time after mid sectioned
     *
     * @param originalTime  original time
     */
    public static long mapThroughRemoveMid(VideoEditPlayerInfo.RemoveMidInfo removeMidInfo, long originalTime, VideoEditPlayerInfo.SpeedInfo speedInfo) {
        validateRemoveMidInfo(removeMidInfo);
        // Times up to the removed range's start map straight through with speed only.
        if (originalTime <= removeMidInfo.startTime) {
            // not influenced
            return rangeDuration(0, originalTime, speedInfo);
        }

        if (originalTime >= removeMidInfo.endTime) {
            return rangeDuration(0, removeMidInfo.startTime, speedInfo) + rangeDuration(removeMidInfo.endTime, originalTime, speedInfo);
        } else {
            // Times inside the removed range all map to the cut point, the edited time where the
            // range began.
            return rangeDuration(0, removeMidInfo.startTime, speedInfo);
        }
    }

    /**
     * Reverse edited time to original time with trim info
     * @param trimInfo     trim info
     * @param editedTime   edited time
     * @param speedInfo    edit playback info
     */
    public static long reverseTrim(VideoEditPlayerInfo.TrimInfo trimInfo, long editedTime, VideoEditPlayerInfo.SpeedInfo speedInfo) {
        validateTrimInfo(trimInfo);

        return addRange(editedTime, trimInfo.startTime, speedInfo);
    }

    /**
     * Reverse edited time to original time with removed mid info
     * @param removeMidInfo     remove mid info
     * @param editedTime   edited time
     * @param speedInfo    edit playback info
     */
    public static long reverseRemoveMid(VideoEditPlayerInfo.RemoveMidInfo removeMidInfo, long editedTime, VideoEditPlayerInfo.SpeedInfo speedInfo) {
        validateRemoveMidInfo(removeMidInfo);

        // edited time has not influenced by remove mid
        long influencedTime = rangeDuration(0, removeMidInfo.startTime, speedInfo);
        if (editedTime < influencedTime) {
            // not influenced
            return addRange(editedTime, 0, speedInfo);
        }

        // The remainder is measured from the end of the removed range, skipping the cut section.
        return addRange(editedTime - influencedTime, removeMidInfo.endTime, speedInfo);
    }

    /**
     * Reverse edited to original.
     */
    public static long toOriginalTime(VideoEditPlayerInfo info, long editedTime) {
        if (info == null) {
            return editedTime;
        }

        return info.trim != null ? reverseTrim(info.trim, editedTime, info.speed)
                : info.removeMid != null ? reverseRemoveMid(info.removeMid, editedTime, info.speed)
                : toOriginalTimeNoTrim(editedTime, info.speed);
    }

    /**
     * reverse when no trim.
     */
    public static long toOriginalTimeNoTrim(long editedTime, VideoEditPlayerInfo.SpeedInfo speedInfo) {
        return addRange(editedTime, 0, speedInfo);
    }

    public static long mapThroughEdits(VideoEditPlayerInfo.TrimInfo trimInfo,
                                       VideoEditPlayerInfo.RemoveMidInfo removeMidInfo,
                                       VideoEditPlayerInfo.SpeedInfo speedInfo,
                                       long originalTime) {
        // With a trim set this returns the whole trimmed length and ignores originalTime.
        return trimInfo != null ? trimmedLength(trimInfo, speedInfo)
                : removeMidInfo != null ? toEditedTimeRemoveMid(removeMidInfo, originalTime, speedInfo)
                : toEditedTimeNoTrim(originalTime, speedInfo);
    }

    public static long trimmedLength(VideoEditPlayerInfo.TrimInfo trimInfo, VideoEditPlayerInfo.SpeedInfo speedInfo) {
        validateTrimInfo(trimInfo);

        return rangeDuration(trimInfo.startTime, trimInfo.endTime, speedInfo);
    }

    public static long toEditedTime(VideoEditPlayerInfo info, long originalTime) {
        if (info == null) {
            return originalTime;
        }

        return mapThroughEdits(info.trim, info.removeMid, info.speed, originalTime);
    }

    public static long toEditedTimeRemoveMid(VideoEditPlayerInfo.RemoveMidInfo removeMidInfo, long originalTime, VideoEditPlayerInfo.SpeedInfo speedInfo) {
        validateRemoveMidInfo(removeMidInfo);

        // Times up to the removed range's start map with speed only; times inside the range give
        // the cut-point time.
        if (originalTime <= removeMidInfo.startTime) {
            return rangeDuration(0, originalTime, speedInfo);
        }
        return rangeDuration(0, removeMidInfo.startTime, speedInfo)
                + rangeDuration(removeMidInfo.endTime, originalTime, speedInfo);
    }

    /**
     * map when no trim.
     */
    public static long toEditedTimeNoTrim(long originalTime, VideoEditPlayerInfo.SpeedInfo speedInfo) {
        return rangeDuration(0, originalTime, speedInfo);
    }

    /**
     * Get speed at specify time.
     * @param time     specified time
     * @param speeds   speed configs
     *
     * @hide
     */
    public static float speedAt(long time, List<VideoEditPlayerInfo.SpeedItem> speeds) {
        // Speed 1.0 is returned when no segment covers the time or the list is null.
        if (speeds == null) return 1.0f;
        for (VideoEditPlayerInfo.SpeedItem item : speeds) {
            if (RangeUtils.isBetween(time, item.startTime, item.endTime)) {
                return item.speed;
            }
        }

        return 1.0f;
    }

    /**
     * Affected by speed config, get a range's duration.
     */
    public static long rangeDuration(long startTime, long endTime, VideoEditPlayerInfo.SpeedInfo info) {
        // An empty or reversed range has zero duration.
        if (startTime >= endTime) return 0;
        if (info == null) return endTime - startTime;

        return segmentedDuration(startTime, endTime, info.speeds);
    }

    /**
     * @hide
     */
    public static long segmentedDuration(long startTime, final long endTime, List<VideoEditPlayerInfo.SpeedItem> speeds) {
        if (startTime >= endTime) return 0;
        // Speed items are walked in list order, so they must be sorted by startTime and not
        // overlap for the sum to be right.
        if (speeds == null || speeds.isEmpty()) return endTime - startTime;

        long duration = 0;
        for (VideoEditPlayerInfo.SpeedItem item : speeds) {
            // The segment is clipped to the requested end so time past the range is never counted.
            long itemEndTime = Math.min(item.endTime, endTime);
            if (RangeUtils.isBetween(startTime, item.startTime, item.endTime)) {
                // inside
                duration += (long) ((itemEndTime - startTime) / item.speed);
                startTime = itemEndTime;
            } else if (item.startTime >= startTime && item.startTime < endTime) {
                // out left, calc pre-part
                duration += (item.startTime - startTime);
                // inside, calc end-part
                duration += (long) ((itemEndTime - item.startTime) / item.speed);
                startTime = itemEndTime;
            } else if (item.startTime >= endTime) {
                // out right,, calc left
                duration += (endTime - startTime);
                startTime = itemEndTime;
            }
            // Once a segment reaches the range end, later items cannot contribute.
            if (itemEndTime >= endTime) {
                // has calc to end point.
                break;
            }
        }

        // Any tail past the last segment plays at normal speed.
        if (startTime < endTime) {
            // end-part do not have speed item.
            duration += (endTime - startTime);
        }

        return duration;
    }

    public static long snapToHundred(long lastValue, long exactValue) {
        return snapToStep(lastValue, exactValue, 100);
    }

    /**
     * Returns the exact value when the last value equals it rounded down to the step.
     */
    public static long snapToStep(long lastValue, long exactValue, int step) {
        // Integer division rounds down to the step; e.g. exact 1234 with step 100 gives 1200.
        long roundedValue = exactValue / step * step;
        // If lastValue is the rounded form, the exact value replaces it; any other lastValue is
        // kept.
        return lastValue == roundedValue ? exactValue : lastValue;
    }

    /**
     * Add a range that contains speed config
     * @param editedTime   edited time
     * @param trimOffset   trim start time
     * @param speeds       speed config
     *
     * @hide
     */
    public static long addSegmented(long editedTime, long trimOffset, List<VideoEditPlayerInfo.SpeedItem> speeds) {
        // Used as-is when there are no speed segments, since edited and original time then advance
        // at the same rate.
        long originalTime = trimOffset + editedTime;
        if (speeds == null || speeds.isEmpty()) return originalTime;

        long passedEditedTime = 0;
        long lastEditedTime = 0;
        long from = trimOffset;
        for (VideoEditPlayerInfo.SpeedItem item : speeds) {
            long itemEndTime = item.endTime;
            // Inverse of segmentedDuration: edited time consumed in a segment is multiplied back
            // by its speed to get original time.
            if (RangeUtils.isBetween(from, item.startTime, item.endTime)) {
                // between
                passedEditedTime += (long) ((itemEndTime - from) / item.speed);

                // check over.
                if (passedEditedTime >= editedTime) {
                    // calc in the current item.
                    originalTime = (long) (from + (editedTime - lastEditedTime) * item.speed);
                    break;
                }

                lastEditedTime = passedEditedTime;
                from = itemEndTime;
            } else if (item.startTime < from) {
                // out left, go far.
                lastEditedTime = passedEditedTime;
            } else /* if (item.startTime >= from) */ {
                // out right
                passedEditedTime += (item.startTime - from);
                if (passedEditedTime >= editedTime) {
                    // calc in current.
                    originalTime = editedTime - lastEditedTime + from;
                    break;
                }

                lastEditedTime = (long) ((itemEndTime - item.startTime) / item.speed) + passedEditedTime;

                if (lastEditedTime >= editedTime) {
                    // calc in current.
                    originalTime = (long) (item.startTime - from + from + (editedTime - passedEditedTime) * item.speed);
                    passedEditedTime = lastEditedTime;
                    break;
                }

                from = itemEndTime;
            }
            passedEditedTime = lastEditedTime;
        }

        if (passedEditedTime < editedTime) {
            // Edited time beyond all segments is added one to one after the last segment end.
            originalTime = from + (editedTime - passedEditedTime);
        }

        return originalTime;
    }

    /**
     * Add a range that maybe contains speed config
     * @param editedTime   specified time
     * @param trimOffset   trim start time
     * @param info         speed config
     */
    public static long addRange(long editedTime, long trimOffset, VideoEditPlayerInfo.SpeedInfo info) {
        // Without speed info the mapping is a plain offset.
        if (info == null) {
            return trimOffset + editedTime;
        }

        return addSegmented(editedTime, trimOffset, info.speeds);
    }
}
