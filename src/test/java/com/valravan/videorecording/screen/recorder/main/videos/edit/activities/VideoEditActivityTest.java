package com.valravan.videorecording.screen.recorder.main.videos.edit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordServiceTest;
import com.valravan.videorecording.screen.recorder.main.videos.DuVideoEditResultActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.rotate.RotateVideoActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.trim.TrimVideoActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.EditInfoStore;
import com.valravan.videorecording.screen.recorder.main.videos.edit.ui.RangeSeekBar;
import com.valravan.videorecording.screen.recorder.media.VideoStitcherTest;
import com.valravan.videorecording.screen.recorder.media.e.MediaAnalyzer;
import com.valravan.videorecording.screen.recorder.media.e.b.AnalysisResult;
import com.valravan.videorecording.screenrecorder.base.andpermission.PermissionConstants;
import com.valravan.videorecording.screenrecorder.base.util.storage.StorageLocator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Video edit: the edit screen opens a recording, its trim and rotate tabs open their editors,
 * whose range and turn are handed back to the edit screen and on to the save, which renders a new
 * MP4 (through the media part's stand-ins for the device's codecs and GL) and shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoStitcherTest.FrameCodec.class, VideoStitcherTest.Mp4Extractor.class,
        VideoStitcherTest.WindowEgl.class, VideoStitcherTest.PresentationTime.class})
public class VideoEditActivityTest {

    /**
     * The editors' GL video view with no GL thread: its renderer gets its surface at once (GL
     * calls do nothing here), so the player opens the video and reports it prepared.
     */
    @Implements(GLSurfaceView.class)
    public static class GlVideoView extends ShadowSurfaceView {
        @Implementation
        protected void setRenderer(GLSurfaceView.Renderer renderer) {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 1080, 810);
        }

        @Implementation
        protected void setRenderMode(int mode) {
        }

        @Implementation
        protected void requestRender() {
        }
    }

    @After
    public void tearDown() {
        EditInfoStore.reset();
    }

    @Test
    public void trimEditorHandsItsRangeToTheSave() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<VideoEditActivity> edit = openEdit();
        RecyclerView tabs = (RecyclerView) ((ViewGroup) edit.get().findViewById(R.id.durec_video_edit_tool_container)).getChildAt(0);
        // The first tab is trim.
        tabs.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent trimIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(TrimVideoActivity.class.getName(), trimIntent.getComponent().getClassName());
        TrimVideoActivity trim = Robolectric.buildActivity(TrimVideoActivity.class, trimIntent).setup().get();
        RangeSeekBar range = trim.findViewById(R.id.trim_range_seek_bar);
        layout(trim.getWindow().getDecorView(), 1920);
        // The cursors are moved to 1 s and 2 s; the bar takes them on its next draw.
        range.setRange(1000, 2000);
        range.draw(new Canvas(Bitmap.createBitmap(1080, 200, Bitmap.Config.ARGB_8888)));
        trim.findViewById(R.id.durec_video_edit_save).performClick();
        assertTrue(trim.isFinishing());
        assertEquals(1000, EditInfoStore.copy().trim.startTime);
        assertEquals(2000, EditInfoStore.copy().trim.endTime);

        edit.pause().resume();

        // The rotate tab: one turn of a quarter.
        RotateVideoActivity rotate = Robolectric.buildActivity(RotateVideoActivity.class,
                openTab(edit, 1006)).setup().get();
        rotate.findViewById(R.id.rotate_btn).performClick();
        rotate.findViewById(R.id.durec_video_edit_save).performClick();
        assertEquals(90, EditInfoStore.copy().rotation.rotation);

        edit.pause().resume();
        edit.get().findViewById(R.id.durec_video_edit_save).performClick();
        // The cut hands each kept range (in ms) to the media part's stitcher as one source, which
        // renders it to a new MP4; the result screen then shows that file.
        Object cutter = field(edit.get(), "videoExporter", "cutter");
        assertEquals(Collections.singletonList(new Pair<>(1000L, 2000L)), field(cutter, "ranges"));
        assertEquals(90, field(cutter, "videoOutputAngle"));
        Intent result = awaitResult();
        assertEquals(DuVideoEditResultActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(edit.get().isFinishing());
        MediaAnalyzer analyzer = new MediaAnalyzer();
        analyzer.start(result.getStringExtra("extra_video_path"));
        AnalysisResult rendered = analyzer.getVideoTrack();
        // Turned a quarter: 320 x 240 becomes 240 x 320; one second of the clip is kept.
        assertEquals(240, rendered.format.width);
        assertEquals(320, rendered.format.height);
        assertTrue(rendered.durationUs + " us", rendered.durationUs >= 800_000 && rendered.durationUs <= 1_100_000);
        DuVideoEditResultActivity shown = Robolectric.buildActivity(DuVideoEditResultActivity.class, result)
                .setup().get();
        assertEquals(app.getString(R.string.durec_edit_video_successfully_saved),
                ((TextView) shown.findViewById(R.id.edit_result_text)).getText().toString());
    }

    /**
     * A 3 s, 320 x 240 recording opened in the edit screen the way the local list's and the
     * player's edit button open it, its tool tabs laid out.
     */
    public static ActivityController<VideoEditActivity> openEdit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
        StorageLocator.resetCache();
        shadowOf(app).grantPermissions(PermissionConstants.STORAGE);
        RecordServiceTest.addVideoEncoder();
        VideoStitcherTest.addVideoDecoder();
        File video = VideoStitcherTest.writeClip(new File(app.getFilesDir(), "clip.mp4"));
        // The editors' player learns the clip's length from the device's player, and its frame
        // size from the platform's metadata.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");

        MediaNavigator.editVideo(app, video.getPath(), "localVideo");
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<VideoEditActivity> edit = Robolectric.buildActivity(VideoEditActivity.class, intent).setup();
        layout((View) ((ViewGroup) edit.get().findViewById(R.id.durec_video_edit_tool_container)).getChildAt(0), 200);
        return edit;
    }

    /** Taps the edit screen's tool tab with the given id and returns the editor's intent. */
    public static Intent openTab(ActivityController<VideoEditActivity> edit, int id) {
        RecyclerView tabs = (RecyclerView) ((ViewGroup) edit.get().findViewById(R.id.durec_video_edit_tool_container)).getChildAt(0);
        int position = 0;
        while ((int) VideoEditTabs.createTabs().get(position).get("id") != id) {
            position++;
        }
        tabs.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the render started by the edit screen's save, and returns the result screen's intent. */
    public static Intent awaitResult() throws InterruptedException {
        Intent result = null;
        long end = System.currentTimeMillis() + 20000;
        while (result == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            result = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return result;
    }

    public static void layout(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }

    /** The value at the end of a path of fields, each looked up in its owner's class or superclasses. */
    public static Object field(Object owner, String... path) throws Exception {
        for (String name : path) {
            Class<?> type = owner.getClass();
            while (true) {
                try {
                    java.lang.reflect.Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    owner = field.get(owner);
                    break;
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                }
            }
        }
        return owner;
    }
}
