/*
 * Lets the user enter, submit, check or unbind the email account that receives live-stream
 * donations. The stored account from LiveToolsPrefs fills the input at start and is also kept in
 * originalAccount, so that leaving with unsaved edits asks for confirmation. Submit, check and
 * unbind each call showLoading, send a network request, and call hideLoading from its callbacks.
 * The shared submitting flag lets the submit callbacks tell whether the user has already dismissed
 * the loading overlay with back. A successful submit or unbind sends a local broadcast announcing
 * that the account was updated or cleared. Two clickable spans in the help text open web pages in
 * the in-app web view.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.tracker.PaypalPageTracker;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.live.tools.analytics.LiveToolsEvents;
import com.valravan.videorecording.screen.recorder.main.settings.DuWebViewActivity;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.FontTextView;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.FormatUtils;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.network.api.UserApi;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.request.donate.DefaultRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.request.donate.TagRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;
import com.valravan.videorecording.screenrecorder.donate.DonateStatusResponse;
import com.valravan.videorecording.screenrecorder.donate.PaypalAccountResponse;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaypalAccountEditActivity extends QuitBroadcastActivity implements View.OnClickListener {
    private EditText accountInput;

    /**
     * Account as stored when the screen opened. It is compared with the trimmed input on back
     * press, and with the returned email after a successful submit, to detect a change.
     */
    private String originalAccount;
    private FontTextView commitButton;
    /**
     * True while a request's loading overlay is showing; only showLoading sets it and only
     * hideLoading clears it. The submit callbacks check it, so a response that arrives after back
     * has hidden the overlay shows no toast and does not finish the screen.
     */
    private boolean submitting = false;
    private View loadingView;

    private TextView settingTitle;
    private TextView settingStep2;

    private TextView checkButton;
    private View emailInfos;
    /**
     * When false, the account-limit help block is visible on open; it defaults to true if the
     * extra is missing.
     */
    private boolean payPalAvailable;
    /**
     * Entry source; the value "from_setting" stops a successful submit from opening the donation
     * settings screen.
     */
    private String from;

    /**
     * onCreate and initExtras read both extras back under these same keys, so the keys must stay
     * in step.
     */
    public static void launch(BaseActivity activity, String from, boolean payPalAvailable) {
        Intent i = new Intent(activity, PaypalAccountEditActivity.class);
        i.putExtra("from", from);
        i.putExtra("payPalAvailable", payPalAvailable);
        activity.startActivity(i);
    }

    /**
     * Raises the soft keyboard each time the account field gains focus.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                showSoftInput(v);
            }
        }
    };

    /**
     * Sends one input report each time the field goes from empty to holding non-blank text.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        // Set when a change begins on an empty field and reset only once non-blank text appears.
        // For example, typing a space into an empty field leaves it true, and the next letter
        // typed sends the report.
        private boolean isEmptyBefore = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (accountInput.getText().toString().length() == 0) {
                isEmptyBefore = true;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (isEmptyBefore && accountInput.getText().toString().trim().length() > 0) {
                isEmptyBefore = false;
                LiveEventReporter.reportPaypalInputClick();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_paypal_account_edit_activity);

        from = getIntent().getStringExtra("from");

        initExtras();
        // Must be set before initViews and before any back press, because onBackPressed compares
        // the input against it.
        originalAccount = LiveToolsPrefs.getPea();

        initTitleBar();
        initViews();
    }

    private void initExtras() {
        payPalAvailable = getIntent().getBooleanExtra("payPalAvailable", true);

        PaypalPageTracker.reportPageShow();
    }

    private boolean isFromSetting() {
        return "from_setting".equals(from);
    }

    private void initTitleBar() {
        TextView title = (TextView) findViewById(R.id.durec_title);
        title.setText(getResources().getString(R.string.paypal_account));

        findViewById(R.id.durec_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PaypalAccountEditActivity.this.onBackPressed();
            }
        });
    }

    private void initViews() {
        accountInput = (EditText) findViewById(R.id.et_paypal_account);

        // The watcher is attached before the stored account is written into the field, so filling
        // in a non-blank account at start also sends the input report once.
        accountInput.addTextChangedListener(textWatcher);
        accountInput.setOnFocusChangeListener(focusListener);

        // Reads the preference again instead of using originalAccount; both values come from
        // getPea.
        String account = LiveToolsPrefs.getPea();

        commitButton = (FontTextView) findViewById(R.id.btn_account_commit);
        commitButton.setOnClickListener(this);

        loadingView = findViewById(R.id.loading_ui);

        FontTextView desc = (FontTextView) findViewById(R.id.edit_account_des);
        desc.setText(getString(R.string.paypal_account_fillin_desc, getString(R.string.app_name)));

        TextView unbind = (TextView) findViewById(R.id.unbind);
        unbind.setText(Html.fromHtml("<u>" + getString(R.string.paypal_unbind) + "</u>"));
        unbind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveEventReporter.reportPaypalUnbind();
                showUnbindDialog();
            }
        });


        // With a stored account, the field is filled with the cursor at its end and the unbind
        // link is shown. Otherwise the link is INVISIBLE, so it still takes up its layout space.
        if (!TextUtils.isEmpty(account)) {
            accountInput.setText(account);
            unbind.setVisibility(View.VISIBLE);
            accountInput.setSelection(account.length());
        } else {
            unbind.setVisibility(View.INVISIBLE);
        }


        checkButton = (TextView) findViewById(R.id.paypal_check);
        checkButton.setOnClickListener(this);
        checkButton.setText(Html.fromHtml("<u>" + getString(R.string.durec_check_paypal_status) + "</u>"));

        emailInfos = findViewById(R.id.paypal_email_infos);
        // The help block starts hidden when the account is known to be available;
        // checkPaypalAccount later shows or hides it according to the server's answer.
        emailInfos.setVisibility(payPalAvailable ? View.GONE : View.VISIBLE);

        settingTitle = (TextView) findViewById(R.id.paypal_setting_title);
        settingStep2 = (TextView) findViewById(R.id.paypal_setting_step_2);

        initSettingLinks();
    }

    /**
     * Makes one substring of each of the two help lines clickable. Each full string is formatted
     * with its link text as the argument, and indexOf finds that argument so the span covers
     * exactly it. For example, link text of 8 characters found at index 20 gives the span range
     * [20, 28). Each format string must contain its argument verbatim, because the range depends
     * on indexOf finding it.
     */
    private void initSettingLinks() {
        String pay_pal_setting_h5 = getString(R.string.durec_solve_limited_to_paypal_title_h5);
        String pay_pal_setting = getString(R.string.durec_solve_limited_to_paypal_title, pay_pal_setting_h5);

        int start = pay_pal_setting.indexOf(pay_pal_setting_h5);
        int end = start + pay_pal_setting_h5.length();

        SpannableString ss = new SpannableString(pay_pal_setting);
        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openPaypalSettings();

            }

            // Draws the link in the primary color, underlined and without shadow, instead of the
            // default link style.
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_colorPrimary));
                ds.setUnderlineText(true);
                ds.clearShadowLayer();
            }
        };

        ss.setSpan(cs, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        settingTitle.setText(ss);
        // LinkMovementMethod is what routes taps on the text to the span's onClick; without it the
        // link would not respond.
        settingTitle.setMovementMethod(LinkMovementMethod.getInstance());


        String pay_pal_setting_step_2_h5 = getString(R.string.durec_solve_limited_to_paypal_step_2_h5);
        String pay_pal_setting_step_2 = getString(R.string.durec_solve_limited_to_paypal_step_2, pay_pal_setting_step_2_h5);
        int startPos = pay_pal_setting_step_2.indexOf(pay_pal_setting_step_2_h5);
        int endPos = startPos + pay_pal_setting_step_2_h5.length();

        SpannableString ss2 = new SpannableString(pay_pal_setting_step_2);
        ClickableSpan cs2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openResolutionCenter();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_colorPrimary));
                ds.setUnderlineText(true);
                ds.clearShadowLayer();
            }
        };

        ss2.setSpan(cs2, startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        settingStep2.setText(ss2);
        settingStep2.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * When the unbind succeeds, it clears the stored account and donation settings, broadcasts the
     * clear, and closes the screen. When it fails, only a network-error toast appears and the
     * screen stays open with the account unchanged.
     */
    private void unbindPaypal() {
        showLoading();
        DefaultRequest request = new DefaultRequest(new BaseRequest.Listener<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                hideLoading();
                LiveToolsPrefs.clearPea();
                LiveToolsPrefs.clearDonationSettings();

                //Clear paypal account
                LocalBroadcastManager.getInstance(getBaseContext())
                        .sendBroadcast(new Intent("com.screenshot.REC.screen.recorder.free.durecorder.action.PAYPAL_CLEARED"));
                LiveToolsEvents.reportPaypalUnbindSuccess();
                finish();
            }

            @Override
            public void onFailure(String code) {
                hideLoading();
                "ServiceError".equals(code);
                ToastUtil.showToastRes(R.string.durec_network_error);
            }
        });
        request.start();
    }

    /**
     * While a request is loading, back only hides the overlay and leaves the request running.
     * Otherwise a trimmed input that differs from originalAccount opens the discard confirmation,
     * and unchanged input leaves normally.
     */
    @Override
    public void onBackPressed() {
        if (submitting) {
            hideLoading();
        } else {
            String account = accountInput.getText().toString().trim();
            if (!TextUtils.equals(account, originalAccount)) {
                showCancelDialog();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Confirm closes the screen without saving; cancel only dismisses the dialog and keeps the
     * edit in place.
     */
    private void showCancelDialog() {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText(null);
        dialog.setCanceledOnTouchOutside(true);
        View view = LayoutInflater.from(this).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ImageView ivIcon = (ImageView) view.findViewById(R.id.emoji_icon);
        ivIcon.setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_emoji_dialog_warn);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView tvMessage = (TextView) view.findViewById(R.id.emoji_message);
        tvMessage.setText(getResources().getString(R.string.paypal_account_save_cancel));
        dialog.setCustomView(view);
        dialog.setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setNegativeButton(R.string.durec_common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Confirm starts the unbind request and then reports the confirmation; cancel leaves
     * everything as it was.
     */
    private void showUnbindDialog() {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText(null);
        dialog.setCanceledOnTouchOutside(true);
        View view = LayoutInflater.from(this).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ImageView ivIcon = (ImageView) view.findViewById(R.id.emoji_icon);
        ivIcon.setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_emoji_dialog_warn);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView tvMessage = (TextView) view.findViewById(R.id.emoji_message);
        tvMessage.setText(R.string.paypal_unbind_warning);
        dialog.setCustomView(view);
        dialog.setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                unbindPaypal();
                LiveEventReporter.reportPaypalUnbindConfirm();
            }
        });
        dialog.setNegativeButton(R.string.durec_common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so it chooses the action by comparing view identity.
        if (v == commitButton) {
            submitAccount();
        } else if (v == checkButton) {
            checkPaypalAccount();
        }
    }

    /**
     * Valid means non-empty after trimming and accepted by FormatUtils.isValidEmail.
     */
    private boolean isValidInput() {
        String account = accountInput.getText().toString().trim();
        return !TextUtils.isEmpty(account) && FormatUtils.isValidEmail(account);
    }

    /**
     * Validates the input, then sends the trimmed account through TagRequest. The callbacks store
     * the result, broadcast it, and finish the screen only if loading is still showing.
     */
    private void submitAccount() {
        LiveToolsEvents.reportPaypalSubmitClick();
        // Trimmed once here and used both in the failure report and as the request argument.
        String account = accountInput.getText().toString().trim();
        if (!isValidInput()) {
            Toast.makeText(this, R.string.durec_fill_right_paypal_account, Toast.LENGTH_SHORT).show();
            // The reason sent is always "empty_input", even for input that is non-empty but fails
            // the email check.
            LiveToolsEvents.reportPaypalSubmitFail("email error <" + account + ">", "empty_input");
            return;
        }

        showLoading();
        TagRequest request = new TagRequest(new BaseRequest.Listener<PaypalAccountResponse>() {
            @Override
            public void onSuccess(PaypalAccountResponse accountResponse) {
                // A response without account info is passed to onFailure as "invalid_response", so
                // both cases share the same failure reporting.
                PaypalAccountResponse.PaypalAccountInfo accountInfo = accountResponse.account;
                if (accountInfo != null) {
                    // The account is saved and broadcast before the submitting check. So even if
                    // the user has already hidden loading with back, the new account is still
                    // stored.
                    LiveToolsPrefs.saveAccountInfo(accountInfo);
                    // The change event fires only when the returned email differs from the one
                    // stored when the screen opened.
                    if (!originalAccount.equals(accountInfo.email)) {
                        LiveEventReporter.reportPaypalChange();
                    }

                    LocalBroadcastManager.getInstance(PaypalAccountEditActivity.this)
                            .sendBroadcast(new Intent("com.screenshot.REC.screen.recorder.free.durecorder.action.PAYPAL_UPDATED"));
                    //Request success
                    if (PaypalAccountEditActivity.this.submitting) {
                        ToastUtil.showToastRes(R.string.paypal_account_save_success);
                        // When the screen was opened from anywhere other than "from_setting", for
                        // example "from_guide", the next step is the donation settings screen.
                        if (!isFromSetting()) {
                            DonationSettingActivity.start(PaypalAccountEditActivity.this);
                        }
                        hideLoading();
                        LiveEventReporter.reportPaypalSubmitSuccess();
                        finish();
                    }
                } else {
                    onFailure("invalid_response");
                }
            }

            @Override
            public void onFailure(String error) {
                // Any error string other than "invalid_response" is reported as a network issue.
                if (TextUtils.equals("invalid_response", error)) {
                    LiveToolsEvents.reportPaypalSubmitFail(error, "invalid_response");
                } else {
                    LiveToolsEvents.reportPaypalSubmitFail(error, "network_issue");
                }
                // The toast and hiding the overlay happen only while loading is still showing. If
                // back already hid it, only the failure report is sent.
                if (PaypalAccountEditActivity.this.submitting) {
                    ToastUtil.showToastRes(R.string.paypal_account_save_failed);
                    hideLoading();
                }
            }
        }, account);

        request.start();
    }

    /**
     * Shared by all three requests. It uses loadingView, so it works only after initViews has run.
     */
    void showLoading() {
        submitting = true;
        loadingView.setVisibility(View.VISIBLE);
    }

    void hideLoading() {
        submitting = false;
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Validates the input, shows loading and hides the keyboard, then asks the server whether the
     * email can receive donations; the answer decides whether the limit help block is shown.
     */
    private void checkPaypalAccount() {
        String account = accountInput.getText().toString();
        if (!isValidInput()) {
            Toast.makeText(this, R.string.durec_fill_right_paypal_account, Toast.LENGTH_SHORT).show();
            return;
        }

        showLoading();

        hideSoftInput(accountInput);

        // Retrofit's enqueue runs the request in the background and, on Android, delivers the
        // callbacks on the main thread, so they can update views directly.
        ApiClient.getService(UserApi.class).checkUserEmail(account).enqueue(new Callback<DonateStatusResponse>() {
            @Override
            public void onResponse(Call<DonateStatusResponse> call, Response<DonateStatusResponse> response) {
                DonateStatusResponse donateStatusResponse = response.body();

                // A non-successful reply, an empty body or a missing status all go to onFailure.
                // That path hides loading, hides the help block, and shows a "could not check"
                // toast.
                if (donateStatusResponse != null && response.isSuccessful()) {
                    DonateStatusResponse.DonateStatus donateStatus = donateStatusResponse.status;
                    if (donateStatus == null) {
                        onFailure(call, new IllegalStateException());
                        return;
                    }

                    // If donated is true, the availability dialog appears and the help block is
                    // hidden. If false, the help block becomes visible along with a long toast
                    // about the limit.
                    if (donateStatus.donated) {
                        showAvailableDialog();
                        emailInfos.setVisibility(View.GONE);
                        LiveToolsEvents.reportPaypalAccountNormal();
                    } else {
                        emailInfos.setVisibility(View.VISIBLE);
                        ToastUtil.showLongToastRes(R.string.durec_donation_be_limited_to_paypal);
                        LiveToolsEvents.reportPaypalAccountLimited();
                    }
                    hideLoading();

                    return;
                }
                onFailure(call, new IllegalStateException());
            }

            @Override
            public void onFailure(Call<DonateStatusResponse> call, Throwable t) {
                hideLoading();
                emailInfos.setVisibility(View.GONE);
                ToastUtil.showLongToastRes(R.string.durec_fail_checked_paypal_account);
                LiveToolsEvents.reportPaypalAccountNoResult();
            }
        });

        // Reported only after a valid input, once the request has been queued.
        LiveToolsEvents.reportPaypalCheckClick();
    }

    /**
     * Shows a cancelable confirmation whose single OK button only dismisses it.
     */
    private void showAvailableDialog() {
        View layout = LayoutInflater.from(this).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        layout.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ImageView ivIcon = (ImageView) layout.findViewById(R.id.emoji_icon);
        ivIcon.setImageResource(R.drawable.durec_emoji_smile);
        layout.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView tvMessage = (TextView) layout.findViewById(R.id.emoji_message);
        tvMessage.setText(R.string.durec_checked_paypal_account_available);
        final Dialog dlg = new CustomDialog.CustomDialogBuilder(this)
                .setTitle((String) null).setCustomView(layout).setCancelable(true)
                .setPositiveButton(R.string.durec_common_ok, (dialog, i) -> dialog.dismiss())
                .create(this);

        dlg.show();
    }

    @Override
    public String getActivityAlias() {
        return "paypal edit";
    }

    /**
     * Shows the keyboard for the given view; it does nothing if no InputMethodManager is
     * available.
     */
    public void showSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * Uses the view's window token, so the keyboard is hidden for the window that holds the field.
     */
    public void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Opens the seller preferences web page in the in-app web view with a title resource and a tag
     * string, then reports the click.
     */
    private void openPaypalSettings() {
        String url = "https://www.paypal.com/us/cgi-bin/webscr?cmd=_profile-display-handler&tab_id=SELLER_PREFERENCES";

        DuWebViewActivity.startWithTitleRes(this, url, R.string.durec_paypal_settings_title, "paypal_setting", true);
        LiveToolsEvents.reportPaypalUrlClick();
    }

    /**
     * Works like openPaypalSettings but opens the disputes page and sends no analytics report.
     */
    private void openResolutionCenter() {
        String url = "https://www.paypal.com/disputes/";
        DuWebViewActivity.startWithTitleRes(this, url, R.string.durec_paypal_resolution_center_title, "Resolution Center", true);
    }

    /**
     * Returns the same affinity as YoutubeLiveRewardGuideActivity.
     */
    @Override
    protected String getQuitAffinity() {
        return "youtube";
    }
}
