package com.valravan.videorecording.screen.recorder.main.livenotification;

import static com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeTestSupport.onWifi;
import static com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeTestSupport.signIn;
import static com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.DuReceiver;
import com.valravan.videorecording.screen.recorder.main.foreground.GlobalNotificationManager;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveTestSupport;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity.MultiCastCreateLiveActivityTest;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.YoutubeCreateLiveActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.controller.YouTubeLiveController;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordServiceTest;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.DuRecordPermissionPromptActivity;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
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
import org.robolectric.annotation.Config;

/**
 * The live notification: while a live is on air the recorder's notification turns into the live
 * one, its pause button, through the app's receiver, pauses the live, and the recorder's comes
 * back when the live ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class,
        RecordServiceTest.ScreenCodec.class, LiveTestSupport.MirroredScreen.class})
public class LiveNotificationTest {
    private StubServer server;

    @Before
    public void startServices() throws Exception {
        server = new StubServer();
        new BackendService(server);
        new YouTubeLiveService(server);
        System.setProperty(BackendHost.PROPERTY, server.startServer());
        LiveTestSupport.prepareDevice();
        onWifi();
        signIn();
    }

    @After
    public void stopServices() {
        LiveManager.release(RuntimeEnvironment.getApplication());
        LiveTestSupport.forgetCapture();
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    @Test
    public void liveTurnsTheNotificationToLiveAndItsPauseButtonPauses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GlobalNotificationManager.getInstance(app).start();
        YoutubeCreateLiveActivity activity = Robolectric.buildActivity(YoutubeCreateLiveActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.live_stream_name)).setText("Notified live");
        activity.findViewById(R.id.live_start_button).performClick();
        waitFor(() -> {
            Intent prompt = shadowOf(app).peekNextStartedActivity();
            return prompt != null && DuRecordPermissionPromptActivity.class.getName()
                    .equals(prompt.getComponent().getClassName());
        });
        YouTubeLiveController live = LiveManager.getPlatformService();
        LiveTestSupport.allowCapture();
        waitFor(live::isLiveOrPaused);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(201);
        assertEquals(LiveNotificationBuilder.createChannel().getId(), shown.getChannelId());

        boolean[] paused = new boolean[1];
        live.addStateListener(new BaseLiveSession.LiveStateListener() {
            @Override
            public void onPrepared() {
            }

            @Override
            public void onLiving() {
            }

            @Override
            public void onPaused() {
                paused[0] = true;
            }

            @Override
            public void onStopped() {
            }
        });
        // The notification's pause button, as its pending intent delivers it.
        new DuReceiver().onReceive(app,
                new Intent("com.screenshot.REC.screen.recorder.free.durecorder.live.notification.pause"));
        waitFor(() -> paused[0]);

        // Once the live ends, the recorder's notification is back.
        live.stopLive();
        waitFor(live::isStopped);
        assertNotEquals(LiveNotificationBuilder.createChannel().getId(),
                shadowOf(notifications).getNotification(201).getChannelId());
    }
}
