/*
 * Options holder whose setters redeclare Glide's RequestOptions methods with this class as the
 * return type, each delegating to the base unchanged. All methods are final in a final class, so
 * the typing cannot be altered further.
 */
package com.valravan.videorecording.screenrecorder;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options whose chained calls return this type instead of the base options type.
 */
public final class RecorderRequestOptions extends RequestOptions implements Cloneable {

    /**
     * Each method overrides the base method and casts, so chained calls stay typed as
     * RecorderRequestOptions whether called through this type or its base.
     */
    @Override
    public final RecorderRequestOptions sizeMultiplier(float sizeMultiplier) {
        // Scales the target size on each side, e.g. 0.5 on a 400 by 300 view decodes at 200 by
        // 150.
        return (RecorderRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public final RecorderRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        // Chooses which forms of the resource are written to and read from the disk cache: the
        // source data, the transformed result, both or neither.
        return (RecorderRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public final RecorderRequestOptions priority(Priority priority) {
        // Orders this load relative to other pending loads; it does not change the result.
        return (RecorderRequestOptions) super.priority(priority);
    }

    @Override
    public final RecorderRequestOptions placeholder(Drawable placeholderDrawable) {
        return (RecorderRequestOptions) super.placeholder(placeholderDrawable);
    }

    @Override
    public final RecorderRequestOptions placeholder(int placeholderId) {
        return (RecorderRequestOptions) super.placeholder(placeholderId);
    }

    @Override
    public final RecorderRequestOptions error(int errorId) {
        return (RecorderRequestOptions) super.error(errorId);
    }

    @Override
    public final RecorderRequestOptions skipMemoryCache(boolean skip) {
        return (RecorderRequestOptions) super.skipMemoryCache(skip);
    }

    @Override
    public final RecorderRequestOptions override(int width, int height) {
        return (RecorderRequestOptions) super.override(width, height);
    }

    @Override
    public final RecorderRequestOptions signature(Key key) {
        return (RecorderRequestOptions) super.signature(key);
    }

    /**
     * Cloning goes through the base clone, so clones keep this subclass.
     */
    @Override
    public final RecorderRequestOptions clone() {
        return (RecorderRequestOptions) super.clone();
    }

    @Override
    public final <T> RecorderRequestOptions set(Option<T> option, T value) {
        // Stores a typed option value for decoders and loaders to read; the generic T ties the
        // value's type to the option's.
        return (RecorderRequestOptions) super.set(option, value);
    }

    @Override
    public final RecorderRequestOptions decode(Class<?> decodeClass) {
        // Sets the resource class the load decodes into before transcoding.
        return (RecorderRequestOptions) super.decode(decodeClass);
    }

    @Override
    public final RecorderRequestOptions format(DecodeFormat format) {
        return (RecorderRequestOptions) super.format(format);
    }

    @Override
    public final RecorderRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        // Picks how a larger source is scaled down to fit the requested size during decoding.
        return (RecorderRequestOptions) super.downsample(downsampleStrategy);
    }

    @Override
    public final RecorderRequestOptions optionalCenterCrop() {
        // The optional variants skip the transformation for resource types it cannot apply to
        // instead of failing the load; the non-optional forms require it to apply.
        return (RecorderRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public final RecorderRequestOptions centerCrop() {
        return (RecorderRequestOptions) super.centerCrop();
    }

    @Override
    public final RecorderRequestOptions optionalFitCenter() {
        return (RecorderRequestOptions) super.optionalFitCenter();
    }

    @Override
    public final RecorderRequestOptions optionalCenterInside() {
        return (RecorderRequestOptions) super.optionalCenterInside();
    }

    @Override
    public final RecorderRequestOptions circleCrop() {
        return (RecorderRequestOptions) super.circleCrop();
    }

    @Override
    public final RecorderRequestOptions transform(Transformation<Bitmap> transformation) {
        return (RecorderRequestOptions) super.transform(transformation);
    }

    @Override
    public final RecorderRequestOptions optionalTransform(Transformation<Bitmap> transformation) {
        return (RecorderRequestOptions) super.optionalTransform(transformation);
    }

    @Override
    public final <Y> RecorderRequestOptions transform(
            Class<Y> resourceClass,
            Transformation<Y> transformation) {
        // Applies the transformation only to resources of the given class, so different transforms
        // can be set per resource type.
        return (RecorderRequestOptions) super.transform(resourceClass, transformation);
    }

    @Override
    public final RecorderRequestOptions dontAnimate() {
        return (RecorderRequestOptions) super.dontAnimate();
    }

    @Override
    public final RecorderRequestOptions apply(BaseRequestOptions<?> options) {
        // Copies the options set in the argument onto these options, overriding values that were
        // set here.
        return (RecorderRequestOptions) super.apply(options);
    }

    @Override
    public final RecorderRequestOptions lock() {
        // Locks the options so later setter calls throw instead of changing a shared instance.
        return (RecorderRequestOptions) super.lock();
    }

    @Override
    public final RecorderRequestOptions autoClone() {
        // After this, setters on a locked instance work on a clone instead of throwing, leaving
        // the locked original unchanged.
        return (RecorderRequestOptions) super.autoClone();
    }
}
