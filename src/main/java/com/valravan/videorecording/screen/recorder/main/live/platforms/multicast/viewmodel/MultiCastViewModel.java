package com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.viewmodel;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.n;

import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.MultiCastPreferences;

/**
 * Holds the multicast settings as lazily created observable holders; each field is created on
 * first use by a setter, getter or observer.
 */
public class MultiCastViewModel extends ViewModel {
    //is youtube checked
    private n<Boolean> youtubeEnabled;
    //is facebook checked
    private n<Boolean> facebookEnabled;
    //is twitch checked
    private n<Boolean> twitchEnabled;

    private n<Boolean> liveEnabled;
    private n<Boolean> anyEnabled;

    private n<String> youtubeTitle;
    private n<String> facebookTitle;
    private n<String> twitchTitle;
    private n<Integer> youtubeStatus;
    private n<Integer> facebookStatus;
    private n<Integer> twitchStatus;

    public MultiCastViewModel() {
    }

    public void setYoutubeEnabled(boolean flag) {
        if (youtubeEnabled == null) youtubeEnabled = new n<>();
        youtubeEnabled.b(flag);
    }

    /**
     * Until a value has been set, the answer comes from the saved preferences, not from the
     * holder.
     */
    public boolean isYoutubeEnabled() {
        if (youtubeEnabled == null) youtubeEnabled = new n<>();

        Boolean value = youtubeEnabled.b();
        // No value is stored back here, so the next call reads the preferences again.
        if (value == null) return MultiCastPreferences.hasRecordingFile().isYoutubeChecked();

        return value;
    }

    public void observeYoutubeEnabled(LifecycleOwner owner, Observer<Boolean> observer) {
        if (youtubeEnabled == null) youtubeEnabled = new n<>();
        youtubeEnabled.a(owner, observer);
    }

    public boolean isFacebookEnabled() {
        if (facebookEnabled == null) facebookEnabled = new n<>();
        Boolean value = facebookEnabled.b();
        if (value == null) return MultiCastPreferences.hasRecordingFile().isFacebookChecked();
        return value;
    }

    public void setFacebookEnabled(boolean value) {
        if(facebookEnabled == null) facebookEnabled = new n<>();
        facebookEnabled.b(value);
    }

    public void observeFacebookEnabled(LifecycleOwner owner, Observer<Boolean> observer) {
        if(facebookEnabled == null) facebookEnabled = new n<>();
        facebookEnabled.a(owner, observer);
    }

    public void setTwitchEnabled(boolean value) {
        if(twitchEnabled == null) twitchEnabled = new n<>();
        twitchEnabled.b(value);
    }

    public boolean isTwitchEnabled() {
        if (twitchEnabled == null) twitchEnabled = new n<>();
        Boolean value = twitchEnabled.b();
        if (value == null) return MultiCastPreferences.hasRecordingFile().isTwitchChecked();
        return value;
    }

    public void observeTwitchEnabled(LifecycleOwner owner, Observer<Boolean> observer) {
        if(twitchEnabled == null) twitchEnabled = new n<>();
        twitchEnabled.a(owner, observer);
    }

    public void setYoutubeTitle(String title) {
        if (youtubeTitle == null) youtubeTitle = new n<>();
        youtubeTitle.b(title);
    }

    public void observeYoutubeTitle(LifecycleOwner owner, Observer<String> observer) {
        if (youtubeTitle == null) youtubeTitle = new n<>();
        youtubeTitle.a(owner, observer);
    }

    public void setFacebookTitle(String title) {
        if(facebookTitle == null) facebookTitle = new n<>();
        facebookTitle.b(title);
    }

    public void observeFacebookTitle(LifecycleOwner owner, Observer<String> observer) {
        if(facebookTitle == null) facebookTitle = new n<>();
        facebookTitle.a(owner, observer);
    }

    public void setTwitchTitle(String title) {
        if(twitchTitle == null) twitchTitle = new n<>();
        twitchTitle.b(title);
    }

    public void observeTwitchTitle(LifecycleOwner owner, Observer<String> observer) {
        if(twitchTitle == null) twitchTitle = new n<>();
        twitchTitle.a(owner, observer);
    }

    public void setYoutubeStatus(int status) {
        if (youtubeStatus == null) youtubeStatus = new n<>();
        youtubeStatus.b(status);
    }

    public void observeYoutubeStatus(LifecycleOwner owner, Observer<Integer> observer) {
        if (youtubeStatus == null) youtubeStatus = new n<>();
        youtubeStatus.a(owner, observer);

    }

    public void setFacebookStatus(int status) {
        if(facebookStatus == null) facebookStatus = new n<>();
        facebookStatus.b(status);
    }

    public void observeFacebookStatus(LifecycleOwner owner, Observer<Integer> observer) {
        if(facebookStatus == null) facebookStatus = new n<>();
        facebookStatus.a(owner, observer);
    }

    public void setTwitchStatus(int status) {
        if(twitchStatus == null) twitchStatus = new n<>();
        twitchStatus.b(status);
    }

    public void observeTwitchStatus(LifecycleOwner owner, Observer<Integer> observer) {
        if(twitchStatus == null) twitchStatus = new n<>();
        twitchStatus.a(owner, observer);
    }

    public void setLiveEnabled(boolean flag) {
        if (liveEnabled == null) liveEnabled = new n<>();
        liveEnabled.b(flag);
    }

    public void observeLiveEnabled(LifecycleOwner owner, Observer<Boolean> observer) {
        if (liveEnabled == null) liveEnabled = new n<>();
        liveEnabled.a(owner, observer);
    }

    public void setAnyEnabled(boolean flag) {
        if (anyEnabled == null) anyEnabled = new n<>();
        anyEnabled.b(flag);
    }

    /**
     * Only on first creation is the holder seeded from the preferences: true when any of the three
     * platforms is checked there.
     */
    public void observeAnyEnabled(LifecycleOwner owner, Observer<Boolean> observer) {
        if (anyEnabled == null) {
            anyEnabled = new n<>();
            // If setAnyEnabled ran first, this seeding is skipped and the set value stands.
            boolean enabled =
                    (MultiCastPreferences.hasRecordingFile().isYoutubeChecked() ||
                            MultiCastPreferences.hasRecordingFile().isFacebookChecked() ||
                            MultiCastPreferences.hasRecordingFile().isTwitchChecked());
            anyEnabled.b(enabled);
        }
        anyEnabled.a(owner, observer);
    }
}
