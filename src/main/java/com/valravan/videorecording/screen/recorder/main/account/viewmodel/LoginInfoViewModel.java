package com.valravan.videorecording.screen.recorder.main.account.viewmodel;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import com.valravan.videorecording.screen.recorder.main.account.AccountManager2;
import com.valravan.videorecording.screen.recorder.main.account.model.AccountInfo;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;

/**
 * The signed-in accounts that the live screens show, from AccountManager2. observeLoginInfo gives
 * the account of the platform chosen for the live; the screen of several platforms at once
 * observes YouTube, Facebook and Twitch each. A null account means signed out.
 */
public class LoginInfoViewModel extends ViewModel {
    private final AccountManager2 accountManager;

    LoginInfoViewModel(AccountManager2 accountManager) {
        this.accountManager = accountManager;
    }

    public void observeLoginInfo(LifecycleOwner owner, Observer<AccountInfo> observer) {
        LiveData<AccountInfo> account;
        if (LiveManager.isSelected(LiveManager.Platform.FACEBOOK)) {
            account = accountManager.getFacebookAccount();
        } else if (LiveManager.isSelected(LiveManager.Platform.TWITCH)) {
            account = accountManager.getTwitchAccount();
        } else if (LiveManager.isSelected(LiveManager.Platform.TAMAGO)) {
            account = accountManager.getTamagoAccount();
        } else {
            account = accountManager.getYoutubeAccount();
        }
        account.observe(owner, observer);
    }

    /** The YouTube account. */
    public void observeAccountInfo(LifecycleOwner owner, Observer<AccountInfo> observer) {
        accountManager.getYoutubeAccount().observe(owner, observer);
    }

    /** The Facebook account. */
    public void observeAccountStatus(LifecycleOwner owner, Observer<AccountInfo> observer) {
        accountManager.getFacebookAccount().observe(owner, observer);
    }

    /** The Twitch account. */
    public void observeAccountUpdates(LifecycleOwner owner, Observer<AccountInfo> observer) {
        accountManager.getTwitchAccount().observe(owner, observer);
    }

    public static class LoginInfoViewModelFactory implements ViewModelProvider.Factory {
        private final AccountManager2 accountManager;

        public LoginInfoViewModelFactory(AccountManager2 accountManager) {
            this.accountManager = accountManager;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            return (T) new LoginInfoViewModel(accountManager);
        }
    }
}
