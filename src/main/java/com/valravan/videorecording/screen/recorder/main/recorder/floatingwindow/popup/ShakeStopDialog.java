/*
 * A WarningDialog with the too-early-shake message resource and a fixed title string set after the
 * base constructor.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.popup;

import android.content.Context;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * Shown when a shake came so early in a recording that shake-to-stop was turned off.
 */
public class ShakeStopDialog extends WarningDialog {

    public ShakeStopDialog(Context context) {
        super(context, R.string.durec_shake_stop_too_early);
        setTitle("摇一摇停止提示");
    }
}
