/*
 * Builds the one-field JSON string used for privacy values. For example, wrap("SELF") gives
 * {"value":"SELF"}, and wrapCurrent does the same with the privacy stored in FacebookPrefs.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model;

import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookPrefs;

public class JsonWrapper {

    public static String wrap(String content) {
        return "{\"value\":\"" + content + "\"}";
    }

    public static String wrapCurrent() {
        return wrap(FacebookPrefs.getInstance().getPrivacy());
    }

}
