/*
 * Receives the shortcut broadcast and only logs it under tag 'scr'; no other action follows.
 */
package com.valravan.videorecording.screen.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valravan.videorecording.screen.recorder.utils.Logger;

public class ShortcutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("scr", "ShortcutReceiver onReceive");
    }
}
