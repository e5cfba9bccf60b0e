/*
 * Drives the media pickers against a fake media store. MediaStoreProvider is registered under the
 * media store authority and answers every query with one row per file in its static list, so each
 * test clears and refills that list first. The video test opens the home screen on its tools tab
 * and taps video to GIF. It builds the picker from the captured start-for-result intent, taps the
 * video, and feeds the picker's result back to the home activity. The home activity must then
 * start GifConvertActivity with the file's path. The music tests open MusicPickerActivity directly
 * and find its LocalMusicFragment among the fragments. One adds a song with storage access, and
 * the other checks the layout without it.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.HomeActivity;
import com.valravan.videorecording.screen.recorder.main.picture.picker.fragment.LocalMusicFragment;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.AudioItem;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.VideoItem;
import com.valravan.videorecording.screen.recorder.main.videos.gifconvert.GifConvertActivity;
import com.valravan.videorecording.screenrecorder.base.andpermission.PermissionConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The pickers: a video found in the media store is chosen with one tap in the tools page's
 * "video to GIF" picker and handed back to the home screen, which opens it in GIF convert; a song
 * added in the music picker is handed back to the music editor.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPickerActivityTest {

    /** The media store: one row per file in {@link #files}, in the columns asked for. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so that the test can fill the list without a reference to the provider instance
         * Robolectric creates.
         */
        public static final ArrayList<File> files = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns follow the caller's projection, so every loader query gets back
            // exactly the columns it asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File file : files) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case MediaStore.MediaColumns.DATA: row[i] = file.getAbsolutePath(); break;
                        // The MIME type comes from the file name alone: .mp4 is video, .mp3 is
                        // audio, and anything else is a PNG picture.
                        case MediaStore.MediaColumns.MIME_TYPE: row[i] = file.getName().endsWith(".mp4") ? "video/mp4" : file.getName().endsWith(".mp3") ? "audio/mpeg" : "image/png"; break;
                        // Files in one folder share a bucket id, the hash of the parent path, so a
                        // loader that groups by bucket puts them together.
                        case MediaStore.Video.Media.BUCKET_ID: row[i] = file.getParent().hashCode(); break;
                        case MediaStore.Video.Media.BUCKET_DISPLAY_NAME: row[i] = file.getParentFile().getName(); break;
                        case MediaStore.MediaColumns.DISPLAY_NAME: row[i] = file.getName(); break;
                        // Any other requested column gets the file's 1-based position from
                        // indexOf, so with one file every such value is 1.
                        default: row[i] = files.indexOf(file) + 1; break;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void videoTappedInThePickerOpensInGifConvert() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionConstants.STORAGE);
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Recordings/clip.mp4");
        video.getParentFile().mkdirs();
        video.createNewFile();
        // Clears the static list first, so a file left by another test doesn't add a row.
        MediaStoreProvider.files.clear();
        MediaStoreProvider.files.add(video);
        // MediaStore.AUTHORITY makes content URIs under the media store resolve to this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

        // The key_tab extra set to tools opens the home screen on the page that holds the video to
        // GIF button.
        Intent home = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("key_tab", "tools");
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        homeActivity.findViewById(R.id.durec_video_to_gif).performClick();
        // Idles the main looper so that work posted by the click runs and the picker request is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is started for result; the recorded request keeps the intent that is used
        // again when the result is fed back.
        ShadowActivity.IntentForResult request = shadowOf(homeActivity).getNextStartedActivityForResult();
        assertEquals(MediaPickerActivity.class.getName(), request.intent.getComponent().getClassName());

        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, request.intent).setup().get();
        RecyclerView list = picker.findViewById(R.id.rv_photos);
        // Position 0 is the camera cell, then the one video.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // A single tap on the video cell both picks it and finishes the picker, as the assertions
        // right after show.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        ArrayList<VideoItem> chosen = result.getParcelableArrayListExtra("SELECTED_MEDIAS");
        // Here VideoItem.getName holds the full path, not just the file name.
        assertEquals(video.getAbsolutePath(), chosen.get(0).getName());

        // receiveResult delivers the result to onActivityResult against the stored request intent,
        // as the framework would.
        shadowOf(homeActivity).receiveResult(request.intent, Activity.RESULT_OK, result);
        Intent convert = shadowOf(homeActivity).getNextStartedActivity();
        assertEquals(GifConvertActivity.class.getName(), convert.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), convert.getStringExtra("extra_video_path"));
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 rounds of 20 ms, draining the main looper each time, then checks once
        // more so a timeout fails here.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void songAddedInTheMusicPickerIsHandedBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionConstants.STORAGE);
        File song = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Music/song.mp3");
        song.getParentFile().mkdirs();
        song.createNewFile();
        MediaStoreProvider.files.clear();
        MediaStoreProvider.files.add(song);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The picker checks and plays a song once before it hands it back: a 3 s stereo MP3.
        DataSource source = DataSource.toDataSource(song.getPath());
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, 3_000_000L);
        ShadowMediaExtractor.addTrack(source, format, new byte[0]);
        // The player opens the file by its descriptor, which Robolectric names anew each time.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        // As the music editor's add button starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicPickerActivity.class);
        MusicPickerActivity picker = Robolectric.buildActivity(MusicPickerActivity.class, intent).setup().get();
        // The local tab's list (the online tab has one too).
        RecyclerView list = picker.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof LocalMusicFragment).findFirst().get()
                .getView().findViewById(R.id.rv_list);
        // The song's row, once the media store has been read.
        waitFor(() -> addButton(list) != null);
        // addButton is called again instead of reusing the view from waitFor, since each call lays
        // the list out anew.
        addButton(list).performClick();
        waitFor(picker::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // AudioItem.getName, like VideoItem's, holds the full path.
        ArrayList<AudioItem> chosen = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("SELECTED_MEDIAS");
        assertEquals(song.getAbsolutePath(), chosen.get(0).getName());
    }

    /**
     * Without storage access the loader answers at once, while the local tab is still being
     * created: the tab opens with its folder selector hidden.
     */
    @Test
    public void musicPickerOpensWithoutStorageAccess() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicPickerActivity.class);
        MusicPickerActivity picker = Robolectric.buildActivity(MusicPickerActivity.class, intent).setup().get();
        View local = picker.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof LocalMusicFragment).findFirst().get().getView();
        // This is checked after setup returns, so the loader's early answer must have been handled
        // during the tab's creation.
        assertEquals(View.GONE, local.findViewById(R.id.dir_select_btn).getVisibility());
    }

    private static View addButton(RecyclerView list) {
        // Measures and lays out the list on every call, because a RecyclerView creates child views
        // only during layout and rows may have arrived since the last call.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Searches each laid-out row, skipping any row whose lookup returns null because it
            // has no add button.
            View add = list.getChildAt(i).findViewById(R.id.audio_add);
            if (add != null) {
                return add;
            }
        }
        // Returns null until a row with an add button has been laid out, which is the condition
        // waitFor polls for.
        return null;
    }
}
