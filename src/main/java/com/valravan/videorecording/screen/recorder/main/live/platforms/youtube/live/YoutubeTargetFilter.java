/*
 * Checks a target value for the exact strings "all" or "others"; null or empty input gives false,
 * and matching is case-sensitive.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.live;

import android.text.TextUtils;

public class YoutubeTargetFilter {
    public YoutubeTargetFilter() {
    }

    public static boolean isAllTarget(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        return TextUtils.equals(value, "all");
    }

    public static boolean isOthersTarget(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        return TextUtils.equals(value, "others");
    }

}
