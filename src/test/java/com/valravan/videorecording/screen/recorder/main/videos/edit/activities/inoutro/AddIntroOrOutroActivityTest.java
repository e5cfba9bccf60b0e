/*
 * Runs the intro/outro editor on top of a real video edit screen, with shadows for the codec,
 * extractor, EGL window, presentation time and GL view, so that saving and rendering can run under
 * Robolectric. openPartDialog opens both activities, lays them out, answers the picker with a
 * picture file and waits until the crop dialog has loaded it. The tests then confirm the crop,
 * save, and read the stored intro from the static EditInfoStore, which tearDown resets after
 * destroying both controllers. One test renders the edit and measures the output file, one drags
 * and pinches the crop, and one seeds a saved picture through savePicture and reopens the editor.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.picture.picker.MediaPickerActivity;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.ImageItem;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivity;
import com.valravan.videorecording.screen.recorder.main.videos.DuVideoEditResultActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.EditInfoStore;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.media.VideoStitcherTest;
import com.valravan.videorecording.screen.recorder.media.e.MediaAnalyzer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * The intro and outro editor, opened from the edit screen's intro/outro tab: a picture from the
 * picker, cut to the video's shape, becomes the intro; the save puts it into the edit, and the
 * render opens the video with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoStitcherTest.FrameCodec.class, VideoStitcherTest.Mp4Extractor.class,
        VideoStitcherTest.WindowEgl.class, VideoStitcherTest.PresentationTime.class,
        VideoEditActivityTest.GlVideoView.class})
public class AddIntroOrOutroActivityTest {
    // Filled by openPartDialog or by the test itself, so tearDown can destroy whichever
    // controllers were opened.
    private ActivityController<VideoEditActivity> edit;
    private ActivityController<AddIntroOrOutroActivity> intro;

    @After
    public void tearDown() {
        // Either controller can still be null if a test failed before opening it.
        if (intro != null) {
            intro.destroy();
        }
        if (edit != null) {
            edit.destroy();
        }
        // EditInfoStore is static, so without this reset one test's saved intro would be seen by
        // the next test.
        EditInfoStore.reset();
    }

    @Test
    public void pictureIntroIsSavedAndRenderedBeforeTheVideo() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "intro.png");
        // A black 640×480 (4:3) picture, so the editor has to cut a 16:9 part out of it.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", picture);
        Dialog dialog = openPartDialog(picture);
        AddIntroOrOutroActivity activity = intro.get();
        // The positive button confirms the crop, and the editor's save then stores the intro and
        // finishes the activity.
        dialog.findViewById(R.id.pos_btn).performClick();
        activity.findViewById(R.id.durec_video_edit_save).performClick();
        assertTrue(activity.isFinishing());

        // The intro is read from a copy of the store, after the editor has written to it.
        VideoEditPlayerInfo.IntroOutroInfo saved = EditInfoStore.copy().introOutro.introInfo;
        assertEquals(picture.getPath(), saved.localSelectedBitmapPath);
        assertEquals(3000, saved.duration);
        // A landscape video takes its intro in a landscape (16:9) part of the picture.
        assertEquals(16f / 9, saved.vPreview.getWidth() / (float) saved.vPreview.getHeight(), 0.01f);

        // Pausing and resuming brings the edit screen back to the front, as returning from the
        // editor would, before its own save is tapped.
        edit.pause().resume();
        edit.get().findViewById(R.id.durec_video_edit_save).performClick();
        // Waits until the result activity is started; its intent carries the path of the rendered
        // file.
        Intent result = VideoEditActivityTest.awaitStarted(DuVideoEditResultActivity.class);
        // The lower bound of 5.8 s for 3 s of intro plus 3 s of recording leaves 0.2 s of slack.
        MediaAnalyzer analyzer = new MediaAnalyzer();
        analyzer.start(result.getStringExtra("extra_video_path"));
        // 3 s of intro, then the 3 s recording, in the intro's shape.
        assertTrue(analyzer.getVideoTrack().durationUs >= 5_800_000);
        // 16:9 is about 1.78, against about 1.33 for the 4:3 source, so a tolerance of 0.05 still
        // tells the two shapes apart.
        assertEquals(16f / 9, analyzer.getVideoTrack().format.width / (float) analyzer.getVideoTrack().format.height, 0.05f);
    }

    @Test
    public void pinchAfterPanningToThePicturesTopKeepsItsTop() throws Exception {
        // A 4:3 picture with a red top; its 16:9 part starts centred, below the red.
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "intro.png");
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics paint = image.getGraphics();
        paint.setColor(java.awt.Color.RED);
        // Only rows 0 to 19 are red. If the 16:9 part spans the full 640 width it is 360 rows
        // tall, and centring it leaves (480 − 360) / 2 = 60 rows above it, well clear of the red.
        paint.fillRect(0, 0, 640, 20);
        ImageIO.write(image, "png", picture);
        Dialog dialog = openPartDialog(picture);
        View part = dialog.findViewById(R.id.h_part_picture);

        // One finger drags the picture down to its top edge, a second one then spreads a little.
        long t = android.os.SystemClock.uptimeMillis();
        // One finger moves from y 10 down the view in 2 px steps to its bottom edge, which drags
        // the picture down until its top is in view.
        part.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 12; y < part.getHeight(); y += 2) {
            part.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        part.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, part.getHeight(), 0));
        // A new DOWN, followed by a second pointer whose index 1 is packed into the action bits,
        // starts a pinch. The gap between the fingers then grows from 100 to 120 px.
        part.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        part.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
        part.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_MOVE, 90, 210));
        dialog.findViewById(R.id.pos_btn).performClick();

        intro.get().findViewById(R.id.durec_video_edit_save).performClick();
        Bitmap saved = EditInfoStore.copy().introOutro.introInfo.vPreview;
        // A red pixel at the top centre of the saved preview shows that the pinch left the
        // picture's top edge in place.
        assertEquals(Color.RED, saved.getPixel(saved.getWidth() / 2, 0));
    }

    /** Two fingers at y 10, at the x given for each. */
    private static MotionEvent fingers(long time, int action, float x0, float x1) {
        // The pointer ids are 0 and 1, and every coordinate field not set below stays 0.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = x0;
        at[1].x = x1;
        at[0].y = at[1].y = 10;
        // The arguments are: pointer count 2, meta and button state 0, x and y precision 1, and
        // device, edge flags, source and flags all 0.
        return MotionEvent.obtain(time, time, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Opens the intro editor from the edit screen, picks the picture there and waits for its part dialog. */
    private Dialog openPartDialog(File picture) throws Exception {
        edit = VideoEditActivityTest.openEdit();
        // openTab supplies the intent the edit screen sends for that tab, so the editor starts as
        // it would from there.
        intro = Robolectric.buildActivity(AddIntroOrOutroActivity.class, VideoEditActivityTest.openTab(edit, 1008)).setup();
        AddIntroOrOutroActivity activity = intro.get();
        // Lays out at 1920, idles, then lays out again, so that views changed by the posted work
        // are measured as well.
        VideoEditActivityTest.layout(activity.getWindow().getDecorView(), 1920);
        shadowOf(Looper.getMainLooper()).idle();
        VideoEditActivityTest.layout(activity.getWindow().getDecorView(), 1920);

        // The intro page's first cell adds a picture from the picker.
        InOutroTemplateView introPage = (InOutroTemplateView) VideoEditActivityTest.field(activity, "introView");
        RecyclerView cells = (RecyclerView) introPage.getChildAt(0);
        // Tapping the first cell's picture container starts the media picker for a result, which
        // is checked next.
        cells.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recommended_picture_container).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaPickerActivity.class.getName(), request.intent.getComponent().getClassName());
        // Takes the same start off the application's queue as well, so later checks of started
        // activities don't find the picker.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ImageItem item = new ImageItem();
        // The picked item's name carries the file path, and it is returned under SELECTED_MEDIAS
        // the way the picker result is built.
        item.setName(picture.getPath());
        ArrayList<ImageItem> picked = new ArrayList<>();
        picked.add(item);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("SELECTED_MEDIAS", picked));

        // The part dialog shows the picture once it is loaded; its part is confirmed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CropPartDialog);
        View loading = dialog.findViewById(R.id.h_part_loading);
        // The picture loads once the dialog's window is up and has been drawn.
        View decor = dialog.getWindow().getDecorView();
        // Up to 1000 rounds of 20 ms, about 20 s in total. Each round idles the looper and, once
        // the decor view is attached, draws it onto a bitmap of at least 1×1, because its size can
        // still be 0 before layout.
        for (int i = 0; i < 1000 && loading.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (decor.isAttachedToWindow()) {
                decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                        Bitmap.Config.ARGB_8888)));
            }
            Thread.sleep(20);
        }
        // The message names what was being waited for if the loading view is still showing.
        assertEquals("picture loaded", View.GONE, loading.getVisibility());
        return dialog;
    }

    @Test
    public void savedPictureIntroIsKeptWhenTheEditorOpensAgain() throws Exception {
        edit = VideoEditActivityTest.openEdit();
        // The intro is seeded in the store before the editor opens, so the editor starts from a
        // saved picture.
        VideoEditPlayerInfo.IntroOutroInfo picture = savePicture("/sdcard/intro.png", false);

        intro = Robolectric.buildActivity(AddIntroOrOutroActivity.class, VideoEditActivityTest.openTab(edit, 1008)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        intro.get().findViewById(R.id.durec_video_edit_save).performClick();

        // A picture has no template among the downloaded ones, and is not taken for a lost one.
        VideoEditPlayerInfo.IntroOutroInfo kept = EditInfoStore.copy().introOutro.introInfo;
        assertEquals("/sdcard/intro.png", kept.localSelectedBitmapPath);
        // The stored intro's vPreview must equal the hPreview that was seeded, which shows the
        // picture was kept and not replaced.
        assertEquals(picture.hPreview, kept.vPreview);
    }

    /** Keeps a 3 s picture as the project's intro, or its outro, as the intro/outro editor saves it. */
    public static VideoEditPlayerInfo.IntroOutroInfo savePicture(String path, boolean outro) {
        VideoEditPlayerInfo.IntroOutroInfo picture = new VideoEditPlayerInfo.IntroOutroInfo();
        picture.templateType = 4386;
        picture.localSelectedBitmapPath = path;
        // The preview is 16×9 pixels, a landscape shape like the video's.
        picture.hPreview = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        picture.duration = 3000;
        // The copy keeps the rest of the current edit. A fresh IntroAndOutroInfo drops any earlier
        // intro and outro, so only this picture is saved.
        VideoEditPlayerInfo saved = EditInfoStore.copy();
        saved.introOutro = new VideoEditPlayerInfo.IntroAndOutroInfo();
        if (outro) {
            saved.introOutro.outroInfo = picture;
        } else {
            saved.introOutro.introInfo = picture;
        }
        // The store is replaced only after the picture is in place, and the same picture object is
        // returned for comparison.
        EditInfoStore.replace(saved);
        return picture;
    }
}
