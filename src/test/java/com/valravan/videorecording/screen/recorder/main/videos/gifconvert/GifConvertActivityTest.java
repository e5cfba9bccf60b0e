/*
 * Runs GIF conversion through GifConvertActivity under Robolectric. A written MP4 clip is opened,
 * and the player's GL renderer is driven by hand. A 1000 to 2000 ms range is then chosen on the
 * range bar and converted, and the output file and the result screen are checked.
 * VideoStitcherTest's codec and extractor shadows decode the clip, ShadowMediaPlayer is given its
 * duration, and waitFor advances the main looper while background work finishes. Both screens are
 * destroyed in tearDown.
 */
package com.valravan.videorecording.screen.recorder.main.videos.gifconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.videos.DuVideoEditResultActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.ui.RangeSeekBar;
import com.valravan.videorecording.screen.recorder.media.VideoStitcherTest;
import com.valravan.videorecording.screenrecorder.base.andpermission.PermissionConstants;
import com.valravan.videorecording.screenrecorder.base.util.storage.StorageTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * GIF convert: a range of a recording, chosen on the convert screen once its player is ready, is
 * decoded (through the media part's stand-ins for the device's codecs) and saved as a GIF, which
 * the result screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoStitcherTest.FrameCodec.class, VideoStitcherTest.Mp4Extractor.class,
        VideoStitcherTest.WindowEgl.class, VideoStitcherTest.PresentationTime.class})
public class GifConvertActivityTest {
    private ActivityController<GifConvertActivity> convertScreen;
    private ActivityController<DuVideoEditResultActivity> resultScreen;

    @After
    public void tearDown() {
        // The screens go with their players, so nothing of theirs runs on into the next test.
        if (resultScreen != null) {
            resultScreen.destroy();
        }
        if (convertScreen != null) {
            convertScreen.destroy();
        }
    }

    @Test
    public void rangeOfAVideoIsSavedAsAGif() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // External storage is mounted and storage permission granted so the GIF can be written.
        StorageTestSupport.mount();
        shadowOf(app).grantPermissions(PermissionConstants.STORAGE);
        VideoStitcherTest.addVideoDecoder();
        File video = VideoStitcherTest.writeClip(new File(app.getFilesDir(), "clip.mp4"));
        // Any source the player opens reports 3000 ms and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        // start launches from the application, so the intent is taken from the application's
        // started list and the activity is built from it.
        GifConvertActivity.start(app, video.getPath());
        convertScreen = Robolectric.buildActivity(GifConvertActivity.class, shadowOf(app).getNextStartedActivity());
        GifConvertActivity convert = convertScreen.setup().get();
        // Robolectric gives the player's GL view no window surface, so the test plays its GL
        // thread's part: the renderer makes the texture the player decodes into.
        Object videoView = ReflectionHelpers.getField(convert.findViewById(R.id.gif_converter_player), "videoView");
        GLSurfaceView gl = ReflectionHelpers.getField(videoView, "glView");
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(gl, "mRenderer");
        // Called with null GL objects because the renderer is driven directly. This gives it its
        // surface and a 640 x 360 size.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 360);
        // Once the player is prepared, the thumbnails are taken and the preview is enabled.
        waitFor(() -> convert.findViewById(R.id.gif_convert_preview_btn).isEnabled());

        RangeSeekBar range = convert.findViewById(R.id.gif_convert_range_seek_bar);
        range.setRange(1000, 2000);
        // Drawn once into an off-screen bitmap after the new range is set.
        range.draw(new Canvas(Bitmap.createBitmap(1080, 200, Bitmap.Config.ARGB_8888)));
        convert.findViewById(R.id.gif_convert_btn).performClick();
        Intent[] result = new Intent[1];
        // Waits until the convert screen starts its next activity; the array lets the lambda keep
        // that intent.
        waitFor(() -> (result[0] = shadowOf(app).getNextStartedActivity()) != null);

        assertEquals(DuVideoEditResultActivity.class.getName(), result[0].getComponent().getClassName());
        assertTrue(convert.isFinishing());
        GifConverter converter = ReflectionHelpers.getField(convert, "converter");
        // The converter received the bar's range, in milliseconds.
        assertEquals(1000L, (long) ReflectionHelpers.getField(converter, "startTime"));
        assertEquals(2000L, (long) ReflectionHelpers.getField(converter, "endTime"));
        byte[] head = new byte[10];
        try (FileInputStream in = new FileInputStream(result[0].getStringExtra("extra_video_path"))) {
            // The first ten bytes hold the GIF signature and version, then the width and height.
            assertEquals(10, in.read(head));
        }
        // A GIF of the clip's 320 x 240 frames.
        assertEquals("GIF89a", new String(head, 0, 6, "US-ASCII"));
        // Width and height are 16-bit little-endian, low byte first; bytes 0x40 and 0x01 give 64 +
        // 256 = 320.
        assertEquals(320, (head[6] & 255) | (head[7] & 255) << 8);
        assertEquals(240, (head[8] & 255) | (head[9] & 255) << 8);
        resultScreen = Robolectric.buildActivity(DuVideoEditResultActivity.class, result[0]);
        DuVideoEditResultActivity shown = resultScreen.setup().get();
        // The result screen shows the GIF-saved text for this intent.
        assertEquals(app.getString(R.string.durec_gif_saved),
                ((TextView) shown.findViewById(R.id.edit_result_text)).getText().toString());
    }

    // Gives up after 20 s of wall time. Each round advances the main looper by 50 ms of its clock
    // and sleeps 20 ms so the decoding threads can move on.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
