/*
 * Closes the keyboard by asking the input method service to hide input for a window token taken
 * from the activity.
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard of an activity that goes away, so it is not left over the next screen.
 */
public class KeyboardHider {

    public static void hideSoftInput(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view still gives the window's token.
        if (view == null && activity.getWindow() != null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when there is neither a view nor an input method service.
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
