/*
 * Shows the dialog it was created with; used to post the no-permission dialog to the main thread.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

import com.valravan.videorecording.screen.recorder.ui.CustomDialog;

final class ShowDialogRunnable implements Runnable{
    private final CustomDialog dialog;

    private ShowDialogRunnable(CustomDialog customDialog) {
        this.dialog = customDialog;
    }

    static Runnable create(CustomDialog customDialog) {
        return new ShowDialogRunnable(customDialog);
    }

    @Override
    public void run() {
        this.dialog.show();
    }
}
