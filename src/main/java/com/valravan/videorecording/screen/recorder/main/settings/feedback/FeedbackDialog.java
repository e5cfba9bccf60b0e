/*
 * Shows a feedback dialog where the user types a message and a contact, then sends them off the UI
 * thread. The constructor builds the views, pre-fills the contact and starts a retry of any
 * feedback stored after earlier failures, while setSource picks the page name used for reporting.
 * Tapping send joins message and contact into content, starts a thread running sendFeedback and
 * dismisses the dialog at once. sendFeedback then posts 1 or 0 to resultHandler, which shows a
 * toast and reports success or failure.
 */
package com.valravan.videorecording.screen.recorder.main.settings.feedback;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class FeedbackDialog extends Dialog implements OnClickListener {
    private Context context;

    private TextView titleView;
    private EditText inputEditor;
    private EditText contactEditor;
    private TextView cancelButton;
    private TextView sendButton;
    private ImageView closeButton;

    private String content;
    private String feedbackType;

    private String pageName;

    /**
     * Created without a Looper, so it runs on the thread that constructs the dialog. A what of 0
     * means failed and any other value means sent, and the toast uses the stored context even
     * after dismissal.
     */
    private Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int resid;
            if (msg.what == 0) {
                resid = R.string.durec_feedback_send_fail;
                reportEvent("feedback_fail",feedbackType);
            } else {
                reportEvent("feedback_success",feedbackType);
                resid = R.string.durec_feedback_send_ok;
            }
            ToastUtil.showToastRes(context, resid);
        }

        ;
    };

    public FeedbackDialog(Context context) {
        super(context, R.style.DurecTheme_CustomDialog);

        this.context = context;
        setContentView(R.layout.durec_feedback_dialog);
        setCanceledOnTouchOutside(true);

        // pre-fill the contact with the first Google account name
        String contact = "";
        // Only the first account of type com.google is used; with none, the contact field starts
        // empty.
        Account[] accounts = AccountManager.get(this.context).getAccountsByType("com.google");
        if (accounts != null && accounts.length > 0) {
            Account account = accounts[0];
            contact = account.name;
        }

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(this.context.getString(R.string.durec_feedback));

        inputEditor = (EditText) findViewById(R.id.input_editor);
        contactEditor = (EditText) findViewById(R.id.et_contact_editor);

        sendButton = (TextView) findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);
        cancelButton = (TextView) findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);
        contactEditor.setText(contact);
        inputEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                // Send is enabled only while the message has non-whitespace text, so a message of
                // only spaces cannot be sent from the button.
                sendButton.setEnabled(text.length() > 0);
            }
        });

        closeButton = (ImageView) findViewById(R.id.dugame_feedback_close);
        closeButton.setOnClickListener(this);


        // Starts disabled because the watcher runs only on later text changes.
        sendButton.setEnabled(false);

        // Each time a dialog is built, feedback left in the local table by earlier failed sends is
        // retried in the background.
        FeedbackUtils.sendPendingAsync(DuRecorderApplication.getAppContext());
    }

    /**
     * Must be called before any event is reported. For a type other than home or settings,
     * pageName keeps its previous value, null if it was never set.
     */
    public void setSource(String feedbackType){
        this.feedbackType = feedbackType;
        if(TextUtils.equals(feedbackType, "home")){
            pageName = "home_details";
        }else if(TextUtils.equals(feedbackType, "settings")){
            pageName = "settings_details";
        }
    }

    public void onClick(View v) {
        if (v == sendButton) {
            String text = inputEditor.getText().toString();
            String contact = contactEditor.getText().toString();
            String contactDistingishTitle = context.getString(R.string.durec_feedback_contact_distinguish_title);
            if (text.length() > 0) {
                // For example, message "App stops" and contact "x" give "App stops " followed by
                // the localized distinguish title and "x". The thread reads this field when it
                // runs.
                content = text + " " + contactDistingishTitle + contact;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendFeedback(content);
                    }
                }, "FeedBack Thread").start();

                reportEvent("feedback_submit",feedbackType);

                // The dialog closes without waiting; the outcome reaches the user later through
                // resultHandler's toast.
                dismiss();
            }
        } else if (v == cancelButton) {
            dismiss();
        } else if (v == closeButton) {
            dismiss();
        }
    }

    private void sendFeedback(String str) {
        int code = 0;
        Context context = DuRecorderApplication.getAppContext();
        try {
            PackageInfo appInfo = getPackageInfo();
            // For versionName 2.1 and versionCode 40 this gives 2.1_40. A null package info throws
            // here, and the catch reports failure.
            String version = appInfo.versionName + "_" + appInfo.versionCode;
            String appKey = appInfo.packageName;
            boolean result = FeedbackUtils.submitFeedback(context, appKey, version, str);
            code = result ? 1 : 0;
            resultHandler.sendEmptyMessage(code);
        } catch (Exception e) {
            // code is still 0 here, so any exception, including one from submitFeedback, is
            // reported as a failed send.
            resultHandler.sendEmptyMessage(code);
        }
    }

    public PackageInfo getPackageInfo() {
        PackageManager pm = context.getPackageManager();
        PackageInfo pInfo = null;
        try {
            pInfo = pm.getPackageInfo(context.getPackageName(), 0);

        } catch (NameNotFoundException e) {
        }
        return pInfo;
    }

    private void reportEvent(String key, String value) {
        ReportUtils.reportKeyValue(pageName, key, value);
    }

}
