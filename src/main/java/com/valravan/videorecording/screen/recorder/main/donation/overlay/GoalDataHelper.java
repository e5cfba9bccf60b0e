/*
 * Keeps two goal progress models, a local donation-amount goal and a remote subscriber-count goal,
 * and reports both to listeners whenever either changes. All model changes run on one private
 * HandlerThread. start and stop post setup and teardown there, and pushed goal events and poller
 * amounts are re-posted to it, so the fields are written only from that thread's queue. start
 * creates both models, registers with the poller and the goal source, and notifies. stop drops the
 * models, unregisters and notifies with nulls.
 */
package com.valravan.videorecording.screen.recorder.main.donation.overlay;

import android.os.Handler;
import android.os.HandlerThread;

import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfo;
import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfoListener;
import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfoSource;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.utils.FormatUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.UserApi;
import com.valravan.videorecording.screenrecorder.donate.DonateTypeResponse;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GoalDataHelper implements LiveGoalInfoListener, DonationPoller.PollListener {
    /**
     * Created eagerly, so the worker thread starts when the class is first loaded.
     */
    private static GoalDataHelper instance = new GoalDataHelper();
    private final HandlerThread workerThread;
    private final Handler handler;
    private Set<GoalListener> listeners;
    private GoalData localGoal;
    private GoalData remoteGoal;
    /**
     * Flipped by compareAndSet in start and stop, so only the first of repeated calls posts work;
     * applyEvent and applyRank also read it to ignore events after stop.
     */
    private AtomicBoolean active = new AtomicBoolean(false);

    private GoalDataHelper() {
        listeners = Collections.newSetFromMap(new ConcurrentHashMap<GoalListener, Boolean>());
        workerThread = new HandlerThread("goal_data_helper_update_thread");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
    }

    public static GoalDataHelper getInstance() {
        return instance;
    }

    public void start() {
        if (active.compareAndSet(false, true)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The remote model starts its network fetch in its constructor, so the fetch
                    // begins before the poller listener is added.
                    remoteGoal = new RemoteGoalData();
                    DonationPoller.getInstance().addListener(GoalDataHelper.this);
                    localGoal = new LocalGoalData();
                    LiveGoalInfoSource.getInstance().addListener(GoalDataHelper.this);
                    // Listeners first see the fresh models here; the remote one still has a null
                    // target until the fetch or a rank fills it.
                    notifyListeners();
                }
            });
        }
    }

    public void stop() {
        if (active.compareAndSet(true, false)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    localGoal = null;
                    remoteGoal = null;
                    LiveGoalInfoSource.getInstance().removeListener(GoalDataHelper.this);
                    DonationPoller.getInstance().removeListener(GoalDataHelper.this);
                    // After stop, listeners receive (null, null).
                    notifyListeners();
                }
            });
        }
    }

    @Override
    public void onGoalInfo(final LiveGoalInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                applyEvent(info);
            }
        });
    }

    @Override
    public void onAmount(final int amount) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                applyRank(amount);
            }
        });
    }

    @Override
    public void onFailure() {

    }

    private void applyEvent(LiveGoalInfo info) {
        if (!active.get()) {
            return;
        }
        // Type 3 events are ignored, and types 1 and 0 update the remote and local models; any
        // other type is logged as a failure and still notifies.
        if (info.getType() == 3) {
            return;
        }
        if (info.getType() == 1) {
            // Without a known base, a type 1 event is dropped because there is no count to add to.
            if(remoteGoal == null || remoteGoal.base == -1) {
                return;
            }
            // Adds one to the displayed count and re-posts it as a rank, e.g. current "41" becomes
            // a rank of 42 handled by applyRank.
            int newRank = Integer.valueOf(remoteGoal.current) + 1;
            onAmount(newRank);
        } else if (info.getType() == 0) {
            if(localGoal == null) {
                return;
            }
            float base = localGoal.base;
            float target = base + LiveToolsPrefs.getDonationGoalAmount();
            // The stored current text carries a leading dollar sign that substring(1) strips
            // before parsing, e.g. "$10" plus an amount of 5 gives 15.
            float current = Float.valueOf(localGoal.current.substring(1)) + info.getAmount();
            localGoal.current = "$" + FormatUtils.formatTrimmedFloat(current);
            localGoal.target = "$" + FormatUtils.formatTrimmedFloat(target);
            // Progress is the share of the way from base to target, clamped to 0..100: with base
            // 0, goal amount 50 and current 15 it is 30. A zero goal amount divides by zero in
            // float math, giving 100 for a positive gain and 0 for NaN.
            localGoal.progress = (int) Math.max(0, Math.min(100, 100 * (current - base) / (target - base)));
        } else {
            Logger.fail("bad info " + info.toString());
        }
        notifyListeners();
    }

    /**
     * The first rank seen becomes the base when the fetch has not set one. Like applyEvent, this
     * returns early when remoteGoal is null.
     */
    private void applyRank(int rank) {
        if (!active.get() || remoteGoal == null) {
            return;
        }
        if (remoteGoal.base == -1) {
            remoteGoal.base = rank;
        }
        float base = remoteGoal.base;
        // The target is the base plus the subscriber goal amount from prefs, truncated to int.
        int target = (int) (base + LiveToolsPrefs.getSubGoalAmount());
        int current = rank;
        remoteGoal.current = "" + current;
        remoteGoal.target = String.valueOf(target);
        // With base 100, goal 20 and rank 105, the target is 120 and progress is 100*5/20 = 25; a
        // rank below the base clamps to 0.
        remoteGoal.progress = (int) Math.max(0, Math.min(100, 100 * (current - base) / (target - base)));
        notifyListeners();
    }

    public boolean isActive() {
        return active.get();
    }

    public void addListener(GoalListener listener) {
        listeners.add(listener);
    }

    public void removeListener(GoalListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        // Listeners get the live model objects, which the worker thread keeps changing after the
        // call.
        for (GoalListener listener : listeners) {
            listener.onGoalChanged(localGoal, remoteGoal);
        }
    }

    public interface GoalListener {
        void onGoalChanged(GoalData local, GoalData remote);
    }

    /**
     * Listeners read current and target as display text, progress as a 0..100 percent and type as
     * 0 for local or 1 for remote; base is package-private working state.
     */
    public static class GoalData {
        public String current;
        public String target;
        public int progress;
        public int type;
        float base;
    }

    private class RemoteGoalData extends GoalData {
        RemoteGoalData() {
            // A base of -1 marks that no starting count is known yet, and a null target marks that
            // neither the fetch nor a rank has filled the model.
            base = -1;
            type = 1;
            current = "0";
            target = null;
            progress = 0;
            fetchGoal();
        }

        private void fetchGoal() {
            ApiClient.getService(UserApi.class).getSubscribeCount(LiveToolsPrefs.getChannelId()).enqueue(new Callback<DonateTypeResponse>() {
                @Override
                public void onResponse(Call<DonateTypeResponse> call, Response<DonateTypeResponse> response) {
                    final DonateTypeResponse body = response.body();
                    // The fetch result is applied only if no rank has set the target first, the
                    // response allows donations and the helper is still active; the write itself
                    // is posted to the worker thread.
                    if (target == null && body != null && body.isDonateAllowed() && active.get()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The fetched count becomes both base and current, so progress
                                // starts at 0.
                                base = body.type.count;
                                current = "" + (int) base;
                                target = String.valueOf(((int) base + LiveToolsPrefs.getSubGoalAmount()));
                                progress = 0;
                                notifyListeners();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call<DonateTypeResponse> call, Throwable t) {
                }
            });
        }
    }

    private class LocalGoalData extends GoalData {
        LocalGoalData() {
            // The local goal always starts at $0 against base 0, with the configured donation goal
            // amount as its target.
            base = 0;
            type = 0;
            current = "$0";
            target = "$" + FormatUtils.formatTrimmedFloat(LiveToolsPrefs.getDonationGoalAmount());
            progress = 0;
        }
    }
}
