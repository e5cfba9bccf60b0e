/*
 * Shows a recommended video as a thumbnail from imgSrc plus the entry's short description. A tap
 * reports to the listener and then starts the jump's activity.
 */
package com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.data.ExtraInfoData;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class VideoRecommendView extends ExtraInfoView implements View.OnClickListener {

    private ImageView thumb;
    private TextView description;

    public VideoRecommendView(Context context) {
        super(context);
        setContentView(R.layout.durec_record_result_dialog_video_recommend);
        initViews();
    }

    private void initViews() {
        thumb = findViewById(R.id.thumb_view);
        description = findViewById(R.id.description);

        // contentView is this frame, so the whole card responds to taps.
        contentView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Runs first, so the listener sees the tap even when no jump is set.
        notifyHandled();

        if (extraInfoData != null && extraInfoData.action != null
                && extraInfoData.action.jump != null) {
            extraInfoData.action.jump.startActivity(getContext());
        }
    }

    @Override
    protected void bindData(ExtraInfoData extraInfo) {
        // Only shortDesc is displayed; the title and description fields are not used by this view.
        description.setText(extraInfo.shortDesc);

        // Uses the banner placeholder both while loading and on error.
        RecorderGlide.with(getContext()).load(extraInfo.imgSrc)
                .placeholder(R.drawable.live_result_banner_placeholder)
                .error(R.drawable.live_result_banner_placeholder)
                .into(thumb);
    }

}
