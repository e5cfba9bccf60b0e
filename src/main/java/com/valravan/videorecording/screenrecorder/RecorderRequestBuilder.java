package com.valravan.videorecording.screenrecorder;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.c.b.h;
import com.bumptech.glide.c.m;
import com.bumptech.glide.j;
import com.bumptech.glide.k;

/**
 * Request builder whose chained calls return this type and apply {@link RecorderRequestOptions}.
 *
 * @param <TranscodeType> The type of resource this request will attempt to decode.
 */
public class RecorderRequestBuilder<TranscodeType> extends j<TranscodeType> implements Cloneable {

    RecorderRequestBuilder(
            com.bumptech.glide.d_2 glide,
            k requestManager,
            Class<TranscodeType> transcodeClass
    ) {
        super(glide, requestManager, transcodeClass);
    }

    public RecorderRequestBuilder<TranscodeType> strategy(h strategy) {
        // When the current options are already of this type they are updated directly; otherwise
        // they are first copied into a new RecorderRequestOptions so later typed calls work. Every
        // option setter below follows this pattern.
        if (a() instanceof RecorderRequestOptions) {
            b = ((RecorderRequestOptions) a()).strategy(strategy);
        } else {
            b = new RecorderRequestOptions().apply(b).strategy(strategy);
        }

        return this;
    }

    public RecorderRequestBuilder<TranscodeType> placeholder(Drawable placeholderDrawable) {
        if (a() instanceof RecorderRequestOptions) {
            b = ((RecorderRequestOptions) a()).placeholder(placeholderDrawable);
        } else {
            b = new RecorderRequestOptions().apply(b).placeholder(placeholderDrawable);
        }

        return this;
    }

    public RecorderRequestBuilder<TranscodeType> placeholder(int placeholderId) {
        if (a() instanceof RecorderRequestOptions) {
            b = ((RecorderRequestOptions) a()).placeholder(placeholderId);
        } else {
            b = new RecorderRequestOptions().apply(b).placeholder(placeholderId);
        }

        return this;
    }

    public RecorderRequestBuilder<TranscodeType> error(int errorId) {
        if (a() instanceof RecorderRequestOptions) {
            b = ((RecorderRequestOptions) a()).error(errorId);
        } else {
            b = new RecorderRequestOptions().apply(b).error(errorId);
        }

        return this;
    }

    public RecorderRequestBuilder<TranscodeType> cacheable(boolean isCacheable) {
        if (a() instanceof RecorderRequestOptions) {
            b = ((RecorderRequestOptions) a()).cacheable(isCacheable);
        } else {
            b = new RecorderRequestOptions().apply(b).cacheable(isCacheable);
        }

        return this;
    }

    public RecorderRequestBuilder<TranscodeType> size(int width, int height) {
        if (a() instanceof RecorderRequestOptions) {
            b = ((RecorderRequestOptions) a()).size(width, height);
        } else {
            b = new RecorderRequestOptions().apply(b).size(width, height);
        }

        return this;
    }

    public RecorderRequestBuilder<TranscodeType> key(com.bumptech.glide.c.h key) {
        if (a() instanceof RecorderRequestOptions) {
            b = ((RecorderRequestOptions) a()).key(key);
        } else {
            b = new RecorderRequestOptions().apply(b).key(key);
        }

        return this;
    }

    public RecorderRequestBuilder<TranscodeType> format(com.bumptech.glide.c.b_2 format) {
        if (a() instanceof RecorderRequestOptions) {
            b = ((RecorderRequestOptions) a()).format(format);
        } else {
            b = new RecorderRequestOptions().apply(b).format(format);
        }

        return this;
    }

    public RecorderRequestBuilder<TranscodeType> copyE() {
        if (a() instanceof RecorderRequestOptions) {
            b = ((RecorderRequestOptions) a()).copyE();
        } else {
            b = new RecorderRequestOptions().apply(b).copyE();
        }

        return this;
    }

    public RecorderRequestBuilder<TranscodeType> copyH() {
        if (a() instanceof RecorderRequestOptions) {
            b = ((RecorderRequestOptions) a()).copyH();
        } else {
            b = new RecorderRequestOptions().apply(b).copyH();
        }

        return this;
    }

    public RecorderRequestBuilder<TranscodeType> transform(m<Bitmap> transformation) {
        if (a() instanceof RecorderRequestOptions) {
            b = ((RecorderRequestOptions) a()).transform(transformation);
        } else {
            b = new RecorderRequestOptions().apply(b).transform(transformation);
        }

        return this;
    }

    public RecorderRequestBuilder<TranscodeType> copyI() {
        if (a() instanceof RecorderRequestOptions) {
            b = ((RecorderRequestOptions) a()).copyI();
        } else {
            b = new RecorderRequestOptions().apply(b).copyI();
        }

        return this;
    }

    /**
     * These wrappers keep the builder typed as RecorderRequestBuilder through chained calls.
     */
    public RecorderRequestBuilder<TranscodeType> apply(com.bumptech.glide.g.d_2 requestOptions) {
        return (RecorderRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    public RecorderRequestBuilder<TranscodeType> listener(com.bumptech.glide.g.c_2<TranscodeType> requestListener) {
        return (RecorderRequestBuilder<TranscodeType>) super.a(requestListener);
    }

    public RecorderRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (RecorderRequestBuilder<TranscodeType>) super.a(sizeMultiplier);
    }

    public RecorderRequestBuilder<TranscodeType> load(Object model) {
        return (RecorderRequestBuilder<TranscodeType>) super.a(model);
    }

    public RecorderRequestBuilder<TranscodeType> load(String model) {
        return (RecorderRequestBuilder<TranscodeType>) super.a(model);
    }

    public RecorderRequestBuilder<TranscodeType> load(Integer model) {
        return (RecorderRequestBuilder<TranscodeType>) super.a(model);
    }

    public RecorderRequestBuilder<TranscodeType> copy() {
        return (RecorderRequestBuilder<TranscodeType>) super.b();
    }

    /**
     * Base-type overrides forward to the typed methods so both paths share one behavior.
     */
    @Override
    public j a(float sizeMultiplier) {
        return sizeMultiplier(sizeMultiplier);
    }

    @Override
    public j a(com.bumptech.glide.g.c_2 requestListener) {
        return listener(requestListener);
    }

    @Override
    public j a(com.bumptech.glide.g.d_2 requestOptions) {
        return apply(requestOptions);
    }

    @Override
    public j a(Integer model) {
        return load(model);
    }

    @Override
    public j a(Object model) {
        return load(model);
    }

    @Override
    public j a(String model) {
        return load(model);
    }

    @Override
    public j b() {
        return copy();
    }

    /**
     * Cloning goes through copy, so a clone stays a RecorderRequestBuilder.
     */
    @Override
    public Object clone() {
        return copy();
    }

}
