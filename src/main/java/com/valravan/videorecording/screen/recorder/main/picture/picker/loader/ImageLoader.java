/*
 * Finds JPEG and PNG images, plus GIF when enabled, in the external MediaStore for the picker. The
 * setters choose GIF inclusion and a bucket filter, and getQuerySelection and
 * getQuerySelectionArgs read them when MediaLoader.configureQuery runs, so set them before that
 * call. MediaLoader.deliverMedia then uses resolveMediaType and extractFolder to accept each row
 * and place it in its MediaStore bucket, builds ImageItems with width and height, and assigns
 * folder priorities. Only loader id 0 also gets the combined "all images" bucket, ordered by
 * sortGroup with screenshot and recording folders first.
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
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.SortedMediaBucket;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageLoader extends MediaLoader {

    private static final String[] PROJECTION = new String[] {
            MediaStore.Images.Media._ID,                // 图片id
            MediaStore.Images.Media.DATA,               // 图片绝对路径
            MediaStore.Images.Media.BUCKET_ID,          // 图片的文件夹
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, // 图片的文件夹名
            MediaStore.Images.Media.DATE_ADDED,         // 添加时间
            MediaStore.Images.Media.MIME_TYPE,          // 图片类型
            MediaStore.Images.Media.SIZE,               // 图片大小
            MediaStore.Images.Media.WIDTH,              // 图片宽
            MediaStore.Images.Media.HEIGHT,             // 图片高
    };

    /**
     * Adds "image/gif" both as an extra selection placeholder and as its argument. The two methods
     * read this field separately, so it must not change between their calls.
     */
    private boolean includeGif;

    /**
     * Folder list that FontIdentifierBuilder turns into bucket id and name values to restrict
     * rows; null or empty keeps all buckets.
     */
    private List<String> bucketFilter;

    @Override
    public MediaItem buildItem(MediaItem item, Cursor cursor) {
        return createImageItem(item, cursor);
    }

    public ImageLoader(Context context) {
        super(context);
    }

    public void setIncludeGif(boolean includeGif) {
        this.includeGif = includeGif;
    }

    public void setBucketFilter(List<String> buckets) {
        bucketFilter = buckets;
    }

    @Override
    public Uri getContentUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public String[] getQueryProjection() {
        return PROJECTION;
    }

    @Override
    public String getQuerySelection() {
        // Without a filter and with GIFs off, this yields "mime_type=? or mime_type=? or
        // mime_type=? " for three arguments. With a filter, the MIME test is wrapped in
        // parentheses so its ORs stay inside the AND with the two bucket IN clauses.
        StringBuilder selection = new StringBuilder();
        try {
            if (bucketFilter != null && bucketFilter.size() > 0) {
                Pair<String, String> pair = FontIdentifierBuilder.buildIdentifiers(bucketFilter);
                selection.append(MediaStore.Images.Media.BUCKET_ID);
                selection.append(" IN ('");
                selection.append(pair.first);
                selection.append("') AND ");
                selection.append(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                selection.append(" IN ('");
                selection.append(pair.second);
                selection.append("') AND (");
            }
            selection.append(MediaStore.Images.Media.MIME_TYPE);
            selection.append("=? or ");
            selection.append(MediaStore.Images.Media.MIME_TYPE);
            selection.append("=? or ");
            selection.append(MediaStore.Images.Media.MIME_TYPE);
            selection.append("=? ");
            if (includeGif) {
                selection.append(" or ");
                selection.append(MediaStore.Images.Media.MIME_TYPE);
                selection.append("=?");
            }
            if (bucketFilter != null && bucketFilter.size() > 0) {
                selection.append(")");
            }
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            throw e;
        }
        return selection.toString();
    }

    @Override
    public String[] getQuerySelectionArgs() {
        // Argument order and count match the placeholders that getQuerySelection writes for the
        // same includeGif value.
        if (includeGif) {
            return new String[] { "image/jpeg", "image/png", "image/jpg", "image/gif" };
        }
        return new String[] { "image/jpeg", "image/png", "image/jpg" };
    }

    @Override
    public void sortGroup(SortedMediaBucket bucket) {
       // Every item in the bucket must be an ImageItem, since compare casts both. Lower priority
       // sorts first, and items whose parent folder is "ScreenShot", "Screenshots" or
       // "ScreenRecoder" are forced to priority 0. Ties put the newest timestamp first. Example:
       // priorities 4 and 0 put the 0 item first; equal priorities with timestamps 200 and 100 put
       // 200 first.
       Collections.sort(bucket.getItems(), new Comparator<MediaItem>() {
           @Override
           public int compare(MediaItem o1, MediaItem o2) {
               return compareItems((ImageItem) o1 , (ImageItem) o2);
           }

           public int compareItems(ImageItem o1 , ImageItem o2){
               String folderNameOne = getFolderName(o1.getName());
               String folderNameTwo = getFolderName(o2.getName());
               int priorityOne = o1.getPriority();
               int priorityTwo = o2.getPriority();
               if(TextUtils.equals(folderNameOne , "ScreenShot")
                       || TextUtils.equals(folderNameOne , "Screenshots")
                       || TextUtils.equals(folderNameOne ,
                       "ScreenRecoder")){
                   priorityOne = 0;
               }
               if(TextUtils.equals(folderNameTwo , "ScreenShot")
                       || TextUtils.equals(folderNameTwo , "Screenshots")
                       || TextUtils.equals(folderNameTwo ,
                       "ScreenRecoder")){
                   priorityTwo = 0;
               }
               if(priorityOne > priorityTwo){
                   return 1;
               }else if(priorityOne < priorityTwo){
                   return -1;
               }
               if(o1.getTimestamp() > o2.getTimestamp()){
                   return -1;
               }else if(o1.getTimestamp() < o2.getTimestamp()){
                   return 1;
               }
               return 0;
           }
       });
    }

    /**
     * Returns the name of the file's parent directory. A path with no parent gives "", which
     * matches none of the special folder names.
     */
    private String getFolderName(String path){
        File parentFile = new File(path).getParentFile();
        return parentFile == null ? "" : parentFile.getName();
    }

    @Override
    public String getAllLabel() {
        return getContext().getString(R.string.__picker_all_image);
    }

    /**
     * Lower means more prominent: "ScreenShot" 0, "ScreenRecoder" 1, "Screenshots" 2, anything
     * else 4. The value 4 is also what deliverMedia uses when it skips this call.
     */
    @Override
    public int getFolderPriority(String folderName) {
        if(TextUtils.equals(folderName, "ScreenShot")){
            return 0;
        }else if(TextUtils.equals(folderName, "ScreenRecoder")){
            return 1;
        }else if(TextUtils.equals(folderName, "Screenshots")){
            return 2;
        }
        return 4;
    }

    public ImageItem createImageItem(MediaItem item, Cursor cursor) {
        int width = (int)getColumnValue(cursor, MediaStore.Images.Media.WIDTH,  0);
        int height = (int)getColumnValue(cursor, MediaStore.Images.Media.HEIGHT, 0);
        return new ImageItem(item, width, height);
    }

    @Override
    public MediaItem.MediaType resolveMediaType(String path, String mimeType) {
        // GIF rows are accepted here; whether they appear at all is decided only by the query.
        if (TextUtils.equals(mimeType, "image/gif") || TextUtils.equals(mimeType, "image/jpeg") || TextUtils.equals(mimeType, "image/jpg") || TextUtils.equals(mimeType,  "image/png")) {
            return MediaItem.MediaType.IMAGE;
        } else {
            return MediaItem.MediaType.INVALID;
        }
    }

    @Override
    public Pair<String, String> extractFolder(Cursor cursor) {
        // Missing columns fall back to id "-1" and an empty name, and deliverMedia skips rows with
        // an empty folder name.
        String id = (String) getColumnValue(cursor, MediaStore.Images.Media.BUCKET_ID, "-1");
        String bucketDisplayName = (String) getColumnValue(cursor,MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "");
        return new Pair<>(id, bucketDisplayName);
    }
    @Override
    public boolean shouldGroupByFolder() {
        return true;
    }

    @Override
    public String getQuerySortOrder() {
        return MediaStore.Images.Media.DATE_ADDED + " DESC";
    }

    /**
     * Only loader id 0 builds the combined bucket and applies folder priorities.
     */
    @Override
    public boolean acceptsLoaderId(int id) {
        return id == 0;
    }
}
