/*
 * Tests the cover and pause-image rows of the YouTube live settings screen under Robolectric with
 * native graphics, so bitmaps are really encoded, drawn and decoded. Setup registers the services
 * on a StubServer, signs in, mounts storage, writes a solid red 64x48 PNG into the cache dir and
 * builds the settings screen. Each test calls choosePicture, which clicks a row, hands the
 * picker's result that file and confirms the crop dialog. It then polls for the stored image,
 * because storing runs in the background. Teardown destroys the screen before the server stops.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity;

import static com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeTestSupport.onWifi;
import static com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeTestSupport.signIn;
import static com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.PauseBitmapLoader;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.ImageItem;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.screenrecorder.base.util.storage.StorageTestSupport;
import com.valravan.videorecording.stubs.server.BackendService;
import com.valravan.videorecording.stubs.server.StubServer;
import com.valravan.videorecording.stubs.server.YouTubeLiveService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The cover and the pause image of a YouTube live, chosen in its settings: the picked picture is
 * confirmed in its crop dialog and stored, the cover waits to be applied to the next broadcast,
 * and the pause image is what the live shows while it pauses.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YoutubeLiveSettingActivityTest {
    private StubServer server;
    /**
     * Built in setup and taken through pause, stop and destroy after each test.
     */
    private ActivityController<YoutubeLiveSettingActivity> controller;
    /**
     * A solid red source, so after cropping or scaling every stored pixel, including the last one
     * that isRed checks, must still be exactly red.
     */
    private File picture;

    @Before
    public void signInAndMountStorage() throws Exception {
        // The settings screen is open to a signed-in account: it reads the account's channel.
        server = new StubServer();
        new BackendService(server);
        new YouTubeLiveService(server);
        System.setProperty(BackendHost.PROPERTY, server.startServer());
        onWifi();
        signIn();
        // The cover and pause images are kept on the primary storage: mounted, as on a device.
        StorageTestSupport.mount();
        picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "red.png");
        Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Built last, once the server, sign-in, storage and picture all exist.
        controller = Robolectric.buildActivity(YoutubeLiveSettingActivity.class).setup();
    }

    @After
    public void closeScreenAndServices() {
        controller.pause().stop().destroy();
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    @Test
    public void aPickedCoverIsStoredAndWaitsForTheNextBroadcast() throws Exception {
        // 255 is the request code the cover row must start the picker with; the pause row uses
        // 254.
        choosePicture(R.id.live_setting_set_cover, 255);
        String cover = AppStoragePaths.ScreenRecorderPaths.getLiveVideoCoverFile();
        // Written in the background: whole once its last pixel reads back.
        waitFor(() -> isRed(BitmapFactory.decodeFile(cover)));
        // A true flag means the cover is waiting for the next broadcast, which the create-live
        // test relies on.
        waitFor(() -> LiveSettings.getInstance().isSceneChangeEnabled());

        // Once a cover is set, its row shows it instead of opening the picker again.
        clickRow(R.id.live_setting_set_cover);
        // null means the row started no activity for a result, so no picker opened.
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivityForResult());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.durec_preview_image).isShown());
    }

    @Test
    public void aPickedPauseImageIsStoredAndShownWhileTheLivePauses() throws Exception {
        choosePicture(R.id.live_setting_set_pause, 254);
        // The frame that the live encoder sends while the live pauses, once the image is written.
        waitFor(() -> isRed(new PauseBitmapLoader().loadBitmap(controller.get(), 1280, 720)));
        // This is the manager's LiveSettings, not the YouTube state class imported above; false
        // means the picked image replaced the default one.
        assertFalse(com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveSettings.isDefaultPauseImageUsed());
    }

    private static boolean isRed(Bitmap picture) {
        // The bottom-right pixel is written last, so a partly stored image fails the check; the
        // value must equal Color.RED exactly.
        return picture != null && picture.getPixel(picture.getWidth() - 1, picture.getHeight() - 1) == Color.RED;
    }

    /** The user taps the row, picks the picture and confirms it in the crop dialog. */
    private void choosePicture(int row, int requestCode) throws Exception {
        // Shared steps for both rows; only the row id and the picker's expected request code
        // differ.
        YoutubeLiveSettingActivity settings = controller.get();
        clickRow(row);
        // Consumes the picker's intent from the screen's queue; checking the request code makes
        // sure the result goes to the handler of the row that was clicked.
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(requestCode, pick.requestCode);
        ImageItem item = new ImageItem();
        // The picker hands back an ImageItem whose name holds the file path, in a list under the
        // "SELECTED_MEDIAS" key.
        item.setName(picture.getPath());
        ArrayList<ImageItem> chosen = new ArrayList<>();
        chosen.add(item);
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("SELECTED_MEDIAS", chosen));

        Dialog crop = ShadowDialog.getLatestDialog();
        View window = crop.getWindow().getDecorView();
        // An off-screen 1080x1920 canvas; drawing the dialog's decor view into it makes the crop
        // view draw and lay out, which is when it loads the picture.
        Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // The crop view loads the picture once it is drawn and laid out.
        waitFor(() -> {
            // The drawing is repeated on each poll, so the view gets another pass until loading is
            // done.
            window.draw(new Canvas(screen));
            return crop.findViewById(R.id.durec_part_loading).getVisibility() == View.GONE;
        });
        // Confirming is only meaningful once the loading view is GONE, that is, once the picture
        // is loaded.
        crop.findViewById(R.id.pos_btn).performClick();
        // The dialog closes at once on confirm while the image is stored in the background, so
        // callers have to poll for the file.
        assertFalse(crop.isShowing());
    }

    private void clickRow(int id) {
        // The same 1080x1920 layout as elsewhere; without it the row ids don't resolve.
        RecyclerView rows = controller.get().findViewById(R.id.recycleview);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        rows.findViewById(id).performClick();
    }
}
