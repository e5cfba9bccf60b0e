/*
 * Shows a dialog with one text field for typing a new file name and passes the confirmed text to a
 * registered listener. Each edit goes through FileManager.sanitizeFileName, and if that changes
 * the text, a toast lists the rejected characters and the field is replaced with the sanitized
 * text. The confirm button is disabled whenever an edit leaves the field empty. Callers fill the
 * field with setName and register a listener with setConfirmListener before showing the dialog.
 */
package com.valravan.videorecording.screen.recorder.main.videos.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.valravan.videorecording.screen.recorder.main.common.FileManager;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class RenameDialog extends CustomDialog {
    private EditText nameEditor;
    private OnNameConfirmListener confirmListener;

    public RenameDialog(Context context) {
        super(context);
        // The view is inflated with no parent, so its layout params are set by hand to fill the
        // width and wrap the height.
        View customView = LayoutInflater.from(context).inflate(R.layout.durec_rename_dialog_layout, null);
        customView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bindViews(customView);
        setCustomView(customView);
        setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is read at click time, so it already reflects any sanitizing done while
                // typing.
                String name = nameEditor.getText().toString();
                // With no listener registered, the confirmed name is dropped.
                if (confirmListener != null) {
                    confirmListener.onNameConfirmed(name);
                }
            }
        });
        setNegativeButton(R.string.durec_common_cancel, null);
        setCanceledOnTouchOutside(true);
    }

    private void bindViews(View root) {
        nameEditor = (EditText) root.findViewById(R.id.et_name_editor);
        nameEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @SuppressLint("StringFormatInvalid")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                String sanitize = FileManager.sanitizeFileName(text);
                // The text is replaced only when sanitizing changed it. The setText call runs this
                // watcher again on the sanitized text, which stops there as long as sanitizing it
                // again leaves it unchanged.
                if (!TextUtils.equals(sanitize, s.toString())) {
                    ToastUtil.showLongToastText(getContext().getString(R.string.durec_rename_video_dialog_illegal_tip, "* \\ / \" : ? | < >"));
                    nameEditor.setText(sanitize);
                    // Places the cursor after the last character of the replaced text.
                    nameEditor.setSelection(nameEditor.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newName = s.toString();
                // Disables confirm while the field is empty, so a click cannot hand an emptied
                // field to the listener.
                positiveButton.setEnabled(newName.length() > 0);
            }
        });
        nameEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Asks for the soft keyboard to stay visible once the editor gains focus.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    /**
     * setText fires the watcher, so the given name is sanitized and the confirm state updated.
     * Selecting everything lets the first keystroke replace the whole name.
     */
    public void setName(String name) {
        nameEditor.setText(name);
        nameEditor.setFocusable(true);
        nameEditor.setFocusableInTouchMode(true);
        nameEditor.requestFocus();
        nameEditor.selectAll();
    }

    public void setConfirmListener(OnNameConfirmListener nameListener) {
        // A null argument is ignored, leaving any earlier listener in place.
        if (nameListener != null) {
            this.confirmListener = nameListener;
        }
    }

    public interface OnNameConfirmListener {
        void onNameConfirmed(String newName);
    }
}
