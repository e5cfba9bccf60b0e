/*
 * Singleton that publishes the signed-in account of YouTube, Facebook, Twitch and Tamago as
 * LiveData for the UI. Each getter checks the platform's login manager, then clears the value or
 * loads it. The load uses cached prefs when both name and avatar are stored and the platform API
 * otherwise. A local-broadcast receiver is registered in the constructor and removed by destroy;
 * it repeats the loads on login actions and clears values on logout. Values are set with setValue,
 * so the getters and loads must start on the main thread.
 */
package com.valravan.videorecording.screen.recorder.main.account;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.account.facebook.FacebookLoginManager;
import com.valravan.videorecording.screen.recorder.main.account.model.AccountInfo;
import com.valravan.videorecording.screen.recorder.main.account.tamago.TamagoLoginManager;
import com.valravan.videorecording.screen.recorder.main.account.twitch.TwitchAccountManager;
import com.valravan.videorecording.screen.recorder.main.account.twitch.TwitchTokenUtils;
import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.TamagoApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.model.TamagoUserInfo;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.TwitchApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchLiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.model.TwitchProfile;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.YoutubeChannelFetcher;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

/**
 * Holds one LiveData per platform for the signed-in account, refreshed when a matching local
 * broadcast arrives. Each value is null when logged out, an empty AccountInfo while a fetch is
 * still in flight, and filled once names are known.
 */
public class PlatformAccountManager {
    /**
     * Unlike the other three, YouTube never gets the empty loading AccountInfo; it keeps its
     * previous value until the channel fetch reports back.
     */
    private final MutableLiveData<AccountInfo> youtubeAccount = new MutableLiveData<>();
    private final MutableLiveData<AccountInfo> facebookAccount = new MutableLiveData<>();
    private final MutableLiveData<AccountInfo> twitchAccount = new MutableLiveData<>();
    private final MutableLiveData<AccountInfo> tamagoAccount = new MutableLiveData<>();
    /**
     * The application context from getInstance; only the YouTube login check uses it.
     */
    private Context context;
    /**
     * Created lazily by getInstance and cleared by releaseInstance through destroy.
     */
    private static PlatformAccountManager instance;
    /**
     * Routes login and logout broadcasts to the matching refresh or clear. It runs on the main
     * thread, which lets it call the LiveData's main-thread setter directly.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action matches no branch, since TextUtils.equals treats null as unequal to
            // each string.
            String action = intent.getAction();
            // For YouTube a single action carries a boolean extra. A missing extra counts as a
            // logout.
            if (TextUtils.equals(action, "action_youtube_login")) {
                boolean login = intent.getBooleanExtra("extra_youtube_login", false);
                if (login) {
                    loginYoutube();
                } else {
                    updateYoutubeAccount(null);
                }
            } else if (TextUtils.equals(action, "action_facebook_login")) {
                // A Facebook login goes straight to loadFacebookAccount, without the isLoggedIn
                // check that getFacebookAccount makes.
                loadFacebookAccount();
            } else if (TextUtils.equals(action, "action_facebook_logout")) {
                facebookAccount.setValue(null);
            } else if (TextUtils.equals(action, "action_twitch_login")) {
                // Twitch and Tamago logins go through the public getters, which recheck
                // isLoggedIn. If the login manager does not yet report a login, the value is set
                // to null instead.
                getTwitchAccount();
            } else if (TextUtils.equals(action, "action_twitch_logout")) {
                twitchAccount.setValue(null);
            } else if (TextUtils.equals(action, "action_tamago_login")) {
                getTamagoAccount();
            } else if (TextUtils.equals(action, "action_tamago_logout")) {
                tamagoAccount.setValue(null);
            }
        }
    };

    /**
     * Registering in the constructor keeps the receiver alive for as long as the singleton exists.
     * destroy() is the only way to unregister it.
     */
    private PlatformAccountManager(Context context) {
        this.context = context;
        // Registration happens once per instance; later getInstance calls do not register again.
        registerReceiver();
    }

    public static PlatformAccountManager getInstance(Context context) {
        if (null == instance) {
            synchronized (PlatformAccountManager.class) {
                // The second check inside the lock stops two threads that both saw null from
                // building two managers with two receivers.
                if (null == instance) {
                    // Storing the application context avoids holding onto whichever Activity first
                    // asked for the instance.
                    instance = new PlatformAccountManager(context.getApplicationContext());
                }
            }
        }
        // Later callers' context arguments are ignored; the first caller's application context is
        // kept.
        return instance;
    }

    /**
     * Every call starts a fresh lookup, so observers may see the value change more than once per
     * call.
     */
    public LiveData<AccountInfo> getYoutubeAccount() {
        if (YouTubeLoginManager.getInstance(context).isLoggedIn()) {
            // This only starts the fetch; the value changes when a fetcher callback arrives.
            loginYoutube();
        } else {
            youtubeAccount.setValue(null);
        }
        // The same LiveData object is returned on every call, so observers attached earlier also
        // see this refresh.
        return youtubeAccount;
    }

    /**
     * All three fetcher outcomes end in an update, so observers never stay waiting. A missing
     * channel and an error both look the same as a logout.
     */
    private void loginYoutube() {
        YoutubeChannelFetcher.fetchChannelId(new YoutubeChannelFetcher.ChannelIdCallback() {
            @Override
            public void onChannelIdResult(YoutubeChannelFetcher.ChannelIdResult result) {
                updateYoutubeAccount(result);
            }

            @Override
            public void onAuthFailed() {
                updateYoutubeAccount(null);
            }

            @Override
            public void onError(Exception e) {
                updateYoutubeAccount(null);
            }
        });
    }

    /**
     * A null result clears the account; logout and both fetcher failure callbacks pass one.
     */
    private void updateYoutubeAccount(YoutubeChannelFetcher.ChannelIdResult result) {
        if (result != null) {
            // A fresh AccountInfo for each update, so observers never see an earlier object
            // change.
            AccountInfo accountInfo = new AccountInfo();
            accountInfo.setName(result.getChannelTitle());
            accountInfo.setAvatarUrl(result.getAvatarUrl());
            // Only the YouTube account carries a channel id.
            accountInfo.setChannelId(result.getChannelId());
            youtubeAccount.setValue(accountInfo);
        } else {
            youtubeAccount.setValue(null);
        }
    }

    public LiveData<AccountInfo> getFacebookAccount() {
        if (FacebookLoginManager.getInstance().isLoggedIn()) {
            loadFacebookAccount();
        } else {
            facebookAccount.setValue(null);
        }
        return facebookAccount;
    }

    /**
     * Cached prefs let the account appear without a network call. Both values must be non-empty;
     * if either is blank, both are fetched again.
     */
    private void loadFacebookAccount() {
        // The avatar URL is cached under getFacebookAdAccountUnit and the name under
        // getFacebookAdName.
        String avatarUrl = AppPrefs.getFacebookAdAccountUnit();
        String name = AppPrefs.getFacebookAdName();
        // Example: a cached avatar with an empty name fails this test, so both values are fetched
        // and rewritten.
        if (!TextUtils.isEmpty(avatarUrl) && !TextUtils.isEmpty(name)) {
            AccountInfo info = new AccountInfo();
            info.setName(name);
            // Name and avatar come from prefs alone, so a changed profile keeps showing the stored
            // values until they are replaced.
            info.setAvatarUrl(avatarUrl);
            facebookAccount.setValue(info);
        } else {
            // The empty AccountInfo marks "loading" so observers can tell it apart from null,
            // which means logged out.
            facebookAccount.setValue(new AccountInfo());
            // Only the network work runs in the background; the loading value above is set first,
            // before this returns.
            ThreadUtils.runInBackground(() -> {
                // Both calls run one after the other on the same background thread before anything
                // is posted.
                final String fetchedAvatarUrl = FacebookApi.getProfilePictureUrl();
                final String fetchedName = FacebookApi.getAccountName();
                // The fetched values are cached before they are posted, so the next call takes the
                // fast path even if they are empty.
                AppPrefs.setFacebookAdAccountUnit(fetchedAvatarUrl);
                AppPrefs.setFacebookAdName(fetchedName);
                // The result is posted back on the main thread because the LiveData setter used
                // here must run there.
                ThreadUtils.runOnMainThread(() -> {
                    // Whatever the two calls returned is posted, so observers leave the loading
                    // state even when the fetched values are empty.
                    AccountInfo info = new AccountInfo();
                    info.setName(fetchedName);
                    info.setAvatarUrl(fetchedAvatarUrl);
                    facebookAccount.setValue(info);
                });
            });
        }
    }

    public LiveData<AccountInfo> getTwitchAccount() {
        if (TwitchAccountManager.getInstance().isLoggedIn()) {
            loadTwitchAccount();
        } else {
            twitchAccount.setValue(null);
        }
        return twitchAccount;
    }

    /**
     * Reuses the Twitter prefs keys for the Twitch name cache, so both share that storage.
     */
    private void loadTwitchAccount() {
        String name = AppPrefs.getTwitterAdName();
        String avatarUrl = AppPrefs.getTwitterAdAccountUnit();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(avatarUrl)) {
            twitchAccount.setValue(new AccountInfo());
            // The empty AccountInfo is set before the request, so observers see the loading state
            // until onUserInfo replaces it.
            TwitchApi.getUserInfo(TwitchTokenUtils.getAuthorizationHeader(), "", new TwitchApi.UserInfoCallback() {
                @Override
                public void onUserInfo(TwitchProfile profile) {
                    AccountInfo info = new AccountInfo();
                    info.setName(profile.name);
                    info.setAvatarUrl(profile.avatarUrl);
                    twitchAccount.setValue(info);
                    // Caching name and avatar lets the next call take the cached branch without a
                    // request.
                    AppPrefs.setTwitterAdName(profile.name);
                    AppPrefs.setTwitterAdAccountUnit(profile.avatarUrl);
                    // Only a fetch updates the stream link; the cached branch leaves
                    // TwitchLiveSettings as it was.
                    TwitchLiveSettings.getInstance().setStreamLink(profile.streamLink);
                }

                // On error the value stays as the empty "loading" AccountInfo until the next
                // refresh.
                @Override
                public void onError(int errCode, VolleyError exception) {
                }
            });
        } else {
            AccountInfo info = new AccountInfo();
            info.setName(name);
            info.setAvatarUrl(avatarUrl);
            twitchAccount.setValue(info);
        }
    }

    public LiveData<AccountInfo> getTamagoAccount() {
        if (TamagoLoginManager.getInstance().isLoggedIn()) {
            loadTamagoAccount();
        } else {
            tamagoAccount.setValue(null);
        }
        return tamagoAccount;
    }

    /**
     * Unlike Facebook and Twitch, a fetched Tamago profile is not written back to prefs, so an
     * empty cache is fetched again on every call.
     */
    private void loadTamagoAccount() {
        String name = AppPrefs.getTgoAdName();
        String avatarUrl = AppPrefs.getTgoAdAccountUnit();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(avatarUrl)) {
            tamagoAccount.setValue(new AccountInfo());
            // The result only updates the LiveData. An error leaves the empty loading AccountInfo
            // in place, as with Twitch.
            TamagoApi.getRoomInfo("", new TamagoApi.RoomInfoCallback() {
                @Override
                public void onRoomInfo(TamagoUserInfo info) {
                    AccountInfo accountInfo = new AccountInfo();
                    accountInfo.setName(info.displayName);
                    accountInfo.setAvatarUrl(info.avatarUrl);
                    tamagoAccount.setValue(accountInfo);
                }

                @Override
                public void onError(int errCode, VolleyError exception) {
                }
            });
        } else {
            // Cached values written elsewhere are used as they are; this class never writes the
            // Tamago keys.
            AccountInfo info = new AccountInfo();
            info.setName(name);
            info.setAvatarUrl(avatarUrl);
            tamagoAccount.setValue(info);
        }
    }

    private void registerReceiver() {
        // The filter must list every action the receiver branches on; an action handled there but
        // missing here never arrives.
        IntentFilter filter = new IntentFilter("action_youtube_login");
        filter.addAction("action_facebook_login");
        filter.addAction("action_facebook_logout");
        filter.addAction("action_twitch_login");
        filter.addAction("action_twitch_logout");
        filter.addAction("action_tamago_login");
        filter.addAction("action_tamago_logout");
        // A receiver on LocalBroadcastManager only gets intents sent through that manager inside
        // this process, never system or other-app broadcasts.
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).registerReceiver(loginReceiver, filter);
    }

    private void unregisterReceiver() {
        // LocalBroadcastManager.getInstance returns one manager per process, so this removes the
        // receiver registered above.
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).unregisterReceiver(loginReceiver);
    }

    /**
     * Clearing the instance lets the next getInstance() build a new manager and register a new
     * receiver.
     */
    private void releaseInstance() {
        // The receiver is removed before the reference is dropped, so the old manager stops
        // reacting to broadcasts.
        unregisterReceiver();
        instance = null;
    }

    public static void destroy() {
        // With no instance, destroy does nothing.
        if (null == instance) {
            return;
        }
        // The LiveData objects stay with the old instance, so their observers get no further
        // updates.
        instance.releaseInstance();
    }

}
