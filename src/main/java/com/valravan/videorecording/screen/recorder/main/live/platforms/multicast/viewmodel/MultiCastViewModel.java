/*
 * Holds the multicast screen's per-platform state as LiveData: enabled flags, titles and statuses
 * for YouTube, Facebook and Twitch, plus a live flag and an any-enabled flag. Each LiveData is
 * created lazily by whichever of its set, read or observe methods runs first, so an observer
 * registered before any value is set still receives later values. The is*Enabled reads fall back
 * to MultiCastPreferences until a value is set. The any-enabled flag is seeded from the same
 * preferences when first observed. Values go in through setValue, which LiveData requires on the
 * main thread.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.viewmodel;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.MutableLiveData;

import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.MultiCastPreferences;

public class MultiCastViewModel extends ViewModel {
    //is youtube checked
    private MutableLiveData<Boolean> youtubeEnabled;
    //is facebook checked
    private MutableLiveData<Boolean> facebookEnabled;
    //is twitch checked
    private MutableLiveData<Boolean> twitchEnabled;

    /**
     * Set only through setLiveEnabled and never seeded, so its observers get nothing until a value
     * is set.
     */
    private MutableLiveData<Boolean> liveEnabled;
    /**
     * Seeded in observeAnyEnabled only when that call creates it; if setAnyEnabled ran first, the
     * set value stands and preferences are not read.
     */
    private MutableLiveData<Boolean> anyEnabled;

    /**
     * Titles and statuses have no getters; observers are their only readers.
     */
    private MutableLiveData<String> youtubeTitle;
    private MutableLiveData<String> facebookTitle;
    private MutableLiveData<String> twitchTitle;
    private MutableLiveData<Integer> youtubeStatus;
    private MutableLiveData<Integer> facebookStatus;
    private MutableLiveData<Integer> twitchStatus;

    public MultiCastViewModel() {
    }

    public void setYoutubeEnabled(boolean flag) {
        if (youtubeEnabled == null) youtubeEnabled = new MutableLiveData<>();
        // setValue replaces any earlier value and notifies active observers.
        youtubeEnabled.setValue(flag);
    }

    public boolean isYoutubeEnabled() {
        if (youtubeEnabled == null) youtubeEnabled = new MutableLiveData<>();

        Boolean value = youtubeEnabled.getValue();
        // A set value wins over preferences. Example: preferences say checked but
        // setYoutubeEnabled(false) was called, so this returns false; with nothing set it returns
        // the preference.
        if (value == null) return MultiCastPreferences.getInstance().isYoutubeChecked();

        return value;
    }

    public void observeYoutubeEnabled(LifecycleOwner owner, Observer<Boolean> observer) {
        if (youtubeEnabled == null) youtubeEnabled = new MutableLiveData<>();
        // Observers follow the owner's lifecycle; with no value set yet they are not called until
        // one is.
        youtubeEnabled.observe(owner, observer);
    }

    public boolean isFacebookEnabled() {
        if (facebookEnabled == null) facebookEnabled = new MutableLiveData<>();
        Boolean value = facebookEnabled.getValue();
        // Same fallback as isYoutubeEnabled: the stored preference until a value is set.
        if (value == null) return MultiCastPreferences.getInstance().isFacebookChecked();
        return value;
    }

    public void setFacebookEnabled(boolean value) {
        if(facebookEnabled == null) facebookEnabled = new MutableLiveData<>();
        facebookEnabled.setValue(value);
    }

    public void observeFacebookEnabled(LifecycleOwner owner, Observer<Boolean> observer) {
        if(facebookEnabled == null) facebookEnabled = new MutableLiveData<>();
        facebookEnabled.observe(owner, observer);
    }

    public void setTwitchEnabled(boolean value) {
        if(twitchEnabled == null) twitchEnabled = new MutableLiveData<>();
        twitchEnabled.setValue(value);
    }

    public boolean isTwitchEnabled() {
        if (twitchEnabled == null) twitchEnabled = new MutableLiveData<>();
        Boolean value = twitchEnabled.getValue();
        if (value == null) return MultiCastPreferences.getInstance().isTwitchChecked();
        return value;
    }

    public void observeTwitchEnabled(LifecycleOwner owner, Observer<Boolean> observer) {
        if(twitchEnabled == null) twitchEnabled = new MutableLiveData<>();
        twitchEnabled.observe(owner, observer);
    }

    public void setYoutubeTitle(String title) {
        if (youtubeTitle == null) youtubeTitle = new MutableLiveData<>();
        youtubeTitle.setValue(title);
    }

    public void observeYoutubeTitle(LifecycleOwner owner, Observer<String> observer) {
        if (youtubeTitle == null) youtubeTitle = new MutableLiveData<>();
        youtubeTitle.observe(owner, observer);
    }

    public void setFacebookTitle(String title) {
        if(facebookTitle == null) facebookTitle = new MutableLiveData<>();
        facebookTitle.setValue(title);
    }

    public void observeFacebookTitle(LifecycleOwner owner, Observer<String> observer) {
        if(facebookTitle == null) facebookTitle = new MutableLiveData<>();
        facebookTitle.observe(owner, observer);
    }

    public void setTwitchTitle(String title) {
        if(twitchTitle == null) twitchTitle = new MutableLiveData<>();
        twitchTitle.setValue(title);
    }

    public void observeTwitchTitle(LifecycleOwner owner, Observer<String> observer) {
        if(twitchTitle == null) twitchTitle = new MutableLiveData<>();
        twitchTitle.observe(owner, observer);
    }

    public void setYoutubeStatus(int status) {
        if (youtubeStatus == null) youtubeStatus = new MutableLiveData<>();
        // The status integer is stored as given; no range is checked here.
        youtubeStatus.setValue(status);
    }

    public void observeYoutubeStatus(LifecycleOwner owner, Observer<Integer> observer) {
        if (youtubeStatus == null) youtubeStatus = new MutableLiveData<>();
        youtubeStatus.observe(owner, observer);

    }

    public void setFacebookStatus(int status) {
        if(facebookStatus == null) facebookStatus = new MutableLiveData<>();
        facebookStatus.setValue(status);
    }

    public void observeFacebookStatus(LifecycleOwner owner, Observer<Integer> observer) {
        if(facebookStatus == null) facebookStatus = new MutableLiveData<>();
        facebookStatus.observe(owner, observer);
    }

    public void setTwitchStatus(int status) {
        if(twitchStatus == null) twitchStatus = new MutableLiveData<>();
        twitchStatus.setValue(status);
    }

    public void observeTwitchStatus(LifecycleOwner owner, Observer<Integer> observer) {
        if(twitchStatus == null) twitchStatus = new MutableLiveData<>();
        twitchStatus.observe(owner, observer);
    }

    public void setLiveEnabled(boolean flag) {
        if (liveEnabled == null) liveEnabled = new MutableLiveData<>();
        liveEnabled.setValue(flag);
    }

    public void observeLiveEnabled(LifecycleOwner owner, Observer<Boolean> observer) {
        if (liveEnabled == null) liveEnabled = new MutableLiveData<>();
        liveEnabled.observe(owner, observer);
    }

    public void setAnyEnabled(boolean flag) {
        if (anyEnabled == null) anyEnabled = new MutableLiveData<>();
        anyEnabled.setValue(flag);
    }

    public void observeAnyEnabled(LifecycleOwner owner, Observer<Boolean> observer) {
        if (anyEnabled == null) {
            anyEnabled = new MutableLiveData<>();
            // Example: YouTube unchecked and Facebook checked in preferences gives true; all three
            // unchecked gives false.
            boolean enabled =
                    (MultiCastPreferences.getInstance().isYoutubeChecked() ||
                            MultiCastPreferences.getInstance().isFacebookChecked() ||
                            MultiCastPreferences.getInstance().isTwitchChecked());
            anyEnabled.setValue(enabled);
        }
        // A new observer receives the seeded or last set value once its owner is active.
        anyEnabled.observe(owner, observer);
    }
}
