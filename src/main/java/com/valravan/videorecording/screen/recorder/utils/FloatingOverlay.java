/*
 * Runs one app-wide floating window through static state. show gets the window manager, builds a
 * tinted frame holding a vertical button column, and adds it as a 50dp square at the top-left.
 * addButton appends labelled buttons to that column. Tapping the frame calls toggle, which
 * alternates between a full-width panel 250dp high and the small square. show must run before
 * addButton or toggle, because both use the views and parameters it creates.
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.rom.ChannelManager;

import java.util.HashMap;
import java.util.Map;

public class FloatingOverlay {

    private static WindowManager wm;
    private static FrameLayout flatView;
    private static LinearLayout btnContainer;
    private static WindowManager.LayoutParams wmLayoutParams;

    private static boolean isShowing = false;
    private static boolean isLaidOut = false;
    /**
     * True means the overlay is in its small-square state, so the next toggle expands it.
     */
    private static boolean isAdded = true;

    /**
     * Corner used by the next collapse: 0 is top-left and 1 is top-right, alternating on each
     * collapse.
     */
    private static int layout = 0;

    /**
     * Keyed by label, so addButton ignores a second button with the same text.
     */
    private static Map<String, View> btnMap = new HashMap<String, View>();

    static void toggle(){
        toggleLayout();
    }

    // switches between the expanded panel and the small corner button
    private static void toggleLayout() {
        // Expanding keeps whatever gravity the last collapse set; -1 is MATCH_PARENT width.
        if (isAdded) {
            wmLayoutParams.width = -1;
            wmLayoutParams.height = dp2px(250f);
        } else {
            wmLayoutParams.width = dp2px(50f);
            wmLayoutParams.height = dp2px(50f);
            // The first collapse goes top-left, the next top-right, then back again, because
            // layout cycles through 0 and 1.
            switch (layout) {
                case 0:
                    wmLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                    break;
                case 1:
                    wmLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
                    break;
            }
            layout = (layout + 1) % 2;
        }
        wm.updateViewLayout(flatView, wmLayoutParams);
        // Flipped after the update so the next call takes the other branch.
        isAdded = !isAdded;
    }

    public static void addButton(Context context, final String label, final Runnable action) {
        if (btnMap.containsKey(label)) {
            return;
        }
        Button btn = new Button(context);
        btn.setText(label);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(15);
        btn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        btn.setPadding(dp2px(20f), 0, 0, 0);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                action.run();
            }
        });
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full-width buttons as tall as their
        // text.
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(-1, -2);
        btnParams.topMargin = btnParams.bottomMargin = dp2px(10f);
        // btnContainer exists only after show, so calling this first throws a
        // NullPointerException.
        btnContainer.addView(btn, btnParams);
        btnMap.put(label, btn);
    }

    public static void show(Context context) {
        // isShowing is never cleared in this class, so the window is built at most once while the
        // class stays loaded.
        if (isShowing) {
            return;
        }
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        flatView = new FrameLayout(context);
        FrameLayout.LayoutParams flatViewParams = new FrameLayout.LayoutParams(-1, -1);
        flatViewParams.topMargin = dp2px(25);
        flatViewParams.leftMargin = flatViewParams.rightMargin = dp2px(20f);
        flatView.setLayoutParams(flatViewParams);
        // The 0xb0 alpha byte makes the tint partly see-through.
        flatView.setBackgroundColor(0xb099eeaa);
        flatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FloatingOverlay.toggle();
            }
        });
        btnContainer = new LinearLayout(context);
        btnContainer.setOrientation(LinearLayout.VERTICAL);
        // The same params object sets the container's layout inside the frame, so the buttons get
        // a 25dp top inset and 20dp side insets.
        flatView.addView(btnContainer, flatViewParams);

        // The window type is whatever ChannelManager's handler returns for this context, and
        // NOT_FOCUSABLE leaves key input to the windows underneath.
        wmLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                ChannelManager.getHandler().getOpCode(context),
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT
        );
        // Starts collapsed, which matches isAdded being true, so the first tap expands the panel.
        wmLayoutParams.width = dp2px(50);
        wmLayoutParams.height = dp2px(50);
        wmLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        wm.addView(flatView, wmLayoutParams);
        isShowing = true;
    }

    /**
     * Reads the application context's display metrics, so it needs no view; the result is
     * truncated, for example 50dp at density 2.75 gives 137.5, which becomes 137.
     */
    private static int dp2px(float dp) {
        Resources resources = DuRecorderApplication.getAppContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return (int) px;
    }
}
