/*
 * Calls onGranted on the callback it holds; notifyGranted posts it to the main thread only after a
 * recorder was opened.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

final class SuccessRunnable implements Runnable{
    private final AudioPermissionRequester.AudioPermissionCallback callback;

    private SuccessRunnable(AudioPermissionRequester.AudioPermissionCallback audioPermissionCallback) {
        this.callback = audioPermissionCallback;
    }

    static Runnable create(AudioPermissionRequester.AudioPermissionCallback audioPermissionCallback) {
        return new SuccessRunnable(audioPermissionCallback);
    }

    @Override
    public void run() {
        this.callback.onGranted();
    }
}
