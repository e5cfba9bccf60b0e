package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.activity;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;

/**
 * Each field is created lazily; the observe path seeds "" or false, but a setter reached first
 * skips that seed and stores its own value.
 */
public class TamagoViewModel extends ViewModel {
    private MutableLiveData<String> title;
    private MutableLiveData<String> categoryName;
    private MutableLiveData<Boolean> shareEnabled;
    private MutableLiveData<Boolean> cameraEnabled;

    public void observeTitle(LifecycleOwner owner, Observer<String> observer) {
        titleData().observe(owner, observer);
    }

    private MutableLiveData<String> titleData() {
        if (title == null) {
            title = new MutableLiveData<>();
            // Seeds an empty title so the first observer gets a non-null string.
            title.setValue("");
        }
        return title;
    }

    /**
     * Creates the holder without the empty seed, since the value is overwritten at once.
     */
    public void setTitle(String title) {
        if (this.title == null) {
            this.title = new MutableLiveData<>();
        }
        this.title.setValue(title);
    }

    public void setCategoryName(String categoryName) {
        if (this.categoryName == null) {
            this.categoryName = new MutableLiveData<>();
        }
        this.categoryName.setValue(categoryName);
    }

    public void observeCategoryName(LifecycleOwner owner, Observer<String> observer) {
        categoryNameData().observe(owner, observer);
    }

    private MutableLiveData<String> categoryNameData() {
        if (categoryName == null) {
            categoryName = new MutableLiveData<>();
            categoryName.setValue("");
        }
        return categoryName;
    }

    public void observeShareEnabled(LifecycleOwner owner, Observer<Boolean> observer) {
        shareEnabledData().observe(owner, observer);
    }

    private MutableLiveData<Boolean> shareEnabledData() {
        if (shareEnabled == null) {
            shareEnabled = new MutableLiveData<>();
            // Seeds false so isShareEnabled and observers start from a defined state.
            shareEnabled.setValue(false);
        }
        return shareEnabled;
    }

    /**
     * Reads through shareEnabledData so a never-set flag reads as false instead of null.
     */
    public boolean isShareEnabled() {
        return valueOrFalse(shareEnabledData().getValue());
    }

    public void setShareEnabled(boolean enabled) {
        if (shareEnabled == null) {
            shareEnabled = new MutableLiveData<>();
        }
        this.shareEnabled.setValue(enabled);
    }

    public void observeCameraEnabled(LifecycleOwner owner, Observer<Boolean> observer) {
        cameraEnabledData().observe(owner, observer);
    }

    private MutableLiveData<Boolean> cameraEnabledData() {
        if (cameraEnabled == null) {
            cameraEnabled = new MutableLiveData<>();
            cameraEnabled.setValue(false);
        }
        return cameraEnabled;
    }

    public void setCameraEnabled(boolean enabled) {
        if (this.cameraEnabled == null) {
            this.cameraEnabled = new MutableLiveData<>();
        }
        this.cameraEnabled.setValue(enabled);
    }

    /**
     * Guards against a null Boolean, which would throw on unboxing.
     */
    private boolean valueOrFalse(Boolean value) {
        return value != null ? value : false;
    }
}
