/*
 * Robolectric tests of the picture list and the media preview it opens. The first test writes a
 * real PNG into the screenshot folder, hosts PictureListFragment in a bare activity, polls the
 * main looper until the folder read has filled the list, lays the list out, taps the picture row
 * and checks the preview intent it starts. The second test stops and saves the preview screen
 * while a content provider holds back the picture's path, then releases it. The third serves a PNG
 * over a stub server and waits until the preview's page has decoded it.
 */
package com.valravan.videorecording.screen.recorder.main.picture;

import static com.valravan.videorecording.screen.recorder.main.videos.OnlineVideosTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.picture.picker.MediaPreview;
import com.valravan.videorecording.screen.recorder.main.picture.picker.MediaPreviewActivity;
import com.valravan.videorecording.screen.recorder.main.picture.picker.adapter2.PathListCache;
import com.valravan.videorecording.screen.recorder.main.picture.picker.fragment.MediaPreviewFragment;
import com.valravan.videorecording.screenrecorder.base.andpermission.PermissionConstants;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.valravan.videorecording.screenrecorder.base.util.storage.StorageTestSupport;
import com.valravan.videorecording.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The picture list: a screenshot in the pictures folder is listed, and a tap opens it in the preview.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureListFragmentTest {

    /** Shared storage is mounted, as on a device; the app keeps its screenshots there. */
    @Before
    public void mountStorage() {
        // Runs before every test, ahead of any lookup of the screenshot folder.
        StorageTestSupport.mount();
    }

    @Test
    public void screenshotIsListedAndOpensInThePreview() throws Exception {
        // Grants the permissions in PermissionConstants.STORAGE before the fragment exists, so its
        // permission check already finds them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionConstants.STORAGE);
        File dir = new File(AppStoragePaths.ScreenRecorderPaths.getScreenShotDir());
        // FileOutputStream throws FileNotFoundException when the parent folder is missing; mkdirs
        // returns false if the folder already exists, and that result is ignored.
        dir.mkdirs();
        File shot = new File(dir, "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // An 8x8 bitmap written as a decodable PNG; the quality of 100 has no effect for PNG,
            // which is lossless.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // setup() takes the activity to resumed, and commitNow on the next line runs
        // synchronously, so getView() is already non-null below.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PictureListFragment fragment = PictureListFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.durec_picture_list_recycle_view);
        // The folder is read off the main thread; the list fills once the result is posted back.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 2); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Position 0 is the folder header, then the one screenshot.
        assertEquals(2, list.getAdapter().getItemCount());

        // RecyclerView creates view holders only in layout; without an exact 1080x1920 measure and
        // layout, findViewHolderForAdapterPosition(1) would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(1);
        assertNotNull(holder);
        holder.itemView.findViewById(R.id.durec_picture_list_image).performClick();

        // The shadow records the started intent instead of launching the activity.
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // Index 0 counts within the path list, not the adapter: the tapped row is at adapter
        // position 1, after the header.
        assertEquals(0, preview.getIntExtra("current_item", -1));
        // The intent carries only a key, and PathListCache.getList resolves it to the list of
        // paths.
        assertEquals(Collections.singletonList(shot.getAbsolutePath()),
                PathListCache.getList(preview.getStringExtra("preview_path_list_key")));
    }

    /** A gallery's pictures; a query waits until the test lets it answer. */
    public static class SlowGalleryProvider extends ContentProvider {
        /**
         * Count 1: a single countDown from the test releases the waiting query and lets any later
         * query pass at once.
         */
        static final CountDownLatch answer = new CountDownLatch(1);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            try {
                // Bounded to 5 s, so a query still returns if the latch is never counted down; the
                // await result is ignored and the same cursor comes back either way.
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            // One DATA column with one row, the file path that the preview looks up from the
            // content URI.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{"/sdcard/Pictures/shot.png"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * A picture opened from a gallery, left before its path has been looked up: the preview is
     * built while the screen is away instead of the app crashing, and shows on return.
     */
    @Test
    public void pictureOpenedFromAGalleryAndLeftAtOnceShowsOnReturn() throws Exception {
        Robolectric.setupContentProvider(SlowGalleryProvider.class, "gallery.pictures");
        Intent view = new Intent(Intent.ACTION_VIEW).setClass(RuntimeEnvironment.getApplication(), MediaPreviewActivity.class)
                .setDataAndType(Uri.parse("content://gallery.pictures/1"), "image/png");
        ActivityController<MediaPreviewActivity> preview =
                Robolectric.buildActivity(MediaPreviewActivity.class, view).create().start().resume();
        // The screen is stopped and its state saved while the query is still blocked, so the path
        // arrives only after onSaveInstanceState.
        preview.pause().stop().saveInstanceState(new Bundle());
        SlowGalleryProvider.answer.countDown();
        // Polls for up to about two seconds, idling the main looper each round, until the preview
        // fragment has been added to the container.
        for (int i = 0; i < 100 && preview.get().getSupportFragmentManager().findFragmentById(R.id.container) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The screen comes back after the fragment was built while it was away.
        preview.restart().resume();
        assertNotNull(preview.get().getSupportFragmentManager().findFragmentById(R.id.container));
    }

    /** A picture given by its web address shows in the preview. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureAtAWebAddressShowsInThePreview() throws Exception {
        StubServer server = new StubServer();
        byte[] png = StubServer.picture(0x3366CC);
        // The route is keyed by the full https address; the request URL below is the server base
        // followed by host and path.
        server.route("GET", "https://pictures.example/shot.png", r -> png);
        String url = server.startServer() + "/pictures.example/shot.png";
        try {
            Intent intent = MediaPreview.create().setPaths(new ArrayList<>(Collections.singletonList(url)))
                    .setCurrentItem(0).buildIntent(RuntimeEnvironment.getApplication());
            MediaPreviewActivity activity = Robolectric.buildActivity(MediaPreviewActivity.class, intent).setup().get();
            // Null checks cover the time before the fragment is added and before the pager has
            // created its first page.
            BooleanSupplier shown = () -> {
                MediaPreviewFragment fragment = (MediaPreviewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
                View page = fragment == null ? null : fragment.getViewPager().getChildAt(0);
                return page != null && ((SubsamplingScaleImageView) page).hasImage();
            };
            // The paths are read, and the picture fetched, off the main thread.
            waitFor(shown);
            assertTrue(shown.getAsBoolean());
        } finally {
            // In finally, so the server stops even when the wait or assertion fails.
            server.stop();
        }
    }
}
