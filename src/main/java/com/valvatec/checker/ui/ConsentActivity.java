/*
 * Shows the consent screen and returns the outcome through a static callback. show stores the
 * callback, layout and terms url in static fields. It answers true at once when consent is not
 * required (unless forced) or is already stored; otherwise it starts the activity, which reads
 * those fields in onCreate. Agreeing stores the flag, finishes and answers true, and back answers
 * false. notifyCallback and onDestroy both clear the callback, so each show yields at most one
 * result.
 */
package com.valvatec.checker.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvatec.checker.ConsentHelper;
import com.valvatec.checker.ConsentPrefs;
import com.valvatec.checker.GdprResources;
import com.valvatec.checker.report.ConsentReporter;
import com.valvatec.checker.report.ConsentRequirement;

public class ConsentActivity extends Activity {

    /**
     * Static so the instance started by intent can read what show stored. A second show before the
     * first finishes overwrites all three fields.
     */
    private static ConsentHelper.ConsentCallback callback;
    private static String termsUrl;
    private static int layoutRes = GdprResources.LayoutResources.gdpr_activity_consent;

    public static void show(Context context, boolean forced, int layoutRes, String termsUrl, ConsentHelper.ConsentCallback callback) {
        ConsentActivity.callback = callback;
        ConsentActivity.layoutRes = layoutRes;
        ConsentActivity.termsUrl = termsUrl;
        // Skip the consent screen when it is not required or already agreed to
        if (!forced && !ConsentRequirement.isRequired(context)) {
            notifyCallback(true);
        } else if (ConsentPrefs.isUserAgreed(context)) {
            notifyCallback(true);
        } else {
            Intent intent = new Intent(context, ConsentActivity.class);
            // No new-task flag is added, so the context passed to show must be an activity;
            // starting an activity from another context throws.
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
        // Only the default layout gets the icon and name filled in. A custom layout from
        // ConsentBuilder.setLayoutRes is shown as is and need not contain these views.
        if (layoutRes == GdprResources.LayoutResources.gdpr_activity_consent) {
            //需要填充
            ApplicationInfo info = ConsentActivity.this.getApplicationInfo();
            String label = getString(info.labelRes);
            Drawable drawable = getResources().getDrawable(info.icon);
            ((ImageView) findViewById(GdprResources.IdResources.iv_app_icon)).setImageDrawable(drawable);
            ((TextView) findViewById(GdprResources.IdResources.tv_app_name)).setText(label);
        }
        ConsentReporter.reportShow(this, "main");
    }

    public void onClickAgree(View view) {
        // The flag is stored before the callback runs, so code inside the callback already sees
        // isConsented as true.
        ConsentPrefs.setUserAgreed(this, true);
        finish();
        notifyCallback(true);
        ConsentReporter.reportClick(this, "main", "main_btn");
    }

    public void onClickTermsService(View view) {
        Intent i = new Intent(this, PrivacyDetailActivity.class);
        i.putExtra("pri_url", termsUrl);
        startActivity(i);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super finishes the activity, then the caller gets false. Nothing is stored, so the
        // screen appears again on the next show.
        notifyCallback(false);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a callback that was never answered when the activity is destroyed another way, so
        // it gets no result and is not kept alive by the static field.
        if (callback != null) {
            callback = null;
        }
    }

    private static void notifyCallback(boolean isAgreed) {
        if (callback != null) {
            callback.onResult(isAgreed);
            // Cleared after the call, so a second agree or back does not notify again.
            callback = null;
        }
    }
}
