package com.valravan.videorecording.screenrecorder;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.d.h;
import com.bumptech.glide.d.m;
import com.bumptech.glide.j;
import com.bumptech.glide.k;

/**
 * Request manager that hands out {@link RecorderRequestBuilder} requests and
 * always applies options as {@link RecorderRequestOptions}.
 */

public class GlideRequests extends k {

    /**
     * Takes the same three collaborators as the superclass and passes them through unchanged.
     */
    public GlideRequests(com.bumptech.glide.d_2 glide, h connectivityMonitor, m requestTracker) {
        super(glide, connectivityMonitor, requestTracker);
    }

    /**
     * These unnamed overrides forward to the typed methods below, so both call paths return the
     * same builder type.
     */
    @Override
    public j a(Class resourceClass) {
        return as(resourceClass);
    }

    @Override
    public j a(Object model) {
        return load(model);
    }

    @Override
    public j f() {
        return asBitmap();
    }

    @Override
    public j g() {
        return asGif();
    }

    @Override
    public j h() {
        return asDrawable();
    }

    /**
     * Every builder is created here with this manager's field a, this manager and the requested
     * class. The casts below rely on the superclass reaching this method.
     */
    public <ResourceType> RecorderRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new RecorderRequestBuilder<>(a, this, resourceClass);
    }

    public RecorderRequestBuilder<Bitmap> asBitmap() {
        // The cast succeeds only while super.f() builds its request through the overridden
        // a(Class) above. Any other builder type throws ClassCastException here.
        return (RecorderRequestBuilder) super.f();
    }

    public RecorderRequestBuilder<com.bumptech.glide.c.d.e.c_2> asGif() {
        return (RecorderRequestBuilder) super.g();
    }

    public RecorderRequestBuilder<Drawable> asDrawable() {
        return (RecorderRequestBuilder) super.h();
    }

    public RecorderRequestBuilder<Drawable> load(Object model) {
        return (RecorderRequestBuilder) super.a(model);
    }

    /**
     * Stored options must always be RecorderRequestOptions. Any other options object is passed to
     * b() on a fresh RecorderRequestOptions, and that wrapper is applied in its place.
     */
    @Override
    protected void a(com.bumptech.glide.g.d_2 requestOptions) {
        if (requestOptions instanceof RecorderRequestOptions) {
            super.a(requestOptions);
        } else {
            super.a(new RecorderRequestOptions().b(requestOptions));
        }
    }
}
