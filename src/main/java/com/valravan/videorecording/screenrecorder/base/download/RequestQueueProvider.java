/*
 * Lazily builds one process-wide Volley RequestQueue whose network is AudioDownloadNetwork, with
 * results delivered on the main thread.
 */
package com.valravan.videorecording.screenrecorder.base.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.ExecutorDelivery;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.valravan.videorecording.screen.recorder.config.FeatureFlags;

import java.io.File;

public class RequestQueueProvider {

    private static RequestQueue sRequestQueue;

    private static void initQueue(Context context) {
        VolleyLog.DEBUG = FeatureFlags.DEBUG;
        File cacheDir = new File(context.getCacheDir(), "downloadCache");
        HurlStack stack = new HurlStack();
        // Responses and errors are posted to the main looper, so listener callbacks coming from
        // Volley run on the UI thread.
        ExecutorDelivery delivery = new ExecutorDelivery(new Handler(Looper.getMainLooper()));
        AudioDownloadNetwork network = new AudioDownloadNetwork(stack, delivery);
        // Four network dispatcher threads allow up to four downloads at once. The disk cache lives
        // in "downloadCache" under the app's cache directory.
        sRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), network, 4, delivery);
        sRequestQueue.start();
    }

    public static RequestQueue getRequestQueue(Context context) {
        // The second check under the lock stops two first callers from each building a queue. The
        // context matters only on that first call.
        if (sRequestQueue == null) {
            synchronized (RequestQueueProvider.class) {
                if (sRequestQueue == null) {
                    initQueue(context);
                }
            }
        }
        return sRequestQueue;
    }
}
