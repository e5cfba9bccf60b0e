/*
 * Shows one notification as a transparent dialog-style activity holding an image and optional
 * close and OK buttons. onCreate reads the notify id from the intent, marks it shown, and looks up
 * its AppInfo, finishing at once if either is missing. initViews wires the buttons, hides the
 * share row, and then loads the cached image sized to the screen; if no image can be shown the
 * activity finishes. Clicking OK runs the item's action handler and closes the activity.
 */
package com.daldato.notify.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.daldato.library.dxbase.DxConfig;
import com.daldato.library.dxbase.VideoEditSession;
import com.daldato.library.notify.AppContext;
import com.daldato.library.notify.items.NotifyTracker;
import com.daldato.library.notify.model.AppInfo;
import com.daldato.library.notify.stats.Stats;
import com.daldato.notify.ui.R;
import com.daldato.notify.ui.util.BitmapUtils;

public class NotifySimplePushActivity extends Activity implements View.OnClickListener {
    /**
     * Set in onCreate before initViews runs; every later method dereferences it without a null
     * check.
     */
    private AppInfo notifyItem = null;
    private Button closeButton = null;
    private RelativeLayout pushImage = null;
    private Button okButton = null;
    private ShareButtonLayout shareLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature is requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notify_push_simple);
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

        Intent intent = getIntent();
        String notifyId = intent.getStringExtra("extra_notify_id");
        if (notifyId == null) {
            finish();
            return;
        }

        // Marks the notification shown before checking that its item exists, so an id without an
        // item is still marked.
        NotifyTracker.markShown(notifyId);
        notifyItem = AppContext.getNotifyItem(notifyId);
        if (notifyItem == null) {
            finish();
            return;
        }
        // Only the "notfdialog" display type gets this extra report.
        if ("notfdialog".equals(notifyItem.display.type)) {
            Stats.report(notifyId);
        }

        initViews();
    }

    private void initViews() {
        shareLayout = (ShareButtonLayout) findViewById(R.id.notify_share_btn_layout);
        // The share row starts hidden; tapping the image calls its hide method.
        shareLayout.setVisibility(View.GONE);
        closeButton = (Button) findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);

        pushImage = (RelativeLayout) findViewById(R.id.push_image);
        pushImage.setOnClickListener(this);

        okButton = (Button) findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);
        // The OK button stays hidden unless the item defines a button and that button has non-null
        // text.
        okButton.setVisibility(View.GONE);
        if (notifyItem.display.button != null) {
            showOkButton();
        }

        loadPushImage();
    }

    /**
     * Finishes the activity unless a URL, a cached file path and a decoded bitmap are all
     * available.
     */
    private void loadPushImage() {
        String url = notifyItem.image.getUrl();

        if (!TextUtils.isEmpty(url)) {
            String imagePath = AppContext.getCachedPath(url, notifyItem.id);
            if (!TextUtils.isEmpty(imagePath)) {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                double screenWidth = wm.getDefaultDisplay().getWidth();
                // Decodes at 80 % of the screen width but shows the image at 90 %, e.g. a 1080 px
                // screen decodes to at most 864 px and lays out 972 px wide.
                int maxWidth = (int) (0.8 * screenWidth);

                Bitmap bitmap = BitmapUtils.decodeSampledBitmap(imagePath, maxWidth);
                if (bitmap != null) {
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                    ViewGroup.LayoutParams lp = pushImage.getLayoutParams();
                    lp.width = (int) (screenWidth * 0.9);
                    // Keeps the bitmap's aspect ratio with integer math, e.g. a 500 × 250 bitmap
                    // at width 972 gives a height of 486.
                    lp.height = lp.width * bitmap.getHeight() / bitmap.getWidth();
                    pushImage.setLayoutParams(lp);
                    pushImage.setBackgroundDrawable(drawable);
                    // Reported only once the image is really shown.
                    Stats.report(notifyItem.id, "dialog");

                    return;
                }
            }
        }
        if (DxConfig.DEBUG) {
            VideoEditSession.log("decode drawable failure,notifyId=" + notifyItem.id);
        }
        finish();
    }

    private void showOkButton() {
        String okText = notifyItem.display.button.text;
        int okTextColor = notifyItem.display.button.textColor;

        if (DxConfig.DEBUG) {
            VideoEditSession.log("ok button text is " + okText + ", ok text color is " + okTextColor);
        }

        if (okButton != null && okText != null) {
            okButton.setText(okText);

            // The color is used as given, so the item must supply a full ARGB value.
            okButton.setTextColor(okTextColor);
            okButton.setVisibility(View.VISIBLE);
            okButton.setSelected(true);
        }
        if (DxConfig.DEBUG) {
            VideoEditSession.log("ok button width: " + 0 + ", ok button is null "
                    + (okButton == null));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_close) {
            finish();
        } else if (v.getId() == R.id.btn_ok) {
            // The handler's return value is ignored here, and the activity finishes even when no
            // handler exists.
            AppContext.ActionHandler handler = AppContext.getActionHandler(notifyItem.action);
            if (handler != null) {
                handler.handle(notifyItem.id, null);
            }
            finish();
        } else if (v == pushImage) {
            shareLayout.hide();
        }
    }
}
