/*
 * Reports each change of the GIF recording switch to the settings listener's onItemToggled under
 * the gifrec row id. The listener, not this class, stores or acts on it.
 */
package com.valravan.videorecording.screen.recorder.main.settings;

import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

final class GifToggleListener implements DuSwitchButton.OnCheckedChangeListener {
    final SettingsItems.SettingsActionListener listener;

    GifToggleListener(SettingsItems.SettingsActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCheckedChanged(DuSwitchButton switchButton, boolean isChecked) {
        listener.onItemToggled(R.id.setting_item_gifrec, isChecked);
    }
}
