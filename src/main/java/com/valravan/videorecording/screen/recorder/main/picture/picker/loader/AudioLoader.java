/*
 * Finds audio files in the device's external MediaStore for the picker. MediaLoader.configureQuery
 * takes the URI, projection, selection, arguments and newest-first order from it; the selection
 * can limit rows to chosen folders and drops three MIME types. For each returned row,
 * MediaLoader.deliverMedia calls resolveMediaType and extractFolder to reject or place the file,
 * then buildItem to turn the shared MediaItem into an AudioItem. Folders are not ranked by
 * priority, and every loader id gets the combined "all music" bucket.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.Arrays;
import java.util.List;

public class AudioLoader extends MediaLoader {

    private static final String[] PROJECTION = new String[] {
            MediaStore.Audio.Media._ID,                 // 音频id
            MediaStore.Audio.Media.DATA,                // 音频绝对路径
            MediaStore.Audio.Media.ALBUM_ID,            // 专辑对应id
            MediaStore.Audio.Media.DATE_ADDED,          // 文件添加时间
            MediaStore.Audio.Media.MIME_TYPE,           // 媒体类型
            MediaStore.Audio.Media.DURATION,            // 音频长度
            MediaStore.Audio.Media.DISPLAY_NAME,        // 音频名
            MediaStore.Audio.Media.SIZE,                // 音频文件大小
    };

    private static final String[] AUDIO_MIME_TYPES  = new String[] {
            "audio/ape", "audio/flac", "audio/mmf",
    };

    private static final String[] AUDIO_EXTENSIONS = new String[] {
            "ape", "flac", "mmf"
    };

    private static final List<String> AUDIO_EXTENSION_LIST = Arrays.asList(AUDIO_EXTENSIONS);

    /**
     * Folder prefixes that limit the query; null or empty means no folder restriction. Set it
     * before configureQuery, because getQuerySelection reads it at that point.
     */
    private List<String> folderPaths;

    @Override
    public MediaItem buildItem(MediaItem item, Cursor cursor) {
        return createAudioItem(item, cursor);
    }

    public void setFolderPaths(List<String> paths) {
        folderPaths = paths;
    }

    public AudioLoader(Context context) {
        super(context);
    }

    @Override
    public String getAllLabel() {
        return getContext().getString(R.string.durec_all_music);
    }

    public AudioItem createAudioItem(MediaItem item, Cursor cursor) {
        String displayName = (String) getColumnValue(cursor,
                MediaStore.Audio.Media.DISPLAY_NAME, "");
        // DURATION comes back as a Long because its default is 0L, and ALBUM_ID as an Integer
        // because its default is 0. The casts rely on that pairing.
        long duration = (long) getColumnValue(cursor, MediaStore.Audio.Media.DURATION, 0L);
        int albumId = (int) getColumnValue(cursor, MediaStore.Audio.Media.ALBUM_ID, 0);
        // The name stays the absolute path set by the caller: the music holders play and hand back
        // that path, as for an item read by LocalMusicFragment.readAudioFromCursor.
        return new AudioItem(item, displayName, duration, albumId, true);
    }

    @Override
    public Uri getContentUri() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public String[] getQueryProjection() {
        return PROJECTION;
    }

    @Override
    public String getQuerySelection() {
        // Example with folderPaths ["/sdcard/Music"]: "(_data LIKE '/sdcard/Music/%') AND
        // mime_type NOT LIKE ? AND mime_type NOT LIKE ? AND mime_type NOT LIKE ? ". A single quote
        // in a path is doubled so the literal stays closed. The trailing "/" keeps
        // "/sdcard/Music2" from matching.
        StringBuilder selection = new StringBuilder();
        if (folderPaths != null && folderPaths.size() > 0) {
            //指定multi-path路径
            selection.append("(");
            for (int i = 0; i < folderPaths.size(); i++) {
                selection.append(MediaStore.Audio.Media.DATA);
                selection.append(" LIKE '");
                selection.append(String.valueOf(folderPaths.get(i)).replace("'", "''") + "/");
                selection.append("%'");
                if (i != folderPaths.size() - 1) {
                    selection.append(" or ");
                }
            }
            selection.append(") AND ");
        }
        // Writes one placeholder per AUDIO_MIME_TYPES entry, from the same array that
        // getQuerySelectionArgs returns. The count of ? therefore always equals the argument
        // count.
        for (int i = 0, length = AUDIO_MIME_TYPES.length; i < length; i++) {
            selection.append(MediaStore.Audio.Media.MIME_TYPE);
            selection.append(" NOT LIKE ");
            selection.append("? ");
            if (i < length - 1) {
                selection.append("AND ");
            }
        }
        return selection.toString();
    }

    @Override
    public String[] getQuerySelectionArgs() {
        return AUDIO_MIME_TYPES;
    }

    @Override
    public MediaItem.MediaType resolveMediaType(String path, String mimeType) {
        // The MIME type must start with "audio/" or "application/". Example: "/m/song.mp3" with
        // "audio/mpeg" gives AUDIO, while "/m/song.FLAC" lower-cases to "flac" and is rejected. A
        // path ending in "." or without a dot gives INVALID.
        if (TextUtils.isEmpty(path)) {
            return MediaItem.MediaType.INVALID;
        }

        if (!mimeType.startsWith("audio/") && !mimeType.startsWith("application/")) {
            return MediaItem.MediaType.INVALID;
        }

        int mediaTypeIndex = path.lastIndexOf(".");
        if (mediaTypeIndex < 0) {
            return MediaItem.MediaType.INVALID;
        } else {
            String mediaType = null;
            try {
                mediaType = path.substring(mediaTypeIndex + 1);
                try {
                    if (!TextUtils.isEmpty(mediaType)) {
                        mediaType = mediaType.toLowerCase();
                    }
                } catch (IndexOutOfBoundsException e) {
                    //no-op
                }
            } catch (IndexOutOfBoundsException e) {
                //no-op
            }
            if (TextUtils.isEmpty(mediaType)) {
                return MediaItem.MediaType.INVALID;
            }

            // 过滤掉格式不正确的音频
            if (AUDIO_EXTENSION_LIST.contains(mediaType)) {
                return MediaItem.MediaType.INVALID;
            }
        }
        return MediaItem.MediaType.AUDIO;
    }

    @Override
    public Pair<String, String> extractFolder(Cursor cursor) {
        try {
            // Example: "/sdcard/Music/a.mp3" gives folder "/sdcard/Music", an id equal to the
            // decimal hash of its lower-cased form, and the name "Music". A path without "/" makes
            // substring throw, and deliverMedia skips the row on the returned null.
            String absolutePath = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            String foldersPath = absolutePath.substring(0, absolutePath.lastIndexOf(
                    "/"));
            String folderId = String.valueOf(foldersPath.toLowerCase().hashCode());

            String folderName = foldersPath.substring(foldersPath.lastIndexOf("/") + 1);
            return new Pair<>(folderId, folderName);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * false means deliverMedia leaves every audio item at priority 4 and never calls
     * getFolderPriority.
     */
    @Override
    public boolean shouldGroupByFolder() {
        return false;
    }

    @Override
    public String getQuerySortOrder() {
        return MediaStore.Audio.Media.DATE_ADDED + " DESC";
    }

    @Override
    public int getFolderPriority(String folderName) {
        return 0;
    }

    /**
     * Accepting every id makes deliverMedia build the "all" bucket whatever id this loader runs
     * under.
     */
    @Override
    public boolean acceptsLoaderId(int loaderId) {
        return true;
    }
}
