/*
 * Turns a stored Facebook privacy code into the label shown to the user. Three codes have their
 * own string resource, and every other value falls back to the public label.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model;

import android.content.Context;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

public final class PrivacyText {
    public static String privacyLabel(Context context, String privacy) {
        String label;
        if ("ALL_FRIENDS".equals(privacy)) {
            label = context.getString(R.string.durec_facebook_status_friends);
        } else if ("FRIENDS_OF_FRIENDS".equals(privacy)) {
            label = context.getString(R.string.durec_facebook_status_friends_of_friends);
        } else if ("SELF".equals(privacy)) {
            label = context.getString(R.string.durec_facebook_status_me);
        } else {
            label = context.getString(R.string.durec_common_public);
        }
        return label;
    }
}
