/*
 * Maps a privacy status to its localized label: exact private and unlisted get their own strings,
 * and anything else, null and public included, gets the public label.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.util;

import android.content.Context;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

public final class YoutubeStatusText {
    public YoutubeStatusText() {
    }

    public static String getStatusText(Context context, String str) {
        if ("private".equals(str)) {
            return context.getString(R.string.durec_common_private);
        } else if ("unlisted".equals(str)) {
            return context.getString(R.string.durec_common_unlisted);
        } else {
            return context.getString(R.string.durec_common_public);
        }
    }
}
