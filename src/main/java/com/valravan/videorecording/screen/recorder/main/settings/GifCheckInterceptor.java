/*
 * Answers the GIF switch's click interceptor by passing the requested state and the gifrec row id
 * to onItemToggleRequested. It returns the listener's boolean to the switch unchanged.
 */
package com.valravan.videorecording.screen.recorder.main.settings;

import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

final class GifCheckInterceptor implements DuSwitchButton.ClickInterceptor {
    final SettingsItems.SettingsActionListener listener;

    GifCheckInterceptor(SettingsItems.SettingsActionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean intercept(boolean postIsChecked) {
        return listener.onItemToggleRequested(R.id.setting_item_gifrec, postIsChecked);
    }
}
