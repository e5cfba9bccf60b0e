/*
 * The header card of a promotion screen. bind looks up the child views and loads the top image
 * scaled to the screen width. It renders the title and rules text as HTML with clickable links,
 * and decides whether the rules start expanded or behind a rules button. Clicking the button
 * reports the click with the promotion name and source kept by bind, then toggles the rules text
 * and its arrow icon. setRulesVisible shows or hides the divider and videos tip together. Child
 * views are only looked up in bind, so bind must run before setRulesVisible or any click, or those
 * fields are still null.
 */
package com.valravan.videorecording.screen.recorder.main.scene.promotion.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.valravan.videorecording.screen.recorder.main.scene.promotion.PromotionReport;
import com.valravan.videorecording.screen.recorder.main.scene.promotion.model.PromotionInfo;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class PromotionMainCard extends FrameLayout implements View.OnClickListener {
    /**
     * Set once in inflateLayout to the screen width; the top image is shown at this width.
     */
    private int imageWidth;
    private ImageView topImage;
    private TextView title;
    private TextView description;
    private ImageView rulesArrow;
    private View divideLine;
    private View videosTip;

    private String promotionName;
    private String source;

    // Scales the top image to the screen width, keeping its aspect ratio.
    private SimpleTarget<Bitmap> imageTarget = new SimpleTarget<Bitmap>(SystemUtils.getScreenWidth(getContext()), Integer.MIN_VALUE) {
        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            // topImage is null until bind looks it up, and bind starts the load only after that.
            if (topImage != null && resource != null) {

                int width = resource.getWidth();
                int height = resource.getHeight();
                // A zero-width bitmap would divide by zero below, so it is ignored.
                if (width == 0)
                    return;

                // Keeps the aspect ratio with integer math: on a 1080 px screen a 1200x600 bitmap
                // gives 1080*600/1200 = 540 px high.
                int displayHeight = imageWidth * height / width;

                ViewGroup.LayoutParams layoutParams = topImage.getLayoutParams();
                layoutParams.height = displayHeight;
                layoutParams.width = imageWidth;

                topImage.setImageBitmap(resource);
            }
        }
    };

    public PromotionMainCard(Context context) {
        super(context);
        inflateLayout(context);
    }

    public void inflateLayout(Context context) {
        inflate(context, R.layout.durec_promotion_main_card, this);
        // Read once at inflation; the image target asks the loader for the same width.
        imageWidth = SystemUtils.getScreenWidth(context);
    }

    public void bind(PromotionInfo info, String source) {
        if (info == null)
            return;

        this.promotionName = info.promotionName;
        this.source = source;

        topImage = (ImageView)findViewById(R.id.durec_promotion_top_image);
        title = (TextView)findViewById(R.id.durec_promotion_title);
        // LinkMovementMethod makes links produced by toSpannedText respond to taps; the same is
        // done for the description.
        title.setMovementMethod(new LinkMovementMethod());

        description = (TextView)findViewById(R.id.durec_promotion_description);
        description.setMovementMethod(new LinkMovementMethod());

        View rulesBtn = findViewById(R.id.durec_promotion_rules_btn);
        rulesBtn.setOnClickListener(this);
        rulesArrow = (ImageView)findViewById(R.id.durec_promotion_rules_btn_arrow);

        divideLine = findViewById(R.id.durec_promotion_divide_line);
        videosTip = findViewById(R.id.durec_promotion_videos_tip);

        // asBitmap is needed because imageTarget takes a Bitmap and sizes the view from it.
        RecorderGlide.with(topImage.getContext())
                .asBitmap()
                .load(info.imgSrc)
                .placeholder(R.drawable.durec_local_video_placeholder)
                .error(R.drawable.durec_local_video_placeholder)
                .into(imageTarget);

        // A null or empty title hides the view; a non-empty one does not set VISIBLE again, so the
        // layout's own visibility applies.
        if (TextUtils.isEmpty(info.title)) {
            title.setVisibility(GONE);
        } else {
            CharSequence text = toSpannedText(info.title);
            title.setText(text);
        }

        // rulesExpand picks the starting state: the text is shown with no button, or hidden behind
        // the button.
        if (info.rulesExpand) {
            description.setVisibility(VISIBLE);
            rulesBtn.setVisibility(GONE);
        } else {
            description.setVisibility(GONE);
            rulesBtn.setVisibility(VISIBLE);
        }

        // An empty rules text overrides rulesExpand and keeps the description hidden.
        if (TextUtils.isEmpty(info.rulesText)) {
            description.setVisibility(GONE);
        } else {
            CharSequence text = toSpannedText(info.rulesText);
            description.setText(text);
        }

        // The arrow starts as the expand icon in every case; it only shows when the button is
        // visible, that is when rulesExpand is false.
        updateArrow(true);
    }

    /**
     * Html.fromHtml parses the markup; if it throws, the raw string is returned unchanged.
     */
    private CharSequence toSpannedText(String text) {
        CharSequence ret = text;

        try {
            ret = Html.fromHtml(text);
        }catch (Exception e) {

        }

        return ret;
    }

    /**
     * Independent of the rules button; the divider and tip always change together.
     */
    public void setRulesVisible(boolean visible) {
        if (visible) {
            divideLine.setVisibility(VISIBLE);
            videosTip.setVisibility(VISIBLE);
        } else {
            divideLine.setVisibility(GONE);
            videosTip.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // The rule click is reported on every tap, before the toggle.
        if (view.getId() == R.id.durec_promotion_rules_btn) {
            PromotionReport.reportActivityRule(promotionName, source);
            // Toggles on current visibility: a hidden description is shown with the shrink arrow,
            // and a shown one is hidden with the expand arrow.
            if (description.getVisibility() != VISIBLE) {
                description.setVisibility(VISIBLE);
                updateArrow(false);
            } else {
                description.setVisibility(GONE);
                updateArrow(true);
            }
        }
    }

    /**
     * shrink true means the text is collapsed, so the expand arrow is shown; false shows the
     * shrink arrow.
     */
    private void updateArrow(boolean shrink) {
        int resId = shrink ? R.drawable.durec_promotion_expand_arrow : R.drawable.durec_promotion_shrink_arrow;

        rulesArrow.setImageResource(resId);
    }
}
