/*
 * Builds and shows a settings dialog for shake-to-stop. A switch stores the on/off pref and sends
 * a local broadcast, and a seek bar's radius stores the shake sensitivity. While the switch is on
 * and the dialog is open, a ShakeDetector listener registered under a fixed key vibrates on each
 * shake. Turning the switch off or dismissing the dialog unregisters that listener by the same
 * key. Changes are reported as settings_details events through logEvent.
 */
package com.valravan.videorecording.screen.recorder.main.settings.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.brush.ColorfulSeekBar;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;
import com.valravan.videorecording.screen.recorder.main.recorder.shake.ShakeDetector;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class ShakeSensitivityDialog {

    public void show(Fragment fragment) {
        Context context = fragment.getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogContentView = inflater.inflate(R.layout.durec_shake_sensitivity_dialog, null);
        TextView textView_reduce = (TextView) dialogContentView.findViewById(R.id.shake_sensitivity_reduce);
        textView_reduce.setText("- " + context.getString(R.string.durec_common_sensitivity));
        TextView textView_raise = (TextView) dialogContentView.findViewById(R.id.shake_sensitivity_increase);
        textView_raise.setText("+ " + context.getString(R.string.durec_common_sensitivity));
        final ImageView icon = (ImageView) dialogContentView.findViewById(R.id.shake_sensitivity_icon);
        final TextView prompt = (TextView) dialogContentView.findViewById(R.id.shake_prompt);
        final ColorfulSeekBar seekBar = (ColorfulSeekBar) dialogContentView.findViewById(R.id.shake_seekbar);
        seekBar.setColor(0xffff7e14);

        final Resources res = context.getResources();
        final int minRadius = res.getDimensionPixelSize(R.dimen.durec_shake_sensitivity_seekbar_min_size);
        final int maxRadius = res.getDimensionPixelSize(R.dimen.durec_shake_sensitivity_seekbar_max_size);

        // The stored sensitivity (0..1) is mapped linearly onto the seek bar's radius range
        seekBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                seekBar.setRadiusRange(minRadius, maxRadius);
                float radius = minRadius + (maxRadius - minRadius) * AppPrefs.getShakeSensitivity();
                seekBar.setSize(radius * 2);
            }
        }, 100);

        seekBar.setOnSeekBarChangeListener(new ColorfulSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onRadiusChanged(ColorfulSeekBar seekBar, int radius) {
                // Inverts the mapping above by halving the reported value in integer arithmetic:
                // size 40 with a radius range of 10..30 gives (20 - 10) / 20 = 0.5. The value goes
                // to both the live detector and the stored pref, and every change is logged and
                // reported.
                float volume = (float) (radius / 2 - minRadius) / (maxRadius - minRadius);
                ShakeDetector.setSensitivity(volume);
                AppPrefs.setShakeSensitivity(volume);
                Logger.info("sd", "Shake sensitive:" + volume);
                logEvent("shake_adjust", null);
            }
        });
        final DuSwitchButton btnSwitch = (DuSwitchButton) dialogContentView.findViewById(R.id.shake_switch);
        // Clicks anywhere on the row are forwarded to the switch, so they also pass through its
        // checked-change listener.
        dialogContentView.findViewById(R.id.shake_switch_layout).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        btnSwitch.performClick();
                    }
                });

        // The initial state is applied before the listener below is attached, so nothing is
        // stored, reported or broadcast for it. Detection starts at once when the feature is
        // already on.
        boolean state = AppPrefs.isShakeToStopEnabled();
        btnSwitch.setChecked(state);
        seekBar.setEnabled(state);
        icon.setEnabled(state);
        prompt.setEnabled(state);
        if (state) {
            startShakeDetection();
        }
        btnSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean selected) {
                // The pref, the report and the broadcast change only when the new state differs
                // from the stored one. The enabled states and detection are updated on every
                // callback.
                if (AppPrefs.isShakeToStopEnabled() != selected) {
                    AppPrefs.setShakeToStopEnabled(selected);
                    logEvent(selected ? "shake_open" : "shake_close", null);
                    Context context = DuRecorderApplication.getAppContext();
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.capturerecorder.receditor.screen.recorder.action.SHAKE_STOP_REC"));
                }
                seekBar.setEnabled(selected);
                icon.setEnabled(selected);
                prompt.setEnabled(selected);
                if (selected) {
                    startShakeDetection();
                } else {
                    stopShakeDetection();
                }
            }
        });

        int dlgWidth = res.getDimensionPixelSize(R.dimen.durec_shake_sensitivity_dialog_width);
        CustomDialog.CustomDialogBuilder dialogBuilder = new CustomDialog.CustomDialogBuilder(context)
                .setWidth(dlgWidth)
                .setTitle(R.string.durec_setting_shake_to_stop)
                .setCustomView(dialogContentView)
                .setCloseVisible(true)
                .setCancelable(true);
        final CustomDialog dialog = dialogBuilder.create();
        // Touches outside the dialog do not cancel it. However the dialog ends, the dismiss
        // listener stops shake detection.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopShakeDetection();
            }
        });

        dialog.show();
    }

    /**
     * Key under which this dialog's shake listener is registered and later removed.
     */
    private static final String STEADY_KEY_SETTINGS = "sensor_key_setting";
    private void startShakeDetection() {
        ShakeDetector.register(new ShakeDetector.ShakeListener() {
            @Override
            public void onShake() {
                DensityUtil.vibrateBriefly(DuRecorderApplication.getAppContext());
            }

            @Override
            public boolean isEnabled() {
                // Whether detection runs is controlled by registering and unregistering the
                // listener, not by this flag.
                return true; // Always enabled
            }

            @Override
            public String getKey() {
                return STEADY_KEY_SETTINGS;
            }
        });
    }

    private void stopShakeDetection() {
        ShakeDetector.unregister(STEADY_KEY_SETTINGS);
    }

    /**
     * Package-private entry used by the listeners above. It forwards to reportEvent, which files
     * each action under the settings_details category with the given label, null at every call
     * here.
     */
    static void logEvent(String action, String label) {
        reportEvent(action, label);
    }
    private static void reportEvent(String action, String label) {
        ReportUtils.reportKeyValue("settings_details", action, label);
    }

}
