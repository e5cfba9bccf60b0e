/*
 * Shows a short-lived banner at the top of a full-screen root that tells the user how to grant the
 * floating window permission. The banner is a fixed-height container whose card holds the inflated
 * guidance content, with a hint line below. It closes on the close button, on any tap of the root,
 * after five seconds, or when another component calls stop(). stop() sends a quit broadcast keyed
 * the same as getQuitAffinity(). Every close skips the exit animation.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class MiuiDrawOverlayAuthorizeGuidance extends QuitBroadcastActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, MiuiDrawOverlayAuthorizeGuidance.class);
        // Only a non-Activity context needs NEW_TASK; when started from an Activity, the banner
        // joins the caller's task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Closes any running instance from elsewhere. The key must match getQuitAffinity() or the
     * broadcast is ignored.
     */
    public static void stop() {
        sendQuitIncludeBroadcast("miui_drawoverlay");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout rootView = new FrameLayout(this);
        rootView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The banner height comes from a dimension resource. The root fills the screen, so taps
        // beside the banner reach the root's click listener.
        int height = getResources().getDimensionPixelOffset(R.dimen.durec_usage_permission_guidance_height);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        // The container is inflated with no parent, so its layout params are set explicitly; with
        // FrameLayout's default gravity it sits at the top-left of the root.
        View guidanceContainerView = LayoutInflater.from(this).inflate(R.layout.durec_permission_guidance, null);
        guidanceContainerView.setBackgroundColor(getResources().getColor(R.color.durec_preview_toolbar_bg));
        guidanceContainerView.setLayoutParams(params);
        rootView.addView(guidanceContainerView);

        // The card and hint lookups only work once the root holding the inflated container is the
        // content view.
        setContentView(rootView);
        CardView cardView = (CardView) findViewById(R.id.guidance_layout);
        View contentView = createGuidanceView();
        cardView.addView(contentView);

        TextView hint = (TextView) findViewById(R.id.hint);
        hint.setText(R.string.durec_guide_open_popup_window_permission_text);

        View closeBtn = findViewById(R.id.close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Taps on the root outside the banner also dismiss it.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // the guidance closes itself after a short while
        ThreadUtils.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The runnable keeps a reference to this activity for the
                                        // full 5000 ms, and it calls finish() even if the user has
                                        // already closed the banner.
                                        finish();
                                    }
                                }, 5000);
    }

    @Override
    protected String getQuitAffinity() {
        return "miui_drawoverlay";
    }

    private View createGuidanceView() {
        // Both labels are set from resources after inflation; onCreate then adds the returned view
        // into the card.
        View container = LayoutInflater.from(this).inflate(R.layout.durec_miui_draw_overlay_guidance, null);
        TextView title = (TextView) container.findViewById(R.id.guidance_title);
        title.setText(R.string.duress_miui_window_guide_title);

        TextView subTitle = (TextView) container.findViewById(R.id.guidance_subtitle);
        subTitle.setText(R.string.duress_miui_window_guide_title);
        return container;
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() with zero for both animations, which removes the exit
        // transition on every close path.
        overridePendingTransition(0, 0);
    }

    @Override
    public String getActivityAlias() {
        return "pdog";
    }
}
