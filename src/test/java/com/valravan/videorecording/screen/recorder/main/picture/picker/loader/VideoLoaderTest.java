/*
 * Checks the video picker's loader in two steps. First, configureQuery must set the media-store
 * query: the external video URI, a MIME-type filter bound to MP4, and newest-added first. Then
 * deliverMedia turns a cursor laid out in the loader's projection into folder buckets and hands
 * them to a callback. The cursor mixes two real MP4 files with one row whose file does not exist
 * and one of another MIME type, so the single expected bucket shows both filters at work.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.MatrixCursor;
import android.provider.MediaStore;

import com.valravan.videorecording.screen.recorder.main.picture.picker.cache.FileLoaderHelper;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaBucket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The video picker's loader: it asks the media store for MP4s, newest first, and groups the rows
 * whose files exist by folder.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoLoaderTest {

    @Test
    public void existingMp4sAreGroupedByFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VideoLoader loader = new VideoLoader(context);
        // The getters are only meaningful after configureQuery has filled them; getProjection also
        // fixes the column order that row below must follow.
        loader.configureQuery();
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, loader.getUri());
        assertEquals("mime_type=?", loader.getSelection());
        assertArrayEquals(new String[]{"video/mp4"}, loader.getSelectionArgs());
        assertEquals("date_added DESC", loader.getSortOrder());

        File dir = new File(context.getFilesDir(), "ScreenRecoder");
        dir.mkdirs();
        File first = new File(dir, "a.mp4");
        File second = new File(dir, "b.mp4");
        File other = new File(dir, "c.3gp");
        for (File file : new File[]{first, second, other}) {
            // The files are really created because deliverMedia keeps only rows whose path exists;
            // gone.mp4 is never created, so its row must drop out.
            file.createNewFile();
        }
        MatrixCursor cursor = new MatrixCursor(loader.getProjection());
        cursor.addRow(row(1, first, "video/mp4", 3000L));
        cursor.addRow(row(2, second, "video/mp4", 5000L));
        // Gone from the disk, and not an MP4: both left out.
        cursor.addRow(row(3, new File(dir, "gone.mp4"), "video/mp4", 1000L));
        cursor.addRow(row(4, other, "video/3gpp", 1000L));

        final List<MediaBucket<VideoItem>> buckets = new ArrayList<>();
        // The assertions read the list right after this call, so they rely on deliverMedia
        // invoking the callback before it returns.
        loader.deliverMedia(cursor, new FileLoaderHelper.ResultCallback<VideoItem>() {
            @Override
            public void onResult(List<MediaBucket<VideoItem>> result) {
                buckets.addAll(result);
            }
        });

        assertEquals(1, buckets.size());
        assertEquals("ScreenRecoder", buckets.get(0).getPath());
        List<VideoItem> items = buckets.get(0).getItems();
        assertEquals(2, items.size());
        // Items keep cursor order, id 1 then id 2, and getName returns the full path, not the file
        // name.
        assertEquals(first.getAbsolutePath(), items.get(0).getName());
        assertEquals(3000L, items.get(0).getDuration());
        assertEquals(second.getAbsolutePath(), items.get(1).getName());
    }

    /** A row in the loader's projection order. */
    private static Object[] row(int id, File file, String mimeType, long duration) {
        // Values follow the projection order: the fourth is the folder name that the bucket's
        // getPath returns, the fifth grows with the id (101 for row 1, 102 for row 2), and only
        // the path, MIME type and duration change per call.
        return new Object[]{id, file.getAbsolutePath(), "7", "ScreenRecoder", 100L + id, mimeType,
                duration, file.getName(), 10L, 1280, 720};
    }
}
