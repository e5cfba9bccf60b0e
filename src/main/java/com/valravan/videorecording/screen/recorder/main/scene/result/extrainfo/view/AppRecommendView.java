/*
 * Shows an app recommendation card with an icon, a title, a short description and an optional ad
 * mark. A tap reports to the listener and then opens the entry's jump action with a fixed source
 * label.
 */
package com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.data.ExtraInfoData;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class AppRecommendView extends ExtraInfoView implements View.OnClickListener {

    private ImageView icon;
    private TextView title;
    private TextView desc;
    private View adMark;

    public AppRecommendView(Context context) {
        super(context);
        // Inflation must happen before initViews, which looks up child views and sets the click
        // listener on contentView.
        setContentView(R.layout.durec_record_result_dialog_app_recommend);
        initViews();
    }

    private void initViews() {
        icon = findViewById(R.id.icon_view);
        title = findViewById(R.id.title_tv);
        desc = findViewById(R.id.desc_tv);
        adMark = findViewById(R.id.ad_mark_view);

        // After the inflation in ExtraInfoView, contentView is this view itself, so a tap anywhere
        // on the card lands here.
        contentView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The listener is told first, so it runs even when the entry has no jump to open.
        notifyHandled();

        ExtraInfoData data = extraInfoData;
        if (data != null && data.action != null && data.action.jump != null) {
            data.action.jump.openDataWith("recFinishDialog");
        }
    }

    @Override
    protected void bindData(ExtraInfoData extraInfo) {
        title.setText(extraInfo.title);
        desc.setText(extraInfo.shortDesc);
        // GONE rather than INVISIBLE, so the hidden mark takes up no space.
        adMark.setVisibility(extraInfo.showAdMark ? VISIBLE : GONE);

        // The placeholder shows while the icon loads and stays if loading fails.
        RecorderGlide.with(getContext()).load(extraInfo.icon)
                .placeholder(R.drawable.durec_local_app_placeholder)
                .error(R.drawable.durec_local_app_placeholder)
                .into(icon);
    }
}
