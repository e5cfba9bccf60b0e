package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.activity;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;

/**
 * Holds share link, loading, sharing and user name state; each LiveData is created on first use.
 */
public class TwitchViewModel extends ViewModel {
  private MutableLiveData<String> shareUrl;
  private MutableLiveData<Boolean> loading;
  private MutableLiveData<Boolean> sharing;
  private MutableLiveData<String> userName;

  public void observeSharing(LifecycleOwner lifecycleOwner, Observer<Boolean> observer) {
    this.sharingLiveData().observe(lifecycleOwner, observer);
  }

  /**
   * A null value counts as false.
   */
  public boolean isSharing() {
    return unboxOrFalse(this.sharingLiveData().getValue());
  }

  /**
   * Starts at false when first created by a read; a set before any read leaves no such default.
   */
  private MutableLiveData<Boolean> sharingLiveData() {
    if (sharing == null) {
      sharing = new MutableLiveData<>();
      sharing.setValue(false);
    }
    return sharing;
  }

  public void setSharing(boolean loading) {
    if(sharing == null) {
      sharing = new MutableLiveData<>();
    }
    sharing.setValue(loading);
  }

  public void setShareUrl(String url){
    if(shareUrl == null){
      shareUrl = new MutableLiveData<>();
    }
    shareUrl.setValue(url);
  }

  public void observeShareUrl(LifecycleOwner lifecycleOwner, Observer<String> observer){
    this.shareUrlLiveData().observe(lifecycleOwner, observer);
  }

  /**
   * Starts as an empty string when first created by an observer.
   */
  private MutableLiveData<String> shareUrlLiveData() {
    if(shareUrl == null){
      shareUrl = new MutableLiveData<>();
      shareUrl.setValue("");
    }
    return shareUrl;
  }

  public void observeLoading(LifecycleOwner lifecycleOwner, Observer<Boolean> observer) {
    this.loadingLiveData().observe(lifecycleOwner, observer);
  }

  /**
   * Starts at false when first created by a read.
   */
  private MutableLiveData<Boolean> loadingLiveData() {
    if (loading == null) {
      loading = new MutableLiveData<>();
      loading.setValue(false);
    }
    return loading;
  }

  public boolean isLoading() {
    return unboxOrFalse(this.loadingLiveData().getValue());
  }

  public void setLoading(boolean loading) {
    if (this.loading == null) {
      this.loading = new MutableLiveData<>();
    }
    this.loading.setValue(loading);
  }

  public void observeUserName(LifecycleOwner lifecycleOwner, Observer<String> observer) {
    this.userNameLiveData().observe(lifecycleOwner, observer);
  }

  /**
   * Starts as an empty string when first created by an observer.
   */
  private MutableLiveData<String> userNameLiveData() {
    if (userName == null) {
      userName = new MutableLiveData<>();
      userName.setValue("");
    }
    return userName;
  }

  public void setUserName(String userName) {
    if (this.userName == null) {
      this.userName = new MutableLiveData<>();
    }
    this.userName.setValue(userName);
  }

  private boolean unboxOrFalse(Boolean value) {
    return value != null && value;
  }
}
