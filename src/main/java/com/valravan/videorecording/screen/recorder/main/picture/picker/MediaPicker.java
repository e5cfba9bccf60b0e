/*
 * Builds the intent that opens MediaPickerActivity for a result. Each setter writes one option
 * into a Bundle held by the builder and returns the builder for chaining. A start overload then
 * calls buildIntent, which points the held Intent at MediaPickerActivity and copies the Bundle
 * into it as extras. The two listener setters skip the Bundle and hand their listener to static
 * setters on MediaPickerActivity, so they take effect when the setter runs, whether or not start
 * is ever called.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;

import java.util.ArrayList;

public class MediaPicker {

    public static MediaPicker.MediaPickerBuilder create() {
        return new MediaPicker.MediaPickerBuilder();
    }

    public static class MediaPickerBuilder {
        /**
         * Both fields live as long as the builder, so calling buildIntent or start again merges
         * the current options into the same Intent.
         */
        private Bundle args = new Bundle();
        private Intent intent = new Intent();

        public void start(Activity context, int requestCode) {
            try {
                // The request code is also sent as the REQUEST_CODE extra, and it has to be put
                // before buildIntent copies the Bundle. Any exception from the launch is printed
                // and swallowed, so the caller gets neither a result nor an error.
                this.args.putInt("REQUEST_CODE", requestCode);
                context.startActivityForResult(this.buildIntent(context), requestCode);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        public void start(Context context, Fragment fragment, int requestCode) {
            try {
                this.args.putInt("REQUEST_CODE", requestCode);
                fragment.startActivityForResult(this.buildIntent(context), requestCode);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Unlike the other overloads, this one launches with request code 233 but puts no
         * REQUEST_CODE extra.
         */
        public void start(Context context, Fragment fragment) {
            try {
                fragment.startActivityForResult(this.buildIntent(context), 233);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Goes through start(Activity, int), so 233 is also written as REQUEST_CODE.
         */
        public void start(Activity activity) {
            this.start(activity, 233);
        }

        public Intent buildIntent(Context context) {
            this.intent.setClass(context, MediaPickerActivity.class);
            this.intent.putExtras(this.args);
            return this.intent;
        }

        public MediaPickerBuilder setMaxCount(int maxCount) {
            this.args.putInt("MAX_COUNT", maxCount);
            return this;
        }

        public MediaPicker.MediaPickerBuilder setShowGif(boolean isShow) {
            this.args.putBoolean("SHOW_GIF", isShow);
            return this;
        }

        public MediaPicker.MediaPickerBuilder setShowCamera(boolean isShow) {
            this.args.putBoolean("SHOW_CAMERA", isShow);
            return this;
        }

        public MediaPicker.MediaPickerBuilder setOriginalMedias(ArrayList<? extends MediaItem> imageitems) {
            this.args.putParcelableArrayList("ORIGINAL_MEDIAS", imageitems);
            return this;
        }

        public MediaPicker.MediaPickerBuilder setPreviewEnabled(boolean isShow) {
            this.args.putBoolean("PREVIEW_ENABLED", isShow);
            return this;
        }

        public MediaPicker.MediaPickerBuilder setDataType(int type) {
            this.args.putInt("DATA_TYPE", type);
            return this;
        }

        public MediaPicker.MediaPickerBuilder setDoneText(int resId) {
            this.args.putInt("DONE_TEXT", resId);
            return this;
        }

        public MediaPicker.MediaPickerBuilder setMaxRestrict(boolean isRestrict) {
            this.args.putBoolean("MAX_RESTRICT", isRestrict);
            return this;
        }

        public MediaPicker.MediaPickerBuilder setToolbarTitle(String title) {
            this.args.putString("TOOL_BAR_STRING", title);
            return this;
        }

        public MediaPicker.MediaPickerBuilder setSelectionListener(MediaPickerActivity.OnMediaEditListener selectionListener) {
            MediaPickerActivity.setEditListener(selectionListener);
            return this;
        }

        public MediaPicker.MediaPickerBuilder setPreviewListener(MediaPickerActivity.OnItemSelectListener previewListener) {
            MediaPickerActivity.setSelectListener(previewListener);
            return this;
        }
    }
}
