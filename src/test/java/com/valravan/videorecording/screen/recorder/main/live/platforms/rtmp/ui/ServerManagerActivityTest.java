/*
 * UI tests for custom RTMP servers and for streaming to them under Robolectric. EditServerActivity
 * checks and saves a server and starts ServerManagerActivity, whose RecyclerView lists the Room
 * rows; the helpers lay the list out at a fixed 1080 by 1920 and idle the main looper until the
 * rows show. goLiveToANewServer, goLive and endLive make the path of one live: save a server, tap
 * its row, allow the capture, wait for frames, stop and wait until nothing is selected. tearDown
 * lets the live go, closes and deletes the database and resets the static singletons so each test
 * builds new ones.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.ui;

import com.live.rtmp.client.connection.RtmpConnection;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveTestSupport;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity.MultiCastCreateLiveActivityTest;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.activity.TamagoCreateLiveActivity;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordService;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordServiceTest;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.ScreenRecordPermissionManager;
import com.valravan.videorecording.screen.recorder.media.VideoStitcherTest;
import com.valravan.videorecording.screen.recorder.media.e.MediaAnalyzer;
import com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.model.RtmpDatabase;
import com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.prefs.RtmpConfigStore;
import org.junit.After;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.arch.lifecycle.ViewModelProvider;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ServerManagerActivityTest {
    /**
     * Set by goLiveToANewServer and read by goLive, so goLive must only run after a server has
     * been saved in the same test.
     */
    private RecyclerView servers;

    /**
     * Custom RTMP servers: a bad address is refused, a good one is saved and listed; a tap
     * chooses it, the edit icon changes it in place and the delete icon removes it.
     */
    @Test
    public void serversAreAddedChosenEditedAndDeleted() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Built without an intent, so the form opens empty.
        EditServerActivity edit = Robolectric.buildActivity(EditServerActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.et_rtmp_url)).setText("http://127.0.0.1/live");
        edit.findViewById(R.id.tv_save).performClick();
        // An http address shows the url error and starts no screen; only the rtmp address below is
        // accepted.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.tv_rtmp_url_error).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());

        ((EditText) edit.findViewById(R.id.et_rtmp_url)).setText("rtmp://127.0.0.1/live");
        ((EditText) edit.findViewById(R.id.et_rtmp_custom_name)).setText("home");
        edit.findViewById(R.id.tv_save).performClick();
        // A good save starts the manager screen; its intent is used to build that screen.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ServerManagerActivity.class.getName(), next.getComponent().getClassName());

        ServerManagerActivity manager = Robolectric.buildActivity(ServerManagerActivity.class, next).setup().get();
        RecyclerView list = manager.findViewById(R.id.recycler_view);
        awaitRows(list, 1);
        // Tapping the row chooses the server: its url becomes the stream config's server url.
        list.getChildAt(0).performClick();
        assertEquals("rtmp://127.0.0.1/live", RtmpConfigStore.getInstance().getStreamConfig().getServerUrl());
        // Choosing goes live to it (goesLiveToTheChosenServer); here the capture is never allowed.
        LiveManager.release(app);
        // Drops what the tap started, so the next read gets the edit screen's intent.
        shadowOf(app).clearNextStartedActivities();

        list.getChildAt(0).findViewById(R.id.iv_edit).performClick();
        Intent editIntent = shadowOf(app).getNextStartedActivity();
        EditServerActivity rename = Robolectric.buildActivity(EditServerActivity.class, editIntent).setup().get();
        EditText name = rename.findViewById(R.id.et_rtmp_custom_name);
        // The edit form opens with the saved name filled in.
        assertEquals("home", name.getText().toString());
        name.setText("studio");
        rename.findViewById(R.id.tv_save).performClick();
        // Layout runs on every poll so the rebound row is drawn; exactly one row with the new name
        // shows the edit changed the server in place instead of adding one.
        await(() -> {
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() == 1
                    && "studio".contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText());
        });

        list.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        awaitRows(list, 0);
    }

    private static void awaitRows(RecyclerView list, int rows) throws InterruptedException {
        // An exact measure and layout make the RecyclerView create its child rows; both the
        // adapter count and the child count must match, so data and drawn rows agree.
        await(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.getAdapter().getItemCount() == rows && list.getChildCount() == rows;
        });
    }

    /** Room writes on a worker thread and posts the new list to the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each 20 ms sleep and idle, for at most 250 rounds, about
        // 5000 ms; the assert afterwards fails the test if it never held.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Going live to a custom server: the server form, the saved server is listed,
     * and tapping it streams the screen to its url and key until the live is stopped.
     */
    @Test
    @Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class,
            RecordServiceTest.ScreenCodec.class, LiveTestSupport.MirroredScreen.class})
    public void goesLiveToTheChosenServer() throws Exception {
        BaseLiveSession live = goLiveToANewServer();
        assertEquals("rtmp://127.0.0.1/live/key-1", LiveManager.getPlatformApi().getRtmpUrl());
        endLive(live);
    }

    /**
     * Opening another platform's create screen while live to a server ends that live, and the
     * platform just chosen stays chosen once the live has stopped.
     */
    @Test
    @Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class,
            RecordServiceTest.ScreenCodec.class, LiveTestSupport.MirroredScreen.class})
    public void anotherPlatformChosenWhileLiveStaysChosen() throws Exception {
        BaseLiveSession live = goLiveToANewServer();
        // Taken while the live runs, so the same connection can be checked after the live ends.
        RtmpConnection rtmp = LiveTestSupport.connection(live);
        // Building the other platform's create screen while live is what ends the running live.
        ActivityController<TamagoCreateLiveActivity> tamago = Robolectric.buildActivity(TamagoCreateLiveActivity.class).setup();
        // The stopped live drops its publisher once its encoder has told the end.
        LiveTestSupport.waitFor(() -> ReflectionHelpers.getField(live, "publisher") == null);
        assertFalse(rtmp.isConnected());
        // Once the live is down, the platform just opened stays the selected one.
        assertTrue(LiveManager.isSelected(LiveManager.Platform.TAMAGO));
        // Closed, the screen no longer hears the broadcasts of the next test's screens.
        tamago.destroy();
    }

    /**
     * A live gives the microphone back when it ends: the next live streams its sound, and the
     * recordings after it, without sound and with it, are written whole.
     */
    @Test
    @Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class,
            VideoStitcherTest.FrameCodec.class, VideoStitcherTest.WindowEgl.class,
            VideoStitcherTest.PresentationTime.class, LiveTestSupport.MirroredScreen.class})
    public void theMicrophoneIsFreeAgainAfterALive() throws Exception {
        // The second live taps the same listed row again, since servers still holds the list from
        // the first.
        endLive(goLiveToANewServer());
        BaseLiveSession again = goLive();
        RtmpConnection rtmp = LiveTestSupport.connection(again);
        // More than 10 audio frames on the second live show the microphone was handed back when
        // the first ended.
        LiveTestSupport.waitFor(() -> rtmp.getAudioFrameCount() > 10);
        endLive(again);

        // Without sound the recording takes no microphone, and none that the live released.
        assertNull(recordASecond(false).getAudioTrack());
        MediaAnalyzer withSound = recordASecond(true);
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, withSound.getAudioTrack().format.mimeType);
        assertTrue(withSound.getAudioTrack().sampleTable.sampleCount > 10);
        // Sound and picture share one clock: the picture lasts about as long as the sound.
        assertTrue(withSound.getVideoTrack().durationUs < 2 * withSound.getAudioTrack().durationUs);
    }

    /** Records a second from the notification through the GL encoder and reads the MP4 back. */
    private static MediaAnalyzer recordASecond(boolean sound) throws Exception {
        // Each recording starts without a capture grant, since endLive and recordASecond both
        // reset it.
        RecordService recording = RecordServiceTest.startRecording(0, sound);
        String path = recording.getRecordingPath();
        // Recording time is waited on until it reaches 1000, a second, before stopping.
        LiveTestSupport.waitFor(() -> recording.getRecordTime() >= 1000);
        RecordServiceTest.stop(recording);
        // The capture grant is reset so whatever starts next opens its prompt again.
        ReflectionHelpers.setStaticField(ScreenRecordPermissionManager.class, "resultCode", 0);
        MediaAnalyzer analyzer = new MediaAnalyzer();
        analyzer.start(path);
        // The video track must last at least 1_000_000 microseconds, one whole second.
        assertTrue(analyzer.getVideoTrack().durationUs >= 1_000_000);
        return analyzer;
    }

    /** Saves a server in the form that "Go live" opens and goes live to it from the list. */
    private BaseLiveSession goLiveToANewServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LiveTestSupport.prepareDevice();
        // As "Go live" opens it when the platform list is switched off (FeatureFlags.liveSelectEnabled).
        EditServerActivity.start(app);
        Intent form = shadowOf(app).getNextStartedActivity();
        EditServerActivity edit = Robolectric.buildActivity(EditServerActivity.class, form).setup().get();
        ((EditText) edit.findViewById(R.id.et_rtmp_url)).setText("rtmp://127.0.0.1/live");
        ((EditText) edit.findViewById(R.id.et_rtmp_password)).setText("key-1");
        edit.findViewById(R.id.tv_save).performClick();
        // The list is kept in servers for goLive, which taps its first row.
        servers = Robolectric.buildActivity(ServerManagerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get().findViewById(R.id.recycler_view);
        // Waits for the saved server to be listed before tapping it.
        awaitRows(servers, 1);
        return goLive();
    }

    /** Taps the listed server and allows the capture: the screen streams to it. */
    private BaseLiveSession goLive() {
        Application app = RuntimeEnvironment.getApplication();
        servers.getChildAt(0).performClick();
        // The tap starts the capture prompt; it is waited for and dropped, and allowCapture
        // answers it.
        LiveTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        shadowOf(app).clearNextStartedActivities();
        LiveTestSupport.allowCapture();
        // Read after the capture is allowed, when the live session for the chosen server exists.
        BaseLiveSession live = LiveManager.getPlatformService();
        LiveTestSupport.waitFor(live::isLiveOrPaused);
        RtmpConnection rtmp = LiveTestSupport.connection(live);
        // More than 10 video frames show the screen is really streaming, not just connected.
        LiveTestSupport.waitFor(() -> rtmp.getVideoFrameCount() > 10);
        return live;
    }

    /** Stops the live; the capture grant goes too, so what starts next opens its prompt. */
    private static void endLive(BaseLiveSession live) {
        RtmpConnection rtmp = LiveTestSupport.connection(live);
        live.stopLive();
        // Nothing selected any more marks the live as fully ended; only then is the connection
        // checked to be closed.
        LiveTestSupport.waitFor(() -> LiveManager.isSelected(LiveManager.Platform.UNSELECTED));
        assertFalse(rtmp.isConnected());
        ReflectionHelpers.setStaticField(ScreenRecordPermissionManager.class, "resultCode", 0);
    }

    @After
    public void tearDown() {
        // The live is released and the capture forgotten before the database goes, so nothing of
        // this test still uses it.
        LiveManager.release(RuntimeEnvironment.getApplication());
        LiveTestSupport.forgetCapture();
        // The database stays open for the process; the next test starts with a new, empty one,
        // made through the next test's application (the view models' factory keeps the first).
        RtmpDatabase.getInstance(RuntimeEnvironment.getApplication()).close();
        ReflectionHelpers.setStaticField(RtmpDatabase.class, "instance", null);
        // Deleting the file makes sure the next test's new instance starts with no servers.
        RuntimeEnvironment.getApplication().deleteDatabase("rtmp_server.db");
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
    }
}
