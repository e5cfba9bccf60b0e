/*
 * Exercises LocalVideosFragment over a real directory in Robolectric's file system. Each test
 * grants read and write storage, writes a small file into the recorder directory from
 * AppStoragePaths, and attaches the fragment to a bare FragmentActivity with commitNow. It then
 * polls the main looper while the folder is read in the background. The tests check the first
 * listing, that a repeated storage grant doesn't double the rows, and that a long press selects a
 * row. An adapter count of 2 is read as the header plus one video, and row checks use child 1
 * after the list is laid out at 1080 x 1920.
 */
package com.valravan.videorecording.screen.recorder.main.videos.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screenrecorder.module.permission.PermissionRequester;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.valravan.videorecording.screenrecorder.base.util.storage.StorageTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The local video list: a recording in the recordings folder is listed under the header, by name,
 * with its thumbnail and its duration.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalVideosFragmentTest {

    /** Shared storage is mounted, as on a device; the app keeps its recordings there. */
    @Before
    public void mountStorage() {
        // Runs before each test, so every test can create the recorder directory.
        StorageTestSupport.mount();
    }

    @Test
    public void recordingInTheFolderIsListedByName() throws Exception {
        // Both grants are made before the fragment exists, so its first load can already read the
        // folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(AppStoragePaths.RecorderRootPaths.getRecorderDir());
        // mkdirs runs only when the directory is missing, and the assertion fails if it can't be
        // created.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        File video = new File(dir, "holiday.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // Only these few bytes are written; the listed duration comes from the metadata
            // registered below, not from the file's content.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // A recording of 1 min 5 s.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LocalVideosFragment fragment = LocalVideosFragment.newInstance();
        // commitNow attaches the fragment synchronously, so its view exists for the lookup below.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();

        RecyclerView list = fragment.getView().findViewById(R.id.durec_local_video_recycle_view);
        // The folder is read off the main thread; the list fills once the result is posted back.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 2); i++) {
            // Up to 100 rounds of 20 ms; the loop stops once the adapter exists and holds at least
            // two items.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Two items are the header and the one recording.
        assertEquals(2, list.getAdapter().getItemCount());
        // Nothing lays the list out in a test, so it is measured and laid out by hand at 1080 x
        // 1920 to give it children for getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Child 0 is the header, so the video row is child 1.
        View row = list.getChildAt(1);
        TextView name = row.findViewById(R.id.durec_video_name);
        // The name is shown without its .mp4 extension.
        assertEquals("holiday", name.getText().toString());
        // Outside selection mode, too.
        TextView duration = row.findViewById(R.id.video_duration);
        // isShown needs the view and every ancestor to be visible, so these checks also cover the
        // row being attached and not hidden.
        assertTrue(row.findViewById(R.id.video_thumb_view).isShown());
        assertTrue(duration.isShown());
        // 65000 ms is 65 s, one minute and five seconds, shown as mm:ss.
        assertEquals("01:05", duration.getText().toString());
    }

    @Test
    public void theLoadRepeatedOnAStorageGrantListsEachVideoOnce() throws Exception {
        LocalVideosFragment fragment = showListOf("trip.mp4");
        // The pictures tab sends the grant again when storage is already allowed.
        PermissionRequester.sendStorageGranted(fragment.getContext());
        // Idling runs whatever the grant posted, so any repeated load has begun before waitForLoad
        // watches the loading view.
        shadowOf(Looper.getMainLooper()).idle();
        waitForLoad(fragment);
        RecyclerView list = fragment.getView().findViewById(R.id.durec_local_video_recycle_view);
        // Still the header and one video after the repeated load.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void aLongPressedVideoStaysSelected() throws Exception {
        LocalVideosFragment fragment = showListOf("party.mp4");
        RecyclerView list = fragment.getView().findViewById(R.id.durec_local_video_recycle_view);
        // Laid out by hand as in the first test, so child 1 exists.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The touch events go to the row's inner container at (10, 10), inside its bounds.
        View row = list.getChildAt(1).findViewById(R.id.durec_video_container);
        // Down and up share this down time; the up's event time is read after the looper clock has
        // moved on.
        long down = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advancing the main looper by the tap timeout plus the long-press timeout lets the
        // long-press callback posted at the down run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout()));
        // The up comes after the long press has fired and must leave the row selected.
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        TextView count = fragment.getView().findViewById(R.id.durec_local_batch_select_count);
        // The expected text is built from the same string resource with "1" as its argument.
        assertEquals(fragment.getString(R.string.durec_selected_count, "1"), count.getText().toString());
    }

    /** The list over a recordings folder that holds one recording of that name. */
    private static LocalVideosFragment showListOf(String name) throws Exception {
        // Granted before the fragment exists, as in the first test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(AppStoragePaths.RecorderRootPaths.getRecorderDir());
        assertTrue(dir.isDirectory() || dir.mkdirs());
        // FileOutputStream truncates, so a file of the same name left by an earlier test is
        // overwritten.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LocalVideosFragment fragment = LocalVideosFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        // Returns only after the first load, so callers start from a filled list.
        waitForLoad(fragment);
        return fragment;
    }

    /** The folder is read off the main thread; the loading view goes once the list is filled. */
    private static void waitForLoad(LocalVideosFragment fragment) throws InterruptedException {
        // Looked up once; the loop below polls its visibility.
        View loading = fragment.getView().findViewById(R.id.durec_local_video_loading_view);
        // Up to 100 rounds of 20 ms while the loading view is VISIBLE. If the view is not visible
        // at the start, there is no wait at all.
        for (int i = 0; i < 100 && loading.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
