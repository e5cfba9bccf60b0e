package com.valravan.videorecording.screen.recorder.main.videos.edit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.rotate.RotateVideoActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.trim.TrimVideoActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.EditInfoStore;
import com.valravan.videorecording.screen.recorder.main.videos.edit.ui.RangeSeekBar;
import com.valravan.videorecording.screen.recorder.media.muxer2.Mp4Muxer2Test;
import com.valravan.videorecording.screenrecorder.base.andpermission.PermissionConstants;
import com.valravan.videorecording.screenrecorder.base.util.storage.StorageLocator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Collections;

/**
 * Video edit: the edit screen opens a recording, its trim and rotate tabs open their editors,
 * whose range and turn are handed back to the edit screen and on to the save.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {

    @After
    public void tearDown() {
        EditInfoStore.reset();
    }

    @Test
    public void trimEditorHandsItsRangeToTheSave() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
        StorageLocator.resetCache();
        shadowOf(app).grantPermissions(PermissionConstants.STORAGE);
        File video = new File(app.getFilesDir(), "clip.mp4");
        Mp4Muxer2Test.record(video.getPath(), 40).stop();
        // The framework's probes of the 4 s, 320 x 240 clip.
        DataSource source = DataSource.toDataSource(video.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaExtractor.addTrack(source, Mp4Muxer2Test.videoFormat(), new byte[0]);

        // The local list's and the player's edit button.
        MediaNavigator.editVideo(app, video.getPath(), "localVideo");
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<VideoEditActivity> edit = Robolectric.buildActivity(VideoEditActivity.class, intent).setup();
        RecyclerView tabs = (RecyclerView) ((ViewGroup) edit.get().findViewById(R.id.durec_video_edit_tool_container)).getChildAt(0);
        layout(tabs, 200);
        // The first tab is trim.
        tabs.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent trimIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(TrimVideoActivity.class.getName(), trimIntent.getComponent().getClassName());
        TrimVideoActivity trim = Robolectric.buildActivity(TrimVideoActivity.class, trimIntent).setup().get();
        RangeSeekBar range = trim.findViewById(R.id.trim_range_seek_bar);
        layout(trim.getWindow().getDecorView(), 1920);
        // The cursors are moved to 1 s and 3 s; the bar takes them on its next draw.
        range.setRange(1000, 3000);
        range.draw(new Canvas(Bitmap.createBitmap(1080, 200, Bitmap.Config.ARGB_8888)));
        trim.findViewById(R.id.durec_video_edit_save).performClick();
        assertTrue(trim.isFinishing());
        assertEquals(1000, EditInfoStore.copy().trim.startTime);
        assertEquals(3000, EditInfoStore.copy().trim.endTime);

        edit.pause().resume();

        // The rotate tab: one turn of a quarter.
        int rotateTab = 0;
        while ((int) VideoEditTabs.createTabs().get(rotateTab).get("id") != 1006) {
            rotateTab++;
        }
        tabs.findViewHolderForAdapterPosition(rotateTab).itemView.performClick();
        RotateVideoActivity rotate = Robolectric.buildActivity(RotateVideoActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        rotate.findViewById(R.id.rotate_btn).performClick();
        rotate.findViewById(R.id.durec_video_edit_save).performClick();
        assertEquals(90, EditInfoStore.copy().rotation.rotation);

        edit.pause().resume();
        edit.get().findViewById(R.id.durec_video_edit_save).performClick();
        // The cut hands each kept range (in ms) to the media part's stitcher as one source; under
        // Robolectric the stitch itself then stops for want of an H.264 codec.
        Object cutter = field(field(edit.get(), "videoExporter"), "cutter");
        assertEquals(Collections.singletonList(new Pair<>(1000L, 3000L)), field(cutter, "ranges"));
        assertEquals(90, field(cutter, "videoOutputAngle"));
    }

    private static void layout(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }

    private static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        while (true) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }
}
