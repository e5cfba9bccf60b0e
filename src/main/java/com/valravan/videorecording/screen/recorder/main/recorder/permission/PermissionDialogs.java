/*
 * Builds two cancelable dialog builders for audio problems when recording. The first uses a custom
 * warning layout about the missing microphone permission. The second uses a plain title and
 * message saying audio is unavailable. Callers get the CustomDialogBuilder back and must create
 * and show the dialog themselves. The caller's click listener is attached to both buttons, so the
 * which argument it receives is what tells them apart.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * 授权对话框
 */
public class PermissionDialogs {

    /**
     * Returns the builder without creating it. Back or an outside tap calls cancelListener because
     * the dialog is cancelable, and the close icon is hidden.
     */
    public static CustomDialog.CustomDialogBuilder createMicrophoneDialog(Context context, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        CustomDialog.CustomDialogBuilder dialog = new CustomDialog.CustomDialogBuilder(context)
            .setCustomView(createMicrophoneView(context))
            .setCloseVisible(false)
            .setCancelable(true)
            .setPositiveButton(R.string.durec_turn_it_on, positiveListener)
            .setNegativeButton(R.string.durec_common_cancel, positiveListener)
            .setOnCancelListener(cancelListener);
        return dialog;
    }

    private static View createMicrophoneView(Context context) {
        // Inflated with a null parent, so the root's own layout params from the XML are not
        // applied to the view.
        View view = LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        ((ImageView) view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_system_lacked_dialog_warn);
        // The shared emoji layout's title slot is hidden, so only the warning icon and the
        // no-microphone message show.
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.emoji_message)).setText(R.string.durec_no_microphone_permission_prompt);
        return view;
    }

    /**
     * 麦克风不可用
     */
    public static CustomDialog.CustomDialogBuilder createAudioUnavailableDialog(Context context, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        // Unlike the microphone dialog, this one uses the builder's own title and message instead
        // of a custom view.
        return new CustomDialog.CustomDialogBuilder(context)
                .setTitle(R.string.durec_audio_unavailable_dialog_title)
                .setMessage(R.string.durec_audio_unavailable_dialog_message)
                .setPositiveButton(R.string.durec_audio_unavailable_dialog_pos_btn, positiveListener)
                .setNegativeButton(R.string.durec_common_cancel, positiveListener)
                .setCancelable(true)
                .setOnCancelListener(cancelListener);
    }

}
