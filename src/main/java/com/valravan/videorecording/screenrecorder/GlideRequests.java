package com.valravan.videorecording.screenrecorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request manager that hands out {@link RecorderRequestBuilder} requests and
 * always applies options as {@link RecorderRequestOptions}.
 */

public class GlideRequests extends RequestManager {

    /**
     * Takes the same four collaborators as the superclass and passes them through unchanged.
     */
    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode,
            Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Every builder is created here with this manager's glide and context, this manager and the
     * requested class. The casts below rely on the superclass reaching this method.
     */
    @Override
    public <ResourceType> RecorderRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new RecorderRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public RecorderRequestBuilder<Bitmap> asBitmap() {
        // The cast succeeds only while super.asBitmap() builds its request through the overridden
        // as(Class) above. Any other builder type throws ClassCastException here.
        return (RecorderRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public RecorderRequestBuilder<GifDrawable> asGif() {
        return (RecorderRequestBuilder<GifDrawable>) super.asGif();
    }

    @Override
    public RecorderRequestBuilder<Drawable> asDrawable() {
        return (RecorderRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public RecorderRequestBuilder<Drawable> load(Object model) {
        return (RecorderRequestBuilder<Drawable>) super.load(model);
    }

    /**
     * Stored options must always be RecorderRequestOptions. Any other options object is applied
     * to a fresh RecorderRequestOptions, and that wrapper is stored in its place.
     */
    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        if (requestOptions instanceof RecorderRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new RecorderRequestOptions().apply(requestOptions));
        }
    }
}
