/*
 * Holds one eagerly created shared instance; getInstance calls init before returning it, and
 * report hands a lambda to ThreadUtils.execute.
 */
package com.valravan.videorecording.screen.recorder.report;

import android.os.Bundle;

import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

public class AsyncReporter {
    private static AsyncReporter instance = new AsyncReporter();
    public static AsyncReporter getInstance() {
        init();
        return instance;
    }

    private static void init() {

    }

    public void report(final String eventName,final Bundle bundle){
        ThreadUtils.execute(() -> {
        });
    }
}
