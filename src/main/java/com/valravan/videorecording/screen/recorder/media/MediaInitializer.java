/*
 * Stores the application context and log switch from an InitConfig and passes the context and any
 * error callbacks to ErrorReporter; getAppContext returns null until init has run.
 */
package com.valravan.videorecording.screen.recorder.media;

import android.content.Context;

import com.valravan.videorecording.screen.recorder.media.callback.ErrorCallback;
import com.valravan.videorecording.screen.recorder.media.report.ErrorReporter;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;

public class MediaInitializer {

    private static Context appContext;

    public static class InitConfig {
        public Context context;
        public boolean enableUtilLog;
    }

    public static void init(InitConfig config, ErrorCallback...errorCallbacks) {
        appContext = config.context;
        MediaLog.setEnabled(config.enableUtilLog);
        ErrorReporter.init(appContext,errorCallbacks);
    }

    /**
     * Returns the context from the latest init call.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
