/*
 * Polls a count from the user API every 8 seconds on a single Timer thread and passes the result
 * to every registered listener. The one instance is created eagerly, and its private constructor
 * starts the timer with the first run at once. A run does nothing while no listener is registered.
 * A response with a null body, a body whose isDonateAllowed() is false, or a network failure
 * reaches listeners as onFailure; otherwise each listener gets the count through onAmount.
 */
package com.valravan.videorecording.screen.recorder.main.donation.overlay;

import java.util.Collections;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.UserApi;
import com.valravan.videorecording.screenrecorder.donate.DonateTypeResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DonationPoller {

    private static DonationPoller sInstance = new DonationPoller();

    public static DonationPoller getInstance() {
        return sInstance;
    }

    /**
     * Backed by a ConcurrentHashMap so listeners can be added or removed while the timer or a
     * callback iterates the set. Adding the same listener twice keeps one entry.
     */
    private Set<PollListener> mListeners = Collections.newSetFromMap(new ConcurrentHashMap<PollListener, Boolean>());
    private final Timer DUR_TIMER = new Timer();

    private DonationPoller() {
        DUR_TIMER.schedule(new TimerTask() {
            @Override
            public void run() {
                if(mListeners.size() == 0) {
                    return;
                }
                // The channel id is read again on every tick, so a changed preference takes effect
                // on the next poll.
                String channelId = LiveToolsPrefs.getChannelId();
                ApiClient.getService(UserApi.class)
                        .getSubscribeCount(channelId)
                        .enqueue(new Callback<DonateTypeResponse>() {
                            @Override
                            public void onResponse(Call<DonateTypeResponse> call, Response<DonateTypeResponse> response) {
                                DonateTypeResponse data = response.body();
                                if(data == null || !data.isDonateAllowed()) {
                                    notifyFailure();
                                    return;
                                }
                                notifyAmount(data.type.count);
                            }

                            @Override
                            public void onFailure(Call<DonateTypeResponse> call, Throwable t) {
                                notifyFailure();
                            }
                        });
            }
        }, 0, 8000);
    }

    private void notifyAmount(int amount) {
        for(PollListener l : mListeners) {
            l.onAmount(amount);
        }
    }

    private void notifyFailure() {
        for(PollListener l : mListeners) {
            l.onFailure();
        }
    }

    public void addListener(PollListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(PollListener listener) {
        mListeners.remove(listener);
    }

    public interface PollListener {
        void onAmount(int amount);

        void onFailure();
    }
}
