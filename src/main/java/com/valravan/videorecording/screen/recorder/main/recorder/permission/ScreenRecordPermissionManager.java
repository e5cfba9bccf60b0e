/*
 * Obtains and caches a MediaProjection for screen capture. requestProjection hands over the
 * existing projection when one is available; otherwise it queues the callback, registers a local
 * broadcast receiver once, and launches DuRecordPermissionPromptActivity. When a
 * SCREEN_RECORD_PERMISSION local broadcast arrives, handleResult stores the result code and data,
 * rebuilds the projection through fetchProjection, and calls every queued callback with the shared
 * holder, whether or not a projection was obtained. The static holder is the one object every
 * caller sees, and release stops its projection.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class ScreenRecordPermissionManager {

    /**
     * Guards the one-time receiver registration in registerReceiver.
     */
    private static boolean initialized;

    /**
     * Only a RESULT_OK code with non-null data is stored here. Until then it stays 0, which is not
     * RESULT_OK (-1), so fetchProjection yields null.
     */
    private static int resultCode;

    private static Intent resultData;
    /**
     * Handles the permission result and then clears the awaiting flag; any other action is only
     * logged.
     */
    private static BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.capturerecorder.receditor.screen.recorder.SCREEN_RECORD_PERMISSION".equals(action)) {
                ScreenRecordPermissionManager.handleResult(context, intent);
                setAwaitingResult(false);
            } else {
                Logger.error("DuRecordPermissionManager", "no such action :" + action);
            }
        }
    };

    /**
     * True from requestProjection until the receiver handles a result.
     */
    private static boolean awaitingResult;

    private static final ProjectionHolder holder = new ProjectionHolder();

    /**
     * Callbacks waiting for the next result; guarded by its own monitor and emptied after each
     * delivery.
     */
    private static final List<ProjectionCallback> pendingCallbacks = new ArrayList();

    static boolean setAwaitingResult(boolean awaitingResult) {
        ScreenRecordPermissionManager.awaitingResult = awaitingResult;
        return awaitingResult;
    }

    /**
     * Calls fetchProjection first so a stored result becomes a projection before the check; a
     * non-null callback then gets the ready holder at once. With no projection, or with a null
     * callback, it queues any callback and starts the prompt activity through a PendingIntent.
     */
    public static void requestProjection(Context context, ProjectionCallback callback) {
        if (context != null) {
            ProjectionHolder projectionHolder = fetchProjection(context);
            if (callback != null && hasProjection()) {
                callback.onProjectionReady(projectionHolder);
                return;
            }
            synchronized (pendingCallbacks) {
                if (callback != null) {
                    pendingCallbacks.add(callback);
                }
            }
            // The receiver is registered before the prompt starts, so a quick result broadcast
            // still finds it.
            awaitingResult = true;
            registerReceiver(context);
            Intent intent = new Intent(context, DuRecordPermissionPromptActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be
            // an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // FLAG_UPDATE_CURRENT, so a reused request code 23 carries the new
                // intent.
                PendingIntent.getActivity(context, 23, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
                return;
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
                return;
            }
        } else {
            throw new IllegalArgumentException("the Context is null");
        }
    }

    /**
     * Stops the current projection and clears the holder; the cached result code and data stay, so
     * a later fetchProjection tries again with them.
     */
    public static void release() {
        if (holder.projection != null) {
            holder.projection.stop();
            holder.projection = null;
        }
    }

    public static boolean hasProjection() {
        return holder.projection != null;
    }

    /**
     * Builds a projection from the cached result on each call and puts it in the shared holder,
     * replacing the previous reference. Errors are swallowed; if getSystemService or
     * getMediaProjection throws, the holder keeps its old value.
     */
    public static ProjectionHolder fetchProjection(Context context) {
        try {
            MediaProjection mediaProjection = null;
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) context.getSystemService("media_projection");
            // Any cached code other than RESULT_OK leaves the projection null.
            if (resultCode == Activity.RESULT_OK) {
                mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, resultData);
            }
            holder.projection = mediaProjection;
            if (mediaProjection != null) {
                // From Android 14 a projection with no callback refuses every virtual display.
                mediaProjection.registerCallback(new MediaProjection.Callback() {
                }, new Handler(Looper.getMainLooper()));
            }
        } catch (Exception e) {
        }
        return holder;
    }

    /**
     * Synchronized with the initialized flag so concurrent requests register the receiver only
     * once; it stays registered for the rest of the process.
     */
    private static synchronized void registerReceiver(Context context) {
        if (!initialized) {
            initialized = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.capturerecorder.receditor.screen.recorder.LANGUAGE_CHANGED");
            intentFilter.addAction("com.capturerecorder.receditor.screen.recorder.SCREEN_RECORD_PERMISSION");
            LocalBroadcastManager.getInstance(context).registerReceiver(resultReceiver, intentFilter);
        }
    }

    /**
     * Accepts the result only when result_code is RESULT_OK and data is present; otherwise the
     * cached result stays as it was. Either way every queued callback runs with the holder, so
     * callers must check holder.projection for null.
     */
    private static void handleResult(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            int code = extras.getInt("result_code");
            Intent data = (Intent) extras.getParcelable("data");
            if (code != Activity.RESULT_OK || data == null) {
                Logger.warn("DuRecordPermissionManager", "resultCode is not ok or resultData is null");
            } else {
                // Writes code and data under the holder's lock so the pair changes together.
                synchronized (holder) {
                    resultCode = code;
                    resultData = data;
                }
                fetchProjection(context);
            }
        } else {
            Logger.warn("DuRecordPermissionManager", "bundle is null");
        }
        synchronized (pendingCallbacks) {
            for (ProjectionCallback onProjectionReady : pendingCallbacks) {
                onProjectionReady.onProjectionReady(holder);
            }
            pendingCallbacks.clear();
        }
    }

    public interface ProjectionCallback {
        void onProjectionReady(ProjectionHolder projectionHolder);
    }
    /**
     * Shared mutable box; every caller receives this same instance, so its projection reflects the
     * latest fetch or release.
     */
    public static class ProjectionHolder{
        public MediaProjection projection;
    }
}
