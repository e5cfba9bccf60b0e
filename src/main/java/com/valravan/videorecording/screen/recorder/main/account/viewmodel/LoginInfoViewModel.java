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
 * The signed-in accounts that a create-live screen shows, read from AccountManager2. An observer
 * gets null while logged out, an empty AccountInfo while the names are loading, then the account.
 */
public class LoginInfoViewModel extends ViewModel {
    private final AccountManager2 accountManager;

    LoginInfoViewModel(AccountManager2 accountManager) {
        this.accountManager = accountManager;
    }

    /**
     * The account of the platform selected in LiveManager, which each create-live screen selects
     * before it opens.
     */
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

    public void observeAccountInfo(LifecycleOwner owner, Observer<AccountInfo> observer) {
        accountManager.getYoutubeAccount().observe(owner, observer);
    }

    public void observeAccountStatus(LifecycleOwner owner, Observer<AccountInfo> observer) {
        accountManager.getFacebookAccount().observe(owner, observer);
    }

    public void observeAccountUpdates(LifecycleOwner owner, Observer<AccountInfo> observer) {
        accountManager.getTwitchAccount().observe(owner, observer);
    }

    public static class LoginInfoViewModelFactory extends ViewModelProvider.NewInstanceFactory {
        private final AccountManager2 accountManager;

        public LoginInfoViewModelFactory(AccountManager2 accountManager) {
            this.accountManager = accountManager;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            return modelClass.cast(new LoginInfoViewModel(accountManager));
        }
    }
}
