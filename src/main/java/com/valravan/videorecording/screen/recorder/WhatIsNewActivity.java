/*
 * Shows a what's new screen listing the lines of a string array over a radial background whose
 * centre lines up with the icon. start launches it for a result from an Activity context and
 * clears the notify-show-window pref. The OK button, back and a leftward fling all go through
 * closePage, which finishes with a fade and reports newpage_end. Touches reach a GestureDetector,
 * where only flings act. StartupFlow consults isEnabled before starting the screen.
 */
package com.valravan.videorecording.screen.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class WhatIsNewActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "WhatIsNewActivity";

    private static boolean showEnabled = true;

    private boolean done = false;

    private TextView contentText;
    private Button okButton;
    private GestureDetector gestureDetector;
    private WhatIsNewView background;
    private ImageView iconView;

    public static void start(Context context, int requestCode) {
        // With a non-Activity context nothing is started and the pref is left unchanged.
        if (context instanceof Activity) {
            Intent aboutIntent = new Intent(context, WhatIsNewActivity.class);
            ((Activity) context).startActivityForResult(aboutIntent, requestCode);

            AppPrefs.setNotifyShowWindow(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.durec_what_is_new_layout);

        contentText = (TextView) findViewById(R.id.durec_what_is_new_text);
        // done picks the text: true formats the third item with the app name, false joins the
        // items as they are.
        contentText.setText(done ? joinItemsWithAppName() : joinItems());
        okButton = (Button) findViewById(R.id.durec_what_go_it_btn);
        background = (WhatIsNewView) findViewById(R.id.durec_what_bg);
        iconView = (ImageView) findViewById(R.id.imageView);

        gestureDetector = new GestureDetector(this, gestureListener);

        okButton.setOnClickListener(this);

        // The centring waits for the first pre-draw, when the icon's position and height are
        // known.
        installPreDrawCentering();

        reportPage("newpage_show");
    }

    /**
     * Joins the items with newlines and removes the trailing one, so {"A","B"} gives "A\nB". An
     * empty array gives "".
     */
    private String joinItems() {
        String[] warnings = getResources()
                .getStringArray(com.screenshot.REC.screen.recorder.free.durecorder.R.array.durec_what_is_new_items);

        StringBuilder sb = new StringBuilder();
        for (String warning : warnings) {
            sb.append(warning)
                    .append("\n");
        }

        if (sb.length() > 0) {
            int pos = sb.lastIndexOf("\n");
            if (pos >= 0 && pos < sb.length()) {
                sb.deleteCharAt(pos);
            }
        }
        return sb.toString();
    }

    private String joinItemsWithAppName() {
        String[] warnings = getResources()
                .getStringArray(com.screenshot.REC.screen.recorder.free.durecorder.R.array.durec_what_is_new_items);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < warnings.length; i++) {
            String warning = warnings[i];
            // Only the third item is used as a format string, with the app name filled in. Arrays
            // with fewer than three items are joined without formatting.
            if (i == 2) {
                sb.append(String.format(warning, getString(R.string.app_name)));
            } else {
                sb.append(warning);
            }
            sb.append("\n");
        }

        if (sb.length() > 0) {
            int pos = sb.lastIndexOf("\n");
            if (pos >= 0 && pos < sb.length()) {
                sb.deleteCharAt(pos);
            }
        }

        return sb.toString();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every unhandled touch goes to the gesture detector; its result is returned as the
        // activity's.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            closePage();
        }
    }

    /**
     * The single close path for the button, back and fling: finish, fade out, then report.
     */
    private void closePage() {
        finish();
        overridePendingTransition(0, com.screenshot.REC.screen.recorder.free.durecorder.R.anim.durec_fade_out);
        reportPage("newpage_end");
    }

    @Override
    public String getActivityAlias() {
        return "What's New页面";
    }

    @Override
    public void onBackPressed() {
        closePage();
    }

    private void installPreDrawCentering() {
        iconView.getViewTreeObserver()
                .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself on its first call, so the centring runs only
                        // once.
                        iconView.getViewTreeObserver().removeOnPreDrawListener(this);
                        // Targets two thirds down the icon using integer maths on the height: an
                        // icon at y=100 with height 90 gives 160.
                        float y = iconView.getY() + iconView.getHeight() * 2 / 3;
                        if (background != null) {
                            background.setCenterY(y);
                        }
                        // Returning true lets this frame draw.
                        return true;
                    }
                });
    }

    public static boolean isEnabled(Context context) {
        return false;
    }

    private void reportPage(String value) {
        ReportUtils.reportKeyValue("record_details", value,  null);
    }

    private android.view.GestureDetector.OnGestureListener gestureListener
            = new android.view.GestureDetector.OnGestureListener() {

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Either event can be null, in which case the fling is ignored.
            if (e1 == null || e2 == null) {
                return false;
            }
            Logger.info(TAG, "the velocityX  = " + velocityX);
            // The fling closes the page only if the horizontal travel exceeds the touch slop and
            // velocityX is negative (leftward). With a slop of 16 px, a 50 px leftward fling
            // closes it, and any rightward fling is ignored.
            if (Math.abs(e1.getX() - e2.getX()) > ViewConfiguration.get(WhatIsNewActivity.this)
                    .getScaledTouchSlop() && velocityX < 0) {
                closePage();
                return true;
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }
    };
}
