/*
 * Runs the video edit flow on a real MP4 under Robolectric, with the VideoStitcherTest shadows
 * named in @Config for codecs, extraction, EGL and timestamps. openEdit writes a 3 s, 320 x 240
 * clip, registers its duration and size with the media shadows, starts the edit screen through
 * MediaNavigator, and lays out its tab strip. openTab clicks a tab and opens the editor its intent
 * names. Each editor saves its choice into EditInfoStore; save then clicks the edit screen's save
 * and waits for DuVideoEditResultActivity, and videoTrack analyzes the written file. tearDown
 * destroys every opened controller and resets EditInfoStore. The class also declares GlVideoView,
 * a GLSurfaceView shadow.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.player.exo.DuExoGLVideoView;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordServiceTest;
import com.valravan.videorecording.screen.recorder.main.videos.DuVideoEditResultActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.crop.CropVideoActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.rotate.RotateVideoActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.speed.SpeedVideoActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.trim.TrimVideoActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.EditInfoStore;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.ui.RangeSeekBar;
import com.valravan.videorecording.screen.recorder.media.VideoStitcherTest;
import com.valravan.videorecording.screen.recorder.media.e.MediaAnalyzer;
import com.valravan.videorecording.screen.recorder.media.e.b.AnalysisResult;
import com.valravan.videorecording.screenrecorder.base.andpermission.PermissionConstants;
import com.valravan.videorecording.screenrecorder.base.util.storage.StorageTestSupport;

import org.junit.After;
import org.junit.Before;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Video edit: the edit screen opens a recording, its tabs open the editors (trim, rotate, crop,
 * speed), whose choices are handed back to the edit screen and on to the save, which renders a
 * new MP4 (through the media part's stand-ins for the device's codecs and GL) and shows it.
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
    public static class GlVideoView extends ShadowGLSurfaceView {
        @RealObject
        private GLSurfaceView view;

        /**
         * Takes the place of starting a GL thread: nothing renders, and the renderer hears of a
         * surface only once the view has a size.
         */
        @Implementation
        protected void setRenderer(GLSurfaceView.Renderer renderer) {
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Zero-size layouts are skipped, and the first layout with positive width and
                    // height fires the calls once.
                    if (right > left && bottom > top) {
                        // Removed before the renderer is called, so later layouts don't create the
                        // surface again.
                        view.removeOnLayoutChangeListener(this);
                        // The GL10 and EGLConfig arguments are null, so the renderer's surface
                        // callbacks get no GL objects.
                        renderer.onSurfaceCreated(null, null);
                        // The size is right minus left by bottom minus top; for example, a view
                        // laid out from (0, 0) to (1080, 200) gets 1080 x 200.
                        renderer.onSurfaceChanged(null, right - left, bottom - top);
                    }
                }
            });
        }

        /**
         * Render mode changes are ignored, since no GL thread exists to apply them.
         */
        @Implementation
        protected void setRenderMode(int mode) {
        }

        /** Frames are drawn by GL, which Robolectric doesn't run. */
        @Implementation
        protected void requestRender() {
        }
    }

    private Application app;
    // The edit screen built before each test; every instance helper below drives this one
    // controller.
    private ActivityController<VideoEditActivity> edit;
    /** The editors and result screens opened, destroyed after the test with their players. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test starts from a freshly opened edit screen on a newly written clip.
        edit = openEdit();
    }

    @After
    public void tearDown() {
        // Editors and result screens are destroyed before the edit screen that opened them.
        for (ActivityController<?> screen : opened) {
            screen.destroy();
        }
        edit.destroy();
        // EditInfoStore is static state; without the reset, one test's trim, crop or speed would
        // carry into the next test.
        EditInfoStore.reset();
    }

    @Test
    public void trimEditorHandsItsRangeToTheSave() throws Exception {
        // 1000 is the id of an entry in VideoEditTabs, and openTab asserts that the started intent
        // names TrimVideoActivity.
        TrimVideoActivity trim = openTab(1000, TrimVideoActivity.class);
        RangeSeekBar range = trim.findViewById(R.id.trim_range_seek_bar);
        // Lays the window out at 1080 x 1920, so the range bar has a size before it is drawn.
        layout(trim.getWindow().getDecorView(), 1920);
        // The cursors are moved to 1 s and 2 s; the bar takes them on its next draw.
        range.setRange(1000, 2000);
        // Drawn into a throwaway 1080 x 200 bitmap; the picture itself is never checked.
        range.draw(new Canvas(Bitmap.createBitmap(1080, 200, Bitmap.Config.ARGB_8888)));
        trim.findViewById(R.id.durec_video_edit_save).performClick();
        // Saving finishes the editor, and its range is read back from EditInfoStore in
        // milliseconds.
        assertTrue(trim.isFinishing());
        assertEquals(1000, EditInfoStore.copy().trim.startTime);
        assertEquals(2000, EditInfoStore.copy().trim.endTime);

        // The rotate tab: one turn of a quarter.
        RotateVideoActivity rotate = openTab(1006, RotateVideoActivity.class);
        // One click is one quarter turn, stored as 90 degrees.
        rotate.findViewById(R.id.rotate_btn).performClick();
        rotate.findViewById(R.id.durec_video_edit_save).performClick();
        assertEquals(90, EditInfoStore.copy().rotation.rotation);

        // The edit screen is paused and resumed first, as when it comes back to the front after an
        // editor closes, and then the test waits for the result screen.
        Intent result = save();
        // The cut hands each kept range (in ms) to the media part's stitcher as one source.
        Object cutter = field(field(edit.get(), "videoExporter"), "cutter");
        // One kept range, 1000 to 2000 ms, as a Pair of longs; Pair equality compares both ends.
        assertEquals(Collections.singletonList(new Pair<>(1000L, 2000L)), field(cutter, "ranges"));
        // The quarter turn reaches the cutter as its output angle.
        assertEquals(90, (int) field(cutter, "videoOutputAngle"));
        AnalysisResult rendered = videoTrack(result);
        // Turned a quarter: 320 x 240 becomes 240 x 320; one second of the clip is kept.
        assertEquals(240, rendered.format.width);
        assertEquals(320, rendered.format.height);
        // One second is 1,000,000 us, and the window from 800,000 to 1,100,000 allows slack around
        // it. The message shows the measured duration when the check fails.
        assertTrue(rendered.durationUs + " us", rendered.durationUs >= 800_000 && rendered.durationUs <= 1_100_000);
        // The result screen is opened with the save's intent, whose extra names the rendered file.
        DuVideoEditResultActivity shown = open(DuVideoEditResultActivity.class, result);
        assertEquals(app.getString(R.string.durec_edit_video_successfully_saved),
                ((TextView) shown.findViewById(R.id.edit_result_text)).getText().toString());
    }

    @Test
    public void cropEditorHandsItsFrameToTheSave() throws Exception {
        // 1005 is the crop tab's id, and openTab checks the started class.
        CropVideoActivity crop = openTab(1005, CropVideoActivity.class);
        // The window gives the player's view its size, 640 x 480; the crop box covers it.
        DuExoGLVideoView videoView = (DuExoGLVideoView) field(crop.findViewById(R.id.durec_video_edit_player), "videoView");
        // Called directly with 640 x 480, which the crop box then covers.
        videoView.surfaceChanged(null, 0, 640, 480);
        // A reflective read of the editor's private crop box view.
        View box = (View) field(crop, "cropView");
        // The box's right edge is dragged from 640 to the middle, 320.
        long now = SystemClock.uptimeMillis();
        // The press lands on the box's right edge at x 640, half way up at y 240.
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 640, 240, 0));
        // Moved to x 320 and lifted there, across 100 ms of event time.
        box.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 320, 240, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 320, 240, 0));
        crop.findViewById(R.id.durec_video_edit_save).performClick();
        assertTrue(crop.isFinishing());
        // The crop is stored as fractions of the frame: right is 320 / 640 = 0.5, top 0 and bottom
        // 1.
        assertEquals(new RectF(0, 0, 0.5f, 1), EditInfoStore.copy().crop.cropRect);

        // The left half of the 320 x 240 clip, all 3 s of it.
        AnalysisResult rendered = videoTrack(save());
        // Half of 320 is 160 wide, and the full 240 height is kept.
        assertEquals(160, rendered.format.width);
        assertEquals(240, rendered.format.height);
        // No upper bound is set; the check only requires that close to the full 3 s remains,
        // 2,700,000 us or more.
        assertTrue(rendered.durationUs + " us", rendered.durationUs >= 2_700_000);
    }

    @Test
    public void speedEditorHandsItsRateToTheSave() throws Exception {
        // 1007 is the speed tab's id, and openTab checks the started class.
        SpeedVideoActivity speed = openTab(1007, SpeedVideoActivity.class);
        // Robolectric gives the player's GL view no window surface, so the test plays its GL
        // thread's part: the renderer makes the texture the player decodes into.
        Object videoView = field(speed.findViewById(R.id.durec_video_edit_player), "videoView");
        // field looks up mRenderer first in glView's class and then in its superclasses.
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field(field(videoView, "glView"), "mRenderer");
        // Called in the GL thread's order, created and then changed, with a 640 x 480 surface.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 480);
        // Lays the window out so the speed editor's views have sizes.
        layout(speed.getWindow().getDecorView(), 1920);
        // Once the player is prepared, the snippet bar spans the video.
        waitFor(() -> (long) field(speed, "editedDuration") == 3000);

        // A new range from the needle, at the highest speed.
        speed.findViewById(R.id.left_btn).performClick();
        // The left button's click opens the speed dialog, which is the newest dialog ShadowDialog
        // knows of.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.speed_seek_bar)).setProgress(100);
        // Progress 100 is the top of the bar, and the assertions below show it is stored as 2.0.
        dialog.findViewById(R.id.pos_btn).performClick();
        speed.findViewById(R.id.durec_video_edit_save).performClick();
        assertTrue(speed.isFinishing());
        List<VideoEditPlayerInfo.SpeedItem> speeds = EditInfoStore.copy().speed.speeds;
        // One range covering the whole clip, 0 to 3000 ms, at 2.0.
        assertEquals(1, speeds.size());
        assertEquals(2.0f, speeds.get(0).speed, 0);
        assertEquals(0, speeds.get(0).startTime);
        assertEquals(3000, speeds.get(0).endTime);

        // The 3 s clip played twice as fast lasts about 1.5 s.
        AnalysisResult rendered = videoTrack(save());
        // Width stays 320, because a speed change alone doesn't crop.
        assertEquals(320, rendered.format.width);
        // 3 s at 2x is 1.5 s, or 1,500,000 us; the window from 1,300,000 to 1,700,000 allows slack
        // on either side.
        assertTrue(rendered.durationUs + " us", rendered.durationUs >= 1_300_000 && rendered.durationUs <= 1_700_000);
    }

    /** Clicks the edit screen's tab of that id and opens the editor it starts. */
    private <T extends Activity> T openTab(int id, Class<T> editor) {
        // Pausing and resuming brings the edit screen back to the front before each tab click, as
        // after an earlier editor closed.
        edit.pause().resume();
        Intent intent = openTab(edit, id);
        // Fails early if the tab id started a different editor than the one expected.
        assertEquals(editor.getName(), intent.getComponent().getClassName());
        return open(editor, intent);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Kept in opened, so tearDown destroys the screen and its player.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        opened.add(controller);
        // setup() runs create, start, resume and visible before the activity is returned.
        return controller.setup().get();
    }

    /** Saves on the edit screen and waits for the result screen that the rendered file opens. */
    private Intent save() throws Exception {
        Intent result = save(edit);
        // Saving also finishes the edit screen itself.
        assertTrue(edit.get().isFinishing());
        return result;
    }

    /**
     * The local list's and the player's edit button, on a 3 s, 320 x 240 recording that the edit
     * screens' players prepare and that a save renders (through the four shadows of this @Config).
     */
    public static ActivityController<VideoEditActivity> openEdit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage is mounted and permission granted before the clip is written and the screens
        // open.
        StorageTestSupport.mount();
        shadowOf(app).grantPermissions(PermissionConstants.STORAGE);
        // Registers the encoder and decoder that these helper classes provide, which the save's
        // render goes through.
        RecordServiceTest.addVideoEncoder();
        VideoStitcherTest.addVideoDecoder();
        // The clip is written into the app's private files directory.
        File video = VideoStitcherTest.writeClip(new File(app.getFilesDir(), "clip.mp4"));
        // The editors' player learns the clip's length from the device's player, and its frame
        // size from the platform's metadata.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");

        // The edit screen is started through the app's navigator, and its intent is taken from the
        // started-activity queue after idling.
        MediaNavigator.editVideo(app, video.getPath(), "localVideo");
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<VideoEditActivity> edit = Robolectric.buildActivity(VideoEditActivity.class, intent).setup();
        // The tool container's first child, the tab RecyclerView, is laid out at 1080 x 200 so its
        // view holders exist for openTab.
        layout((View) ((ViewGroup) edit.get().findViewById(R.id.durec_video_edit_tool_container)).getChildAt(0), 200);
        return edit;
    }

    /** Taps the edit screen's tool tab with the given id and returns the editor's intent. */
    public static Intent openTab(ActivityController<VideoEditActivity> edit, int id) {
        RecyclerView tabs = (RecyclerView) ((ViewGroup) edit.get().findViewById(R.id.durec_video_edit_tool_container)).getChildAt(0);
        int position = 0;
        // Walks VideoEditTabs.createTabs() to the entry whose "id" equals the argument; an unknown
        // id runs past the end and throws IndexOutOfBoundsException.
        while ((int) VideoEditTabs.createTabs().get(position).get("id") != id) {
            position++;
        }
        // The adapter position is taken to be the index in createTabs(), and a tab that isn't
        // bound gives a null holder and a NullPointerException.
        tabs.findViewHolderForAdapterPosition(position).itemView.performClick();
        // getNextStartedActivity also removes the intent from the queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Runs the main looper until an activity of this class is started, and gives its intent; the
     * activities started before it are passed over.
     */
    public static Intent awaitStarted(Class<?> activity) throws Exception {
        // A one-element array lets the lambda keep the intent it took last.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && activity.getName().equals(started[0].getComponent().getClassName()));
        // Each poll takes one intent off the queue, so starts of other classes before the awaited
        // one are used up and lost.
        return started[0];
    }

    /** The edit screen, back in front, saves; gives the intent of the result screen it opens. */
    public static Intent save(ActivityController<VideoEditActivity> edit) throws Exception {
        // Paused and resumed first, as when the screen comes back to the front from an editor.
        edit.pause().resume();
        edit.get().findViewById(R.id.durec_video_edit_save).performClick();
        return awaitStarted(DuVideoEditResultActivity.class);
    }

    /** The video track of the MP4 that a result screen's intent names. */
    public static AnalysisResult videoTrack(Intent result) throws Exception {
        MediaAnalyzer analyzer = new MediaAnalyzer();
        // Analyzes the file named by the extra_video_path extra.
        analyzer.start(result.getStringExtra("extra_video_path"));
        return analyzer.getVideoTrack();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20 s deadline; unlike the shared helper, this one fails with "timed out" instead of
        // returning.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the looper clock 50 ms each round so delayed messages run, then sleeps 20
            // ms for background threads.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    // Measures exactly at 1080 wide and the given height, then lays out at the origin.
    public static void layout(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }

    /** The value at the end of a path of fields, each looked up in its owner's class or superclasses. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String... path) {
        // Each name is looked up on the runtime class of the value reached so far, so a null
        // partway along the path throws NullPointerException.
        for (String name : path) {
            Class<?> type = owner.getClass();
            // Climbs the superclasses until the field is found. A name no class declares ends past
            // Object, where getSuperclass gives null and the next lookup throws
            // NullPointerException.
            while (true) {
                try {
                    java.lang.reflect.Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    owner = field.get(owner);
                    break;
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // The cast is unchecked, so a wrong T fails only where the caller uses the value, for
        // example when unboxing to int.
        return (T) owner;
    }
}
