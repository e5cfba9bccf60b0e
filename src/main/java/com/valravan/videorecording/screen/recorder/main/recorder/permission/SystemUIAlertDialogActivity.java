/*
 * Shows a one-button warning that the system UI crashed when recording started, and finishes once
 * the dialog goes away. It extends plain Activity rather than BaseActivity. Its only work is
 * building and showing this dialog in onCreate.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class SystemUIAlertDialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showCrashDialog(this);
    }

    private void showCrashDialog(Context context) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText(null);
        View view = LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        ((ImageView) view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_emoji_dialog_warn);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.emoji_message)).setText(getString(R.string.durec_systemui_crashed_when_start_recording, getString(R.string.app_name)));
        dialog.setCustomView(view);
        dialog.setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Only the confirm tap reports system_ui_crash_ok. Back or an outside tap closes
                // the dialog without a report.
                ReportUtils.reportKeyValue("record_details", "system_ui_crash_ok", null);
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        // Finishing on dismiss covers the button, back and an outside tap alike, so the empty
        // activity never stays behind.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }

}
