/*
 * Shows a single banner image from the entry's imgSrc. A tap reports to the listener and then
 * starts the jump's activity with this view's context. The constructor inflates the layout before
 * looking up views, as the other subclasses do.
 */
package com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.data.ExtraInfoData;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class BannerView extends ExtraInfoView implements View.OnClickListener {

    private ImageView bannerImage;

    public BannerView(Context context) {
        super(context);
        setContentView(R.layout.durec_record_result_dialog_banner);
        initViews();
    }

    private void initViews() {
        bannerImage = findViewById(R.id.banner_image);

        contentView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Runs before the null checks, so the listener hears about the tap even when there is
        // nowhere to go.
        notifyHandled();

        if (extraInfoData != null && extraInfoData.action != null
                && extraInfoData.action.jump != null) {
            // Unlike AppRecommendView, this starts the activity directly instead of going through
            // openDataWith and a source label.
            extraInfoData.action.jump.startActivity(getContext());
        }
    }

    @Override
    protected void bindData(ExtraInfoData extraInfo) {
        // The same placeholder drawable appears while the image loads and when the load fails.
        RecorderGlide.with(getContext()).load(extraInfo.imgSrc)
                .placeholder(R.drawable.live_result_banner_placeholder)
                .error(R.drawable.live_result_banner_placeholder)
                .into(bannerImage);
    }

}
