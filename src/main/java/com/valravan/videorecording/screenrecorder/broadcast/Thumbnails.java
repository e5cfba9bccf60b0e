/*
 * Groups up to four thumbnail sizes, each a width, height and URL kept as strings, and renders
 * them as labelled multi-line debug text.
 */
package com.valravan.videorecording.screenrecorder.broadcast;

import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

public class Thumbnails extends ApiResponse.Placeholder {

    public Thumbnail defaultThumbnail;
    public Thumbnail mediumThumbnail;
    public Thumbnail highThumbnail;
    public Thumbnail standardThumbnail;

    /**
     * Writes the four labels in fixed order: default, medium, high, standard. A null size still
     * gets its label, with nothing after it. Each present size adds its own four-line block after
     * its label.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("[Thumbnails]");
        builder.append("\n");
        builder.append("default : ");
        if (defaultThumbnail != null) {
            builder.append(defaultThumbnail.toString());
        }
        builder.append("\n");
        builder.append("medium : ");
        if (mediumThumbnail != null) {
            builder.append(mediumThumbnail.toString());
        }
        builder.append("\n");
        builder.append("high : ");
        if (highThumbnail != null) {
            builder.append(highThumbnail.toString());
        }
        builder.append('\n');
        builder.append("standard : ");
        if (standardThumbnail != null) {
            builder.append(standardThumbnail.toString());
        }
        return builder.toString();
    }

    public static class Thumbnail {
        /**
         * Width and height are strings, so comparing sizes needs parsing first.
         */
        public String width;
        public String height;
        public String url;

        /**
         * Each entry's text opens with the same [Thumbnails] header as the outer group.
         */
        @Override
        public String toString() {
            return "[Thumbnails]\n" +
                    "width : " + width + "\n" +
                    "height : " + height + "\n" +
                    "url : " + url;
        }
    }

}
