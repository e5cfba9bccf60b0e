/*
 * Checks that a circular progress view, drawn through its parent onto an off-screen bitmap with no
 * background set, puts its progress into the text of its first child. The progress is set to 40
 * before measure, layout and draw.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The circular progress view, drawn by its parent as a window draws it.
 */
@RunWith(RobolectricTestRunner.class)
public class CircleProgressViewTest {

    @Test
    public void drawnWithoutABackgroundShowsItsProgress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        CircleProgressView view = new CircleProgressView(activity);
        parent.addView(view, new FrameLayout.LayoutParams(200, 200));
        view.setProgress(40);
        // A measure spec of 0 is UNSPECIFIED with size 0, so the child's fixed 200x200 layout
        // params decide its size. The layout call then places the parent at 200x200.
        parent.measure(0, 0);
        parent.layout(0, 0, 200, 200);

        parent.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));

        assertEquals(activity.getString(R.string.durec_common_progress, 40),
                ((TextView) view.getChildAt(0)).getText().toString());
    }
}
