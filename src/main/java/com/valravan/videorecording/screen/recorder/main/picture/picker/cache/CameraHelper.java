/*
 * Creates a timestamped JPEG path in the public camera folder, registers it with MediaStore, and
 * returns a capture intent whose output is that entry's content URI. The path and the second it
 * was requested are kept between createTakePhotoIntent and onPhotoTaken, which then has the file
 * scanned. onSaveInstanceState and onRestoreInstanceState carry that state across a recreation of
 * the host while the camera app is in front, so the result can still be matched to its file.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.cache;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Lets the image picker take a new photo with the camera app: makes the file the photo goes
 * to, the intent that asks for it, and has the photo scanned once it is taken.
 */
public class CameraHelper {
    /**
     * Bundle keys; the date is only saved together with the path.
     */
    private static final String KEY_PHOTO_PATH = "camera_photo_path";
    private static final String KEY_PHOTO_DATE = "camera_photo_date";

    private final Context context;
    /**
     * Null until the first createTakePhotoIntent or a restore; onPhotoTaken and
     * onSaveInstanceState do nothing while it is null.
     */
    private String currentPhotoPath;
    /** When the photo was asked for, in seconds, as MediaStore's DATE_ADDED counts. */
    private long currentPhotoDate;

    public CameraHelper(Context context) {
        // Keeps the application context, so the helper holds no reference to an activity.
        this.context = context.getApplicationContext();
    }

    /** The camera intent for a new file in the camera folder; IOException when it can't be made. */
    public Intent createTakePhotoIntent() throws IOException {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // The exists check comes first because mkdirs returns false for a folder that is already
        // there, which would otherwise be taken as a failure.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }
        // Whole seconds, from the millisecond clock divided by 1000.
        currentPhotoDate = System.currentTimeMillis() / 1000;
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        currentPhotoPath = new File(dir, name).getAbsolutePath();
        // A MediaStore entry gives the camera app a content URI to write to, which file URIs are
        // no longer allowed to be.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, currentPhotoPath);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("No MediaStore entry for " + currentPhotoPath);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app that receives the intent write to the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    public void onPhotoTaken() {
        if (currentPhotoPath != null) {
            // No MIME types or callback are passed, so nothing here learns when the scan ends.
            MediaScannerConnection.scanFile(context, new String[]{currentPhotoPath}, null, null);
        }
    }

    public String getCurrentPhotoPath() {
        return currentPhotoPath;
    }

    public long getCurrentPhotoDate() {
        return currentPhotoDate;
    }

    public void onSaveInstanceState(Bundle outState) {
        // Nothing is put when no photo was asked for, and onRestoreInstanceState detects that by
        // the missing path key.
        if (currentPhotoPath != null) {
            outState.putString(KEY_PHOTO_PATH, currentPhotoPath);
            outState.putLong(KEY_PHOTO_DATE, currentPhotoDate);
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PHOTO_PATH)) {
            currentPhotoPath = savedInstanceState.getString(KEY_PHOTO_PATH);
            currentPhotoDate = savedInstanceState.getLong(KEY_PHOTO_DATE);
        }
    }
}
