/*
 * Holds four LiveData values for the Tamago live screen: a status string, a category string, and
 * loading and error flags. Each holder is created on first use. The observe methods go through
 * private getters that create it with a seed ("" or false), while the setters create it bare and
 * then set the new value. A value set before anyone observes therefore replaces the seed, and the
 * first observer sees the set value.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.activity;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;

public class TamagoViewModel extends ViewModel {
    private MutableLiveData<String> status;
    private MutableLiveData<String> category;
    private MutableLiveData<Boolean> loading;
    private MutableLiveData<Boolean> error;

    public void observeStatus(LifecycleOwner owner, Observer<String> observer) {
        statusData().observe(owner, observer);
    }

    private MutableLiveData<String> statusData() {
        if (status == null) {
            status = new MutableLiveData<>();
            // Seeds an empty status so the first observer gets a non-null string.
            status.setValue("");
        }
        return status;
    }

    public void setStatus(String status) {
        // Creates the holder without the seed, so the value set here is what a later first
        // observer receives.
        if (this.status == null) {
            this.status = new MutableLiveData<>();
        }
        // LiveData.setValue has to be called on the main thread, so every setter here is
        // main-thread only.
        this.status.setValue(status);
    }

    public void setCategory(String category) {
        if (this.category == null) {
            this.category = new MutableLiveData<>();
        }
        this.category.setValue(category);
    }

    public void observeCategory(LifecycleOwner owner, Observer<String> observer) {
        categoryData().observe(owner, observer);
    }

    private MutableLiveData<String> categoryData() {
        if (category == null) {
            category = new MutableLiveData<>();
            // Seeded with "" like status, so a bound TextView shows empty text rather than
            // receiving null.
            category.setValue("");
        }
        return category;
    }

    public void observeLoading(LifecycleOwner owner, Observer<Boolean> observer) {
        loadingData().observe(owner, observer);
    }

    private MutableLiveData<Boolean> loadingData() {
        if (loading == null) {
            loading = new MutableLiveData<>();
            // Seeds false so isLoading and observers start from a defined state.
            loading.setValue(false);
        }
        return loading;
    }

    /**
     * Reads through loadingData so a never-set flag reads as false instead of null.
     */
    public boolean isLoading() {
        return valueOrFalse(loadingData().getValue());
    }

    public void setLoading(boolean loading) {
        if (this.loading == null) {
            this.loading = new MutableLiveData<>();
        }
        this.loading.setValue(loading);
    }

    public void observeError(LifecycleOwner owner, Observer<Boolean> observer) {
        errorData().observe(owner, observer);
    }

    private MutableLiveData<Boolean> errorData() {
        if (error == null) {
            error = new MutableLiveData<>();
            // The error flag starts as false for observers, the same seed as loading.
            error.setValue(false);
        }
        return error;
    }

    public void setError(boolean error) {
        if (this.error == null) {
            this.error = new MutableLiveData<>();
        }
        this.error.setValue(error);
    }

    /**
     * Maps null to false: null gives false and Boolean.TRUE gives true.
     */
    private boolean valueOrFalse(Boolean value) {
        return value != null ? value : false;
    }
}
