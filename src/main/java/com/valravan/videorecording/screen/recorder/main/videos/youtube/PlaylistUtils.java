/*
 * Keeps lists of video feed items in a static in-memory map, keyed by the millisecond time at
 * which store was called, so a list can be handed around by its long key and later fetched,
 * removed or cleared.
 */
package com.valravan.videorecording.screen.recorder.main.videos.youtube;

import android.util.LongSparseArray;

import com.valravan.videorecording.screen.recorder.main.videos.feed.VideoFeedItem;

import java.util.ArrayList;

public class PlaylistUtils {
    private static LongSparseArray<ArrayList<VideoFeedItem>> entries = new LongSparseArray<>();

    public static ArrayList<VideoFeedItem> getList(long key) {
        return entries.get(key);
    }

    public static long store(ArrayList<VideoFeedItem> videoInfo)
    {
        long key = System.currentTimeMillis();
        entries.put(key, videoInfo);
        return key;
    }

    public static void remove(long key)
    {
        entries.remove(key);
    }

    public static void clear()
    {
        entries.clear();
    }
}
