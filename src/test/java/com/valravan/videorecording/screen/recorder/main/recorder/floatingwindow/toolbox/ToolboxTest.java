/*
 * Exercises the toolbox opened from the ready-to-record heads-up and the tools it switches on.
 * switchOn shows the heads-up over a bare activity, taps its tools button and then a toolbox row
 * by index: 1 is the camera, 2 the brush and 3 the GIF button. The window lookup, touch, prompt
 * and polling helpers come from FloatingWindowTest, and ScreenFrames supplies the captured pixels.
 * Every tool keeps a process-wide manager, so grant and release close each one around a test to
 * keep windows from leaking into the next.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.toolbox;

import static com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowTest.allowCapture;
import static com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowTest.touch;
import static com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowTest.waitFor;
import static com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowTest.windowWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.brush.BrushManager;
import com.valravan.videorecording.screen.recorder.main.brush.BrushSettings;
import com.valravan.videorecording.screen.recorder.main.foreground.headsup.HeadsUpWindowFactory;
import com.valravan.videorecording.screen.recorder.main.gif.GifFloatManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity.MultiCastCreateLiveActivityTest;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowManager;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.ScreenFrames;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.camera.CameraManager;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.camera.CameraPrefs;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.ScreenRecordPermissionManager;
import com.valravan.videorecording.screen.recorder.main.scene.result.RecordResultActivity;
import com.valravan.videorecording.screenrecorder.base.util.storage.StorageTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The toolbox, opened from the ready-to-record heads-up's tools button, and the tools its
 * switches turn on: the GIF button that records a GIF, the camera window and the brush.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class, ScreenFrames.Projection.class,
        ScreenFrames.Reader.class, ScreenFrames.Image.class})
public class ToolboxTest {
    // Set in grant and read by the helpers and release.
    private Application app;

    @Before
    public void grant() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        // Gives the GIF capture mounted shared storage to write its file to.
        StorageTestSupport.mount();
        // The camera window of an earlier app start is gone with it.
        CameraManager.release();
    }

    @After
    public void release() {
        // Clears the static capture grant, as FloatingWindowTest does, so each test goes through
        // the prompt again.
        ReflectionHelpers.setStaticField(ScreenRecordPermissionManager.class, "resultCode", 0);
        ScreenRecordPermissionManager.release();
        GifFloatManager.disableGif(app);
        BrushManager.disableBrush(app);
        // A GIF's end brings the bubble back.
        FloatingWindowManager.getInstance(app).release();
        CameraManager.release();
        ToolboxManager.dismiss();
        // Runs the window removals that the releases posted before the next test's setup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the tools button of the heads-up that the home screen shows, then a row of the toolbox. */
    private void switchOn(int row) {
        // The heads-up needs an activity, and a built and set-up bare one is enough.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        HeadsUpWindowFactory.showRecordNotification(home);
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) windowWith(R.id.buttons).findViewById(R.id.buttons)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The toolbox window is found through its switch button, then searched for the list that
        // holds its rows.
        RecyclerView rows = findRecycler(windowWith(R.id.switchbtn));
        // getChildAt counts only laid-out children, so the row index has to be among the rows on
        // screen.
        rows.getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    // Depth-first search that returns the first RecyclerView in child order, or null if there is
    // none below the view.
    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Native graphics lets the decoded GIF frame carry real pixels.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gifButtonRecordsAGif() throws Exception {
        switchOn(3);
        // Choosing the GIF row closes the toolbox.
        assertNull(windowWith(R.id.switchbtn));
        View gif = windowWith(R.id.gif_draggable_view);
        gif.findViewById(R.id.gif_draggable_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        allowCapture(app);
        // Polled, since recording begins only after the prompt's answer reaches the capture on its
        // own thread.
        waitFor(GifFloatManager::isFloatWindowRecording);
        // Two seconds of frames from the screen.
        for (int tick = 0; tick < 40; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // Recording, the button shows its stop face.
        View stop = gif.findViewById(R.id.gif_full_view).getVisibility() == View.VISIBLE
                ? gif.findViewById(R.id.gif_full_view) : gif.findViewById(R.id.gif_draggable_halfview);
        stop.performClick();
        // A one-element array, because the lambda below can only capture an effectively final
        // variable yet has to hand back the path.
        String[] path = new String[1];
        waitFor(() -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && RecordResultActivity.class.getName().equals(started.getComponent().getClassName())) {
                path[0] = started.getStringExtra("path");
            }
            return path[0] != null;
        });
        // A GIF of the screen as the capture saw it, less the strip the button keeps at the top.
        byte[] file = Files.readAllBytes(new File(path[0]).toPath());
        // The first six bytes of the file must be the GIF89a header.
        assertEquals("GIF89a", new String(file, 0, 6, "US-ASCII"));
        Bitmap first = BitmapFactory.decodeByteArray(file, 0, file.length);
        // The frame's width is checked against the display. Its height is not checked, because of
        // the strip the button keeps.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, first.getWidth());
        int pixel = first.getPixel(first.getWidth() / 2, first.getHeight() / 2);
        // Channel ranges are checked rather than an exact value, because a GIF's palette may shift
        // the colour slightly.
        assertTrue(Color.green(pixel) > 0xb0 && Color.red(pixel) < 0x60 && Color.blue(pixel) < 0x60);
    }

    @Test
    public void cameraWindowMovesAndResizes() {
        // The device has a front camera.
        Camera.CameraInfo front = new Camera.CameraInfo();
        // Without a registered camera info the camera window would have no front camera to open.
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        switchOn(1);
        assertTrue(CameraManager.getInstance(app).isCameraShown());
        View window = windowWith(R.id.scale_handle);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        int width = window.getWidth();

        // The handle at its corner scales the preview up.
        View handle = window.findViewById(R.id.scale_handle);
        long time = SystemClock.uptimeMillis();
        // The handle is dragged 15 px right and down per step, four steps from (5, 5) to (65, 65),
        // lifting at 100 ms.
        touch(handle, MotionEvent.ACTION_DOWN, time, 5, 5);
        for (int step = 1; step <= 4; step++) {
            touch(handle, MotionEvent.ACTION_MOVE, time + step * 20, 5 + step * 15, 5 + step * 15);
        }
        touch(handle, MotionEvent.ACTION_UP, time + 100, 65, 65);
        // One second lets the resize be laid out before getWidth is read again.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(window.getWidth() > width);

        // Dragged down, it flies to a side and keeps its place for the next time it shows.
        int startY = params.y;
        time = SystemClock.uptimeMillis();
        // The drag moves only down, from y 30 to 180 in 30 px steps. x stays at 30, so the fly to
        // a side comes from the release logic.
        touch(window, MotionEvent.ACTION_DOWN, time, 30, 30);
        for (int step = 1; step <= 5; step++) {
            touch(window, MotionEvent.ACTION_MOVE, time + step * 20, 30, 30 + step * 30);
        }
        touch(window, MotionEvent.ACTION_UP, time + 120, 30, 180);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(params.y > startY);
        // The resting position must match what CameraPrefs stores, the place used the next time
        // the window shows.
        assertEquals(params.x, CameraPrefs.getPositionX());
        assertEquals(params.y, CameraPrefs.getPositionY());
    }

    /** What the brush's canvas shows at a point. */
    private static int shown(View canvas, int x, int y) {
        // Draws the whole view tree into a fresh ARGB_8888 bitmap. A return of 0 means nothing was
        // drawn at that point, and native graphics is needed for real pixels.
        Bitmap shot = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(shot));
        return shot.getPixel(x, y);
    }

    /**
     * The user's next tap on the brush's windows: BrushManager takes a switch between its windows
     * that comes within half a second of the last one for a double tap and drops it.
     */
    private static void tapLater(View button) throws InterruptedException {
        // 600 ms of real time goes past the half-second double-tap window.
        Thread.sleep(600);
        button.performClick();
        // One virtual second lets the window swap that the click posts finish.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /** A finger drawing a line across a view, from left to right. */
    private static void stroke(View view, int y) {
        long time = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, time, 20, y);
        // Runs from x 20 to 200, so the point at x 100 always lies on the line.
        touch(view, MotionEvent.ACTION_MOVE, time + 20, 100, y);
        touch(view, MotionEvent.ACTION_UP, time + 40, 200, y);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void brushDrawsInColoursUndoesErasesAndClosesToItsSideButton() throws Exception {
        switchOn(2);
        View drawing = windowWith(R.id.durec_brush_drawing_toolbar);
        // The first child of the toolbar's parent is the drawing surface that takes the strokes.
        View canvas = ((ViewGroup) drawing.findViewById(R.id.durec_brush_drawing_toolbar).getParent()).getChildAt(0);
        stroke(canvas, 100);
        // A fresh line must take the brush colour in use.
        assertEquals(BrushSettings.getColor(), shown(canvas, 100, 100));

        // The colour strip's right end is black.
        tapLater(drawing.findViewById(R.id.durec_brush_drawing_pick));
        View strip = windowWith(R.id.durec_brush_config_colorview).findViewById(R.id.durec_brush_config_colorview);
        long time = SystemClock.uptimeMillis();
        // Touched at the last pixel column near the top edge, the right end of the strip.
        touch(strip, MotionEvent.ACTION_DOWN, time, strip.getWidth() - 1, 1);
        touch(strip, MotionEvent.ACTION_UP, time + 20, strip.getWidth() - 1, 1);
        assertEquals(Color.BLACK, BrushSettings.getColor());
        tapLater(windowWith(R.id.durec_brush_config_close).findViewById(R.id.durec_brush_config_close));
        assertNull(windowWith(R.id.durec_brush_config_close));
        // Closing the colour picker returns to the same drawing window instance, so its strokes
        // are kept.
        assertEquals(drawing, windowWith(R.id.durec_brush_drawing_toolbar));
        stroke(canvas, 200);
        assertEquals(Color.BLACK, shown(canvas, 100, 200));

        // Undo takes the black line away, the eraser the first one.
        drawing.findViewById(R.id.durec_brush_drawing_cancel).performClick();
        // Undo removes the most recent line, leaving transparent pixels at y 200. The earlier line
        // at y 100 stays.
        assertEquals(0, shown(canvas, 100, 200));
        assertTrue(shown(canvas, 100, 100) != 0);
        // Once the eraser is chosen, a stroke over the first line clears it back to transparent.
        drawing.findViewById(R.id.durec_brush_drawing_eraser).performClick();
        stroke(canvas, 100);
        assertEquals(0, shown(canvas, 100, 100));

        // Closed, the brush leaves its button at the side of the screen, which opens it again.
        tapLater(drawing.findViewById(R.id.durec_brush_drawing_close));
        assertNull(windowWith(R.id.durec_brush_drawing_toolbar));
        View side = windowWith(R.id.brush_drag);
        // The side button sits at x 0, the left edge of the screen.
        assertEquals(0, ((WindowManager.LayoutParams) side.getLayoutParams()).x);
        // Spaced like the other taps, so this switch between the brush's windows is not dropped as
        // a double tap.
        tapLater(side.findViewById(R.id.brush_drag));
        assertNull(windowWith(R.id.brush_drag));
        assertTrue(windowWith(R.id.durec_brush_drawing_toolbar) != null);
    }
}
