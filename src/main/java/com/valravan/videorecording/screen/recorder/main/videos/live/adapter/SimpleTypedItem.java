/*
 * Immutable pairing of a view type and its data, the plain TypedItem to put in a LiveFeedAdapter
 * list; its type must match a registered delegate such as 1 or 3.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.adapter;

public class SimpleTypedItem<D> implements TypedItem<D> {

    private final D data;
    private final int type;

    public SimpleTypedItem(int type, D data) {
        this.data = data;
        this.type = type;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public D getData() {
        return data;
    }
}
