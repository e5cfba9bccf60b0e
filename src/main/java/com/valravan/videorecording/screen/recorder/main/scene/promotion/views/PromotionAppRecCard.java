/*
 * Shows one app recommendation inside a video card. bind fills the icon, title, description and ad
 * mark from an AppRecommendInfo. Unless the caller says exposure was already reported, it also
 * reports it. A click on the layout reports the click and opens the recommendation's action. Both
 * reports send the title string kept in a field, so bind must run before the exposure report or
 * any click.
 */
package com.valravan.videorecording.screen.recorder.main.scene.promotion.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.common.CommonIntentFactory;
import com.valravan.videorecording.screen.recorder.main.scene.promotion.PromotionReport;
import com.valravan.videorecording.screen.recorder.main.scene.promotion.model.AppRecommendInfo;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class PromotionAppRecCard extends FrameLayout {

    private View cardView;
    private String title;

    public PromotionAppRecCard(Context context) {
        super(context);
        inflateLayout(context);
    }

    public PromotionAppRecCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public PromotionAppRecCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    public void inflateLayout(Context context) {
        // With this view as root and attached, inflate returns this view itself, so the click
        // listener set on cardView covers the whole card.
        cardView = inflate(context, R.layout.durec_promotion_apprecommend_card, this);
    }

    public void bind(String promotionId, AppRecommendInfo info, boolean isCardExposurReported) {
        if (info == null)
            return;

        // Stored before reportExposure, because that report reads this field.
        title = info.title;
        if (!isCardExposurReported) {
            reportExposure();
        }

        ImageView icon = (ImageView)findViewById(R.id.icon_view);
        // From here on, title means the local TextView; the field still holds the string used by
        // the reports.
        TextView title = (TextView)findViewById(R.id.title_tv);
        TextView desc = (TextView)findViewById(R.id.desc_tv);
        View adMark = findViewById(R.id.ad_mark_view);

        title.setText(info.title);
        desc.setText(info.shortDesc);
        adMark.setVisibility(info.showAdMark ? VISIBLE : GONE);

        // The same placeholder drawable is shown while loading and when the icon fails to load.
        RecorderGlide.with(icon.getContext())
                .load(info.icon)
                .placeholder(R.drawable.durec_local_video_placeholder)
                .error(R.drawable.durec_local_video_placeholder)
                .into(icon);

        // With no jump, no listener is set here, so a listener from an earlier bind on this view
        // stays in place.
        if (info.jump != null) {
            bindJumpAction(info.jump);
        }

    }

    private void bindJumpAction(final CommonIntentFactory.ActionData action) {
        cardView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is reported even when the action has no data and nothing opens.
                PromotionReport.reportActivityAppClick(title);

                if (action == null || action.data == null)
                    return;

                action.openDataWith("promotionAppRec");
            }
        });
    }

    private void reportExposure() {
        PromotionReport.reportActivityAppShow(title);
    }
}
