/*
 * Drives the picture overlay editor under Robolectric. The edit screen's tab starts
 * AddPictureActivity. placePicture writes a real PNG, serves it through MediaPickerActivityTest's
 * content provider, taps it in a built MediaPickerActivity and hands the picker's result back to
 * the editor. The placed ImageDecoration is read from the editor's private pictureWall, moved and
 * turned with synthetic touches from drag, and saved to EditInfoStore. Its PictureItem is then
 * compared with the TimelineItem that the edit screen's save gives the cutter. Every controller
 * opened goes into one list so tearDown can close them newest first.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.picture;

import static com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest.field;
import static com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest.openEdit;
import static com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest.openTab;
import static com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest.save;
import static com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest.videoTrack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.picture.picker.MediaPickerActivity;
import com.valravan.videorecording.screen.recorder.main.picture.picker.MediaPickerActivityTest;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.decor.DecorationOverlay;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.decor.ImageDecoration;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.EditInfoStore;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.media.VideoStitcherTest;
import com.valravan.videorecording.screen.recorder.media.e.b.AnalysisResult;
import com.valravan.videorecording.screen.recorder.media.timeline.item.TimelineItem;
import com.valravan.videorecording.screenrecorder.base.andpermission.PermissionConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Picture overlay: the edit screen's picture tab opens the editor, a picture tapped in the media
 * picker is placed on the video for two seconds, and the save hands it, where it stands, to the
 * render of the edit screen's save.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoStitcherTest.FrameCodec.class, VideoStitcherTest.Mp4Extractor.class,
        VideoStitcherTest.WindowEgl.class, VideoStitcherTest.PresentationTime.class,
        VideoEditActivityTest.GlVideoView.class})
public class AddPictureActivityTest {
    // Every controller the test builds, in the order opened: the edit screen, each editor and the
    // picker.
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        // The editors first: each one's thumbnails are decoded on a thread of its own.
        for (int i = opened.size() - 1; i >= 0; i--) {
            // Walking the list backwards closes the picker and editors before the edit screen
            // beneath them. Each goes through pause and stop before destroy, as a real close
            // would.
            opened.get(i).pause().stop().destroy();
        }
        // The shared edit store is cleared so saved pictures do not reach the next test.
        EditInfoStore.reset();
    }

    @Test
    public void pickedPictureIsPlacedSavedAndRendered() throws Exception {
        ActivityController<VideoEditActivity> edit = openEdit();
        opened.add(edit);
        // openTab returns the intent the tab starts, and openEditor builds the editor from it and
        // waits for its player.
        AddPictureActivity editor = openEditor(openTab(edit, 1009));

        // A 200 x 100 picture picked in the media picker.
        placePicture(editor, 200, 100);
        DecorationOverlay<ImageDecoration> wall = field(field(editor, "snippetController"), "pictureWall");
        // After the pick, the new picture is the wall's focused decoration.
        ImageDecoration placed = wall.getFocused();
        assertTrue(placed.isVisible());

        editor.findViewById(R.id.durec_video_edit_save).performClick();
        assertTrue(editor.isFinishing());
        VideoEditPlayerInfo.PictureItem saved = EditInfoStore.copy().pictures.pictures.get(0);
        // Two seconds from the start, in the middle of the video, keeping its 2:1 shape.
        assertEquals(0, saved.startTime);
        assertEquals(2000, saved.endTime);
        // Centre values are fractions of the overlay, so 0.5 is its middle; the aspect ratio is
        // 200 / 100 = 2.
        assertEquals(0.5f, saved.centerX, 0.01f);
        assertEquals(0.5f, saved.centerY, 0.01f);
        assertEquals(2f, saved.aspectRatio, 0.01f);

        AnalysisResult rendered = videoTrack(save(edit));
        // The cutter's first video filter is the picture, drawn from a Bitmap over its range in
        // microseconds: 0 to 2000 ms becomes 0 to 2_000_000.
        TimelineItem<?> picture = (TimelineItem<?>) ((List<?>) field(cutter(edit), "videoFilters")).get(0);
        assertTrue(picture.src instanceof Bitmap);
        assertEquals(0L, (long) (Long) picture.range.first);
        assertEquals(2_000_000L, (long) (Long) picture.range.second);
        // The render keeps the saved width, which is a fraction of the overlay width.
        assertEquals(saved.width, picture.width, 0.001f);
        assertTrue(rendered.durationUs + " us", rendered.durationUs >= 2_800_000);
    }

    /**
     * Decorations: the placed picture is dragged by its body, then turned a quarter and grown by
     * a tenth by its corner handle; the save keeps where it went and the render turns it back the
     * renderer's way. A tap on its close handle takes it off the video and out of the save.
     */
    @Test
    public void decorationIsMovedTurnedAndScaledByTouch() throws Exception {
        ActivityController<VideoEditActivity> edit = openEdit();
        opened.add(edit);
        AddPictureActivity editor = openEditor(openTab(edit, 1009));
        placePicture(editor, 200, 100);
        DecorationOverlay<ImageDecoration> wall = field(field(editor, "snippetController"), "pictureWall");
        View overlay = wall.getView();
        ImageDecoration picture = wall.getFocused();
        // getX and getY are the picture's centre in overlay pixels, which the corner arithmetic
        // below relies on.
        float x = picture.getX();
        float y = picture.getY();
        float width = picture.getWidth();
        float height = picture.getHeight();

        // On a 320 x 244 overlay, the 160 x 80 picture in the middle.
        drag(overlay, x, y, x - 30, y + 20);
        assertEquals(x - 30, picture.getX(), 0.5f);
        assertEquals(y + 20, picture.getY(), 0.5f);
        // The tracked centre is updated so the next drag starts from the moved picture.
        x -= 30;
        y += 20;
        // The corner at (w/2, h/2) from the centre goes to (-h/2, w/2), a tenth further out.
        drag(overlay, x + width / 2, y + height / 2, x - 1.1f * height / 2, y + 1.1f * width / 2);
        assertEquals(90f, Math.abs(picture.getRotation()), 0.01f);
        assertEquals(1.1f * width, picture.getWidth(), 1f);

        editor.findViewById(R.id.durec_video_edit_save).performClick();
        VideoEditPlayerInfo.PictureItem saved = EditInfoStore.copy().pictures.pictures.get(0);
        // Saved centres are the pixel centre divided by the overlay size, and the saved width is
        // divided by the overlay width. The rotation is saved in degrees as the decoration holds
        // it.
        assertEquals(x / overlay.getWidth(), saved.centerX, 0.001f);
        assertEquals(y / overlay.getHeight(), saved.centerY, 0.001f);
        assertEquals(1.1f * width / overlay.getWidth(), saved.width, 0.01f);
        assertEquals(picture.getRotation(), saved.rotate, 0.01f);
        save(edit);
        TimelineItem<?> rendered = (TimelineItem<?>) ((List<?>) field(cutter(edit), "videoFilters")).get(0);
        // The render gets the saved rotation with its sign reversed, so a saved 90 becomes -90.
        assertEquals(-saved.rotate, rendered.rotation, 0.01f);
        assertEquals(saved.centerX, rendered.centerX, 0.001f);

        // Back in the editor, the close handle at the picture's turned top-left corner.
        editor = openEditor(openTab(edit, 1009));
        wall = field(field(editor, "snippetController"), "pictureWall");
        picture = wall.getFocused();
        // The unturned top-left corner is the centre minus half the size. setRotate about the
        // centre turns it by the picture's rotation, so the tap lands where the handle is drawn.
        float[] corner = {picture.getX() - picture.getWidth() / 2, picture.getY() - picture.getHeight() / 2};
        Matrix turn = new Matrix();
        turn.setRotate(picture.getRotation(), picture.getX(), picture.getY());
        turn.mapPoints(corner);
        // Identical start and end points make this drag a tap.
        drag(wall.getView(), corner[0], corner[1], corner[0], corner[1]);
        assertNull(wall.getFocused());
        editor.findViewById(R.id.durec_video_edit_save).performClick();
        // With the only picture removed, the save stores no pictures entry at all rather than an
        // empty list.
        assertNull(EditInfoStore.copy().pictures);
    }

    // Sends a down, one move and an up at 0, 20 and 50 ms, all sharing the same down time so the
    // view sees one gesture.
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** The editor that the tab started, once its player has the video ready. */
    private AddPictureActivity openEditor(Intent intent) throws Exception {
        // Fails early if the tab started some other screen.
        assertEquals(AddPictureActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AddPictureActivity> controller = Robolectric.buildActivity(AddPictureActivity.class, intent).setup();
        opened.add(controller);
        AddPictureActivity editor = controller.get();
        // Polls the editor's private firstLoad flag every 20 ms, up to 250 times (about 5 s),
        // idling the main looper so the player's callbacks run. It returns after that either way.
        for (int i = 0; i < 250 && (boolean) field(editor, "firstLoad"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return editor;
    }

    /** The add button, and a picture of this size tapped in the media picker it opens. */
    private void placePicture(AddPictureActivity editor, int width, int height) throws Exception {
        // Storage permission is granted so the picker may read the media store.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionConstants.STORAGE);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Pictures/picture.png");
        file.getParentFile().mkdirs();
        // Writes an all-black PNG of the asked size; its width and height give the 2:1 aspect
        // ratio checked after the save.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        // The provider's static file list is reset so only this picture is listed. The provider is
        // then installed under the media store authority the picker queries.
        MediaPickerActivityTest.MediaStoreProvider.files.clear();
        MediaPickerActivityTest.MediaStoreProvider.files.add(file);
        Robolectric.setupContentProvider(MediaPickerActivityTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Robolectric keeps every activity started so far in one list: the editors' own go first.
        while (shadowOf(editor).getNextStartedActivityForResult() != null) {
        }
        // The add button starts the media picker for result; the request is checked and then used
        // to build the picker.
        editor.findViewById(R.id.durec_picture_add).performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MediaPickerActivity.class.getName(), request.intent.getComponent().getClassName());

        ActivityController<MediaPickerActivity> controller =
                Robolectric.buildActivity(MediaPickerActivity.class, request.intent).setup();
        opened.add(controller);
        MediaPickerActivity picker = controller.get();
        RecyclerView list = picker.findViewById(R.id.rv_photos);
        // No camera cell: the one picture is the first.
        MediaPickerActivityTest.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The list is measured and laid out at 1080 x 1920 so that a view holder for position 0
        // exists to be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A tap on a picture finishes the picker with its result set.
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are handed back against the editor's own request, as
        // the platform would do on return.
        shadowOf(editor).receiveResult(request.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
    }

    // Reaches the edit screen's exporter's cutter through two private fields by reflection.
    static Object cutter(ActivityController<VideoEditActivity> edit) throws Exception {
        return field(field(edit.get(), "videoExporter"), "cutter");
    }
}
