/*
 * Drives the background-music editor end to end under Robolectric. An edit screen is opened, and
 * its music tab starts AddBGMusicActivity. A picked song comes back as a picker result, and a 1 s
 * to 3 s part of it is chosen in BgmDialog and saved. The saved MusicItem is read back from
 * EditInfoStore, which both screens share and which tearDown resets. The edit screen's save is
 * then followed into the exporter's overlay track and the rendered file's audio frames. writeSong
 * supplies the AAC file through VideoStitcherTest's shared test codecs, and rangePickerDraws only
 * checks that BGMRangePickView can draw after layout.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.Pair;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.picture.picker.MusicPickerActivity;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.AudioItem;
import com.valravan.videorecording.screen.recorder.main.videos.DuVideoEditResultActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditActivityTest;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.EditInfoStore;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.media.VideoStitcherTest;
import com.valravan.videorecording.screen.recorder.media.audioprocess.AudioMixTrack;
import com.valravan.videorecording.screen.recorder.media.e.MediaAnalyzer;
import com.valravan.videorecording.screen.recorder.media.e.b.AnalysisResult;
import com.valravan.videorecording.screen.recorder.media.muxer2.Mp4TrackMuxer;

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

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The background-music editor, opened from the edit screen's music tab: a song comes back from
 * the music picker, a part of it is chosen in the music dialog, and the save puts it into the edit,
 * which hands it to the render as a track mixed under the video.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoStitcherTest.FrameCodec.class, VideoStitcherTest.Mp4Extractor.class,
        VideoStitcherTest.WindowEgl.class, VideoStitcherTest.PresentationTime.class,
        VideoEditActivityTest.GlVideoView.class})
public class AddBGMusicActivityTest {
    // Held in fields so tearDown can destroy whichever screens the test got as far as opening.
    private ActivityController<VideoEditActivity> edit;
    private ActivityController<AddBGMusicActivity> music;

    // The editor is destroyed before the edit screen that started it. EditInfoStore is reset last
    // because its content is static and would otherwise carry one test's edit into the next.
    @After
    public void tearDown() {
        if (music != null) {
            music.destroy();
        }
        if (edit != null) {
            edit.destroy();
        }
        EditInfoStore.reset();
    }

    @Test
    public void songPickedAndRangedIsSavedIntoTheRender() throws Exception {
        edit = VideoEditActivityTest.openEdit();
        File song = writeSong(new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.m4a"));
        // The intent the tab would start is used to build the editor directly, and setup takes it
        // through create, start and resume.
        music = Robolectric.buildActivity(AddBGMusicActivity.class, VideoEditActivityTest.openTab(edit, 1002)).setup();
        AddBGMusicActivity activity = music.get();
        // Lays the window out 1920 tall so views have sizes before any click, then drains the main
        // looper so work posted during create has run.
        VideoEditActivityTest.layout(activity.getWindow().getDecorView(), 1920);
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.add_music_left_btn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MusicPickerActivity.class.getName(), request.intent.getComponent().getClassName());
        // The picker's start is also taken off the application's list of started activities, so
        // the later wait for the result screen does not meet it first.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The song as the picker's local list hands it back.
        AudioItem item = new AudioItem();
        // The item's name carries the file path, which the saved music path is later compared
        // with; the 5000 ms duration matches the 5 s of sound written by writeSong.
        item.setName(song.getPath());
        item.setDisplayName(song.getName());
        item.setDuration(5000);
        ArrayList<AudioItem> picked = new ArrayList<>();
        picked.add(item);
        // Delivered as an OK result for the picker request the editor made, so the editor's own
        // result handling runs as if the song had been picked.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("SELECTED_MEDIAS", picked));

        // The music dialog opens once its players have read the song; 1 s to 3 s of it is chosen.
        Dialog dialog = null;
        // Polls at most 250 times with 20 ms sleeps, about 5 s in all. The sleeps let the players'
        // threads read the song, and idling the main looper lets their callbacks open the dialog.
        for (int i = 0; i < 250 && !(dialog instanceof BgmDialog && dialog.isShowing()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog instanceof BgmDialog && dialog.isShowing());
        RangeSeekBar range = dialog.findViewById(R.id.range_seek);
        // Cursor values are milliseconds of the song; the positive button then confirms the chosen
        // part.
        range.setLeftCursorValue(1000);
        range.setRightCursorValue(3000);
        dialog.findViewById(R.id.pos_btn).performClick();
        activity.findViewById(R.id.durec_video_edit_save).performClick();
        assertTrue(activity.isFinishing());

        List<VideoEditPlayerInfo.MusicItem> saved = EditInfoStore.copy().music.musics;
        assertEquals(1, saved.size());
        assertEquals(song.getPath(), saved.get(0).musicPath);
        // The saved start and end are the song times chosen in the dialog, unchanged.
        assertEquals(1000, saved.get(0).musicStartTime);
        assertEquals(3000, saved.get(0).musicEndTime);
        // Under the video from its start, for as long as the chosen part lasts.
        assertEquals(0, saved.get(0).positionLeft);
        // positionRight is the chosen length placed from 0 on the video: 3000 - 1000 = 2000 ms.
        assertEquals(2000, saved.get(0).positionRight);

        // Pauses and resumes the edit screen, as happens when the editor on top of it closes,
        // before the edit screen's own save builds the render.
        edit.pause().resume();
        edit.get().findViewById(R.id.durec_video_edit_save).performClick();
        // Reads the exporter's cutter's overlay list by reflection; its first entry is the music
        // track.
        List<?> overlays = (List<?>) VideoEditActivityTest.field(edit.get(), "videoExporter", "cutter", "overlays");
        AudioMixTrack track = (AudioMixTrack) overlays.get(0);
        assertEquals(song.getPath(), track.path);
        // The mix track works in microseconds. The 1000 to 3000 ms part becomes 1_000_000 to
        // 3_000_000, and its 2000 ms place in the video becomes 0 to 2_000_000.
        assertEquals(new Pair<>(1_000_000L, 3_000_000L), track.rangeInMusic);
        assertEquals(new Pair<>(0L, 2_000_000L), track.rangeInVideo);
        // The recording has no sound of its own: the render's sound is the chosen part of the
        // song for its first two seconds, then silence.
        String rendered = VideoEditActivityTest.awaitStarted(DuVideoEditResultActivity.class).getStringExtra("extra_video_path");
        MediaAnalyzer analyzer = new MediaAnalyzer();
        analyzer.start(rendered);
        AnalysisResult.Batch frames = analyzer.getAudioTrack().sampleTable;
        // More than 20 frames makes sure the check below covers both sides of the two-second mark.
        assertTrue(frames.sampleCount > 20);
        try (RandomAccessFile file = new RandomAccessFile(rendered, "r")) {
            for (int i = 0; i < frames.sampleCount; i++) {
                // Each frame of the test's AAC codec starts with its sound level (VideoStitcherTest).
                file.seek(frames.offsets[i]);
                // Java evaluates the left read first, so the low byte comes first; the two bytes
                // are joined into a signed 16-bit level.
                int level = (short) (file.read() | file.read() << 8);
                long ms = frames.timestamps[i] / 1000;
                // Before 1900 ms the level must be above zero, and from 2100 ms on it must be
                // zero. Frames between 1900 and 2100 ms may be either, so a frame straddling the
                // end of the music cannot fail the test.
                assertTrue(ms + " ms: " + level, ms < 1900 ? level > 0 : ms < 2100 || level == 0);
            }
        }
    }

    /** The music dialog's range picker, as its layout builds it, draws its bar. */
    @Test
    public void rangePickerDraws() {
        // Passes as long as laying out at 200 and drawing into a 1080 x 200 bitmap throw nothing.
        BGMRangePickView picker = new BGMRangePickView(RuntimeEnvironment.getApplication());
        VideoEditActivityTest.layout(picker, 200);
        picker.draw(new Canvas(Bitmap.createBitmap(1080, 200, Bitmap.Config.ARGB_8888)));
    }

    /** A 5 s AAC song, in the media part's test codecs (see VideoStitcherTest.addAudioCodecs). */
    private static File writeSong(File file) throws Exception {
        // The test codecs are registered before the format and muxer are used.
        VideoStitcherTest.addAudioCodecs();
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x10}));
        // The track must be added before start and samples written between start and stop. stop
        // finishes the file before the editor reads it.
        Mp4TrackMuxer muxer = new Mp4TrackMuxer(file.getPath());
        int audio = muxer.addTrack(format);
        muxer.start();
        VideoStitcherTest.writeSound(muxer, audio, 1000, 0, 5_000_000L);
        muxer.stop();
        return file;
    }
}
