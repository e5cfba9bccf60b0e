package com.valravan.videorecording.screen.recorder.main.videos.edit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowMediaPlayer;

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
     * The edit players' GL view: as the device's GL thread does once the view is laid out and its
     * window surface exists, the renderer is told of a surface of the view's size, to which the
     * player then plays.
     */
    @Implements(GLSurfaceView.class)
    public static class PlayerSurface extends ShadowGLSurfaceView {
        @RealObject
        private GLSurfaceView view;

        @Implementation
        protected void setRenderer(GLSurfaceView.Renderer renderer) {
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (right > left && bottom > top) {
                        view.removeOnLayoutChangeListener(this);
                        renderer.onSurfaceCreated(null, null);
                        renderer.onSurfaceChanged(null, right - left, bottom - top);
                    }
                }
            });
        }

        @Implementation
        protected void setRenderMode(int mode) {
        }

        /** Frames are drawn by GL, which Robolectric doesn't run. */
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
        // The first tab is trim.
        openTab(edit.get(), 1000);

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
        openTab(edit.get(), 1006);
        RotateVideoActivity rotate = Robolectric.buildActivity(RotateVideoActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        rotate.findViewById(R.id.rotate_btn).performClick();
        rotate.findViewById(R.id.durec_video_edit_save).performClick();
        assertEquals(90, EditInfoStore.copy().rotation.rotation);

        edit.pause().resume();
        edit.get().findViewById(R.id.durec_video_edit_save).performClick();
        // The cut hands each kept range (in ms) to the media part's stitcher as one source, which
        // renders it to a new MP4; the result screen then shows that file.
        Object cutter = field(field(edit.get(), "videoExporter"), "cutter");
        assertEquals(Collections.singletonList(new Pair<>(1000L, 2000L)), field(cutter, "ranges"));
        assertEquals(90, (int) field(cutter, "videoOutputAngle"));
        Intent result = awaitStarted(DuVideoEditResultActivity.class);
        assertTrue(edit.get().isFinishing());
        AnalysisResult rendered = videoTrack(result);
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
     * The local list's edit button, on a 3 s, 320 x 240 recording that the edit screens' players
     * prepare and that a save renders (through the four shadows of this class's @Config).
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
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        File video = VideoStitcherTest.writeClip(new File(app.getFilesDir(), "clip.mp4"));
        MediaNavigator.editVideo(app, video.getPath(), "localVideo");
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(VideoEditActivity.class, intent).setup();
    }

    /** A tap on the edit screen's tool tab with this id. */
    public static void openTab(VideoEditActivity edit, int id) {
        RecyclerView tabs = (RecyclerView) ((ViewGroup) edit.findViewById(R.id.durec_video_edit_tool_container)).getChildAt(0);
        layout(tabs, 200);
        int position = 0;
        while ((int) VideoEditTabs.createTabs().get(position).get("id") != id) {
            position++;
        }
        tabs.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Runs the main looper until an activity of this class is started, and gives its intent; the
     * activities started before it are passed over.
     */
    public static Intent awaitStarted(Class<?> activity) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && activity.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
    }

    /** The edit screen, back in front, saves; gives the intent of the result screen it opens. */
    public static Intent save(ActivityController<VideoEditActivity> edit) throws Exception {
        edit.pause().resume();
        edit.get().findViewById(R.id.durec_video_edit_save).performClick();
        return awaitStarted(DuVideoEditResultActivity.class);
    }

    /** The video track of the MP4 that a result screen's intent names. */
    public static AnalysisResult videoTrack(Intent result) throws Exception {
        MediaAnalyzer analyzer = new MediaAnalyzer();
        analyzer.start(result.getStringExtra("extra_video_path"));
        return analyzer.getVideoTrack();
    }

    public static void layout(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        while (true) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }
}
