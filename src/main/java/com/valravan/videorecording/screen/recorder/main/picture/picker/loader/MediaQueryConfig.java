package com.valravan.videorecording.screen.recorder.main.picture.picker.loader;

import android.net.Uri;

/**
 * Query parts read by MediaLoader.configureQuery.
 */
public interface MediaQueryConfig {
    /**
     * 获取加载器对应内容的Uri
     *
     * @return 指定加载内容Uri
     */
    Uri getContentUri();

    /**
     * Every column read later through getColumnValue must be listed here, or the default is used.
     */
    String[] getQueryProjection();

    /**
     * 构建媒体文件查询语句
     *
     * @return 查询语句
     */
    String getQuerySelection();

    /**
     * 获取筛选内容
     *
     * @return 筛选内容，为查询语句中占位符对应的参数
     */
    String[] getQuerySelectionArgs();

    /**
     * 查询结果对应排序
     * @return 排序语句
     */
    String getQuerySortOrder();
}
