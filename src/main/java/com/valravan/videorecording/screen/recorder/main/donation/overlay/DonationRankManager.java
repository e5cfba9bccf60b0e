/*
 * Supplies donation ranking lists to registered listeners from two sources. One is an index
 * request whose reward items become goal-info entries. The other is pushed goal events, each
 * forwarded alone. A single shared instance is reached through getInstance. start subscribes to
 * the push source and issues the first request, while stop only unsubscribes.
 */
package com.valravan.videorecording.screen.recorder.main.donation.overlay;

import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfo;
import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfoListener;
import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfoSource;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.request.donate.IndexRequest;
import com.valravan.videorecording.screenrecorder.donate.RewardListResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DonationRankManager {
    private static DonationRankManager instance;
    private Set<RankListener> listeners;
    /**
     * Set when a request is sent and cleared on success or failure, so a call made while a request
     * is outstanding is dropped rather than queued.
     */
    private boolean loading = false;

    /**
     * Each pushed event reaches listeners as a one-element list, not merged into the last loaded
     * list.
     */
    private LiveGoalInfoListener pushListener = new LiveGoalInfoListener() {
        @Override
        public void onGoalInfo(LiveGoalInfo info) {
            for (RankListener listener : listeners) {
                listener.onRankLoaded(Collections.singletonList(info));
            }
        }
    };

    public DonationRankManager() {
        // A set backed by a concurrent map lets listeners be added or removed while callbacks
        // iterate it; adding the same listener twice keeps one entry.
        listeners = Collections.newSetFromMap(new ConcurrentHashMap<RankListener, Boolean>());
    }

    public static DonationRankManager getInstance() {
        synchronized (DonationRankManager.class) {
            if (instance == null) {
                instance = new DonationRankManager();
            }
        }
        return instance;
    }

    public void start() {
        LiveGoalInfoSource.getInstance().addListener(pushListener);
        // The first request size is the value read from LiveSettings' default record bitrate.
        requestRank(LiveSettings.getInstance().getDefaultRecordBitrate());
    }

    public void stop() {
        LiveGoalInfoSource.getInstance().removeListener(pushListener);

    }

    public void addListener(RankListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RankListener listener) {
        listeners.remove(listener);
    }

    public void requestRank(int listSize) {
        // A size of 1 returns before any request is made and leaves loading untouched.
        if (listSize == 1) {
            return;
        }
        if (loading) {
            return;
        }
        loading = true;
        new IndexRequest(new BaseRequest.Listener<RewardListResponse>() {
            @Override
            public void onSuccess(RewardListResponse result) {
                List<RewardListResponse.RewardItem> items = result.rewards;
                // A null rewards list is routed to onFailure, which clears loading.
                if (items == null) {
                    onFailure("result is null:");
                    return;
                }
                Logger.info("DonationRank", Thread.currentThread() + " donation rank list:" + items);
                List<LiveGoalInfo> infos = new ArrayList<>();
                for (RewardListResponse.RewardItem item : items) {
                    LiveGoalInfo info = new LiveGoalInfo();
                    // Every entry gets type 0, with the amount converted through Float.valueOf.
                    info.setType(0);
                    info.setAmount(Float.valueOf(item.amount));
                    info.setName(item.name);
                    infos.add(info);
                }
                Iterator<RankListener> itor = listeners.iterator();
                while (itor.hasNext()) {
                    RankListener listener = itor.next();
                    listener.onRankLoaded(infos);
                }
                // loading is cleared only after every listener has run.
                loading = false;
            }

            @Override
            public void onFailure(String errMsg) {
                Logger.info("DonationRank", Thread.currentThread() + " fail:" + errMsg);
                loading = false;
            }
        }, listSize).start();
    }

    public interface RankListener {
        void onRankLoaded(List<LiveGoalInfo> data);
    }
}
