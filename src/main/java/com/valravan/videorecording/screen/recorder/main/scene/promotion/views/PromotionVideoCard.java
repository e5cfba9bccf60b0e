/*
 * Shows one promotion video card. bind loads the card image into a 16:9 frame as wide as the
 * screen and sets its description. When the recommendation is complete and its app is not
 * installed, it embeds a PromotionAppRecCard. When a jump action exists, image taps start it and
 * the share button shares the card name with the action data. The promotion id, source,
 * description and action URL kept in fields are what the exposure, click and share reports send.
 * The exposure flag passed to bind is forwarded to the embedded card, so both report or skip
 * together.
 */
package com.valravan.videorecording.screen.recorder.main.scene.promotion.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.common.CommonIntentFactory;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.scene.promotion.PromotionReport;
import com.valravan.videorecording.screen.recorder.main.scene.promotion.model.AppRecommendInfo;
import com.valravan.videorecording.screen.recorder.main.scene.promotion.model.PromotionCard;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.valravan.videorecording.screenrecorder.module.share.ShareDialogHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class PromotionVideoCard extends FrameLayout {

    private int width;
    private int height;
    private ImageView image;
    private View shareButton;
    private TextView shortDesc;
    private PromotionAppRecCard appCard;
    private String promotionId;
    private String cardSource;
    private String description;
    private String actionUrl;

    public PromotionVideoCard(Context context) {
        super(context);
        inflateLayout(context);
    }

    public void inflateLayout(Context context) {
        inflate(context, R.layout.durec_promotion_video_card, this);
        computeSize();
    }

    private void computeSize() {
        width = SystemUtils.getScreenWidth(getContext());
        // Integer math truncates: a 1080 px screen gives 1080*9/16 = 607 px, not 607.5.
        height = width * 9 / 16;
    }

    /**
     * info must be non-null. The id, description and source are stored before reportExposure
     * because that report reads them.
     */
    public void bind(String promotionId, PromotionCard info, String source, boolean isCardExposurReported) {
        this.promotionId = promotionId;
        description = info.shortDesc;
        cardSource = source;

        if (!isCardExposurReported) {
            reportExposure();
        }

        image = (ImageView) findViewById(R.id.durec_promotion_videocard_image);
        shortDesc = (TextView)findViewById(R.id.durec_promotion_videocard_shortdesc);
        appCard = (PromotionAppRecCard) findViewById(R.id.durec_promotion_videocard_extra);
        shareButton = findViewById(R.id.durec_promotion_videocard_share);

        // The computed size goes onto the layout params before the load, so the frame keeps 16:9
        // while the placeholder is shown.
        ViewGroup.LayoutParams params = image.getLayoutParams();

        params.width = width;
        params.height = height;

        image.setLayoutParams(params);

        RecorderGlide.with(image.getContext())
                .load(info.imgSrc)
                .placeholder(R.drawable.durec_local_video_placeholder)
                .error(R.drawable.durec_local_video_placeholder)
                .into(image);
        shortDesc.setText(info.shortDesc);

        // Validity includes an installed-package check made at bind time; a hidden app card is not
        // bound and sends no exposure.
        if (isAppRecommendValid(info.appRecommend)) {
            appCard.setVisibility(VISIBLE);
            appCard.bind(this.promotionId, info.appRecommend, isCardExposurReported);
        } else {
            appCard.setVisibility(GONE);
        }

        // Without a jump, neither click nor share listener is set, and actionUrl keeps any earlier
        // value.
        if (info.jump != null) {
            bindClick(info.jump);
            bindShareClick(info.name, info.jump);
            // Read later by the share callback when the share is reported.
            this.actionUrl = info.jump.data;
        }
    }

    private boolean isAppRecommendValid(AppRecommendInfo info) {
        return info != null && info.isValid(DuRecorderApplication.getAppContext());
    }

    private void bindClick(final CommonIntentFactory.ActionData action) {
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PromotionReport.reportActivityVideoClick(promotionId, cardSource, description);
                if (action != null) {
                    action.startActivity(getContext());
                }
            }
        });
    }

    private void bindShareClick(final String name, final CommonIntentFactory.ActionData action) {
        if (shareButton == null) {
            return;
        }

        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is shared or reported without a name and action data. An empty name from
                // JSON still passes, giving a share text of a space followed by the data.
                if (name == null || action == null || action.data == null)
                    return;

                PromotionReport.reportBannerShareClick(promotionId, cardSource);
                // For example, a name of "Week" and data of "X" give the share text "Week X".
                String shareText = name + " " + action.data;

                MediaNavigator.shareText(getContext(), shareText, new ShareDialogHelper.ShareListener() {
                    @Override
                    public void onShared(String channel, String whatsAppId, String targetActivityName) {
                        // Reports the chosen channel with the actionUrl stored by bind; a cancel
                        // reports nothing.
                        PromotionReport.reportBannerShare(promotionId, cardSource, channel, actionUrl);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }

    private void reportExposure() {
        PromotionReport.reportActivityVideoShow(promotionId, cardSource, description);
    }
}
