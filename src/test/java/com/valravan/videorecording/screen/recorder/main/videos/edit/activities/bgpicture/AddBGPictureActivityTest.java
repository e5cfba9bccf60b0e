/*
 * Checks the background-picture editor on a rotated recording, under the same Robolectric shadows
 * as the edit screen tests. The video is first rotated and saved through the rotate screen, and
 * the edit screen is resumed again. The background editor is then built from the intent the tab
 * helper returns. The test waits for the recommended pictures to load, picks the first and saves;
 * the shared save helper then renders the edit and the rendered track's size is checked. Every
 * controller goes into opened, which tearDown closes newest first before resetting EditInfoStore.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.bgpicture;

import static com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest.field;
import static com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest.layout;
import static com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest.openEdit;
import static com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest.openTab;
import static com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest.save;
import static com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest.videoTrack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.rotate.RotateVideoActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.EditInfoStore;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.media.VideoStitcherTest;
import com.valravan.videorecording.screen.recorder.media.e.b.AnalysisResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Background picture: on a video turned upright, the edit screen's background tab opens the
 * editor, a bundled picture chosen there is saved into the edit, and the render puts the video
 * on it in a 16:9 frame.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoStitcherTest.FrameCodec.class, VideoStitcherTest.Mp4Extractor.class,
        VideoStitcherTest.WindowEgl.class, VideoStitcherTest.PresentationTime.class,
        VideoEditActivityTest.GlVideoView.class})
public class AddBGPictureActivityTest {
    // Controllers in the order they were built; tearDown relies on that order.
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        // Walks backwards so a screen opened from another is closed before the one that opened it.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        EditInfoStore.reset();
    }

    @Test
    public void chosenPictureIsSavedAndRenderedBehindTheVideo() throws Exception {
        ActivityController<VideoEditActivity> edit = openEdit();
        opened.add(edit);
        // Turned a quarter, the 320 x 240 recording stands upright.
        ActivityController<RotateVideoActivity> rotating = Robolectric.buildActivity(RotateVideoActivity.class,
                openTab(edit, 1006)).setup();
        opened.add(rotating);
        RotateVideoActivity rotate = rotating.get();
        // Rotating and saving before the background editor opens is what makes the frame upright
        // for the later checks.
        rotate.findViewById(R.id.rotate_btn).performClick();
        rotate.findViewById(R.id.durec_video_edit_save).performClick();
        // Pauses and resumes so the edit screen's resume runs after the rotation has been saved.
        edit.pause().resume();

        Intent intent = openTab(edit, 1004);
        // The tab intent must name the background editor before it is built from it.
        assertEquals(AddBGPictureActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AddBGPictureActivity> editing = Robolectric.buildActivity(AddBGPictureActivity.class, intent).setup();
        opened.add(editing);
        AddBGPictureActivity editor = editing.get();
        BackgroundPictureView recommended = editor.findViewById(R.id.durec_bg_picture_recommended);
        // Reads the view's private recyclerView through the shared field helper.
        RecyclerView row = field(recommended, "recyclerView");
        // The row is filled off the main thread once the player knows the video's length.
        for (int i = 0; i < 250 && (row.getAdapter() == null || row.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Lays out the row through the shared helper; without a layout,
        // findViewHolderForAdapterPosition returns null and the click below could not happen.
        layout(row, 200);
        row.findViewHolderForAdapterPosition(0).itemView.performClick();
        editor.findViewById(R.id.durec_video_edit_save).performClick();
        // Saving finishes the editor; the chosen picture is then read back from a copy of the
        // store.
        assertTrue(editor.isFinishing());
        VideoEditPlayerInfo.BgImageInfo saved = EditInfoStore.copy().bgImage;
        assertNotNull(saved.bitmap);

        AnalysisResult rendered = videoTrack(save(edit));
        // The upright 240 x 320 video in a frame as high and 16:9 wide.
        assertEquals(320, rendered.format.height);
        // 320 * 16 / 9 is 568 in integer arithmetic. The 16 px tolerance lets the rendered width
        // land near that value rather than exactly on it.
        assertEquals(320 * 16 / 9, rendered.format.width, 16);
    }
}
