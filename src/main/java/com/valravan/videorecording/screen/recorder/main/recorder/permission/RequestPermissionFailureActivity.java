/*
 * Shows a one-button guide dialog after a permission could not be granted. The text comes from the
 * "type" extra: 1 for notifications, 2 for the floating window. onCreate loads the text first and
 * finishes without showing anything when the intent is missing or the type is anything else. The
 * dialog is the only content. However it closes, by the button, back or an outside tap, the
 * dismiss listener finishes the activity.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class RequestPermissionFailureActivity extends BaseActivity {

    /**
     * Filled by loadMessage before showDialog reads it. The empty default is never displayed,
     * because an unknown type finishes first.
     */
    private String message = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean response = loadMessage();
        if (response) {
            showDialog(this);
        } else {
            finish();
        }
    }

    private boolean loadMessage() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra reads as -1 and returns false, as does any other value. For example,
            // type 3 also finishes the activity.
            int type = intent.getIntExtra("type", -1);
            if (type == 2) {
                message = getString(R.string.durec_allow_float_window_permission_guide, getString(R.string.app_name));
            } else if (type == 1) {
                message = getString(R.string.durec_allow_notification_permission_guide, getString(R.string.app_name));
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public String getActivityAlias() {
        return "requestPermissionFailureActivity";
    }

    public static void start(Context context, int permissionType) {
        Intent intent = new Intent(context, RequestPermissionFailureActivity.class);
        intent.putExtra("type", permissionType);
        // Added only for non-activity contexts, which need a new task to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private void showDialog(Context context) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText(null);
        View view = LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        ((ImageView) view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_emoji_smile);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.emoji_message)).setText(message);
        dialog.setCustomView(view);
        dialog.setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        // A dismiss listener, not a cancel listener, so the confirm tap, back and an outside tap
        // all end the activity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }
}
