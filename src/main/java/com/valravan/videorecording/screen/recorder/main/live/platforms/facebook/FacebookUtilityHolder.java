/*
 * Has only a private constructor, so nothing outside can instantiate it.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook;

final class FacebookUtilityHolder {
    private FacebookUtilityHolder() {
    }
}
