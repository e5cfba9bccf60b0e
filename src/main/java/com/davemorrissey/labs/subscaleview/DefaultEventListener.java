/*
 * No-op implementation of every image event callback, so a subclass overrides only the events it
 * needs; being abstract, it has to be subclassed.
 */
package com.davemorrissey.labs.subscaleview;

/**
 * 图片事件监听的空实现
 *
 */
public abstract class DefaultEventListener implements SubsamplingScaleImageView.OnImageEventListener {

    @Override
    public void onReady() {

    }

    @Override
    public void onPreviewLoadError(Exception e) {

    }

    @Override
    public void onImageLoaded() {

    }

    @Override
    public void onImageLoadError(Exception e) {

    }

    @Override
    public void onPreviewReleased() {

    }


    @Override
    public void onTileLoadError(Exception e) {

    }
}
