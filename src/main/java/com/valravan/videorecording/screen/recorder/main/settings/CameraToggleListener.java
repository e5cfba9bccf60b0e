/*
 * Reports each change of the camera switch to the settings listener's onItemToggled under the
 * camera row id. Only the listener knows what the switch controls.
 */
package com.valravan.videorecording.screen.recorder.main.settings;

import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

final class CameraToggleListener implements DuSwitchButton.OnCheckedChangeListener {
    final SettingsItems.SettingsActionListener listener;

    CameraToggleListener(SettingsItems.SettingsActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCheckedChanged(DuSwitchButton button, boolean isChecked) {
        listener.onItemToggled(R.id.setting_item_camera, isChecked);
    }
}
