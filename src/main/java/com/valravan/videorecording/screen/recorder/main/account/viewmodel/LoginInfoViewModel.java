/*
 * Lets a screen observe the signed-in account of one live platform, bound to the screen's
 * lifecycle. Each method picks one of PlatformAccountManager's LiveData sources and attaches the
 * given observer to it. The observer then gets the current value while the owner is active and is
 * removed when the owner is destroyed. The factory supplies the manager, since ViewModelProvider
 * can only build a model whose constructor takes an argument through a factory.
 */
package com.valravan.videorecording.screen.recorder.main.account.viewmodel;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import com.valravan.videorecording.screen.recorder.main.account.PlatformAccountManager;
import com.valravan.videorecording.screen.recorder.main.account.model.AccountInfo;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;

/**
 * The signed-in account of each live platform, for the create screens: a null account means the
 * platform is not signed in. Each observe call asks {@link PlatformAccountManager} to look the account up
 * again.
 */
public class LoginInfoViewModel extends ViewModel {
    private final PlatformAccountManager accountManager;

    public LoginInfoViewModel(PlatformAccountManager accountManager) {
        this.accountManager = accountManager;
    }

    /**
     * The account of the platform that the live manager has selected, YouTube unless another is.
     */
    public void observeLoginInfo(LifecycleOwner owner, Observer<AccountInfo> observer) {
        LiveData<AccountInfo> account;
        // Checked in this order, so if more than one platform reads as selected, Facebook wins
        // over Twitch and Twitch over Tamago.
        if (LiveManager.isSelected(LiveManager.Platform.FACEBOOK)) {
            account = accountManager.getFacebookAccount();
        } else if (LiveManager.isSelected(LiveManager.Platform.TWITCH)) {
            account = accountManager.getTwitchAccount();
        } else if (LiveManager.isSelected(LiveManager.Platform.TAMAGO)) {
            account = accountManager.getTamagoAccount();
        } else {
            account = accountManager.getYoutubeAccount();
        }
        // Each call attaches the observer anew; a screen that calls this twice with two observers
        // holds two subscriptions.
        account.observe(owner, observer);
    }

    /**
     * The YouTube account.
     */
    public void observeAccountInfo(LifecycleOwner owner, Observer<AccountInfo> observer) {
        accountManager.getYoutubeAccount().observe(owner, observer);
    }

    /**
     * The Facebook account.
     */
    public void observeAccountStatus(LifecycleOwner owner, Observer<AccountInfo> observer) {
        accountManager.getFacebookAccount().observe(owner, observer);
    }

    /**
     * The Twitch account.
     */
    public void observeAccountUpdates(LifecycleOwner owner, Observer<AccountInfo> observer) {
        accountManager.getTwitchAccount().observe(owner, observer);
    }

    /**
     * Makes the view model with the app's account manager.
     */
    public static class LoginInfoViewModelFactory implements ViewModelProvider.Factory {
        private final PlatformAccountManager accountManager;

        public LoginInfoViewModelFactory(PlatformAccountManager accountManager) {
            this.accountManager = accountManager;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Builds this model whatever class is asked for, so the factory serves only
            // LoginInfoViewModel; the unchecked cast is erased, and a request for another class
            // would fail at the caller.
            return (T) new LoginInfoViewModel(accountManager);
        }
    }
}
