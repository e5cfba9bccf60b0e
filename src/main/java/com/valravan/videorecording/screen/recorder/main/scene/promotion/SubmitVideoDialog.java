/*
 * Collects a YouTube link from the user and uploads it to a promotion. submit opens an input
 * dialog, filled in from the clipboard when the clipboard holds a YouTube-looking link. The
 * positive button checks the length and then runs network, link and keyword checks in
 * validateAndUpload, which queues the upload to "portal/upload.do" through Volley and closes the
 * input dialog. The server's answer then shows a success dialog or a network-error toast, and each
 * stage is reported through PromotionReport. Both dialogs are kept in fields, so one instance
 * reuses them across calls.
 */
package com.valravan.videorecording.screen.recorder.main.scene.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valravan.videorecording.screen.recorder.config.DebugConfig;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.valravan.videorecording.screenrecorder.base.volley.UrlBuilder;
import com.valravan.videorecording.screenrecorder.base.volley.VolleyHolder;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.HashMap;
import java.util.Map;

public class SubmitVideoDialog {

    /**
     * Built on first use. It is set back to null when closed with the close view or after a
     * submission passes the checks, so the next call builds a new one; closing it in any other way
     * keeps it for reuse.
     */
    private CustomDialog dialog;
    /**
     * Built once and then reused; its OK button only dismisses it.
     */
    private CustomDialog successDialog;

    public void submit(Context context, final String promotionName, final int promotionId, final String requiredKeyword, final String language) {
        showInputDialog(context, promotionName, promotionId, requiredKeyword, language);
    }

    /**
     * The listeners capture the arguments of the call that built the dialog, so a reused dialog
     * keeps using those values.
     */
    private void showInputDialog(final Context context, final String promotionName, final int promotionId, final String requiredKeyword, final String language) {
        if (dialog == null) {
            View parent = LayoutInflater.from(context).inflate(R.layout.durec_promotion_submit_dialog, null);
            EditText editText = (EditText) parent.findViewById(R.id.durec_promotion_submit_dialog_edittext);
            CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(context);
            builder.setCustomView(parent).setCancelable(true).setPositiveButton(R.string.durec_common_submit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String oriText = editText.getText().toString();

                    // Text of 300 or more characters gets a toast and goes no further; for
                    // example, 300 characters are rejected and 299 pass. No report is sent in this
                    // case.
                    if (oriText.length() >= 300) {
                        ToastUtil.showLongToastRes(context, R.string.durec_report_youtube_url_char_max_length);
                        return;
                    }
                    // Reported before validation, so submit_video counts every attempt, including
                    // those that later fail.
                    PromotionReport.reportSubmitVideo(promotionName, language);
                    validateAndUpload(context, oriText, promotionName, promotionId, requiredKeyword, language);
                }
            });

            dialog = builder.create();
            View dismissView = parent.findViewById(R.id.dialog_close);
            dismissView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Keeps button 1 disabled while the field is empty.
                    if (TextUtils.isEmpty(s)) {
                        dialog.setButtonEnabled(1, false);
                    } else {
                        dialog.setButtonEnabled(1, true);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        // Clears text left over from an earlier use of a reused dialog.
        EditText edittext = (EditText) dialog.findViewById(R.id.durec_promotion_submit_dialog_edittext);
        if (edittext != null) {
            edittext.setText("");
        }

        CharSequence text = ClipboardHelper.getClipboardText();
        // The field is filled in only when the clipboard text passes isYoutubeUrl. The clipboard
        // is then cleared so the same link is not offered again, and button 1 is enabled because
        // the field is no longer empty.
        if (text != null && isYoutubeUrl(text.toString())) {
            if (edittext != null) {
                edittext.setText(text);
                edittext.setSelection(text.length());
                ClipboardHelper.clearClipboard();
            }
            dialog.setButtonEnabled(1, true);

        } else {
            // The field is empty at this point, so button 1 starts disabled until the user types.
            dialog.setButtonEnabled(1, false);
        }
        dialog.show();

    }

    /**
     * Runs the checks in order: network, then link form, then keyword. The first two send a
     * failure report, but a keyword mismatch only shows a toast.
     */
    private void validateAndUpload(Context context, String userInputText, String promotionName, int promotionId, String requiredKeyword, String language) {
        if (!NetworkUtils.isNetworkConnected(context)) {
            ToastUtil.showLongToastRes(R.string.durec_enter_link_no_network);
            PromotionReport.reportSubmitVideoFail(promotionName, language);
            return;
        }

        if (!isYoutubeUrl(userInputText)) {
            ToastUtil.showLongToastRes(R.string.durec_enter_link_not_correct);
            PromotionReport.reportSubmitVideoFail(promotionName, language);
            return;
        }

        if (!TextUtils.isEmpty(requiredKeyword)) {
            // The match ignores case; for example, keyword "MyGame" matches a link that contains
            // "mygame". A null or empty keyword skips this check.
            String newProcessingText = userInputText.toLowerCase();
            String inclusion = requiredKeyword.toLowerCase();

            if (DebugConfig.DEBUG) {
                Logger.info("psm", "lowCaseText:" + newProcessingText);
                Logger.info("psm", "lowCaseInclusion:" + inclusion);
            }

            if (!newProcessingText.contains(inclusion)) {
                ToastUtil.showLongToastText(context.getString(R.string.durec_report_youtube_url_char_limit, requiredKeyword));
                return;
            }
        }

        // Success is shown and reported once the server has answered; a failed request shows a
        // network error and is reported as a failure.
        uploadVideo(context, promotionId, promotionName, userInputText, language);
        // The input dialog closes as soon as the upload is queued, without waiting for the
        // server's answer.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private boolean isYoutubeUrl(String content) {
        boolean isYoutube = false;
        if (DebugConfig.DEBUG) {
            Logger.info("SubmitVideo", "You input text is:" + content);
        }

        content = content.toLowerCase();
        isYoutube = content.contains("youtu.be") || content.contains("youtube.com");

        if (DebugConfig.DEBUG) {
            Logger.info("SubmitVideo", "Match?" + isYoutube);
        }
        return isYoutube;
    }

    private void showSuccessDialog(Context context) {
        if (successDialog == null) {
            View parent = LayoutInflater.from(context).inflate(R.layout.durec_promotion_submit_success, null);
            CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(context);
            builder.setCustomView(parent).setCancelable(true).setPositiveButton(R.string.durec_common_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (successDialog != null) {
                        successDialog.dismiss();
                    }
                }
            });

            successDialog = builder.create();
        }
        successDialog.show();
    }

    private void uploadVideo(final Context context, int promotionId, final String promotionName, String youtubeUrl, final String language) {
        // Sends the promotion id, name, link, a token and a timestamp as URL parameters.
        String url = UrlBuilder.buildUrl(null, "portal/upload.do", buildUploadParams(promotionId, promotionName, youtubeUrl));
        Request request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.info("reportSubmitVideo response:", response);
                // A page closed while the request ran has no window left for the dialog.
                if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
                    showSuccessDialog(context);
                }
                PromotionReport.reportSubmitVideoSuccess(promotionName, language);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any error shows the generic network toast, and the submission is reported as
                // failed.
                ToastUtil.showLongToastRes(R.string.durec_network_error);
                PromotionReport.reportSubmitVideoFail(promotionName, language);
            }
        });

        VolleyHolder.addRequest(request);
    }

    private Map<String, String> buildUploadParams(int promotionId, String promotionName, String youtubeUrl) {
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(promotionId));
        params.put("name", promotionName);
        params.put("url", youtubeUrl);
        params.put("token", "YOUR_UPLOAD_TOKEN");
        // The current time in milliseconds makes every request URL different.
        params.put("_", String.valueOf(System.currentTimeMillis()));
        return params;
    }
}
