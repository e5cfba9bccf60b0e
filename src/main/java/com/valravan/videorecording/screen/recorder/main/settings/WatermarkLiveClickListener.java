/*
 * Forwards a click on the personalized live watermark row to onItemClick with
 * setting_item_watermark_live, leaving what opens to the settings listener.
 */
package com.valravan.videorecording.screen.recorder.main.settings;

import android.view.View;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

final class WatermarkLiveClickListener implements View.OnClickListener {
    final SettingsItems.SettingsActionListener listener;

    WatermarkLiveClickListener(SettingsItems.SettingsActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.onItemClick(R.id.setting_item_watermark_live);
    }
}
