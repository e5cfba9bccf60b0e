/*
 * Reports each change of the show-touches switch to the settings listener's onItemToggled under
 * the showtouch row id. That row has no interceptor, so this is its only hook.
 */
package com.valravan.videorecording.screen.recorder.main.settings;

import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

final class ShowTouchToggleListener implements DuSwitchButton.OnCheckedChangeListener {
    final SettingsItems.SettingsActionListener listener;

    ShowTouchToggleListener(SettingsItems.SettingsActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCheckedChanged(DuSwitchButton switchButton, boolean isChecked) {
        listener.onItemToggled(R.id.setting_item_showtouch, isChecked);
    }
}
