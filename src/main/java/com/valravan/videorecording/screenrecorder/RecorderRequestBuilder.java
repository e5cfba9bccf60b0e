/*
 * Subclass of Glide's RequestBuilder that redeclares common option, load and clone methods with
 * this type as the return type. Each method delegates to the base implementation unchanged, so the
 * loading behaviour is Glide's own and only the static type of the chain differs.
 */
package com.valravan.videorecording.screenrecorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * Request builder whose chained calls return this type.
 *
 * @param <TranscodeType> The type of resource this request will attempt to decode.
 */
public class RecorderRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private, so only classes in this package can create builders; the transcode class
     * fixes what the request delivers, such as Drawable or Bitmap.
     */
    RecorderRequestBuilder(
            Glide glide,
            RequestManager requestManager,
            Class<TranscodeType> transcodeClass,
            Context context
    ) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Each option setter calls the base method and casts, so chained calls keep the builder typed
     * as RecorderRequestBuilder.
     */
    @Override
    public RecorderRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        return (RecorderRequestBuilder<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    @Override
    public RecorderRequestBuilder<TranscodeType> placeholder(Drawable placeholderDrawable) {
        // The placeholder is shown while the load is in progress.
        return (RecorderRequestBuilder<TranscodeType>) super.placeholder(placeholderDrawable);
    }

    @Override
    public RecorderRequestBuilder<TranscodeType> placeholder(int placeholderId) {
        return (RecorderRequestBuilder<TranscodeType>) super.placeholder(placeholderId);
    }

    @Override
    public RecorderRequestBuilder<TranscodeType> error(int errorId) {
        // Shown when the load fails, given as a resource id.
        return (RecorderRequestBuilder<TranscodeType>) super.error(errorId);
    }

    @Override
    public RecorderRequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
        // Passing true bypasses the memory cache for this load only; the disk cache is governed by
        // diskCacheStrategy.
        return (RecorderRequestBuilder<TranscodeType>) super.skipMemoryCache(skip);
    }

    @Override
    public RecorderRequestBuilder<TranscodeType> override(int width, int height) {
        // Decodes at this size in pixels instead of the target view's size, e.g. 200 by 200 for a
        // thumbnail cell.
        return (RecorderRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @Override
    public RecorderRequestBuilder<TranscodeType> signature(Key key) {
        // The key is mixed into the cache key, so changing it makes an earlier cached result miss.
        return (RecorderRequestBuilder<TranscodeType>) super.signature(key);
    }

    @Override
    public RecorderRequestBuilder<TranscodeType> format(DecodeFormat format) {
        return (RecorderRequestBuilder<TranscodeType>) super.format(format);
    }

    @Override
    public RecorderRequestBuilder<TranscodeType> centerCrop() {
        return (RecorderRequestBuilder<TranscodeType>) super.centerCrop();
    }

    @Override
    public RecorderRequestBuilder<TranscodeType> circleCrop() {
        // Crops the image to a circle centred in it, with transparent corners.
        return (RecorderRequestBuilder<TranscodeType>) super.circleCrop();
    }

    @Override
    public RecorderRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
        return (RecorderRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    @Override
    public RecorderRequestBuilder<TranscodeType> dontAnimate() {
        // Disables the fade or other transition when the resource is shown.
        return (RecorderRequestBuilder<TranscodeType>) super.dontAnimate();
    }

    @Override
    public RecorderRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> requestOptions) {
        return (RecorderRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    @Override
    public RecorderRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
        return (RecorderRequestBuilder<TranscodeType>) super.listener(requestListener);
    }

    @Override
    public RecorderRequestBuilder<TranscodeType> thumbnail(float sizeMultiplier) {
        // Loads the same model at a scaled size alongside the full request and shows it first,
        // e.g. 0.25 gives a quarter-width, quarter-height preview.
        return (RecorderRequestBuilder<TranscodeType>) super.thumbnail(sizeMultiplier);
    }

    @Override
    public RecorderRequestBuilder<TranscodeType> load(Object model) {
        // The load overloads pick Glide's model handling by type: a String is treated as a URL,
        // path or URI, and an Integer as a resource id.
        return (RecorderRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public RecorderRequestBuilder<TranscodeType> load(String model) {
        return (RecorderRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public RecorderRequestBuilder<TranscodeType> load(Integer model) {
        return (RecorderRequestBuilder<TranscodeType>) super.load(model);
    }

    /**
     * Cloning goes through the base clone, so a clone stays a RecorderRequestBuilder.
     */
    @Override
    public RecorderRequestBuilder<TranscodeType> clone() {
        return (RecorderRequestBuilder<TranscodeType>) super.clone();
    }

}
