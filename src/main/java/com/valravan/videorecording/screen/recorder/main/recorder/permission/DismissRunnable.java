/*
 * Calls onDismissed on the callback it was created with; AudioPermissionRequester posts it to the
 * main thread after the settings page opens.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

final class DismissRunnable implements Runnable{
    private final AudioPermissionRequester.AudioPermissionCallback callback;

    private DismissRunnable(AudioPermissionRequester.AudioPermissionCallback audioPermissionCallback) {
        this.callback = audioPermissionCallback;
    }

    static Runnable create(AudioPermissionRequester.AudioPermissionCallback audioPermissionCallback) {
        return new DismissRunnable(audioPermissionCallback);
    }

    @Override
    public void run() {
        // notifyDismissed creates this only with a non-null callback.
        this.callback.onDismissed();
    }
}
