/*
 * Static feed event hooks keyed by video id: show, click and share each forward a name and type
 * pair to the private report method, with share reusing the name "click" and the type
 * "shareClick".
 */
package com.valravan.videorecording.screen.recorder.main.videos.feed;

public class FeedReporter {

    public static void reportShow(final int videoId) {
        report(videoId, "show", "videoShow");
    }

    public static void reportClick(final int videoId) {
        report(videoId, "click", "videoClick");
    }

    public static void reportShare(final int videoId) {
        report(videoId, "click", "shareClick");
    }

    public static void reportDuration(final int videoId, final long duration) {
    }

    private static void report(final int videoId, final String name, final String type) {
    }
}
