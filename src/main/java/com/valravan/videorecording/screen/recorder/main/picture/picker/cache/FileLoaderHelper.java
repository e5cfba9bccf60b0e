/*
 * Starts asynchronous media queries through the activity's support LoaderManager and hands the
 * grouped results back through a callback. Each public load method first checks the
 * external-storage write permission; without it the callback receives null at once and no loader
 * starts. Otherwise initLoader gets a loader id that LoaderFactory maps to a concrete loader.
 * FileLoaderCallbacks asks LoaderFactory for that loader, and on completion casts it to
 * MediaLoaderContract, which turns the cursor into buckets for the callback.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.cache;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.LoaderFactory;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.MediaLoaderContract;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaBucket;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.PermissionChecker;

import java.lang.ref.WeakReference;
import java.util.List;

public class FileLoaderHelper {

    public interface ResultCallback<R extends MediaItem> {
        void onResult(List<MediaBucket<R>> mediaBuckets);
    }

    static class FileLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * Held weakly so a pending loader does not keep the activity reachable; once the activity
         * is collected, createLoader receives a null context.
         */
        protected WeakReference<Context> contextRef;
        protected ResultCallback callback;

        public FileLoaderCallbacks(Context context, ResultCallback callback){
            contextRef = new WeakReference<>(context);
            this.callback = callback;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return LoaderFactory.createLoader(contextRef.get(), id, args);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The cast requires every loader LoaderFactory returns to implement
            // MediaLoaderContract, otherwise a ClassCastException is thrown here.
            MediaLoaderContract fileLoader = (MediaLoaderContract)loader;
            fileLoader.deliverMedia(data, callback);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }

    private static void loadWithPermission(FragmentActivity activity, int loaderId, Bundle args, ResultCallback callback){
        if (!PermissionChecker.hasPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Callers must handle a null list, which here means missing permission rather than an
            // empty result.
            callback.onResult(null);
            return;
        }
        // initLoader reuses an existing loader with the same id, so a repeated call may deliver
        // the earlier result instead of running a new query.
        activity.getSupportLoaderManager().initLoader(loaderId, args, new FileLoaderCallbacks(activity, callback));
    }

    public static void loadImages(FragmentActivity activity, boolean supportGIF, ResultCallback callback){
        Bundle args = new Bundle();
        // The loader built for id 0 receives this bundle as its args, which is how the GIF flag
        // reaches it.
        args.putBoolean("SHOW_GIF", supportGIF);
        loadWithPermission(activity, 0, args, callback);
    }

    public static void loadVideos(FragmentActivity activity, ResultCallback callback) {
        if (!PermissionChecker.hasPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            callback.onResult(null);
            return;
        }
        // Loader id 2 selects the video loader in LoaderFactory.
        activity.getSupportLoaderManager().initLoader(2, null, new FileLoaderCallbacks(activity, callback));
    }

    public static void loadAudio(FragmentActivity activity, ResultCallback callback){
        if (!PermissionChecker.hasPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            callback.onResult(null);
            return;
        }
        // Loader id 4 selects the audio loader in LoaderFactory.
        activity.getSupportLoaderManager().initLoader(4, null, new FileLoaderCallbacks(activity, callback));
    }

}
