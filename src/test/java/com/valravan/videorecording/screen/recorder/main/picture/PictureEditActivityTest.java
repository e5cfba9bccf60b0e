/*
 * Checks the picture editor's crop-and-save path from end to end. A blank 200 by 100 PNG is opened
 * through MediaNavigator.openPictureEditor, and the captured intent builds PictureEditActivity.
 * The test waits until save is enabled and the MosaicView reports where the picture is drawn. It
 * then switches to the crop view, drags the crop box's right edge to its centre, saves, and waits
 * for the activity to finish. The result is found by its _rmedited.jpg suffix in the recorder
 * folder. The preview started afterwards must list that file first through PathListCache.
 */
package com.valravan.videorecording.screen.recorder.main.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.picture.crop.CropImageView;
import com.valravan.videorecording.screen.recorder.main.picture.picker.MediaPreviewActivity;
import com.valravan.videorecording.screen.recorder.main.picture.ui.MosaicView;
import com.valravan.videorecording.screen.recorder.main.picture.picker.adapter2.PathListCache;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.valravan.videorecording.screenrecorder.base.util.storage.StorageTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Picture edit: a screenshot opened in the editor is cropped to its left half and saved as a new
 * file in the recordings folder, which the preview then shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureEditActivityTest {

    @Test
    public void croppedPictureIsSavedAsANewFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Mounts shared storage so that the recorder folder from AppStoragePaths can be written
        // and listed below.
        StorageTestSupport.mount();
        File shot = new File(app.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The screenshot notification's and the preview's edit button open the editor this way.
        MediaNavigator.openPictureEditor(app, shot.getAbsolutePath(), 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        PictureEditActivity activity = Robolectric.buildActivity(PictureEditActivity.class, intent).setup().get();
        View save = activity.findViewById(R.id.durec_save);
        MosaicView picture = activity.findViewById(R.id.durec_picture_mosaic_view);
        // Loaded and laid out: the picture has its place on the screen.
        waitFor(() -> save.isEnabled() && picture.getImageDisplayRect() != null);

        // Tapping the crop tool brings up the CropImageView that is looked up next.
        activity.findViewById(R.id.durec_picture_edit_crop_view).performClick();
        CropImageView cropView = activity.findViewById(R.id.durec_picture_crop_view);
        // The box is in the crop view's own coordinates, which are the ones the touch events
        // dispatched to that view use.
        Rect box = cropView.cropBox.getCropRect();
        // The right edge is dragged to the middle of the picture.
        drag(cropView, box.right, box.centerY(), box.centerX(), box.centerY());
        save.performClick();
        waitFor(activity::isFinishing);

        File[] saved = new File(AppStoragePaths.ScreenRecorderPaths.getRecorderDir())
                .listFiles((dir, name) -> name.endsWith("_rmedited.jpg"));
        // The suffix filter finds exactly one file, because the source shot.png lives in the app's
        // files folder and doesn't end in _rmedited.jpg.
        assertEquals(1, saved.length);
        Bitmap cropped = BitmapFactory.decodeFile(saved[0].getAbsolutePath());
        // The width is half of 200, so 100, and the height stays the full 100; the 2-pixel delta
        // allows for rounding between the on-screen box and the bitmap's pixels.
        assertEquals(100, cropped.getWidth(), 2);
        assertEquals(100, cropped.getHeight(), 2);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview receives a key rather than the list itself; PathListCache turns the key back
        // into the paths, and the new file must come first.
        assertEquals(saved[0].getAbsolutePath(),
                PathListCache.getList(preview.getStringExtra("preview_path_list_key")).get(0));
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        // All three events share one timestamp: DOWN grabs the edge, MOVE carries it to the
        // target, and UP ends the gesture. The final 0 is the meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Unlike the other helpers, this one also advances the main looper's clock by 20 ms each
        // round, so messages posted with a delay come due too.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }
}
