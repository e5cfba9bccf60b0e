/*
 * Forwards to ShortcutUtils.addShortcut with null extras, so the launched activity gets no extras;
 * the result is the same pin-request answer.
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.content.Context;

/**
 * {@link ShortcutUtils} under the name that the editor's shortcut calls, for a shortcut without
 * extras.
 */
public class ShortcutHelper extends ShortcutUtils {

    public static boolean createShortcut(Context context, String title, int iconRes,
            String activityClassName, String receiverClassName) {
        return addShortcut(context, title, iconRes, activityClassName, receiverClassName, null);
    }
}
