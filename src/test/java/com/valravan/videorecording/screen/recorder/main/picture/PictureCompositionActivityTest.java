/*
 * Checks that PictureCompositionActivity merges two pictures into one file, with the first above
 * the second. The test writes two 20-pixel-wide PNGs, 30 rows of red and 40 of blue. It starts the
 * activity through its static start helper and builds it from the intent Robolectric captured.
 * Because save only becomes enabled after background work, waitFor polls while draining the main
 * looper. The test then clicks save and waits for the activity to finish.
 */
package com.valravan.videorecording.screen.recorder.main.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Picture merge: two pictures are saved as one, the first above the second.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureCompositionActivityTest {

    @Test
    public void twoPicturesAreSavedAsOneUnderTheOther() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<String> paths = new ArrayList<>();
        paths.add(png(new File(app.getFilesDir(), "top.png"), 30, Color.RED));
        paths.add(png(new File(app.getFilesDir(), "bottom.png"), 40, Color.BLUE));
        File output = new File(app.getFilesDir(), "merged.png");

        PictureCompositionActivity.start(app, paths, output.getAbsolutePath());
        Intent intent = shadowOf(app).getNextStartedActivity();
        PictureCompositionActivity activity = Robolectric.buildActivity(PictureCompositionActivity.class, intent).setup().get();
        View save = activity.findViewById(R.id.durec_picture_composition_save);
        // Where the pictures overlap is worked out off the main thread; saving waits for it.
        waitFor(save::isEnabled);
        save.performClick();
        waitFor(activity::isFinishing);

        Bitmap merged = BitmapFactory.decodeFile(output.getAbsolutePath());
        // The width is 20, as in both inputs, and the height of 70 is 30 + 40, so plain red and
        // plain blue share no overlap rows and none are dropped.
        assertEquals(20, merged.getWidth());
        assertEquals(70, merged.getHeight());
        // Row 5 lies in the red picture's rows 0-29, and row 65 lies in the blue picture's rows
        // 30-69.
        assertEquals(Color.RED, merged.getPixel(10, 5));
        assertEquals(Color.BLUE, merged.getPixel(10, 65));
    }

    private static String png(File file, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(20, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 250 rounds of 20 ms, about 5 s; each round sleeps to let the worker thread
        // run, then runs whatever is queued on the main looper.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a timeout fails here with a clear assertion.
        assertTrue(condition.getAsBoolean());
    }
}
