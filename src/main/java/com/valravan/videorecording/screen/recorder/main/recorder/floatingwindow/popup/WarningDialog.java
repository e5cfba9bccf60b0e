/*
 * Wraps a plain message in a one-button dialog. show builds a cancelable CustomDialog whose OK
 * button dismisses it, then hands the builder, the message and the title to DialogActivity, which
 * owns the dialog from then on.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.popup;

import android.content.Context;

import com.valravan.videorecording.screen.recorder.main.recorder.permission.DialogActivity;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * A message with one OK button, shown from a service through DialogActivity.
 */
public class WarningDialog {
    protected final Context context;
    private final String message;
    private String title;

    /**
     * The resource is looked up at once, so the text is fixed in the language in use when the
     * dialog is made.
     */
    public WarningDialog(Context context, int messageId) {
        this(context, context.getString(messageId));
    }

    public WarningDialog(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    /** Names the dialog's activity in reports; the dialog itself shows only the message. */
    public WarningDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public void show() {
        CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(context)
                .setCancelable(true)
                .setPositiveButton(R.string.durec_common_ok, (dialog, which) -> dialog.dismiss());
        // The message is set once the activity has built the dialog, since the builder takes
        // messages by resource id only.
        DialogActivity.show(context, builder, true, false, dialog -> {
            // The null check covers a callback that arrives without a dialog; in that case nothing
            // is set.
            if (dialog != null) {
                dialog.setMessage(message);
            }
        }, title);
    }
}
