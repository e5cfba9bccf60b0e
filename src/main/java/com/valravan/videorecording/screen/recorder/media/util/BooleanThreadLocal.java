/*
 * Per-thread boolean flag; on each thread it starts at the default given at construction, false
 * when none is given, until that thread sets a value.
 */
package com.valravan.videorecording.screen.recorder.media.util;

public class BooleanThreadLocal extends ThreadLocal<Boolean> {
    private final boolean defaultValue;

    @Override
    protected Boolean initialValue() {
        return getDefaultValue();
    }

    public BooleanThreadLocal() {
        this(false);
    }

    public BooleanThreadLocal(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    protected Boolean getDefaultValue() {
        return defaultValue;
    }
}
