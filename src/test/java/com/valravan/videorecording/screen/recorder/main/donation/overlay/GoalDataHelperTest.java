/*
 * Gives GoalDataHelper a channel, a donation goal of 50 and a subscription goal of 20, and seeds
 * the backend with two subscribers. It then checks the formatted pair of goal states that each
 * listener call produces. start() reads the backend's subscriber count, and each
 * LiveGoalInfoSource dispatch then moves one of the goals. The singleton helper is stopped after
 * each test, before the server goes away.
 */
package com.valravan.videorecording.screen.recorder.main.donation.overlay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfo;
import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfoSource;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.model.ChannelInfo;
import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.screenrecorder.network.api.DonateApi;
import com.valravan.videorecording.stubs.server.BackendService;
import com.valravan.videorecording.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The goals drawn over the live: the subscription goal starts from the channel's subscriber count
 * on the backend (the subscribers that the app posted to it), and both goals move as donations and
 * subscriptions arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class GoalDataHelperTest {
    private StubServer server;

    @Before
    public void startBackend() throws Exception {
        server = new StubServer();
        // BackendService registers its handlers on the new server, and the server's address goes
        // into BackendHost.PROPERTY so that ApiClient calls reach it.
        new BackendService(server);
        System.setProperty(BackendHost.PROPERTY, server.startServer());
    }

    @After
    public void stopBackend() {
        GoalDataHelper.getInstance().stop();
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    @Test
    public void goalsMoveAsDonationsAndSubscriptionsArrive() throws Exception {
        LiveToolsPrefs.setChannelId("UC1");
        // From the expected states, the subscription target is the backend's count plus this
        // amount: 2 + 20 = 22.
        LiveToolsPrefs.setSubGoalAmount(20);
        LiveToolsPrefs.setDonationGoalAmount(50f);
        // Two earlier subscribers, posted to the backend as the subscription poll posts them.
        ApiClient.getService(DonateApi.class).sendSubscriptionMessage("UC1",
                Arrays.asList(subscriber("UC-fan-1", "Fan"), subscriber("UC-fan-2", "Fan"))).execute();
        BlockingQueue<String> states = new LinkedBlockingQueue<>();
        // Only calls that carry both goals and a remote target are recorded, as one string per
        // state.
        GoalDataHelper.getInstance().addListener((local, remote) -> {
            if (local != null && remote != null && remote.target != null) {
                states.add(local.current + " of " + local.target + " " + local.progress + "%, "
                        + remote.current + " of " + remote.target + " " + remote.progress + "%");
            }
        });
        GoalDataHelper.getInstance().start();
        // Donations start at $0 of $50; subscriptions start at the backend's 2 of 22, at 0%
        // because none have arrived since the start.
        awaitState(states, "$0 of $50 0%, 2 of 22 0%");

        // In the expected states, this type-0 event with an amount moves only the donation goal:
        // 15.5 / 50 = 31%.
        LiveGoalInfoSource.getInstance().dispatch(info("Ann", 15.5f, 0));
        awaitState(states, "$15.5 of $50 31%, 2 of 22 0%");

        // This type-1 event adds one subscriber: 3 of 22, and 1 new of the goal's 20 is 5%.
        LiveGoalInfoSource.getInstance().dispatch(info("Bob", 0f, 1));
        awaitState(states, "$15.5 of $50 31%, 3 of 22 5%");
    }

    /**
     * The backend's count is also polled every 8 s, so a state may come more than once; a miss
     * reports the last state that came.
     */
    private static void awaitState(BlockingQueue<String> states, String expected) throws InterruptedException {
        String state = null;
        long end = System.currentTimeMillis() + 10000;
        while (!expected.equals(state) && System.currentTimeMillis() < end) {
            // The backend's answers come on the main thread, as on a device.
            shadowOf(Looper.getMainLooper()).idle();
            // Waits at most 20 ms for a state, so the loop goes back to idling the looper often.
            String next = states.poll(20, TimeUnit.MILLISECONDS);
            state = next != null ? next : state;
        }
        assertEquals(expected, state);
    }

    /** As SubscriptionListSource fills it: the subscriber's channel id in name, its title in channelId. */
    private static ChannelInfo subscriber(String channelId, String title) {
        ChannelInfo channel = new ChannelInfo();
        channel.name = channelId;
        channel.channelId = title;
        return channel;
    }

    private static LiveGoalInfo info(String name, float amount, int type) {
        LiveGoalInfo info = new LiveGoalInfo();
        info.setName(name);
        info.setAmount(amount);
        info.setType(type);
        return info;
    }
}
