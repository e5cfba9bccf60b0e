/*
 * Keeps four LiveData values, living, retry, status text and category, that a screen can observe
 * with its lifecycle. Each one is created on first use. The observe and is paths give it a default
 * of false or an empty string, while the setters create it bare and set the passed value at once.
 * isLiving and isRetry read the current value and treat null as false.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.activity;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;

/**
 * Holds share link, retry, living and user name state; each LiveData is created on first use.
 */
public class TwitchViewModel extends ViewModel {
  /**
   * No getter exists for statusText or category, so their values can be read only through
   * observers.
   */
  private MutableLiveData<String> statusText;
  private MutableLiveData<Boolean> retry;
  private MutableLiveData<Boolean> living;
  private MutableLiveData<String> category;

  /**
   * As with any LiveData, the observer gets updates only while the owner is active and is removed
   * when the owner is destroyed.
   */
  public void observeLiving(LifecycleOwner lifecycleOwner, Observer<Boolean> observer) {
    this.livingLiveData().observe(lifecycleOwner, observer);
  }

  public boolean isLiving() {
    return unboxOrFalse(this.livingLiveData().getValue());
  }

  private MutableLiveData<Boolean> livingLiveData() {
    if (living == null) {
      living = new MutableLiveData<>();
      living.setValue(false);
    }
    return living;
  }

  public void setLiving(boolean living) {
    if(this.living == null) {
      this.living = new MutableLiveData<>();
    }
    // setValue must run on the main thread, since LiveData throws when it is called from another
    // thread.
    this.living.setValue(living);
  }

  public void setStatusText(String text){
    if(statusText == null){
      statusText = new MutableLiveData<>();
    }
    statusText.setValue(text);
  }

  public void observeStatusText(LifecycleOwner lifecycleOwner, Observer<String> observer){
    this.statusTextLiveData().observe(lifecycleOwner, observer);
  }

  private MutableLiveData<String> statusTextLiveData() {
    if(statusText == null){
      statusText = new MutableLiveData<>();
      statusText.setValue("");
    }
    return statusText;
  }

  public void observeRetry(LifecycleOwner lifecycleOwner, Observer<Boolean> observer) {
    this.retryLiveData().observe(lifecycleOwner, observer);
  }

  private MutableLiveData<Boolean> retryLiveData() {
    if (retry == null) {
      retry = new MutableLiveData<>();
      retry.setValue(false);
    }
    return retry;
  }

  public boolean isRetry() {
    return unboxOrFalse(this.retryLiveData().getValue());
  }

  public void setRetry(boolean retry) {
    if (this.retry == null) {
      this.retry = new MutableLiveData<>();
    }
    this.retry.setValue(retry);
  }

  public void observeCategory(LifecycleOwner lifecycleOwner, Observer<String> observer) {
    this.categoryLiveData().observe(lifecycleOwner, observer);
  }

  private MutableLiveData<String> categoryLiveData() {
    if (category == null) {
      category = new MutableLiveData<>();
      category.setValue("");
    }
    return category;
  }

  public void setCategory(String category) {
    if (this.category == null) {
      this.category = new MutableLiveData<>();
    }
    this.category.setValue(category);
  }

  /**
   * Unboxing a null Boolean would throw, so null reads as false.
   */
  private boolean unboxOrFalse(Boolean value) {
    return value != null && value;
  }
}
