/*
 * Builds explicit ACTION_SEND intents aimed at one chosen activity and starts them, for a video,
 * one or more images, or plain text. On SDK 24 and later files are passed as MediaStore content
 * Uris found or created by getImageContentUri and getVideoContentUri, and grant flags are added;
 * below that plain file Uris are used for video. encodeShareList turns the attach info stored per
 * file into a compact string, and reportWatermarkState sends one analytics event.
 */
package com.valravan.videorecording.screenrecorder.module.share;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.fileattach.FileAttachInfoManager;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.AppLinks;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareIntents {

    public static void shareVideo(Context context, ShareTarget target, String videoPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(target.packageName, target.activityName));
        intent.setType("video/*");
        // NEW_TASK is needed because the context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri shareUri;
        if (Build.VERSION.SDK_INT >= 24) {
            // Null when the file does not exist, in which case EXTRA_STREAM carries null.
            shareUri = getVideoContentUri(context, new File(videoPath));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            shareUri = Uri.fromFile(new File(videoPath));
        }
        intent.putExtra(Intent.EXTRA_STREAM, shareUri);

        Resources res = context.getResources();
        String app_name = res.getString(R.string.app_name);
        // A formatted resource string holding the app name and the share link.
        String video_discription = res.getString(R.string.durec_share_record_video_message, app_name, AppLinks.getShareLink());
        // One package gets the description as subject and the bare app name as text, a second gets
        // a different content string, and every other target gets the description as text.
        if (TextUtils.equals(target.packageName, "com.google.android.youtube")) {
            intent.putExtra(Intent.EXTRA_SUBJECT, video_discription);
            intent.putExtra(Intent.EXTRA_TEXT, app_name);
        } else if (TextUtils.equals(target.packageName, "com.facebook.katana")) {
            intent.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.durec_share_video_content, app_name));
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, video_discription);
        }

        // A failure to start the target activity is ignored, so the caller cannot tell it
        // happened.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }


    public static void shareImage(Context context, ShareTarget target, String imagePath) {
        ArrayList<String> imagePaths = new ArrayList<>(1);
        imagePaths.add(imagePath);
        shareImages(context, target, imagePaths);
    }

    /**
     * imagePaths must hold at least one entry, since the single-item branch reads index 0.
     */
    public static void shareImages(Context context, ShareTarget target, List<String> imagePaths) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(target.packageName, target.activityName));
        intent.setType("image/*");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // One path, or a target whose package name contains the listed string, sends only the
        // first image with ACTION_SEND; otherwise the action becomes ACTION_SEND_MULTIPLE with a
        // Uri list. With three paths and such a target, only the first is sent.
        if (imagePaths.size() == 1 || target.packageName.contains("com.twitter.android")) {
            Uri uri = (Build.VERSION.SDK_INT >= 24) ? getImageContentUri(context, new File(imagePaths.get(0))) :
                    Uri.fromFile(new File(imagePaths.get(0)));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> imageUris = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= 24) {
                for (String imagePath : imagePaths) {
                    imageUris.add(getImageContentUri(context, new File(imagePath)));
                }
            } else {
                for (String imagePath : imagePaths) {
                    imageUris.add(Uri.fromFile(new File(imagePath)));
                }
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        }

        // Grant flags are added for both branches and on every SDK level.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Finds the MediaStore image row whose DATA column equals the absolute path and returns its
     * Uri, the collection Uri with "/42" appended for id 42. If no row matches, a new row holding
     * only the path is inserted and its Uri returned. Returns null for a missing file or when
     * reading the id throws.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        if (!imageFile.exists()) return null;
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.ImageColumns.DATA + "=? ",
                new String[]{filePath}, null);
        // The cursor is closed in both branches, in finally here and before the insert below.
        if (cursor != null && cursor.moveToFirst()) {
            try {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
            } catch (Exception e) {
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return null;
    }

    /**
     * Same lookup and insert as getImageContentUri, run against the video collection.
     */
    public static Uri getVideoContentUri(Context context, File videoFile) {
        if (!videoFile.exists()) return null;
        String filePath = videoFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.VideoColumns.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);
            } catch (Exception e) {
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
        return null;
    }

    /**
     * The url argument is sent unchanged as EXTRA_TEXT, so any text can be passed.
     */
    public static void shareText(Context context, ShareTarget target, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(target.packageName, target.activityName));
        intent.setType("text/plain");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    public static String encodeSingleShare(String filePath) {
        ArrayList<String> filePaths = new ArrayList<>();
        filePaths.add(filePath);
        return encodeShareList(filePaths);
    }

    /**
     * Joins the attached class, package and app names of each file into one string.
     */
    public static String encodeShareList(List<String> filePaths) {
        // Each file becomes one brace-wrapped entry: class C, package P and app name N give
        // {C#P#N}, only N gives {N}, only C gives {C#}. Entries are joined with no separator, and
        // a null list gives an empty string.
        StringBuilder builder = new StringBuilder();
        if (filePaths != null) {
            for (String filePath : filePaths) {
                builder.append("{");

                String className = FileAttachInfoManager.getInfo(filePath, "attach_classname_", null);
                if (className != null) {
                    builder.append(className);
                    builder.append("#");
                }
                String pkgName = FileAttachInfoManager.getInfo(filePath, "attach_pkgname_", null);
                if (pkgName != null) {
                    builder.append(pkgName);
                    builder.append("#");
                }
                String appName = FileAttachInfoManager.getInfo(filePath, "attach_appname_", null);
                if (appName != null) {
                    builder.append(appName);
                }
                builder.append("}");
            }
        }
        return builder.toString();
    }

    /**
     * Sends one event with state 1 when a watermark was used and 0 otherwise.
     */
    public static void reportWatermarkState(boolean used) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "share_dialog");
        bundle.putString("event", "share_video_watermark_state");
        bundle.putInt("state", used ? 1 : 0);
        ReportUtils.reportEventWithBundle("other", bundle);
    }
}
