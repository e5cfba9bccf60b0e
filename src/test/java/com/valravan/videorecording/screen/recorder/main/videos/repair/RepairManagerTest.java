/*
 * Tests repair of recordings that were broken off. The first test records with the muxer into a
 * temporary folder until its moov cache has flushed, then copies both files into the recording
 * folder as a kill would leave them. It taps repair on the broken row in the local videos list and
 * checks the Repaired_ file's tracks and the list row that replaces it. The second test stamps
 * sizes into a file with no media and checks that its repair ends. The local waitFor idles the
 * main looper between polls for up to about 10 s.
 */
package com.valravan.videorecording.screen.recorder.main.videos.repair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.util.Pair;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.videos.adapter.LocalVideosFragment;
import com.valravan.videorecording.screen.recorder.media.MediaRecordParams;
import com.valravan.videorecording.screen.recorder.media.d.FileTimeStamper;
import com.valravan.videorecording.screen.recorder.media.e.MediaAnalyzer;
import com.valravan.videorecording.screen.recorder.media.muxer2.Mp4TrackMuxer;
import com.valravan.videorecording.screen.recorder.media.muxer2.Mp4TrackMuxerTest;
import com.valravan.videorecording.screen.recorder.media.muxer2.mp4.moov.FileNameUtil;
import com.valravan.videorecording.screenrecorder.base.andpermission.PermissionConstants;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.valravan.videorecording.screenrecorder.base.util.storage.StorageTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Repair: a recording killed mid-record, left in the recording folder, is listed as broken,
 * repaired with a tap through the media part's MP4 repair, and its repaired copy is listed as a
 * video.
 */
@RunWith(RobolectricTestRunner.class)
public class RepairManagerTest {

    /**
     * Holds the running muxer's files outside the recording folder that the list scans.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordingKilledMidRecordIsRepairedFromTheList() throws Exception {
        StorageTestSupport.mount();
        // The list only reads the recording folder with storage permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionConstants.STORAGE);
        // Unlike the second test's file, this name carries the sizes 320 and 240, and the repaired
        // track's width is checked against them.
        File broken = new File(AppStoragePaths.RecorderRootPaths.getRootDirs()[0],
                ".recording/Screen_vi_320_240_10_au_44100_2.rec");
        // FileNameUtil derives the cache path from the recording's path, so each copy must go to
        // the matching derived path.
        File brokenCache = new File(FileNameUtil.getMoovPath(broken.getPath()));
        brokenCache.getParentFile().mkdirs();
        // A kill leaves the temp file and its moov cache as they are on disk while the muxer runs:
        // copied once the cache's flush at 5 s has put the samples before it there (the formats
        // alone take about 400 bytes).
        File running = new File(folder.getRoot(), broken.getName());
        File runningCache = new File(FileNameUtil.getMoovPath(running.getPath()));
        // The muxer keeps recording while the test watches the cache.
        Mp4TrackMuxer muxer = Mp4TrackMuxerTest.record(running.getPath(), 70);
        // Waiting past 1000 bytes, well above the size of the formats alone, ensures the flush at
        // 5 s has happened before copying.
        waitFor(() -> runningCache.length() > 1000);
        // Both copies are taken while the muxer still runs, and it is stopped only afterwards, so
        // the broken files never get its finishing writes.
        Files.copy(running.toPath(), broken.toPath());
        Files.copy(runningCache.toPath(), brokenCache.toPath());
        muxer.stop();

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LocalVideosFragment fragment = LocalVideosFragment.newInstance();
        // commitNow attaches the fragment synchronously, so getView is not null on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.durec_local_video_recycle_view);
        // The header, then the broken recording.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        layout(list);
        // Adapter position 1 is the broken row, since position 0 is the header.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.repair_video_btn).performClick();

        File repairedDir = new File(AppStoragePaths.RecorderRootPaths.getRepairedDir());
        // The broken file is gone once the repair is done, so its absence marks the end.
        waitFor(() -> !broken.exists());
        // The repaired file is found by its Repaired_ prefix, and exactly one must exist.
        File[] repaired = repairedDir.listFiles((dir, name) -> name.startsWith("Repaired_"));
        assertEquals(1, repaired.length);
        MediaAnalyzer analyzer = new MediaAnalyzer();
        analyzer.start(repaired[0].getPath());
        // The 50 video and 50 audio samples before 5 s, which the cache flushed before the kill.
        assertEquals(50, analyzer.getVideoTrack().sampleTable.sampleCount);
        assertEquals(320, analyzer.getVideoTrack().format.width);
        assertEquals(50, analyzer.getAudioTrack().sampleTable.sampleCount);

        // The broken row leaves the list and the repaired video is listed in its place.
        waitFor(() -> {
            // Re-laid out on every poll because the adapter changes as the list refreshes. The
            // row's shown name must begin the repaired file's name, with the count back at 2
            // (header plus repaired video).
            layout(list);
            View row = list.getChildAt(1);
            TextView name = row == null ? null : row.findViewById(R.id.durec_video_name);
            return list.getAdapter().getItemCount() == 2 && name != null
                    && repaired[0].getName().startsWith(name.getText().toString());
        });
        // The manager must no longer count the broken path as being repaired.
        assertFalse(RepairManager.getInstance(activity).isRepairing(broken.getPath()));
    }

    /**
     * A recording without sizes in its name, whose first recorded size is not a listed resolution
     * and whose last one, turned, is the last listed: its repair ends rather than stopping its
     * thread.
     */
    @Test
    public void recordingWithAnUnlistedFirstSizeEndsItsRepair() throws Exception {
        StorageTestSupport.mount();
        // The last listed resolution is read at run time, so the test follows whatever list
        // MediaRecordParams gives.
        List<Pair<Integer, Integer>> sizes = MediaRecordParams.getResolutions();
        Pair<Integer, Integer> last = sizes.get(sizes.size() - 1);
        File broken = new File(AppStoragePaths.RecorderRootPaths.getRootDirs()[0], ".recording/Screen_broken.rec");
        broken.getParentFile().mkdirs();
        // 4096 zero bytes with no media inside, so only the stamped metadata steers the repair.
        Files.write(broken.toPath(), new byte[4096]);
        FileTimeStamper metadata = new FileTimeStamper();
        // setFrSize and setLrSize are used as they stand, with 1000 by 10 as the first size.
        metadata.setFrSize(1000, 10);
        // The smaller side is passed first and the larger second, whatever order the list holds
        // them in.
        metadata.setLrSize(Math.min(last.first, last.second), Math.max(last.first, last.second));
        FileTimeStamper.write(broken, metadata, true);

        RepairManager manager = RepairManager.getInstance(RuntimeEnvironment.getApplication());
        // The repair is started directly on the manager, without the list, and with a null last
        // argument.
        manager.repair(broken.getPath(), false, BrokenVideoRepairer.Orientation.NONE, null);
        // The test passes only if isRepairing turns false within the wait; a repair that never
        // ends times the wait out.
        waitFor(() -> !manager.isRepairing(broken.getPath()));
    }

    /**
     * Exact 1080x1920 specs let RecyclerView bind its rows; this is called again whenever the
     * adapter may have changed.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /**
     * Polls up to 500 times with a 20 ms sleep and a main looper idle each time, about 10 s in
     * all. It then asserts the condition once more, so a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
