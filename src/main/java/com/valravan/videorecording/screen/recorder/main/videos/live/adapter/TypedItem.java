package com.valravan.videorecording.screen.recorder.main.videos.live.adapter;

/**
 * Each item has a type, need to implement this
 * before use {@link LiveFeedAdapter}
 */
public interface TypedItem<D> {

    /**
     * get the type of the item
     * @return type
     */
    int getType();

    /**
     * get the data of the item
     * @return data
     */
    D getData();
}
