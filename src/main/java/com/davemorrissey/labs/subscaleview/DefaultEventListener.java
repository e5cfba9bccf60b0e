package com.davemorrissey.labs.subscaleview;

/**
 * 图片事件监听的空实现
 *
 */
public abstract class DefaultEventListener implements SubsamplingScaleImageView.OnImageEventListener {

    /**
     * Every callback does nothing; subclasses override only what they need.
     */
    @Override
    public void a() {

    }

    @Override
    public void a(Exception e) {

    }

    @Override
    public void b() {

    }

    @Override
    public void b(Exception e) {

    }

    @Override
    public void c() {

    }


    @Override
    public void c(Exception e) {

    }
}
