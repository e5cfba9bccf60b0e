/*
 * Polls the channel's YouTube subscribers on a timer and picks out the ones added since the last
 * poll. It keeps the first two entries of the previous poll as a reference in channels. Each poll
 * pages through results until it finds that reference; entries above it become new subscribers.
 * onPollFinished dispatches subscribers not seen before as goal events and sends them to DonateApi
 * on a private handler thread. start creates that thread, loads the first reference and then
 * starts PollTask; stop tears everything down. The four lists are shared, mutable state used by
 * all of these steps.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfo;
import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfoSource;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.PollTask;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.model.ChannelInfo;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSettingPrimary;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSettingSecondary;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.DonateApi;
import com.valravan.videorecording.screenrecorder.broadcast.Endpoint;
import com.valravan.videorecording.screenrecorder.broadcast.PlaylistItem;
import com.valravan.videorecording.screenrecorder.broadcast.PlaylistItemListResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Singleton; instance and the lists are shared by every caller.
 */
public class SubscriptionListSource extends PollTask<Object> {

    private static SubscriptionListSource instance;
    /**
     * Created by start and nulled by stop; while it exists, further start calls do nothing.
     */
    private HandlerThread handlerThread;
    /**
     * Runs the first reference fetch and every DonateApi send.
     */
    private Handler handler;

    /**
     * Entries gathered over all pages of the current poll, newest first; cleared at the start of
     * each poll.
     */
    private List<ChannelEntry> polled;
    /**
     * New subscribers found by the current poll; emptied by onPollFinished after dispatch.
     */
    private List<ChannelEntry> newSubscribers;
    /**
     * Reference entries, at most the two newest from the previous poll, used to find where the new
     * entries end.
     */
    private List<ChannelEntry> channels;
    /**
     * Every entry already passed through onPollFinished; matched by ChannelEntry.equals to skip
     * repeats.
     */
    private List<ChannelEntry> knownChannels;

    public static SubscriptionListSource getInstance() {
        if (instance == null) {
            synchronized (SubscriptionListSource.class) {
                if (instance == null) {
                    instance = new SubscriptionListSource();
                }
            }
        }
        return instance;
    }

    private SubscriptionListSource() {
        // The sync interval is read in seconds and converted to milliseconds: 30 becomes 30000.
        setInterval(LiveSettings.getInstance().getSyncInterval() * 1000L);
    }

    /**
     * A null result gives an empty list. Items that toChannel rejects are added as null entries,
     * not dropped.
     */
    private List<ChannelEntry> toChannels(PollResult result) {
        ArrayList<ChannelEntry> channels = new ArrayList<ChannelEntry>();
        if (result != null) {
            List<PlaylistItem> items = result.items;
            for (int i = 0; items != null && i < items.size(); ++i) {
                channels.add(toChannel(items.get(i)));
            }
        }
        return channels;
    }

    /**
     * Returns the index in otherChannels of the newest reference entry, or -1. Adjacent hits use
     * the first: reference [A,B] in [X,Y,A,B] gives 2,3, so 2. Non-adjacent hits use the smaller
     * index, and a single hit uses that hit. The caller only calls this when channels is
     * non-empty, so get(0) has an element.
     */
    private int findNewestIndex(List<ChannelEntry> otherChannels) {
        int pos = -1;
        if (otherChannels == null || otherChannels.size() <= 0) {
            Logger.info("SubscriptionListSource", "find return: " + pos);
            return pos;
        }

        onReferenceUpdated(channels);
        int firstPos = -1;
        int secondPos = -1;
        // With one reference entry, secondPos stays -1, so only the first entry's index counts.
        if (channels.size() > 1) {
            firstPos = otherChannels.indexOf(channels.get(0));
            secondPos = otherChannels.indexOf(channels.get(1));
        } else {
            firstPos = otherChannels.indexOf(channels.get(0));
        }

        Logger.info("SubscriptionListSource", "find firstPos:" + firstPos + ", secondPos:" + secondPos);
        if (firstPos != -1 && secondPos != -1) {
            if (firstPos + 1 == secondPos) {
                pos = firstPos;
            } else {
                pos = Math.min(firstPos, secondPos);
            }
        } else if (firstPos == -1 && secondPos == -1) {
            pos = -1;
        } else {
            pos = Math.max(firstPos, secondPos);
        }
        return pos;
    }

    /**
     * One subscriber. Equality needs both fields to match, which is what indexOf and contains rely
     * on.
     */
    private class ChannelEntry {
        String channelId;
        String channelTitle;

        @Override
        public boolean equals(Object obj) {
            if (obj != null && obj instanceof ChannelEntry) {
                ChannelEntry entry = (ChannelEntry) obj;
                return TextUtils.equals(entry.channelTitle, channelTitle)
                        && TextUtils.equals(entry.channelId, channelId);
            }
            return false;
        }

        @Override
        public String toString() {
            return "channelId=" + channelId + ",channelTitle=" + channelTitle;
        }
    }

    /**
     * One page: its items plus the token for the next page, which is null on the last page.
     */
    private class PollResult {

        PollResult(String nextPageToken, List<PlaylistItem> items) {
            this.nextPageToken = nextPageToken;
            this.items = items;
        }

        String nextPageToken;
        List<PlaylistItem> items;
    }

    /**
     * Maps the endpoint's streamKey to channelId and rtmpUrl to channelTitle. It returns null when
     * the item has no details or either field is empty.
     */
    private ChannelEntry toChannel(PlaylistItem item) {
        if (item == null || item.contentDetails == null) {
            return null;
        }

        ChannelEntry entry = null;
        Endpoint detail = item.contentDetails;
        if (detail != null
                && !TextUtils.isEmpty(detail.streamKey)
                && !TextUtils.isEmpty(detail.rtmpUrl)) {
            entry = new ChannelEntry();
            entry.channelId = detail.streamKey;
            entry.channelTitle = detail.rtmpUrl;
        }
        return entry;
    }

    /**
     * Fetches one page and adds it to polled, then decides: take a fresh reference, extract
     * entries above the found reference, or fetch the next page. Pages are counted from 1; the
     * first asks for 10 items and later pages for 50.
     */
    private void pollPage(String nextPageToken, int pageCount) {
        if (polled == null) {
            return;
        }
        int nums = pageCount + 1;
        PollResult result = null;
        try {
            Logger.info("SubscriptionListSource", "poll data on page:" + nums);
            // An exception leaves result null, which ends the poll without changing the reference.
            result = toPollResult(YouTubeApi.listSubscribers(nextPageToken, nums == 1 ? 10L : 50L));
            polled.addAll(toChannels(result));
        } catch (Exception e) {
        }

        // A failed fetch, or nothing gathered, ends this poll.
        if (result == null || polled.size() == 0) {
            return;
        }
        // No reference yet: the first two entries become it, and up to ten are reported as new.
        if (channels.size() == 0) {
            updateChannelReference(polled);
            collectRecentSubscribers();
            return;
        }

        int pos = findNewestIndex(polled);
        Logger.info("SubscriptionListSource", "find last newest subscriber position:" + pos);
        if (pos >= 0) {
            if (polled.size() > 0) {
                // Entries above the reference are new; they are walked from pos-1 back to 0, then
                // reversed into polled order. With pos 2 over [X,Y,A,B], the result is [X,Y].
                for (int i = pos - 1; i > -1; i--) {
                    newSubscribers.add(polled.get(i));
                }
                try {
                    Collections.reverse(newSubscribers);
                } catch (Exception e) {
                }
                updateChannelReference(polled);
            }
            return;
        }

        // compare next page data if has.
        if (result.nextPageToken == null) {
            // Reference not found and no further pages: reset the reference and report up to ten
            // entries.
            updateChannelReference(polled);
            collectRecentSubscribers();
            return;
        }
        Logger.info("SubscriptionListSource", "poll nums:" + nums);
        // At most three pages, so up to 110 entries, are read before giving up and resetting as
        // above.
        if (nums >= 3) {
            updateChannelReference(polled);
            collectRecentSubscribers();
            return;
        }
        // Recursion moves to the next page; polled keeps every earlier page's entries.
        pollPage(result.nextPageToken, nums);
    }

    /**
     * Keeps the non-null entries among the first two indexes only, so a null at index 0 leaves one
     * reference entry.
     */
    private void updateChannelReference(List<ChannelEntry> otherChannels) {
        channels.clear();
        for (int i = 0; i < otherChannels.size() && i <= 1; i++) {
            ChannelEntry entry = otherChannels.get(i);
            if (entry != null) {
                channels.add(entry);
            }
        }
    }

    private void collectRecentSubscribers() {
        // Takes at most the ten newest entries and reverses them, leaving the oldest first.
        if (polled.size() >= 10) {
            newSubscribers.addAll(polled.subList(0, 10));
        } else {
            newSubscribers.addAll(polled);
        }
        try {
            Collections.reverse(newSubscribers);
        } catch (Exception e) {
        }
    }

    private void onReferenceUpdated(List<ChannelEntry> sources) {
    }

    @Override
    protected void poll() {
        // Polling only runs with auto-enter enabled and with at least one live setting or the
        // robot's subscribe message turned on.
        if (!LiveSettings.getInstance().isAutoEnterInLiveEnabled()) {
            return;
        }
        if (!(LiveSettingPrimary.getInstance().isPrimaryEnabled()
                || LiveSettingSecondary.getInstance().isPrimaryEnabled()
                || LiveToolsPrefs.isMessageRobot() && LiveToolsPrefs.isRobotSendSubscribeMsg())) {
            Logger.info("SubscriptionListSource", "user refuse auth offline access and other reason.");
            return;
        }
        // Lists are created lazily here, since the first poll may run before anything else sets
        // them.
        if (polled == null) {
            polled = new ArrayList<ChannelEntry>();
        }
        if (newSubscribers == null) {
            newSubscribers = new ArrayList<ChannelEntry>();
        }
        if (channels == null) {
            channels = new ArrayList<ChannelEntry>();
        }
        // Each poll starts with an empty gather list and begins at the first page.
        polled.clear();
        pollPage(null, 0);
    }

    @Override
    protected void onPollFinished() {
        // Needs knownChannels and handler, which only start sets up; before that, nothing is
        // dispatched.
        if (newSubscribers == null || knownChannels == null || handler == null) {
            return;
        }
        Logger.info("SubscriptionListSource", "result subscriber counts:" + newSubscribers.size());
        final List<ChannelInfo> channels = new ArrayList<>();
        for (int i = 0; i < newSubscribers.size(); i++) {
            ChannelEntry item = newSubscribers.get(i);
            if (item != null) {
                // Skips entries already seen in earlier polls; each new one becomes a goal event
                // of type 1 named by its title.
                if (!knownChannels.contains(item)) {
                    LiveGoalInfo goalInfo = new LiveGoalInfo();
                    goalInfo.setType(1);
                    goalInfo.setName(item.channelTitle);
                    LiveGoalInfoSource.getInstance().dispatch(goalInfo);

                    ChannelInfo channelInfo = new ChannelInfo();
                    // The ChannelInfo takes channelId as its name and channelTitle as its
                    // channelId.
                    channelInfo.name = item.channelId;
                    channelInfo.channelId = item.channelTitle;
                    channels.add(channelInfo);
                }
            }
        }
        if (channels.size() > 0) {
            // The send runs on the handler thread; an IOException is ignored, so that batch is
            // lost.
            handler.post(() -> {
                try {
                    Logger.info("SubscriptionListSource", "send subscribers to server.");
                    ApiClient.getService(DonateApi.class).sendSubscriptionMessage(LiveSettings.getInstance().getChannelId(), channels).execute();
                } catch (IOException e) {
                }
            });
        }
        // All new entries, including skipped repeats, go into knownChannels, and the list is
        // emptied for the next poll.
        knownChannels.addAll(newSubscribers);
        newSubscribers.clear();
    }

    public void start() {
        // Its checks differ from poll's: auto-enter and isMessageRobot are not checked here.
        boolean canStart = LiveSettingSecondary.getInstance().isPrimaryEnabled()
                || LiveSettingPrimary.getInstance().isPrimaryEnabled()
                || LiveToolsPrefs.isRobotSendSubscribeMsg();

        if (canStart) {
            // Only the first start creates the thread; later calls are ignored until stop nulls
            // it.
            if (handlerThread == null) {
                handlerThread = new HandlerThread("SubscriptionListSource");
                handlerThread.start();
                // Init reference during starting.
                handler = new Handler(handlerThread.getLooper());
                // The first fetch asks for two entries to form the reference. If it fails, the
                // error is printed and polling still starts.
                handler.post(() -> {
                    try {
                        Logger.info("SubscriptionListSource", "first poll refrence::::::::::::");
                        knownChannels = new ArrayList<ChannelEntry>();
                        // A null response gives an empty reference, so the first poll takes its
                        // reference from its own results.
                        PollResult result = toPollResult(YouTubeApi.listSubscribers(null, 2L));
                        channels = toChannels(result);
                        Logger.info("SubscriptionListSource", "subscription reference:");
                        onReferenceUpdated(channels);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Start polling.
                    super.start(null);
                });
            }
        }
    }

    /**
     * Quits the thread, removes pending handler work and empties every list, so a later start
     * begins with a fresh reference.
     */
    public void stop() {
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (polled != null) {
            polled.clear();
        }
        if (newSubscribers != null) {
            newSubscribers.clear();
        }
        if (channels != null) {
            channels.clear();
        }
        if (knownChannels != null) {
            knownChannels.clear();
        }
        super.stop();
    }

    /**
     * A null response gives null, which pollPage treats as a failed fetch.
     */
    private PollResult toPollResult(PlaylistItemListResponse response) {
        if (response != null) {
            return new PollResult(response.nextPageToken, response.items);
        }
        return null;
    }
}
