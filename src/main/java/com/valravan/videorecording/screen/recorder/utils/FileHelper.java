/*
 * Static helpers that keep files on external storage and the Android MediaStore in step, plus a
 * few readers for video and image metadata. Every MediaStore call gets its ContentResolver from
 * the DuRecorderApplication context, so callers need no Context, and the insert, update and delete
 * helpers catch their own exceptions and report nothing. deleteFile works through directories
 * depth-first and, when asked, drops each removed path from MediaStore and rescans it; scanFiles
 * re-registers the media files found under a folder on a background thread. getPathFromUri turns
 * document, content and file URIs into a filesystem path, using queryFilePath to read the DATA
 * column. The video readers return 0, null or a zero Dimension instead of throwing when the file
 * cannot be read.
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {
    /**
     * Accepts null; an IOException on close is only logged as a warning, so it can be called from
     * finally blocks without hiding an earlier exception.
     */
    public static void closeQuietly(Closeable target) {
        try {
            if (target != null) {
                target.close();
            }
        } catch (IOException e) {
            Logger.warn("FileHelper", "Failed to close the target", e);
        }
    }

    /**
     * Deletes every row in the external Files table whose DATA column equals the absolute path;
     * any failure, such as a missing permission, is ignored.
     */
    private static void removeFromMediaStore(File file) {
        try {
            Uri uri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
            ContentResolver mContentResolver = DuRecorderApplication.getAppContext().getContentResolver();
            mContentResolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?",
                    new String[]{file.getAbsolutePath()});
        } catch (Exception e) {

        }
    }

    /**
     * Deletes and also updates MediaStore; the two-argument overload does the work.
     */
    public static boolean deleteFile(File file) {
        return deleteFile(file, true);
    }

    /**
     * 删除文件
     *
     * @param file        目标文件或文件夹
     * @param sendNotify  是否扫描文件以及通知MediaStore更新
     * @return 是否删除成功
     */
    public static boolean deleteFile(File file ,boolean sendNotify) {
        // A missing path only logs and returns false, which callers cannot tell apart from a
        // failed delete.
        if (file.exists()) {
            if (file.isFile()) {
                boolean result = file.delete();
                // The MediaStore row is removed whether or not the delete succeeded, then the path
                // is rescanned so the scanner's view matches what is left on disk.
                if (sendNotify) {
                    removeFromMediaStore(file);
                    scanFile(file.getAbsolutePath());
                }
                return result;
            } else if (file.isDirectory()) {
                boolean ret = true;
                File files[] = file.listFiles();
                if (files != null) {
                    for (int i=0; i<files.length; i++) {
                        // Stops at the first child that fails, leaving the other children and this
                        // directory in place, and the method then returns false.
                        if (!deleteFile(files[i],sendNotify)) {
                            ret = false;
                            break;
                        }
                    }
                }

                // The directory itself is removed only after all children are gone, because
                // File.delete cannot remove a non-empty directory.
                if (ret) {
                    boolean result = file.delete();
                    if (sendNotify) {
                        removeFromMediaStore(file);
                        scanFile(file.getAbsolutePath());
                    }
                    return result;
                }
            }
        } else {
            Logger.info("FileHelper", "Cannot delete " + file.getAbsolutePath() + ", which not found");
        }
        return false;
    }

    /**
     * Adds a video row for the path with MIME type video/mp4; a duration of -1 means unknown and
     * leaves DURATION unset. No check for an existing row is made here; updateOrInsertVideo makes
     * that check first.
     */
    public static void insertVideo(String file,long duration) {
        try {
            ContentValues values = new ContentValues();
            ContentResolver contentResolver = DuRecorderApplication.getAppContext().getContentResolver();
            values.put(MediaStore.Video.Media.DATA, file);
            if (duration != -1) {
                values.put(MediaStore.Video.Media.DURATION, duration);
            }
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {

        }
    }

    /**
     * Chooses update or insert by looking for a row whose DATA equals the path, so the path must
     * match the stored string exactly.
     */
    public static void updateOrInsertVideo(String path,long duration){
        if (isInMediaStore(path)){
            updateVideoInMediaStore(path,duration);
        }else {
            insertVideo(path,duration);
        }
    }
    /**
     * True only when the query returns at least one row; a null cursor or any exception gives
     * false, which sends updateOrInsertVideo down the insert path.
     */
    private static boolean isInMediaStore(String file){
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = DuRecorderApplication.getAppContext().getContentResolver();
            cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,null, MediaStore.Video.Media.DATA + "=?",
                    new String[] { file }, null);
           if (cursor!=null && cursor.getCount()>0){
               return true;
           }
        }catch (Exception e){
            return false;
        }finally {
            if (cursor!=null){
                cursor.close();
            }
        }
        return false;
    }
    /**
     * Rewrites DATA, MIME type and, unless duration is -1, DURATION on every row matching the
     * path; returns true if at least one row changed, false for zero rows or an exception.
     */
    private static boolean updateVideoInMediaStore(String file,long duration){
        try {
            ContentValues values = new ContentValues();
            ContentResolver contentResolver = DuRecorderApplication.getAppContext().getContentResolver();
            values.put(MediaStore.Video.Media.DATA, file);
            if (duration != -1) {
                values.put(MediaStore.Video.Media.DURATION, duration);
            }
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            int result = contentResolver.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Video.Media.DATA + "=?",
                    new String[] { file });
            return (result!=0);
        } catch (Exception e) {
           return false;
        }
    }
    /**
     * The MIME type comes from the lower-cased extension: .png gives image/png, .jpg or .jpeg
     * gives image/jpeg, and any other ending stores an empty type.
     */
    public static void insertImage(String file) {
        try {
            ContentValues values = new ContentValues();
            ContentResolver contentResolver = DuRecorderApplication.getAppContext().getContentResolver();
            String type = "";
            if (file.toLowerCase().endsWith(".png")){
                type="image/png";
            }else if (file.toLowerCase().endsWith(".jpeg") || file.toLowerCase().endsWith(".jpg")){
                type="image/jpeg";
            }
            values.put(MediaStore.Images.Media.DATA, file);
            values.put(MediaStore.Images.Media.MIME_TYPE, type);
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {

        }
    }


    /**
     * Runs on a new thread named ScanFile and uses only the last element of paths, and only when
     * the array holds at least two entries and that last one is not empty; for example {a, b}
     * scans folder b, while {a} does nothing.
     */
    public static void scanFiles(final String[] paths) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (paths.length > 1 && !TextUtils.isEmpty(paths[paths.length - 1])) {
                    //trap all files in folder
                    final List<String> files = listMediaFiles(paths[paths.length - 1]);
                    // Each file's old row is removed before it is inserted again, so repeated
                    // scans replace rows rather than adding to them.
                    for (final String path:files){
                        removeFromMediaStore(new File(path));
                        // listMediaFiles returns only names ending in lower-case .mp4 or .jpg, so
                        // those are the two kinds that arrive at these checks.
                        if (path.toLowerCase().endsWith(".png") || path.toLowerCase().endsWith(".jpeg") || path.toLowerCase().endsWith(".jpg")){
                            insertImage(path);
                        }else if (path.toLowerCase().endsWith(".mp4")){
                            insertVideo(path,-1L);
                        }
                    }
                }
            }
        }, "ScanFile").start();
    }

    /**
     * Collects absolute paths of files ending in .mp4 or .jpg (case-sensitive) under path,
     * descending into every subdirectory; an empty or unreadable directory gives an empty list.
     * ensureDirectory runs for the top folder and again for each subfolder during recursion, so a
     * missing folder is created rather than reported.
     */
    private static List<String> listMediaFiles(String path) {
        // Ensure the folder is created
        ensureDirectory(path);

        File dir = new File(path);
        File[] subFiles = dir.listFiles();
        List<String> mediafileList = new ArrayList<String>();
        if (null != subFiles && subFiles.length > 0) {
            for (File f : subFiles) {
                if (f.isDirectory()) {
                    List<String> subList = listMediaFiles(f.getAbsolutePath());
                    mediafileList.addAll(subList);
                } else if (f.getName().endsWith(".mp4") || f.getName().endsWith(".jpg")) {
                    mediafileList.add(f.getAbsolutePath());
                }
            }
        }

        return mediafileList;
    }

    /**
     * 判断文件是否存在
     * @param filePath
     * @return 文件是否存在
     */
    public static boolean fileExists(String filePath) {
        // A null or empty path counts as not existing, so no File is built from it.
        return !TextUtils.isEmpty(filePath) && new File(filePath).exists();
    }

    /**
     * Overwrites the file with the given bytes; an IOException is swallowed, so a partial or
     * missing file goes unreported. Closing the buffered stream flushes it and also closes the
     * FileOutputStream beneath it.
     */
    public static void writeBytes(byte[] bytes, String filePath) {
        File file = new File(filePath);
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(bytes);
        } catch (IOException e) {
        } finally {
            FileHelper.closeQuietly(bos);
        }

    }

    /**
     * If a plain file sits at the path it is deleted so a directory can take its place. For a new
     * directory an empty .temp file is created and scanned; when that scan completes the
     * placeholder is deleted and scanned again, so MediaStore registers the folder and then drops
     * the placeholder. Returns true even if mkdirs fails without throwing; only an exception gives
     * false.
     */
    public static boolean ensureDirectory(String dir) {
        try {
            File fDir = new File(dir);
            if (fDir.exists() && !fDir.isDirectory()) {
                fDir.delete();
            }
            if (!fDir.exists()) {
                fDir.mkdirs();
                // Drop a file to trigger folder rescanning
                final File f = new File(dir + "/" + ".temp");
                f.createNewFile();
                scanFileWithListener(f.getAbsolutePath(), new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // Runs when the scanner reports completion, after ensureDirectory has
                        // already returned.
                        f.delete();
                        // After deleting, trigger folder rescanning again
                        scanFile(f.getAbsolutePath());
                    }
                });
            }
            return true;
        } catch (Exception e) {
            Logger.error("Utilities", "ensureDirectory - " + e);
        }
        return false;
    }

    /**
     * Trigger media scanner
     *
     * @param path
     */
    public static void scanFile(String path) {
        // Scans one path with no completion callback; the scan is asynchronous, so MediaStore may
        // not be updated when this returns.
        scanFilesWithListener(new String[]{path}, null);
    }

    public static void scanFileWithListener(String path,
                                            MediaScannerConnection.OnScanCompletedListener listener) {
        scanFilesWithListener(new String[]{path}, listener);
    }

    public static void scanFilesWithListener(String[] paths,
                                             MediaScannerConnection.OnScanCompletedListener listener) {
        try {
            // Null MIME types let the scanner infer each type from the file extension; any
            // exception here is dropped.
            MediaScannerConnection.scanFile(DuRecorderApplication.getAppContext(),
                    paths, null, listener);
        } catch (Exception e) {
        }
    }

    /**
     * 获取视频的某一帧Bitmap
     *
     * @param filePath 文件路径
     * @param frameTimeMicros 视频帧的时间位置 微秒
     */
    public static Bitmap getVideoFrame(String filePath, long frameTimeMicros) {
        // Returns null when the source cannot be opened or decoding throws. The one-argument
        // getFrameAtTime picks a nearby sync frame, so the image may not sit exactly at
        // frameTimeMicros. The retriever is released on every path and release errors are ignored.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);

            return retriever.getFrameAtTime(frameTimeMicros);
        } catch (RuntimeException ex) {
        }finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ex) {
            }
        }
        return null;
    }

    /**
     * Duration in milliseconds as the retriever reports it; 0 when the file cannot be opened or
     * the key is missing, because parseLong(null) throws a NumberFormatException, which is a
     * RuntimeException.
     */
    public static long getVideoDuration(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException ex) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ex) {
                // Ignore failures while cleaning up.
            }
        }

    }

    /**
     * Width and height are swapped for a rotation of 90 or 270, so a 1920x1080 stream tagged 90
     * gives 1080 wide by 1920 high, as it is shown on screen. Any parse failure, such as a missing
     * rotation value, leaves 0x0, except that if the second parse fails only the width has been
     * filled in.
     */
    public static Dimension getVideoSize(String filePath){
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Dimension dimension = new Dimension(0,0);
        try {
            retriever.setDataSource(filePath);
            String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

            int rotation=Integer.parseInt(rotationStr);
            if (rotation == 90 || rotation == 270){
                dimension.setWidth(Integer.parseInt(heightStr));
                dimension.setHeight(Integer.parseInt(widthStr));
            }else {
                dimension.setWidth(Integer.parseInt(widthStr));
                dimension.setHeight(Integer.parseInt(heightStr));
            }

        } catch (RuntimeException ex) {
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ex) {
                // Ignore failures while cleaning up.
            }
        }
        return dimension;
    }


    /**
     * Maps the EXIF orientation tag to degrees: ROTATE_90 gives 90, ROTATE_180 gives 180,
     * ROTATE_270 gives 270; any other value, including mirrored orientations, a missing tag or an
     * unreadable file, gives 0.
     */
    public static int getImageRotation(String filename) {
        int digree = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filename);
        } catch (IOException ex) {
            exif = null;
        }
        if (exif != null) {
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    digree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    digree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    digree = 270;
                    break;
            }
        }
        return digree;
    }
    /**
     * After a successful rename both the old and new paths are scanned, so MediaStore drops the
     * old entry and indexes the new one; a missing source or a failed renameTo, such as a move
     * across filesystems, returns false without scanning.
     */
    public static boolean renameFile(String srcPath,String desPath) {
        File srcFile = new File(srcPath);
        if (srcFile.exists()){
            if (srcFile.renameTo(new File(desPath))){
                scanFilesWithListener(new String[]{srcPath,desPath}, null);
                return true;
            }
        }
        return false;
    }

    /**
     * The title is the text between the last slash and the last dot, so /sdcard/rec/voice.m4a
     * gives voice. A name with no dot, or with its last dot before the last slash, makes substring
     * throw and the method returns null. Otherwise returns the new row's Uri, or null on failure.
     */
    public static Uri insertAudio(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return null;
        }
        Uri newUri = null;
        try {
            String name = filename.substring(filename.lastIndexOf("/") + 1,
                    filename.lastIndexOf("."));
            Logger.info("FileHelper", "insert audio into mediastore,name:" + name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.TITLE, name);
            values.put(MediaStore.Audio.Media.DATA, filename);
            newUri = DuRecorderApplication.getAppContext().getContentResolver()
                    .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        } catch (Exception e) {
        }

        return newUri;
    }

    /**
     * Only content URIs are queried; any other scheme returns null. Reads DATA from the first
     * matching row, giving null for a null cursor or no rows; a missing DATA column is reported
     * through ReportUtils and also gives null.
     */
    public static String queryFilePath(Context context, Uri uri, String where, String[] whereArgs, String orderBy) {
        String path = null;
        final String scheme = uri.getScheme();
        if (!TextUtils.equals(scheme, ContentResolver.SCHEME_CONTENT)) {
            return null;
        }
        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        if (resolver == null) {
            return null;
        }
        String[] cols = new String[]{MediaStore.MediaColumns.DATA};
        Cursor cursor = resolver.query(uri, cols, where, whereArgs, orderBy);
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToFirst()) {
            try {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                path = cursor.getString(columnIndex);
            } catch (IllegalArgumentException e) {
                ReportUtils.reportKeyValue("file_helper", "get_path_error", e.toString());
            }
        }
        cursor.close();
        return path;
    }

    /**
     * Queries with no selection, so the path comes from whichever row the provider returns first.
     */
    public static String getFilePath(Context context, Uri uri) {
        return queryFilePath(context, uri, null, null, null);
    }

    /**
     * Returns the name only for an existing regular file; an empty path, a directory or a missing
     * file all give an empty string.
     */
    public static String getFileName(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            return file.getName();
        }
        return "";
    }

    /**
     * 获取文件路径
     */
    public static String getPathFromUri(Context context, final Uri uri) {
        // Document URIs are sorted by provider authority first, then other content URIs go through
        // getFilePath and file URIs return their path directly. Documents from any other provider,
        // non-primary storage volumes and unknown schemes fall through to null, as does any
        // exception, which is reported.
        String path = null;
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                // ExternalStorageProvider
                if (isExternalStorageDocument(uri)) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    // Document ids here have the form volume:relative/path, so primary:DCIM/a.mp4
                    // becomes the external storage root followed by /DCIM/a.mp4.
                    final String[] split = docId.split(":");
                    final String type = split[0];
                    if ("primary".equalsIgnoreCase(type)) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                } else if (isDownloadsDocument(uri)) {
                    // DownloadsProvider
                    String id = DocumentsContract.getDocumentId(uri);
                    // The document id is parsed as a numeric row id and appended to the public
                    // downloads URI; a non-numeric id throws NumberFormatException and ends in the
                    // catch below.
                    final Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"),
                            Long.valueOf(id));
                    return getFilePath(context, contentUri);
                } else if (isMediaDocument(uri)) {
                    // MediaProvider
                    final String docId = DocumentsContract.getDocumentId(uri);
                    final String[] split = docId.split(":");
                    final String type = split[0];
                    // A media type other than image, video or audio leaves contentUri null, and
                    // the call to queryFilePath then throws on uri.getScheme(), which ends in the
                    // catch below.
                    Uri contentUri = null;
                    if ("image".equalsIgnoreCase(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equalsIgnoreCase(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equalsIgnoreCase(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    // The part after the colon is the row _id within the chosen media table.
                    final String selection = "_id=?";
                    final String[] selectionArgs = new String[]{
                            split[1]
                    };
                    return queryFilePath(context, contentUri, selection, selectionArgs, null);
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                // MediaStore (and general)
                return getFilePath(context, uri);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                // File
                return uri.getPath();
            }
        } catch (Exception e) {
            ReportUtils.reportKeyValue("file_helper", "get_path_error", e.toString());
        }
        return path;
    }

    /**
     * The three checks compare the URI authority with those of the system external-storage,
     * downloads and media document providers.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
