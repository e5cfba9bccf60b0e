/*
 * Runnable that calls the given callback's onFailure when run; CardInfoManager posts it to the UI
 * thread when storage permission is missing.
 */
package com.valravan.videorecording.screen.recorder.main.videos.cache.model;

final class CallbackFailureRunnable implements Runnable {
    private final CardInfoManager.CardLoadCallback callback;

    static Runnable create(CardInfoManager.CardLoadCallback callback) {
        return new CallbackFailureRunnable(callback);
    }

    private CallbackFailureRunnable(CardInfoManager.CardLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onFailure();
    }
}
