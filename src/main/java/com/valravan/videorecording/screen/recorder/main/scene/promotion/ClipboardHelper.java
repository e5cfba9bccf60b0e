/*
 * Reads and clears the system clipboard through the application context, so callers need no
 * Context of their own. getClipboardText returns the text of the primary clip's first item, or
 * null when there is no clip or the clip holds no items.
 */
package com.valravan.videorecording.screen.recorder.main.scene.promotion;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;

public class ClipboardHelper {

    public static CharSequence getClipboardText() {
        ClipboardManager clipboardManager = (ClipboardManager) DuRecorderApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData == null) {
            return null;
        } else {
            ClipData.Item item = null;
            if (clipData.getItemCount() > 0) {
                item = clipData.getItemAt(0);
            }

            if (item == null) {
                return null;
            } else {
                // An item that holds only a URI or an intent has no text, so this can also return
                // null.
                return item.getText();
            }
        }
    }

    public static void clearClipboard() {
        ClipboardManager clipboardManager = (ClipboardManager) DuRecorderApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is replaced with an empty plain-text clip rather than removed, so a later read
        // finds a clip and gets empty text.
        clipboardManager.setPrimaryClip(ClipData.newPlainText(null, ""));
    }
}
