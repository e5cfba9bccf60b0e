/*
 * Tests the caption editor end to end. The edit screen is opened and the caption tab's intent
 * builds the editor. The editor's window and the caption dialog are both laid out at 1920 so that
 * touches land on real view sizes. drag synthesizes a short touch sequence, used first on a time
 * wheel and then on the caption itself. After the editor saves, the stored subtitle is checked.
 * The edit screen's own save is then clicked, and both the filters handed to its exporter and the
 * rendered file are inspected. tearDown destroys both controllers and resets EditInfoStore.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivity;
import com.valravan.videorecording.screen.recorder.main.videos.DuVideoEditResultActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.EditInfoStore;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.media.VideoStitcherTest;
import com.valravan.videorecording.screen.recorder.media.e.MediaAnalyzer;
import com.valravan.videorecording.screen.recorder.media.timeline.item.TimelineItem;
import com.valravan.videorecording.screen.recorder.media.timeline.item.source.TextStyle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The caption editor, opened from the edit screen's caption tab: a caption is typed and timed in
 * its dialog, dragged to its place on the video, saved into the edit and rendered by its save.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoStitcherTest.FrameCodec.class, VideoStitcherTest.Mp4Extractor.class,
        VideoStitcherTest.WindowEgl.class, VideoStitcherTest.PresentationTime.class,
        VideoEditActivityTest.GlVideoView.class})
public class AddCaptionActivityTest {
    /** Long enough to be grabbed between the handles at its corners, which text measured here would hide. */
    private static final String TEXT = "Hello from the caption editor, typed, timed and moved to the left";
    // Kept as fields so tearDown can destroy them after a failure too.
    private ActivityController<VideoEditActivity> edit;
    private ActivityController<AddCaptionActivity> caption;

    @After
    public void tearDown() {
        // Null when the test failed before building the controller.
        if (caption != null) {
            caption.destroy();
        }
        if (edit != null) {
            edit.destroy();
        }
        EditInfoStore.reset();
    }

    @Test
    public void captionTypedTimedAndPlacedIsRendered() throws Exception {
        edit = VideoEditActivityTest.openEdit();
        caption = Robolectric.buildActivity(AddCaptionActivity.class, VideoEditActivityTest.openTab(edit, 1003)).setup();
        AddCaptionActivity activity = caption.get();
        // Lays out the whole window, then idles the looper so work posted by that layout runs
        // before the first click.
        VideoEditActivityTest.layout(activity.getWindow().getDecorView(), 1920);
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.durec_caption_add).performClick();
        // The add click shows the caption dialog, which Robolectric reports as its latest dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.durec_caption_dialog_edittext)).setText(TEXT);
        // The end wheel starts 2 s after the start; its seconds wheel is dragged up a row: 3 s.
        VideoEditActivityTest.layout(dialog.getWindow().getDecorView(), 1920);
        View endSeconds = dialog.findViewById(R.id.end_time_picker).findViewById(R.id.time_second);
        // Takes a third of the wheel's height as one row. With a height of 300, row is 100 and the
        // drag goes from y 200 to y 100, one row upward.
        int row = endSeconds.getHeight() / 3;
        drag(endSeconds, 10, 2 * row, 10, row);
        dialog.findViewById(R.id.pos_btn).performClick();

        // The caption stands in the middle of the video; it is dragged 100 px to the left.
        View overlay = (View) VideoEditActivityTest.field(activity, "captionManager", "wall", "overlayView");
        int x = overlay.getWidth() / 2;
        int y = overlay.getHeight() / 2;
        // Drags from the overlay's centre to 100 px left of it.
        drag(overlay, x, y, x - 100, y);
        activity.findViewById(R.id.durec_video_edit_save).performClick();
        assertTrue(activity.isFinishing());

        // Reads the saved items from a copy of the store, not from the editor.
        List<VideoEditPlayerInfo.SubtitleItem> saved = EditInfoStore.copy().subtitle.subtitles;
        assertEquals(1, saved.size());
        assertEquals(TEXT, saved.get(0).text);
        assertEquals(0, saved.get(0).startTime);
        assertEquals(3000, saved.get(0).endTime);
        // centerX is kept as a fraction of the overlay's width. With a width of 1000, a drag from
        // 500 to 400 gives 0.4.
        assertEquals((x - 100f) / overlay.getWidth(), saved.get(0).centerX, 0.01f);
        assertEquals(0.5f, saved.get(0).centerY, 0.01f);

        // Pauses and resumes so the edit screen's resume runs with the caption in the store.
        edit.pause().resume();
        edit.get().findViewById(R.id.durec_video_edit_save).performClick();
        // The caption goes to the stitcher as a text drawn over the first three seconds.
        List<?> filters = (List<?>) VideoEditActivityTest.field(edit.get(), "videoExporter", "cutter", "videoFilters");
        TimelineItem text = (TimelineItem) filters.stream()
                .filter(item -> ((TimelineItem) item).src instanceof TextStyle).findFirst().get();
        assertEquals(TEXT, ((TextStyle) text.src).text);
        // The range is in microseconds: the 3000 ms end saved by the editor becomes 3_000_000.
        assertEquals(0L, text.range.first);
        assertEquals(3_000_000L, text.range.second);
        Intent result = VideoEditActivityTest.awaitStarted(DuVideoEditResultActivity.class);
        MediaAnalyzer analyzer = new MediaAnalyzer();
        analyzer.start(result.getStringExtra("extra_video_path"));
        // At least 2.8 s of the 3 s recording must come out of the render.
        assertTrue(analyzer.getVideoTrack().durationUs >= 2_800_000);
    }

    // Sends a down, a move to the midpoint at 250 ms, a move to the end and an up at 500 ms, all
    // with one down time. For example, drag(v, 10, 200, 10, 100) moves through y 150 to y 100.
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
