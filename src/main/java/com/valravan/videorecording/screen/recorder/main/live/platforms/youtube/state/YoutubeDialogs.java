/*
 * Shows the YouTube live dialogs used when an account is unverified, when connecting fails, and
 * when offering a problem fix. Each public method is static, takes the calling Activity, builds a
 * CustomDialog and shows it at once. The verification dialog opens YoutubeLiveEnabledActivity on
 * any dismissal except one caused by the back key, and it tracks that key with a flag shared
 * between its key and dismiss listeners. The connect-failed dialog goes through the shared
 * showErrorDialog helper, whose confirm button checks the network before running the repair
 * action. The fix dialog turns on the enrollment setting in LiveSettings.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.YoutubeConnectFailedRepairActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.YoutubeLiveEnabledActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.analytics.YoutubeReport;
import com.valravan.videorecording.screen.recorder.main.live.tools.analytics.LiveToolsEvents;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class YoutubeDialogs {
    /**
     * Reports the no-verification event each time the dialog is shown, whatever the user then
     * chooses.
     */
    public static void showVerificationDialog(Activity a) {
        final CustomDialog dialog = new CustomDialog(a);
        dialog.setTitleText(null);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog's own title is set to null and the layout's emoji title is hidden, so the
        // message and icon are the only content.
        View view = LayoutInflater.from(a).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        View title = view.findViewById(R.id.emoji_title);
        title.setVisibility(View.GONE);

        TextView emojiMessage = (TextView) view.findViewById(R.id.emoji_message);
        ImageView emojiIcon = (ImageView) view.findViewById(R.id.emoji_icon);
        emojiMessage.setText(a.getString(R.string.durec_need_verified_youtube_account_prompt,
                a.getString(R.string.app_name)));
        emojiIcon.setImageResource(R.drawable.durec_emoji_smile);
        dialog.setCustomView(view);
        // Confirm only dismisses; the follow-up runs in the dismiss listener, so a touch outside
        // the dialog also leads there.
        dialog.setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // A one-element array gives the key and dismiss listeners one mutable flag, since
        // anonymous classes can only capture effectively final locals.
        final boolean[] pressBackKey = {false};
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Confirm and an outside touch both open the enable screen; a dismissal after the
                // back key does not.
                if (!pressBackKey[0]) {
                    launchLiveEnabledActivity(a);
                }
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    pressBackKey[0] = true;
                }
                // Returning false leaves the back key to the dialog's default handling, which
                // dismisses it and runs onDismiss after the flag is already set.
                return false;
            }
        });
        dialog.show();
        LiveEventReporter.reportNoVerification();
    }

    private static void launchLiveEnabledActivity(final Activity a) {
        Intent intent = new Intent(a, YoutubeLiveEnabledActivity.class);
        // Request code 1 returns the result to the calling Activity's onActivityResult.
        a.startActivityForResult(intent, 1);
        LiveEventReporter.reportNoVerificationConfirm();
    }

    /**
     * Empty secondary and attention texts are hidden, and only the lowest visible text view gets
     * the extra bottom margin. The confirm button runs confirmAction only when the network is
     * available.
     */
    private static void showErrorDialog(Activity a, String title, String message, String message2, String messageAttention,
                                        final View.OnClickListener confirmAction) {
        View view = LayoutInflater.from(a).inflate(R.layout.durec_youtube_connect_failed_dialog, null);
        TextView message1Visual = (TextView) view.findViewById(R.id.message);
        TextView message2Visual = (TextView) view.findViewById(R.id.sub_message);
        TextView titleVisual = (TextView) view.findViewById(R.id.title);
        TextView messageTipVisual = (TextView) view.findViewById(R.id.attention);
        titleVisual.setText(title);
        message1Visual.setText(message);
        // Follows the last visible text view. For example, with message2 empty and an attention
        // text set, the margin goes to the attention view.
        TextView lastTextView = message1Visual;

        if (TextUtils.isEmpty(message2)) {
            message2Visual.setVisibility(View.GONE);
        } else {
            message2Visual.setText(message2);
            message2Visual.setVisibility(View.VISIBLE);
            lastTextView = message2Visual;
        }

        if (TextUtils.isEmpty(messageAttention)) {
            messageTipVisual.setVisibility(View.GONE);
        } else {
            messageTipVisual.setText(messageAttention);
            messageTipVisual.setVisibility(View.VISIBLE);
            lastTextView = messageTipVisual;
        }

        // The cast needs these text views to sit in a LinearLayout; any other parent type throws
        // ClassCastException.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lastTextView.getLayoutParams();
        lp.bottomMargin = a.getResources().getDimensionPixelOffset(R.dimen.durec_live_ytb_repair_dialog_margin_bottom);
        lastTextView.setLayoutParams(lp);
        final CustomDialog dialog = new CustomDialog.CustomDialogBuilder(a)
                .setTitle(null)
                .setCustomView(view)
                .setCloseVisible(true)
                .setCancelable(true)
                .setWidth(a.getResources().getDimensionPixelOffset(R.dimen.durec_youtube_connect_failed_dialog_width))
                .create();

        // While offline, a toast is shown and the dialog stays open so the user can try again; the
        // action runs only after a successful check and dismissal.
        View.OnClickListener preCallback = v -> {
            if (!NetworkUtils.isNetworkAvailable(a, false)) {
                ToastUtil.showToastRes(R.string.durec_network_error);
            } else {
                dialog.dismiss();
                // A null action just closes the dialog.
                if (confirmAction != null) {
                    confirmAction.onClick(v);
                }
            }

        };
        // The handler goes on the layout's own confirm button, not a CustomDialog positive button,
        // so it can keep the dialog open while offline.
        View okVisual = view.findViewById(R.id.confirm_btn);
        okVisual.setOnClickListener(preCallback);
        dialog.show();
    }

    /**
     * The sub-message is formatted with the live dashboard address and the app name; the attention
     * line states the 24-hour limit.
     */
    public static void showConnectFailedDialog(Activity a) {
        showErrorDialog(a,
                a.getString(R.string.durec_failed_to_connect_youtube_prompt_title),
                a.getString(R.string.durec_failed_to_connect_youtube_prompt_message, a.getString(R.string.app_name)),
                a.getString(R.string.durec_failed_to_connect_youtube_prompt_sub_message,
                        "https://www.youtube.com/live_dashboard",
                        a.getString(R.string.app_name)),
                a.getString(R.string.durec_start_live_guide_message_24_hour_limit),
                v -> {
                    LiveToolsEvents.reportRepairClick();
                    YoutubeConnectFailedRepairActivity.launch(a);
                });
    }

    public static void showFixProblemDialog(Activity a) {
        String title = a.getString(R.string.durec_fix_problem);
        String message = a.getString(R.string.durec_fix_problem_tips);

        TextView singleTextView = (TextView) LayoutInflater.from(a).inflate(R.layout.durec_single_textview, null);
        singleTextView.setText(message);
        final CustomDialog tipsDialog = new CustomDialog.CustomDialogBuilder(a)
                .setTitle(title)
                .setCustomView(singleTextView)
                .setCloseVisible(true)
                .setCancelable(true)
                .create();
        // Only this button changes the setting; closing or cancelling the dialog leaves enrollment
        // unchanged.
        tipsDialog.setPositiveButton(R.string.durec_fix_problem, (dialog, which) -> {
            LiveSettings.getInstance().setEnrollmentEnabled(true);
            ToastUtil.showToastRes(R.string.durec_fix_problem_success);
            YoutubeReport.reportFixTimeClick();
            tipsDialog.dismiss();
        });
        tipsDialog.show();
    }

}
