/*
 * Hosts a CustomDialog inside its own activity so a caller holding only a Context can show one.
 * show stores the builder and options in the static PENDING_DIALOGS map under a time-based key. It
 * then launches this activity through a PendingIntent that carries only that key. onCreate looks
 * the entry up, builds the dialog and removes the entry. Dismissing the dialog finishes the
 * activity, the optional callback receives the dialog on each onStart, and onStop can cancel it.
 * Passing options through a static map lets builders and callbacks that are not parcelable reach
 * the activity within the same process.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.KeyEvent;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

/**
 * 在自己App内显示Dialog的Activity
 */
public class DialogActivity extends QuitBroadcastActivity {
    /**
     * Used as the activity alias whenever the caller's title is empty or null.
     */
    private String title = "DialogActivity";
    private DialogReadyCallback dialogCallback;
    private CustomDialog dialog;
    private boolean dismissOnStop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPendingDialog();
    }

    private void showPendingDialog() {
        final Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // A missing extra yields -1, which normally matches no entry and leads to the finish path
        // below.
        long key = intent.getLongExtra("data_key", -1);
        DialogParams params = PENDING_DIALOGS.get(key);
        // A missing entry leaves this activity without a dialog or callback, so it is closed.
        if (params == null) {
            PENDING_DIALOGS.remove(key);
            finish();
            return;
        }

        String title = params.title;
        this.title = TextUtils.isEmpty(title) ? this.title : title;
        this.dialogCallback = params.callback;
        this.dismissOnStop = params.cancelOnStop;
        CustomDialog.CustomDialogBuilder builder = params.builder;
        if (builder != null) {
            // With a null builder no dialog is made. The activity then stays open, and the
            // callback is handed a null dialog.
            dialog = builder.create(this);
            dialog.setWindowAnimations(0);
            // The builder's own dismiss listener is captured and chained, so it still runs before
            // the activity finishes.
            final DialogInterface.OnDismissListener dismissListener = dialog.getOnDismissListener();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }

                    finish();
                }
            });

            // When show is false the dialog is built but not shown, so the caller can show it from
            // onDialogReady.
            if (params.show) {
                dialog.show();
            }
        }
        // The entry is removed once used. A later onCreate with the same key, such as after the
        // activity is recreated, finds nothing and finishes.
        PENDING_DIALOGS.remove(key);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (dialogCallback != null) {
            // Posted, so the callback runs after onStart returns. Because this runs on every
            // onStart, the callback fires again each time the activity returns to the foreground.
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    dialogCallback.onDialogReady(dialog);
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling a dialog also dismisses it, which runs the chained dismiss listener and
        // finishes the activity.
        if (dismissOnStop
                && dialog != null
                && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    public interface DialogReadyCallback {
        void onDialogReady(CustomDialog dialog);
    }

    public static LongSparseArray<DialogParams> PENDING_DIALOGS = new LongSparseArray<>();

    public static void show(Context context, CustomDialog.CustomDialogBuilder builder, boolean show, boolean cancelOnStop, DialogReadyCallback callback, String title) {
        // A key already taken is bumped by one. For example, a second call in the same millisecond
        // 1000 is stored under 1001.
        long key = System.currentTimeMillis();
        if (PENDING_DIALOGS.indexOfKey(key) >= 0) {
            key++;
        }
        PENDING_DIALOGS.put(key, new DialogParams(builder, show, cancelOnStop, callback, title));

        Intent intent = new Intent(context, DialogActivity.class);
        // NEW_TASK lets a Context that is not an activity start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("data_key", key);
        // With the fixed request code 2 and FLAG_UPDATE_CURRENT, each call's extras replace those
        // of an earlier matching PendingIntent.
        PendingIntent pIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            // If sending fails, the exception is swallowed and the entry stays in PENDING_DIALOGS.
            pIntent.send();
        } catch (PendingIntent.CanceledException ignored) {
        }
    }

    @Override
    public String getActivityAlias() {
        return title;
    }

    @Override
    protected String getQuitAffinity() {
        return "dialog_act";
    }

    /**
     * Returning true consumes every key-down at the activity level.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    /**
     * Holds one show request until onCreate reads it.
     */
    private static class DialogParams {
        final CustomDialog.CustomDialogBuilder builder;
        final boolean show;
        final boolean cancelOnStop;
        final DialogReadyCallback callback;
        final String title;

        DialogParams(CustomDialog.CustomDialogBuilder builder, boolean show, boolean cancelOnStop, DialogReadyCallback callback, String title) {
            this.builder = builder;
            this.show = show;
            this.cancelOnStop = cancelOnStop;
            this.callback = callback;
            this.title = title;
        }
    }

}
