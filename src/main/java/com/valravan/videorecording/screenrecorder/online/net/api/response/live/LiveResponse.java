/*
 * Carries one RobotSettingsInfo block whose nested parts are each optional. Its getters turn a
 * missing part into a default value instead of dereferencing null.
 */
package com.valravan.videorecording.screenrecorder.online.net.api.response.live;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.model.CustomReplyItem;
import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class LiveResponse extends ApiResponse {

    public RobotSettingsInfo info;

    public static class RobotSettingsInfo extends Placeholder {

        public boolean active;
        public StatusInfo status;
        public FlagInfo flagInfo;

        public BroadcastInfo timing;
        public ChannelList list;

        public boolean isActive() {
            // Reads the raw field directly, so a missing value is simply false.
            return active;
        }

        public boolean isStatusEnabled() {
            // A null status counts as disabled; flagInfo and timing below follow the same pattern.
            return null != status && status.valid;
        }

        public boolean isFlagEnabled() {
            return null != flagInfo && flagInfo.flag;
        }

        public boolean isTimingEnabled() {
            return null != timing && timing.enabled;
        }

        public long getDuration() {
            // With no timing block the duration falls back to 600000. A present block returns its
            // own duration even when enabled is false or the duration is 0.
            return null != timing ? timing.duration : 600000L;
        }

        public boolean hasItems() {
            // True only when list and its items are non-null and hold at least one element.
            return null != list && null != list.items && !list.items.isEmpty();
        }

        public List<CustomReplyItem> getItems() {
            // Returns null rather than an empty list when hasItems is false, so callers must check
            // for null.
            if (!hasItems()) {
                return null;
            }
            return list.items;
        }
    }

    public static class StatusInfo {
        public boolean valid;
    }

    public static class FlagInfo {
        public boolean flag;
    }

    public static class BroadcastInfo {
        public boolean enabled;
        public long duration;
    }

    public static class ChannelList {
        public List<CustomReplyItem> items;
    }
}
