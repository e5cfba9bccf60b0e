package com.valravan.videorecording.screen.recorder.main.picture.picker.loader;

import android.database.Cursor;
import android.support.v4.util.Pair;

import com.valravan.videorecording.screen.recorder.main.picture.picker.cache.FileLoaderHelper;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;

/**
 * Per-media-type hooks that MediaLoader.deliverMedia calls for every cursor row.
 */
public interface MediaLoaderContract<R extends MediaItem> {

    /**
     * When true, deliverMedia also builds the "all" bucket and uses folder priorities.
     */
    boolean acceptsLoaderId(int id);

    /**
     * Wraps the common fields in a subtype, reading extra columns from the same cursor row.
     */
    R buildItem(MediaItem item, Cursor cursor);

    //region Media File Helpers

    /**
     * 根据指定的文件路径与预设的MIME_TYPE判断当前文件是否属于当前加载器的目标文件
     *
     * @param path     指定文件路径
     * @param mimeType 文件类型
     * @return 文件所属类型
     */
    MediaItem.MediaType resolveMediaType(String path, String mimeType);

    /**
     * 在游标指向的列中获取当前文件所属文件夹的Id与name
     *
     * @param cursor 查询结果游标
     * @return 文件夹id与文件夹名称 Pair
     */
    Pair<String, String> extractFolder(Cursor cursor);

    /**
     * Lower values sort earlier in ImageLoader; items get 4 when grouping is off.
     */
    int getFolderPriority(String folderName);

    /**
     * 返回当前加载器对应的所有文件的文件夹名称
     * @return 文件夹名称
     */
    String getAllLabel();

    void deliverMedia(Cursor cursor, FileLoaderHelper.ResultCallback callback);

    /**
     * 返回当前加载器是否需要分组展示
     *
     * @return 是否需要分组展示
     */
    boolean shouldGroupByFolder();
    //endregion
}
