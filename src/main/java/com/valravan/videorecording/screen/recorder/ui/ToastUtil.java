/*
 * Static helpers that show a platform Toast built on the app's own layout. The overloads without a
 * context use the application context, and the resource overloads look up the string first. Every
 * path ends in makeToast, with LENGTH_SHORT or LENGTH_LONG.
 */
package com.valravan.videorecording.screen.recorder.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**显示toast提示的工具类*/
public class ToastUtil {

    public static void showToastRes(int resId) {
        showToastRes(DuRecorderApplication.getAppContext(), resId);
    }

    public static void showToastText(String text) {
        showToastText(DuRecorderApplication.getAppContext(), text);
    }

    public static void showLongToastRes(int resId) {
        showLongToastRes(DuRecorderApplication.getAppContext(), resId);
    }

    public static void showLongToastText(String text) {
        showLongToastText(DuRecorderApplication.getAppContext(), text);
    }

    public static void showToastRes(Context context, int resId) {
        showToastText(context, context.getString(resId));
    }

    public static void showToastText(Context context, String text) {
        makeToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showLongToastRes(Context context, int resId) {
        showLongToastText(context, context.getString(resId));
    }

    public static void showLongToastText(Context context, String text) {
        makeToast(context, text, Toast.LENGTH_LONG);
    }

    public static void makeToast(Context context, String text, int toastDuration) {
        // Inflated with no parent, so the root's layout attributes are not applied, and the Toast
        // takes the view as its custom content.
        View toastView = LayoutInflater.from(context).inflate(R.layout.durec_toast_layout, null);
        TextView msg = (TextView) toastView.findViewById(R.id.durec_toast_msg);
        msg.setText(text);
        // Creating and showing a Toast needs a thread with a Looper, so callers must be on such a
        // thread, normally the main one.
        Toast toast = new Toast(context);
        toast.setView(toastView);
        toast.setDuration(toastDuration);
        toast.show();
    }
}
