/*
 * Handles a permission request in one of two ways. When everything is already granted the callback
 * gets true at once. Otherwise a new request code is stored with the callback in a shared map, and
 * PermissionActivity starts with the permissions and that code. The answer comes back through
 * onRequestResult, which removes the callback, broadcasts storage access when write storage was
 * granted, and passes the result on through the main thread poster.
 */
package com.valravan.videorecording.screenrecorder.module.permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.andpermission.source.ContextPermissionSource;
import com.valravan.videorecording.screenrecorder.base.andpermission.thread.MainThreadPoster;

import java.util.Arrays;

/**
 * Asks for runtime permissions from any context: granted permissions answer at once, the others
 * go through {@link PermissionActivity}, which hands the user's answer back here.
 */
public class PermissionRequester {
    public static final String ACTION_STORAGE_GRANTED = "action_storage_permission_granted";

    /**
     * Guarded by its own lock together with nextRequestCode, since requests and answers can arrive
     * from different threads; an entry lives from its request until its answer arrives.
     */
    private static final SparseArray<PermissionCallback> pending = new SparseArray<>();
    private static final MainThreadPoster poster = new MainThreadPoster();
    /**
     * Only read and increased inside synchronized (pending), so two concurrent requests get
     * different codes; the first request gets 1.
     */
    private static int nextRequestCode = 1;

    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    /**
     * The callback may be null; it is always called on the main thread. source names the screen
     * or feature that asks, for the log.
     */
    public static void requestPermission(Context context, PermissionCallback callback,
                                         String source, String... permissions) {
        Logger.info("permreq", "request " + Arrays.toString(permissions) + " from " + source);
        // When everything is already granted, no code is taken and no activity starts.
        if (PermissionChecker.hasPermissions(context, permissions)) {
            deliver(callback, true);
            return;
        }
        int requestCode;
        synchronized (pending) {
            requestCode = nextRequestCode++;
            pending.put(requestCode, callback);
        }
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(PermissionActivity.EXTRA_PERMISSIONS, permissions);
        intent.putExtra(PermissionActivity.EXTRA_REQUEST_CODE, requestCode);
        new ContextPermissionSource(context).startIntent(intent, requestCode);
    }

    /**
     * Tells the screens that list local files that storage can now be read.
     */
    public static void sendStorageGranted(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_STORAGE_GRANTED));
    }

    /**
     * Called by PermissionActivity with the user's answer for one request.
     */
    static void onRequestResult(Context context, int requestCode, String[] permissions,
                                boolean granted) {
        PermissionCallback callback;
        synchronized (pending) {
            // An answer whose code is no longer pending gets a null callback, so deliver does
            // nothing, though a storage broadcast can still go out.
            callback = pending.get(requestCode);
            pending.remove(requestCode);
        }
        // The broadcast needs both a grant and WRITE_EXTERNAL_STORAGE in the list, so a request
        // for read storage alone sends none.
        if (granted && Arrays.asList(permissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            sendStorageGranted(context);
        }
        deliver(callback, granted);
    }

    private static void deliver(PermissionCallback callback, boolean granted) {
        if (callback != null) {
            // The result is posted with no delay rather than called directly, so both the
            // immediate path and the answer path run callbacks through the poster.
            poster.postDelayed(() -> callback.onResult(granted), 0);
        }
    }
}
