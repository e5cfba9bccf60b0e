/*
 * Shared base for the picker's MediaStore loaders, built on CursorLoader. configureQuery copies
 * the subclass's query settings into the loader. deliverMedia turns the resulting cursor into
 * folder buckets, calling the subclass to validate rows, locate folders, set priorities and build
 * typed items. When the subclass accepts the loader id, a combined bucket holding every item is
 * sorted and placed first before the whole list goes to the callback. getColumnValue is the typed
 * column reader that the subclasses also use.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.loader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.picture.picker.cache.DescendingSizeComparator;
import com.valravan.videorecording.screen.recorder.main.picture.picker.cache.FileLoaderHelper;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaBucket;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.SortedMediaBucket;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;

import java.io.File;
import java.sql.Blob;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class MediaLoader<R extends MediaItem> extends CursorLoader
        implements MediaLoaderContract<R>, MediaQueryConfig {

    //region Constructor

    public MediaLoader(Context context) {
        super(context);
    }
    //endregion

    //region Public methods

    public void configureQuery() {
        // Reads subclass state at call time, so folder paths, bucket filters or GIF inclusion take
        // effect only if set before this.
        setUri(getContentUri());
        setProjection(getQueryProjection());
        setSelectionArgs(getQuerySelectionArgs());
        setSelection(getQuerySelection());
        setSortOrder(getQuerySortOrder());
    }

    /**
     * Rows are skipped silently when their file is missing, their type is INVALID, their folder is
     * null or has an empty name, or reading them throws. A nonempty cursor still calls back even
     * if every row was skipped, giving an empty list.
     */
    public void deliverMedia(Cursor cursor, FileLoaderHelper.ResultCallback callback) {
        List<MediaBucket<R>> data = new ArrayList<>();

        if (cursor != null && cursor.getCount() > 0) {
            SortedMediaBucket<R> folderAll = new SortedMediaBucket<>();
            if (acceptsLoaderId(getId())) {
                folderAll.setPath(getAllLabel());
                folderAll.setBucketId("ALL");
            }

            // Rewinds to before the first row so the loop sees every row, even if the cursor was
            // read before.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String absolutePath;
                int itemId;
                long dateAdded;
                long dataModified;
                MediaItem.MediaType mediaType;
                Pair<String, String> extractFolder;
                try {
                    absolutePath = cursor.getString(
                            cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    File file = new File(absolutePath);
                    if (TextUtils.isEmpty(absolutePath) || !file.exists()) {
                        continue;
                    }
                    itemId = (int) getColumnValue(cursor, MediaStore.MediaColumns._ID, 0);
                    dateAdded = (long) getColumnValue(cursor,
                            MediaStore.MediaColumns.DATE_ADDED, 0L);
                    // The dateModified slot takes the value of the SIZE column.
                    dataModified = (long)getColumnValue(cursor,
                            MediaStore.MediaColumns.SIZE,  0L);
                    mediaType = resolveMediaType(absolutePath, ((String) getColumnValue(cursor,
                            MediaStore.MediaColumns.MIME_TYPE, "")));
                    if (mediaType == MediaItem.MediaType.INVALID) {
                        continue;
                    }
                    extractFolder = extractFolder(cursor);
                    if (extractFolder == null) {
                        continue;
                    }
                    if (extractFolder != null && TextUtils.isEmpty(extractFolder.second)) {
                        continue;
                    }
                } catch (Exception e) {
                    continue;
                }

                // A fresh bucket per row serves as the lookup key. data.contains and indexOf find
                // an existing equal bucket through MediaBucket's equality, and only a new bucket
                // is added.
                MediaBucket<R> bucket = new MediaBucket<>();
                bucket.setBucketId(extractFolder.first);
                bucket.setPath(extractFolder.second);

                // 4 is the default priority; a priority is computed from the folder name only for
                // folder-grouping loaders under an accepted id.
                int priority = 4;
                if (acceptsLoaderId(getId()) && shouldGroupByFolder()) {
                    priority = getFolderPriority(extractFolder.second);
                }

                MediaItem item = new MediaItem();
                item.setId(itemId);
                item.setName(absolutePath);
                item.setMediaType(mediaType);
                item.setPriority(priority);
                item.setTimestamp(dateAdded);
                item.setDateModified(dataModified);
                R result = buildItem(item, cursor);

                // The first item of a folder sets its name (a cover path or file path from
                // loadAlbumArt), its latest date and its priority; later items are only appended.
                // The query sorts by date added descending, so that first item is normally the
                // newest.
                if (!data.contains(bucket)) {
                    bucket.setBucketName(loadAlbumArt(result));
                    bucket.addItem(result);
                    bucket.setLatestDate(result.getTimestamp());
                    bucket.setPriority(result.getPriority());
                    data.add(bucket);
                } else {
                    data.get(data.indexOf(bucket)).addItem(result);
                }

                if (acceptsLoaderId(getId())) {
                    folderAll.addItem(result);
                }
            }

            // The combined bucket is sorted first, so its cover comes from the item that sorting
            // puts at the front.
            if (acceptsLoaderId(getId()) && folderAll.getItems().size() > 0) {
                sortGroup(folderAll);
                folderAll.setBucketName(loadAlbumArt((MediaItem) folderAll.getItems().get(0)));
                data.add(0, folderAll);
            }

            // With a null callback the buckets are built and then dropped.
            // DescendingSizeComparator reorders the whole list, including the combined bucket just
            // inserted at index 0.
            if (callback != null) {
                Collections.sort(data,new DescendingSizeComparator());
                callback.onResult(data);
            }
        } else {
            // Null or empty cursor with more than one root directory: an empty last root delivers
            // an empty list, and a nonempty one reports the event and rescans the recorder roots
            // without calling back. With one root or none, nothing happens.
            String[] rootDirs = AppStoragePaths.RecorderRootPaths.getRootDirs();
            if (rootDirs.length > 1) {
                String path = rootDirs[rootDirs.length - 1];
                if (TextUtils.isEmpty(path)) {
                    if (callback != null) {
                        callback.onResult(data);
                    }
                } else {
                    ReportUtils.reportKeyValue("category_base","no_media_data",null);
                    FileHelper.scanFiles(AppStoragePaths.RecorderRootPaths.getRootDirs());
                }
            }
        }
    }

    /**
     * Default ordering is left to the bucket itself; ImageLoader overrides this.
     */
    public void sortGroup(SortedMediaBucket<R> bucket) {
        bucket.sortItems();
    }

    //endregion

    //region Helper methods
    private String loadAlbumArt(MediaItem item) {
        // For audio items, the bucket name becomes the album art path from the album row with the
        // item's album id. With several rows the last value wins, and with none it is "". For
        // other items it is the file path.
        if (item.getMediaType() == MediaItem.MediaType.AUDIO && item instanceof AudioItem) {
            try {
                int albumId = ((AudioItem) item).getAlbumId();
                Cursor cursor = null;
                String albumArt;
                try {
                    cursor = getContext().getContentResolver().query(
                            MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                            new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums
                                    .ALBUM_ART },
                            MediaStore.Audio.Albums._ID + "=?",
                            new String[] { String.valueOf(albumId) }, null);
                    albumArt = "";
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            albumArt = cursor
                                    .getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return albumArt;
            } catch (ClassCastException e) {
                return null;
            }
        }
        return item.getName();
    }

    /**
     * Chooses the getter from the default value's class: an integer column comes back as Long for
     * a 0L default and as Integer for 0. A string column is parsed, so "1234" with 0L becomes
     * 1234L, and unparsable text returns the default. A missing column, a null field or a type
     * with no matching branch also gives the default, so callers' casts must match the default's
     * class.
     */
    protected Object getColumnValue(Cursor cursor , String columnName , Object defaultValue){
        try{
            int columnIndex = cursor.getColumnIndexOrThrow(columnName);
            final int type = cursor.getType(columnIndex);
            switch (type){
                case Cursor.FIELD_TYPE_INTEGER:
                    if(defaultValue instanceof Long){
                        return cursor.getLong(columnIndex);
                    }else if(defaultValue instanceof Integer){
                        return cursor.getInt(columnIndex);
                    }else if(defaultValue instanceof Float){
                        return cursor.getFloat(columnIndex);
                    }else if(defaultValue instanceof Double){
                        return cursor.getDouble(columnIndex);
                    }
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    if(defaultValue instanceof Float){
                        return cursor.getFloat(columnIndex);
                    }else if(defaultValue instanceof Double){
                        return cursor.getDouble(columnIndex);
                    }
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    final String s = cursor.getString(columnIndex);
                    try {
                        if (defaultValue instanceof String) {
                            return s;
                        }else if(defaultValue instanceof Long){
                            return Long.valueOf(s);
                        }else if(defaultValue instanceof Integer){
                            return Integer.valueOf(s);
                        }else if(defaultValue instanceof Double){
                            return Double.valueOf(s);
                        }else if(defaultValue instanceof Float){
                            return Float.valueOf(s);
                        }
                    }catch (NumberFormatException ex){
                        return defaultValue;
                    }
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    break;
                default:
                    return defaultValue;
            }
            // 默认值为Blob时读取二进制内容，否则返回默认值
            if(defaultValue instanceof Blob){
                return cursor.getBlob(columnIndex);
            }
            return defaultValue;
        }catch (IllegalArgumentException e){
            return defaultValue;
        }
    }
    //endregion


}
