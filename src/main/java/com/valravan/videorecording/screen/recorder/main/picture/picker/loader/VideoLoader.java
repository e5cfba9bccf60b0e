/*
 * Describes the media store query for videos: it targets external video content, selects only MP4
 * rows, optionally narrows them to given folders, sorts newest first and turns each cursor row
 * into a VideoItem. The folder filter set before the query shapes getQuerySelection, while
 * resolveMediaType accepts the same MIME type that getQuerySelectionArgs supplies. Results are
 * grouped by folder, and each folder gets a priority from its name.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.picture.picker.cache.FontIdentifierBuilder;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.List;

public class VideoLoader extends MediaLoader<VideoItem> {

    /**
     * "width" and "height" are given as literal column names; toVideoItem reads them back under
     * the same strings.
     */
    private static final String[] PROJECTION = new String[]{
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            "width",
            "height"
    };

    /**
     * Null or empty means no folder restriction in getQuerySelection.
     */
    private List<String> folderFilter;

    public VideoLoader(Context context) {
        super(context);
    }

    public void setFolderFilter(List<String> filter) {
        folderFilter = filter;
    }

    @Override
    public Uri getContentUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public String[] getQueryProjection() {
        return PROJECTION;
    }

    @Override
    public String getQuerySortOrder() {
        return MediaStore.Video.Media.DATE_ADDED + " DESC";
    }

    @Override
    public String getQuerySelection() {
        StringBuilder selection = new StringBuilder();
        // With a filter the result reads bucket_id IN ('<first>') AND bucket_display_name IN
        // ('<second>') AND (mime_type=?), the two parts coming from buildIdentifiers and inserted
        // between the quotes as returned.
        if (folderFilter != null && folderFilter.size() > 0) {
            Pair<String, String> identifiers = FontIdentifierBuilder
                    .buildIdentifiers(folderFilter);
            selection.append(MediaStore.Video.Media.BUCKET_ID)
                    .append(" IN ('").append(identifiers.first).append("') AND ")
                    .append(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
                    .append(" IN ('").append(identifiers.second).append("') AND (");
        }
        // Always one placeholder, matching the single argument returned by getQuerySelectionArgs.
        selection.append(MediaStore.MediaColumns.MIME_TYPE).append("=?");
        // Closes the parenthesis only when the folder branch above opened one.
        if (folderFilter != null && folderFilter.size() > 0) {
            selection.append(")");
        }
        return selection.toString();
    }

    @Override
    public String[] getQuerySelectionArgs() {
        // Must stay in step with the placeholder count in getQuerySelection and with resolveMediaType.
        return new String[]{"video/mp4"};
    }

    @Override
    public String getAllLabel() {
        return getContext().getString(R.string.durec_all_videos);
    }

    @Override
    public int getFolderPriority(String folder) {
        // The two named folders get 5, and every other name, including null, gets 6.
        if (!TextUtils.equals(folder, "ScreenRecoderMaster")
                && !TextUtils.equals(folder, "ScreenRecoder")) {
            return 6;
        }
        return 5;
    }

    @Override
    public boolean shouldGroupByFolder() {
        return true;
    }

    @Override
    public VideoItem buildItem(MediaItem item, Cursor cursor) {
        return toVideoItem(item, cursor);
    }

    @Override
    public boolean acceptsLoaderId(int loaderId) {
        return loaderId == 2;
    }

    public VideoItem toVideoItem(MediaItem item, Cursor cursor) {
        String path = (String) getColumnValue(cursor, MediaStore.MediaColumns.DISPLAY_NAME, "");
        // The defaults are typed Long and Integer so the casts succeed whenever a default is
        // returned.
        long duration = (long) getColumnValue(cursor, MediaStore.Video.Media.DURATION, 0L);
        int width = (int) getColumnValue(cursor, "width", 0);
        int height = (int) getColumnValue(cursor, "height", 0);
        return new VideoItem(item, path, duration, width, height);
    }

    @Override
    public MediaItem.MediaType resolveMediaType(String path, String mimeType) {
        // Only the exact string "video/mp4" counts; path is ignored, and a null MIME type yields
        // INVALID.
        if (TextUtils.equals(mimeType, "video/mp4")) {
            return MediaItem.MediaType.VIDEO;
        }
        return MediaItem.MediaType.INVALID;
    }

    @Override
    public Pair<String, String> extractFolder(Cursor cursor) {
        // Missing columns fall back to bucket id "-1" and an empty folder name.
        String bucketId = (String) getColumnValue(cursor, MediaStore.Video.Media.BUCKET_ID, "-1");
        String fileName = (String) getColumnValue(cursor, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, "");
        return new Pair<>(bucketId, fileName);
    }
}
