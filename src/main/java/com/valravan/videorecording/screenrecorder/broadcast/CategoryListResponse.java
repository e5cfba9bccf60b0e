/*
 * Mirrors a list response of category items. Each item joins a snippet of descriptive text and
 * shared Thumbnails with optional channel and statistics blocks. All fields are public and filled
 * from outside.
 */
package com.valravan.videorecording.screenrecorder.broadcast;

import java.util.List;

public final class CategoryListResponse {

    public List<CategoryItem> items;

    public static final class CategoryItem {
        public CategorySnippet snippet;
        public String id;
        public CategoryChannel channel;
        public CategoryStatistics statistics;

        /**
         * Counts here and in CategoryChannel arrive as text rather than numbers, so any arithmetic
         * needs parsing first.
         */
        public static final class CategoryStatistics {
            public String viewCount;
        }

        public static final class CategoryChannel {
            public String concurrentViewers;
        }

        public static final class CategorySnippet {
            public String title;
            public String[] tags;
            public String categoryId;
            public String description;
            public String channelId;
            public Thumbnails thumbnails;
            /** "live" while the video is on air, "upcoming" before and "none" after. */
            public String liveBroadcastContent;
        }
    }
}
