/*
 * Modal dialog with a title, an optional subtitle and one edit field, built through its Builder.
 * An InputValidator decides three things: whether the confirm button is enabled as the text
 * changes, whether a confirmed value is accepted, and how an accepted value is rewritten. The
 * rewritten value becomes the text shown the next time the dialog opens. Cancel or an outside
 * touch leaves the last accepted text in place.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class InputDialog extends Dialog implements View.OnClickListener {

    private EditText input;
    /**
     * Text placed in the field on every show(). It starts as the builder's hint and is replaced by
     * each accepted, transformed value.
     */
    private String initialText;
    private TextView confirmButton;
    private TextView cancelButton;
    /**
     * Accepts everything; it is used only when the constructor receives a null validator.
     */
    private InputValidator validator = new InputValidator() {
        @Override
        public boolean isValid(String input) {
            return true;
        }

        @Override
        public boolean canEnable(String input) {
            return true;
        }
    };

    private InputDialog(Context context, String title, String subtitle, int inputType, String hint, InputValidator validator, boolean needSoftKeyboard) {
        super(context, R.style.DurecTheme_CustomDialog);
        if (validator != null) {
            this.validator = validator;
        }

        setContentView(R.layout.durec_single_edittext_dialog);
        setCanceledOnTouchOutside(true);

        TextView titleView = (TextView) this.findViewById(R.id.title);
        TextView subTitleView = (TextView) this.findViewById(R.id.sub_title);
        input = (EditText) this.findViewById(R.id.input_editor);

        titleView.setText(title);

        // A null or empty subtitle hides its view entirely instead of leaving a blank line.
        if (TextUtils.isEmpty(subtitle)) {
            subTitleView.setVisibility(View.GONE);
        } else {
            subTitleView.setVisibility(View.VISIBLE);
            subTitleView.setText(subtitle);
        }

        input.setInputType(inputType);

        initialText = hint;

        confirmButton = (TextView) this.findViewById(R.id.send_btn);
        confirmButton.setOnClickListener(this);

        cancelButton = (TextView) this.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String inputString = s.toString();
                // canEnable is checked after every edit, so a validator can disable confirm for
                // text it would never accept.
                boolean canEnable = InputDialog.this.validator.canEnable(inputString);
                confirmButton.setEnabled(canEnable);
            }
        });
        // Sets the starting enabled state from the hint text, before any edit happens.
        confirmButton.setEnabled(this.validator.canEnable(String.valueOf(hint)));
        if (needSoftKeyboard) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    public void show() {
        // Resetting the text on each show discards edits from a cancelled session and puts the
        // caret at the end.
        input.setText(initialText);
        input.setSelection(initialText.length());
        super.show();
    }

    @Override
    public void onClick(View v) {
        if (v == confirmButton) {
            String newString = input.getText().toString();
            // On rejection the dialog stays open with the entered text, and any message is left to
            // the validator.
            boolean isValid = validator.isValid(newString);
            if (isValid) {
                // transform runs only after isValid returns true, so it can assume the input
                // already passed that check.
                initialText = validator.transform(newString);
                dismiss();
            }
        } else if (v == cancelButton) {
            dismiss();
        }
    }

    /**
     * The default accepts all input unchanged; callers override only the methods they need.
     */
    public static class InputValidator {
        public String transform(String original) {
            return original;
        }

        public boolean isValid(String input) {
            return true;
        }

        public boolean canEnable(String input) {
            return true;
        }
    }

    public static class Builder {
        private final Context context;
        /**
         * Builder defaults are text input, an empty title, subtitle and hint, no forced keyboard,
         * and a validator that accepts anything.
         */
        private String title = "";
        private String subtitle = "";
        private int inputType = InputType.TYPE_CLASS_TEXT;
        private String hint = "";
        private InputValidator validator = new InputValidator();
        private boolean showKeyboard = false;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setInputType(int inputType) {
            this.inputType = inputType;
            return this;
        }

        public Builder setHint(String hint) {
            this.hint = hint;
            return this;
        }

        public Builder setValidator(InputValidator validator) {
            this.validator = validator;
            return this;
        }

        /**
         * True makes the dialog window request the soft keyboard when it appears.
         */
        public Builder setShowKeyboard(boolean show) {
            this.showKeyboard = show;
            return this;
        }

        public InputDialog build() {
            return new InputDialog(context, this.title, this.subtitle, this.inputType, this.hint, this.validator, showKeyboard);
        }
    }
}
