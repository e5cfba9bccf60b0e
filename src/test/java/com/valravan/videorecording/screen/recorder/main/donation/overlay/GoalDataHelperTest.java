package com.valravan.videorecording.screen.recorder.main.donation.overlay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveTestSupport;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity.MultiCastCreateLiveActivityTest;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeTestSupport;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.YoutubeCreateLiveActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.model.ChannelInfo;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSettingCombined;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordServiceTest;
import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.DonateApi;
import com.valravan.videorecording.stubs.server.YouTubeLiveService;
import com.valravan.videorecording.stubs.server.YouTubeSubscriptionService;

import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfo;
import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfoSource;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.stubs.server.BackendService;
import com.valravan.videorecording.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The goals drawn over the live: the subscription goal starts from the channel's subscriber count
 * on the backend, and both goals move as donations and subscriptions arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class GoalDataHelperTest {
    private StubServer server;

    @Before
    public void startBackend() throws Exception {
        server = new StubServer();
        new BackendService(server);
        System.setProperty(BackendHost.PROPERTY, server.startServer());
    }

    @After
    public void stopBackend() {
        LiveManager.release(RuntimeEnvironment.getApplication());
        LiveTestSupport.forgetCapture();
        GoalDataHelper.getInstance().stop();
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    @Test
    public void goalsMoveAsDonationsAndSubscriptionsArrive() throws Exception {
        LiveToolsPrefs.setChannelId("UC1");
        LiveToolsPrefs.setSubGoalAmount(20);
        LiveToolsPrefs.setDonationGoalAmount(50f);
        BlockingQueue<String> states = new LinkedBlockingQueue<>();
        GoalDataHelper.getInstance().addListener((local, remote) -> {
            if (local != null && remote != null && remote.target != null) {
                states.add(local.current + " of " + local.target + " " + local.progress + "%, "
                        + remote.current + " of " + remote.target + " " + remote.progress + "%");
            }
        });
        GoalDataHelper.getInstance().start();
        awaitState(states, "$0 of $50 0%, 0 of 20 0%");

        LiveGoalInfoSource.getInstance().dispatch(info("Ann", 15.5f, 0));
        awaitState(states, "$15.5 of $50 31%, 0 of 20 0%");

        LiveGoalInfoSource.getInstance().dispatch(info("Bob", 0f, 1));
        awaitState(states, "$15.5 of $50 31%, 1 of 20 5%");
    }

    /**
     * The subscription goal drawn over a YouTube live: once on air the stream carries the goal,
     * starting from the channel's count on the backend, and it moves when the backend counts a new
     * subscriber.
     */
    @Test
    @Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class,
            RecordServiceTest.ScreenCodec.class, LiveTestSupport.MirroredScreen.class})
    public void goalOverTheLiveMovesAsSubscribersArrive() throws Exception {
        new YouTubeLiveService(server);
        new YouTubeSubscriptionService(server);
        Application app = RuntimeEnvironment.getApplication();
        LiveTestSupport.prepareDevice();
        YouTubeTestSupport.onWifi();
        YouTubeTestSupport.signIn();
        LiveSettingCombined.getInstance().setTertiaryEnabled(true);
        LiveToolsPrefs.setSubGoalAmount(20);
        Robolectric.buildActivity(YoutubeCreateLiveActivity.class).setup().get()
                .findViewById(R.id.live_start_button).performClick();
        LiveTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        LiveTestSupport.allowCapture();
        BaseLiveSession live = LiveManager.getPlatformService();
        LiveTestSupport.waitFor(live::isLiveOrPaused);

        // The stream's goal overlay, as the live encoder drew it in.
        Object encoder = ReflectionHelpers.getField(ReflectionHelpers.getField(live, "publisher"), "liveEncoder");
        LiveTestSupport.waitFor(() -> ReflectionHelpers.getField(encoder, "goalRenderers") != null);
        List<Object> renderers = ReflectionHelpers.getField(encoder, "goalRenderers");
        Object overlay = ReflectionHelpers.getField(renderers.get(renderers.size() - 1), "display");
        ViewGroup goals = ReflectionHelpers.getField(overlay, "view");
        LiveTestSupport.waitFor(() -> texts(goals).contains("0/20"));

        ChannelInfo subscriber = new ChannelInfo();
        subscriber.name = "UC-new-fan";
        subscriber.channelId = "New fan";
        ApiClient.getService(DonateApi.class).sendSubscriptionMessage(LiveToolsPrefs.getChannelId(),
                Collections.singletonList(subscriber)).execute();
        LiveTestSupport.waitFor(() -> texts(goals).contains("1/20"));
        live.stopLive();
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** The backend's count is also polled every 8 s, so a state may come more than once. */
    private static void awaitState(BlockingQueue<String> states, String expected) throws InterruptedException {
        String state = null;
        long end = System.currentTimeMillis() + 10000;
        while (!expected.equals(state) && System.currentTimeMillis() < end) {
            state = states.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }
        assertEquals(expected, state);
    }

    private static LiveGoalInfo info(String name, float amount, int type) {
        LiveGoalInfo info = new LiveGoalInfo();
        info.setName(name);
        info.setAmount(amount);
        info.setType(type);
        return info;
    }
}
