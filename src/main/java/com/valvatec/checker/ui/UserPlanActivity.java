/*
 * Lets the user turn the user plan on or off. onCreate loads the stored flag from ConsentPrefs and
 * draws it. Each toggle click flips the in-memory value and redraws the icon and text. onPause
 * writes the current value back, so the choice is saved whenever the screen leaves the foreground,
 * not on each click.
 */
package com.valvatec.checker.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvatec.checker.ConsentPrefs;
import com.valvatec.checker.GdprResources;

public class UserPlanActivity extends Activity {

    private ImageView toggleView;
    private TextView contentView;

    /**
     * The initial true is replaced in onCreate by the stored value.
     */
    private boolean planEnabled = true;
    /**
     * Static so start can hand a layout to onCreate, and it stays in effect for later starts. The
     * layout must contain iv_toggle and tv_content, since updateView uses both views.
     */
    private static int layoutRes = GdprResources.LayoutResources.gdpr_activity_user_plan;

    public static void start(Context context, int pLayoutRes) {
        layoutRes = pLayoutRes;
        Intent intent = new Intent(context, UserPlanActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
        toggleView = (ImageView) findViewById(GdprResources.IdResources.iv_toggle);
        contentView = (TextView) findViewById(GdprResources.IdResources.tv_content);

        boolean enabled = ConsentPrefs.isPlanEnabled(this);
        updateView(enabled);
    }

    public void onClickBack(View view) {
        finish();
    }

    public void onClickToggle(View view) {
        // Example: stored false is shown, a tap shows true, and true is saved at the next onPause.
        boolean revers = !planEnabled;
        updateView(revers);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConsentPrefs.setPlanEnabled(this, planEnabled);
    }

    private void updateView(boolean on) {
        // planEnabled is the single source for what onPause saves, so every change must go through
        // this method.
        planEnabled = on;
        toggleView.setSelected(planEnabled);
        // The text switches between the plan content string and the deny string, following the
        // same flag.
        int res = on ? GdprResources.StringResources.gdpr_user_plan_content : GdprResources.StringResources.gdpr_user_plan_content_deny;
        contentView.setText(res);
    }


}
