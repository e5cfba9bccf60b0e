package com.valravan.videorecording.ad;

/**
 * Stand-in for the native ad of the ad SDK, which can't be had here. The app only passes it
 * around as a type; an ad never fills, so no instance reaches the app.
 */
public class DuNativeAd {
}
