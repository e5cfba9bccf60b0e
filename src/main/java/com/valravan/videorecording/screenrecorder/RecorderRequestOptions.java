package com.valravan.videorecording.screenrecorder;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.c.b.h;
import com.bumptech.glide.c.d.a.l;
import com.bumptech.glide.c.i;
import com.bumptech.glide.c.m;
import com.bumptech.glide.h_2;

/**
 * Request options whose chained calls return this type instead of the base options type.
 */
public final class RecorderRequestOptions extends com.bumptech.glide.g.d_2 implements Cloneable {

    /**
     * Each method calls the base method and casts, so chained calls stay typed as
     * RecorderRequestOptions.
     */
    public final RecorderRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (RecorderRequestOptions) super.a(sizeMultiplier);
    }

    public final RecorderRequestOptions strategy(h strategy) {
        return (RecorderRequestOptions) super.b(strategy);
    }

    public final RecorderRequestOptions priority(h_2 priority) {
        return (RecorderRequestOptions) super.a(priority);
    }

    public final RecorderRequestOptions placeholder(Drawable placeholderDrawable) {
        return (RecorderRequestOptions) super.a(placeholderDrawable);
    }

    public final RecorderRequestOptions placeholder(int placeholderId) {
        return (RecorderRequestOptions) super.a(placeholderId);
    }

    public final RecorderRequestOptions error(int errorId) {
        return (RecorderRequestOptions) super.b(errorId);
    }

    public final RecorderRequestOptions cacheable(boolean isCacheable) {
        return (RecorderRequestOptions) super.a(isCacheable);
    }

    public final RecorderRequestOptions size(int width, int height) {
        return (RecorderRequestOptions) super.a(width, height);
    }

    public final RecorderRequestOptions key(com.bumptech.glide.c.h key) {
        return (RecorderRequestOptions) super.b(key);
    }

    public final RecorderRequestOptions copy() {
        return (RecorderRequestOptions) super.a();
    }

    public final <T> RecorderRequestOptions set(i<T> option, T value) {
        return (RecorderRequestOptions) super.a(option, value);
    }

    public final RecorderRequestOptions decode(Class<?> decodeClass) {
        return (RecorderRequestOptions) super.b(decodeClass);
    }

    public final RecorderRequestOptions format(com.bumptech.glide.c.b_2 format) {
        return (RecorderRequestOptions) super.a(format);
    }

    public final RecorderRequestOptions downsample(l downsampleStrategy) {
        return (RecorderRequestOptions) super.a(downsampleStrategy);
    }

    public final RecorderRequestOptions copyD() {
        return (RecorderRequestOptions) super.d();
    }

    public final RecorderRequestOptions copyE() {
        return (RecorderRequestOptions) super.e();
    }

    public final RecorderRequestOptions copyF() {
        return (RecorderRequestOptions) super.f();
    }

    public final RecorderRequestOptions copyG() {
        return (RecorderRequestOptions) super.g();
    }

    public final RecorderRequestOptions copyH() {
        return (RecorderRequestOptions) super.h();
    }

    public final RecorderRequestOptions transform(m<Bitmap> transformation) {
        return (RecorderRequestOptions) super.a(transformation);
    }

    public final RecorderRequestOptions optionalTransform(m<Bitmap> transformation) {
        return (RecorderRequestOptions) super.b(transformation);
    }

    public final <Y> RecorderRequestOptions transform(
            Class<Y> resourceClass,
            m<Y> transformation) {
        return (RecorderRequestOptions) super.a(resourceClass, transformation);
    }

    public final RecorderRequestOptions copyI() {
        return (RecorderRequestOptions) super.i();
    }

    public final RecorderRequestOptions apply(com.bumptech.glide.g.d_2 options) {
        return (RecorderRequestOptions) super.a(options);
    }

    public final RecorderRequestOptions copyJ() {
        return (RecorderRequestOptions) super.j();
    }

    public final RecorderRequestOptions copyK() {
        return (RecorderRequestOptions) super.k();
    }

    /**
     * The overrides route base-type calls back to the typed methods, so the result is the same
     * object whether called through this type or its base.
     */
    @Override
    public com.bumptech.glide.g.d_2 a() {
        return this.copy();
    }

    @Override
    public com.bumptech.glide.g.d_2 a(float sizeMultiplier) {
        return this.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public com.bumptech.glide.g.d_2 a(int placeholderId) {
        return this.placeholder(placeholderId);
    }

    @Override
    public com.bumptech.glide.g.d_2 a(int width, int height) {
        return this.size(width, height);
    }

    @Override
    public com.bumptech.glide.g.d_2 a(Drawable placeholderDrawable) {
        return this.placeholder(placeholderDrawable);
    }

    @Override
    public com.bumptech.glide.g.d_2 a(com.bumptech.glide.c.b_2 format) {
        return this.format(format);
    }

    @Override
    public com.bumptech.glide.g.d_2 a(l downsampleStrategy) {
        return this.downsample(downsampleStrategy);
    }

    @Override
    public <T> com.bumptech.glide.g.d_2 a(i<T> option, T value) {
        return this.set(option, value);
    }

    @Override
    public com.bumptech.glide.g.d_2 a(m transformation) {
        return this.transform(transformation);
    }

    @Override
    public com.bumptech.glide.g.d_2 a(com.bumptech.glide.g.d_2 options) {
        return this.apply(options);
    }

    @Override
    public com.bumptech.glide.g.d_2 a(h_2 priority) {
        return this.priority(priority);
    }

    @Override
    public <T> com.bumptech.glide.g.d_2 a(Class<T> resourceClass, m<T> transformation) {
        return this.transform(resourceClass, transformation);
    }

    @Override
    public com.bumptech.glide.g.d_2 a(boolean isCacheable) {
        return this.cacheable(isCacheable);
    }

    @Override
    public com.bumptech.glide.g.d_2 b(int errorId) {
        return this.error(errorId);
    }

    @Override
    public com.bumptech.glide.g.d_2 b(h strategy) {
        return this.strategy(strategy);
    }

    @Override
    public com.bumptech.glide.g.d_2 b(com.bumptech.glide.c.h key) {
        return this.key(key);
    }

    @Override
    public com.bumptech.glide.g.d_2 b(m transformation) {
        return this.optionalTransform(transformation);
    }

    @Override
    public com.bumptech.glide.g.d_2 b(Class resourceClass) {
        return this.decode(resourceClass);
    }

    /**
     * Cloning goes through copy, so clones keep this subclass.
     */
    @Override
    public Object clone() {
        return this.copy();
    }

    @Override
    public com.bumptech.glide.g.d_2 d() {
        return this.copyD();
    }

    @Override
    public com.bumptech.glide.g.d_2 e() {
        return this.copyE();
    }

    @Override
    public com.bumptech.glide.g.d_2 f() {
        return this.copyF();
    }

    @Override
    public com.bumptech.glide.g.d_2 g() {
        return this.copyG();
    }

    @Override
    public com.bumptech.glide.g.d_2 h() {
        return this.copyH();
    }

    @Override
    public com.bumptech.glide.g.d_2 i() {
        return this.copyI();
    }

    @Override
    public com.bumptech.glide.g.d_2 j() {
        return this.copyJ();
    }

    @Override
    public com.bumptech.glide.g.d_2 k() {
        return this.copyK();
    }
}
