/*
 * Declares an empty public class with no members, used only as a type.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api;

public class FacebookEmptyMarker {
}
