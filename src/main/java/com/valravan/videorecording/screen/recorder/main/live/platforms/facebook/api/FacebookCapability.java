/*
 * Answers capability queries; isSupported returns false for every key, including null.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api;

public class FacebookCapability {

    public static boolean isSupported(String key) {
        return false;
    }
}
