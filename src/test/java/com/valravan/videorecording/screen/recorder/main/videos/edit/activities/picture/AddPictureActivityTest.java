package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.picture;

import static com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest.awaitStarted;
import static com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest.field;
import static com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest.openEdit;
import static com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest.openTab;
import static com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest.videoTrack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.picture.picker.MediaPickerActivity;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.ImageItem;
import com.valravan.videorecording.screen.recorder.main.videos.DuVideoEditResultActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.decor.DecorationOverlay;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.decor.ImageDecoration;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.EditInfoStore;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.media.VideoStitcherTest;
import com.valravan.videorecording.screen.recorder.media.e.b.AnalysisResult;
import com.valravan.videorecording.screen.recorder.media.timeline.item.TimelineItem;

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
 * Picture overlay: the edit screen's picture tab opens the editor, a picture picked in the media
 * picker is placed on the video for two seconds, and the save hands it, where it stands, to the
 * render of the edit screen's save.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoStitcherTest.FrameCodec.class, VideoStitcherTest.Mp4Extractor.class,
        VideoStitcherTest.WindowEgl.class, VideoStitcherTest.PresentationTime.class,
        VideoEditActivityTest.GlVideoView.class})
public class AddPictureActivityTest {
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        opened.clear();
        EditInfoStore.reset();
    }

    @Test
    public void pickedPictureIsPlacedSavedAndRendered() throws Exception {
        ActivityController<VideoEditActivity> edit = openEdit();
        opened.add(edit);
        AddPictureActivity editor = openEditor(openTab(edit, 1009));

        // A 200 x 100 picture picked in the media picker.
        placePicture(editor, 200, 100);
        DecorationOverlay<ImageDecoration> wall = field(field(editor, "snippetController"), "pictureWall");
        ImageDecoration placed = wall.getFocused();
        assertTrue(placed.isVisible());

        editor.findViewById(R.id.durec_video_edit_save).performClick();
        assertTrue(editor.isFinishing());
        VideoEditPlayerInfo.PictureItem saved = EditInfoStore.copy().pictures.pictures.get(0);
        // Two seconds from the start, in the middle of the video, keeping its 2:1 shape.
        assertEquals(0, saved.startTime);
        assertEquals(2000, saved.endTime);
        assertEquals(0.5f, saved.centerX, 0.01f);
        assertEquals(0.5f, saved.centerY, 0.01f);
        assertEquals(2f, saved.aspectRatio, 0.01f);

        AnalysisResult rendered = saveEdit(edit);
        TimelineItem<?> picture = (TimelineItem<?>) ((List<?>) field(cutter(edit), "videoFilters")).get(0);
        assertTrue(picture.src instanceof Bitmap);
        assertEquals(0L, (long) (Long) picture.range.first);
        assertEquals(2_000_000L, (long) (Long) picture.range.second);
        assertEquals(saved.width, picture.width, 0.001f);
        assertTrue(rendered.durationUs + " us", rendered.durationUs >= 2_800_000);
    }

    /** The editor that the tab started, once its player has the video ready. */
    static AddPictureActivity openEditor(Intent intent) throws Exception {
        assertEquals(AddPictureActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AddPictureActivity> controller = Robolectric.buildActivity(AddPictureActivity.class, intent).setup();
        opened.add(controller);
        AddPictureActivity editor = controller.get();
        for (int i = 0; i < 250 && (boolean) field(editor, "firstLoad"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return editor;
    }

    /** The add button, and a picture of this size handed back by the media picker it opens. */
    static void placePicture(AddPictureActivity editor, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picture.png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        // Robolectric keeps every activity started so far in one list: the editors' own go first.
        while (shadowOf(editor).getNextStartedActivityForResult() != null) {
        }
        editor.findViewById(R.id.durec_picture_add).performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MediaPickerActivity.class.getName(), request.intent.getComponent().getClassName());
        ImageItem item = new ImageItem();
        item.setName(file.getPath());
        ArrayList<ImageItem> chosen = new ArrayList<>();
        chosen.add(item);
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("SELECTED_MEDIAS", chosen));
    }

    /** The edit screen, back in front, saves; gives the rendered MP4's video track. */
    static AnalysisResult saveEdit(ActivityController<VideoEditActivity> edit) throws Exception {
        edit.pause().resume();
        edit.get().findViewById(R.id.durec_video_edit_save).performClick();
        return videoTrack(awaitStarted(DuVideoEditResultActivity.class));
    }

    static Object cutter(ActivityController<VideoEditActivity> edit) throws Exception {
        return field(field(edit.get(), "videoExporter"), "cutter");
    }
}
