/*
 * Holds the one live-streaming platform that is active at a time, in static fields shared by the
 * whole process. selectPlatform builds a fresh set of parts for the chosen platform, all wrapped
 * around one shared request or state object, and registers each part as a reset listener.
 * Switching to another platform first calls onReset on the old parts. The typed getters hand out
 * those parts, cast to whatever type the caller expects, and return null before any selection,
 * after release, or for parts a platform lacks. release sends a quit broadcast for the platform,
 * resets the parts and returns to UNSELECTED.
 */
package com.valravan.videorecording.screen.recorder.main.live.common;

import android.content.Context;
import android.content.res.Configuration;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.account.facebook.FacebookAccessTokenProvider;
import com.valravan.videorecording.screen.recorder.main.account.tamago.AvatarFetcher;
import com.valravan.videorecording.screen.recorder.main.account.twitch.TwitchAvatarProvider;
import com.valravan.videorecording.screen.recorder.main.account.youtube.AvatarProvider;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.BaseMessageListener;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseApiRequest;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.IntervalPoller;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.LivePoller;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.BaseLiveFragment;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookPrefs;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.chat.FacebookChatPoller;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.controller.FacebookLiveController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.stream.FacebookLiveStreamer;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.target.ViewerCountPoller;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.MultiCastPreferences;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.poller.MulticastController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.controller2.MulticastLiveController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.dispatch.MultiCastDispatcher;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.controller.MultiLiveStatusController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.ui.MultiCastPanel;
import com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.RtmpLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.prefs.RtmpConfigStore;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.util.TamagoLiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.ui.LiveCategoryInfo;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.stream.TamagoLiveAdapter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.ui2.TamagoLiveController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.request.TamagoAuthRequest;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.live.TamagoLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchLiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.chat.ChatManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request.LiveConfig;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.chat.YouTubeChatPoller;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.controller.YouTubeLiveController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.live.YoutubeViewerPoller;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.BroadcastSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.ui.YoutubeLiveFragment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LiveManager {

    /**
     * Tracks which platform the other static fields were built for; UNSELECTED means none is
     * built, and at start and after release the part fields are null.
     */
    private static Platform selectedPlatform = Platform.UNSELECTED;
    private static BaseApiRequest platformApi;
    private static BaseLiveFragment uiController;
    private static BaseLiveSession platformService;
    private static IntervalPoller dataProvider;
    private static LivePoller commentService;
    private static LiveSettings platformSettings;
    private static BaseMessageListener accountLinker;
    /**
     * A copy-on-write list: each loop over it walks a snapshot, so a listener that changes the
     * list from onReset does not break the loop.
     */
    private static List<PlatformChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Returns the platform's request object cast to the caller's type, so asking for the wrong
     * type fails with ClassCastException where the result is assigned. UNSELECTED returns null and
     * changes nothing, not even the current platform; release is what drops it. Picking the
     * current platform again returns its existing object without rebuilding, so its parts and
     * session data stay as they are.
     */
    public static <T extends BaseApiRequest> T selectPlatform(Platform target) {
        if (target == Platform.UNSELECTED) {
            return null;
        }
        if (selectedPlatform == target) {
            return (T) platformApi;
        }
        // The old parts are reset before the list is cleared, so each gets onReset before the new
        // platform's parts replace them; on the first selection the list is empty and nothing
        // runs.
        for (PlatformChangeListener listener : listeners) {
            listener.onReset();
        }
        listeners.clear();
        selectedPlatform = target;
        return createPlatform(target);
    }

    /**
     * All five parts of a platform share one request or state object, so they work on the same
     * session data. A custom RTMP server has only the session and its settings.
     */
    private static <T extends BaseApiRequest> T createPlatform(Platform platform) {
        // Every branch sets every part field, so nothing from the previous platform is left
        // behind. Each enum value other than UNSELECTED has a branch, and UNSELECTED never reaches
        // here because selectPlatform returns early.
        if (platform == Platform.YOUTUBE) {
            BroadcastSettings settings = new BroadcastSettings();
            platformApi = settings;
            platformService = new YouTubeLiveController(settings);
            uiController = new YoutubeLiveFragment();
            dataProvider = new YoutubeViewerPoller(settings);
            commentService = new YouTubeChatPoller(settings);
            // The YouTube settings class has the same simple name as the imported LiveSettings
            // base type, hence the full name.
            platformSettings = com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings.getInstance();
            accountLinker = AvatarProvider.getInstance();
        } else if (platform == Platform.FACEBOOK) {
            FacebookLiveSession session = new FacebookLiveSession();
            platformApi = session;
            platformService = new FacebookLiveStreamer(session);
            uiController = new FacebookLiveController();
            dataProvider = new ViewerCountPoller(session);
            commentService = new FacebookChatPoller(session);
            platformSettings = FacebookPrefs.getInstance();
            accountLinker = FacebookAccessTokenProvider.getInstance();
        } else if (platform == Platform.TWITCH) {
            LiveConfig config = new LiveConfig();
            platformApi = config;
            // Twitch has two classes named TwitchLiveController in different packages, one used as
            // the session and one as the UI part, so both are written with full names.
            platformService = new com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.live.TwitchLiveController(config);
            uiController = new com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.controller.TwitchLiveController();
            dataProvider = new com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.viewer.TwitchViewerCountPoller(config);
            commentService = new ChatManager(config);
            platformSettings = TwitchLiveSettings.getInstance();
            // Unlike the YouTube and Facebook account parts, the Twitch and Tamago ones are
            // fetched with the shared request object passed in.
            accountLinker = TwitchAvatarProvider.getInstance(config);
        } else if (platform == Platform.MULTICAST) {
            MulticastState state = new MulticastState();
            platformApi = state;
            platformService = new MulticastLiveController(state);
            uiController = new MultiCastPanel(state);
            dataProvider = new MultiLiveStatusController(state);
            commentService = new MulticastController(state);
            platformSettings = MultiCastPreferences.getInstance();
            // The Multicast account part is a new instance on each selection rather than a
            // getInstance call.
            accountLinker = new MultiCastDispatcher();
        } else if (platform == Platform.TAMAGO) {
            TamagoAuthRequest restProvider = new TamagoAuthRequest();
            platformApi = restProvider;
            platformService = new TamagoLiveSession(restProvider);
            uiController = new TamagoLiveController();
            dataProvider = new LiveCategoryInfo(restProvider);
            commentService = new TamagoLiveAdapter(restProvider);
            platformSettings = TamagoLiveSettings.getInstance();
            accountLinker = AvatarFetcher.getInstance(restProvider);
        } else if (platform == Platform.RTMP) {
            BaseApiRequest request = new BaseApiRequest();
            platformApi = request;
            platformService = new RtmpLiveSession(request);
            // A custom RTMP server has no UI, viewer, comment or account part, so their getters
            // return null and onConfigurationChanged does nothing for it.
            uiController = null;
            dataProvider = null;
            commentService = null;
            platformSettings = RtmpConfigStore.getInstance();
            accountLinker = null;
        }

        // Each part is added so the next platform switch or release can call onReset on it. The
        // list was cleared just before, so there are no duplicates. A part a platform lacks is null.
        for (PlatformChangeListener part : new PlatformChangeListener[]{platformService, uiController,
                dataProvider, commentService, accountLinker}) {
            if (part != null) {
                listeners.add(part);
            }
        }

        // The caller gets the same object the parts were built around.
        return (T) platformApi;
    }

    public static boolean isSelected(Platform target) {
        return selectedPlatform == target;
    }

    public static void release(Context context) {
        // Only the five named platforms send a quit broadcast; RTMP and UNSELECTED skip it but
        // still go through the reset below.
        if (selectedPlatform == Platform.YOUTUBE) {
            QuitBroadcastActivity.sendQuitIncludeBroadcast("youtube");
        } else if (selectedPlatform == Platform.FACEBOOK) {
            // Facebook also clears its stored live session link; the cast holds because
            // createPlatform sets FacebookPrefs as the settings for Facebook.
            QuitBroadcastActivity.sendQuitIncludeBroadcast("facebook");
            ((FacebookPrefs) platformSettings).setLiveSessionLink(null);
        } else if (selectedPlatform == Platform.TWITCH) {
            QuitBroadcastActivity.sendQuitIncludeBroadcast("twitch");
        } else if (selectedPlatform == Platform.MULTICAST) {
            QuitBroadcastActivity.sendQuitIncludeBroadcast("multicast");
        } else if (selectedPlatform == Platform.TAMAGO) {
            QuitBroadcastActivity.sendQuitIncludeBroadcast("tamago");
        }
        // During onReset the part fields and selectedPlatform still hold the old platform; they
        // are cleared only afterwards.
        for (PlatformChangeListener listener : listeners) {
            listener.onReset();
        }
        listeners.clear();

        platformApi = null;
        platformService = null;
        uiController = null;
        dataProvider = null;
        commentService = null;
        platformSettings = null;
        accountLinker = null;
        // After this, selecting any platform, even the one just released, builds a new set of
        // parts.
        selectedPlatform = Platform.UNSELECTED;
    }

    /**
     * Like the other typed getters, this casts without a check, so the caller must ask for the
     * type the selected platform built; with nothing selected the result is null.
     */
    public static <T extends BaseApiRequest> T getPlatformApi() {
        return (T) platformApi;
    }

    public static BaseLiveFragment getUiController() {
        return uiController;
    }

    /**
     * This is false when no platform is selected or after release, because the session field is
     * then null; otherwise the session decides.
     */
    public static boolean isLiving() {
        return platformService != null && platformService.isLiveOrPaused();
    }

    public static <T extends BaseLiveSession> T getPlatformService() {
        return (T) platformService;
    }

    public static <T extends IntervalPoller> T getDataProvider() {
        return (T) dataProvider;
    }

    public static <T extends LivePoller> T getCommentService() {
        return (T) commentService;
    }

    public static <T extends LiveSettings> T getPlatformSettings() {
        return (T) platformSettings;
    }

    public static <T extends BaseMessageListener> T getAccountLinker() {
        return (T) accountLinker;
    }

    /**
     * Only the portrait constant counts as portrait; landscape and undefined orientations pass
     * false. Without a UI part, as for RTMP or with nothing selected, the change is ignored.
     */
    public static void onConfigurationChanged(Configuration newConfig) {
        if (uiController != null) {
            uiController.setPortrait(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        }
    }

    /**
     * UNSELECTED is the resting state; each other value has its own branch in createPlatform.
     */
    public enum Platform {
        UNSELECTED,
        FACEBOOK,
        YOUTUBE,
        TWITCH,
        MULTICAST,
        TAMAGO,
        RTMP
    }

    /**
     * Each part built in createPlatform is registered as one of these; onReset is called when the
     * platform is switched away or released.
     */
    public interface PlatformChangeListener {
        void onReset();
    }
}
