/*
 * Builds the intent that opens MediaPreviewActivity. Setters write options into a Bundle kept by
 * the builder, except setPaths, which puts only a key in the Bundle and hands the list itself to
 * PathListCache. buildIntent points the held Intent at MediaPreviewActivity and copies the Bundle
 * into it, and each start overload launches that Intent.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valravan.videorecording.screen.recorder.main.picture.picker.adapter2.PathListCache;

import java.util.ArrayList;

public class MediaPreview {

    public static MediaPreview.MediaPreviewBuilder create() {
        return new MediaPreview.MediaPreviewBuilder();
    }

    public static class MediaPreviewBuilder {
        private Bundle args = new Bundle();
        private Intent intent = new Intent();

        /**
         * Launch failures are not caught here and reach the caller.
         */
        public void start(Activity activity, int requestCode) {
            activity.startActivityForResult(this.buildIntent(activity), requestCode);
        }

        public void start(Context context, Fragment fragment, int requestCode) {
            fragment.startActivityForResult(this.buildIntent(context), requestCode);
        }

        /**
         * Without a request code, both the Fragment and the Activity overloads use 666, so the
         * caller's result handler has to check for that value.
         */
        public void start(Context context, Fragment fragment) {
            fragment.startActivityForResult(this.buildIntent(context), 666);
        }

        public void start(Activity activity) {
            this.start(activity, 666);
        }

        public void start(Context context) {
            Intent intent = this.buildIntent(context);
            // FLAG_ACTIVITY_NEW_TASK is needed when starting from a non-activity
            // context; no result comes back on this path.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        /**
         * The Intent is reused, so a second call keeps the extras from the first and overwrites
         * only the keys that were set again.
         */
        public Intent buildIntent(Context context) {
            this.intent.setClass(context, MediaPreviewActivity.class);
            this.intent.putExtras(this.args);
            return this.intent;
        }

        /**
         * The paths to show. The list goes through PathListCache under a timestamp key instead of
         * into the Bundle; two calls in the same millisecond share one key.
         */
        public MediaPreviewBuilder setPaths(ArrayList<String> pathList) {
            String id = String.valueOf(System.currentTimeMillis());
            this.args.putString("preview_path_list_key", id);
            PathListCache.putList(id, pathList);
            return this;
        }

        /**
         * The starting index into the path list; no range check happens here.
         */
        public MediaPreviewBuilder setCurrentItem(int position) {
            this.args.putInt("current_item", position);
            return this;
        }

        public MediaPreviewBuilder setFrom(String from) {
            this.args.putString("from", from);
            return this;
        }

        public MediaPreviewBuilder setMode(int mode) {
            this.args.putInt("mode", mode);
            return this;
        }

        /**
         * The paths already chosen, which the preview reads in mode 1 to show the selection.
         */
        public MediaPreviewBuilder setSelectedPaths(ArrayList<String> paths) {
            this.args.putStringArrayList("paths", paths);
            return this;
        }

        public MediaPreviewBuilder setMaxCount(int maxCount) {
            this.args.putInt("maxCount", maxCount);
            return this;
        }
    }
}
