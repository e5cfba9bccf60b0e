/*
 * Plain data for one promotion card: text and image fields, an optional app recommendation and an
 * optional jump action, filled by PromotionCardParser and read by the card views. The defaults of
 * "video" and empty strings mean a card built directly starts with non-null text.
 */
package com.valravan.videorecording.screen.recorder.main.scene.promotion.model;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.common.CommonIntentFactory;

public class PromotionCard {
    public String type = "video";
    public String name = "";
    public String imgSrc = "";
    public String shortDesc = "";
    public AppRecommendInfo appRecommend;
    public CommonIntentFactory.ActionData jump;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(TextUtils.concat(
                "type:", type,
                "imgSrc:", imgSrc,
                "shortDesc:", shortDesc,
                "appRecommendInfo:", appRecommend == null ? "null" : appRecommend.toString(),
                "jump:", jump == null ? "null" : jump.toString()
        ));

        return builder.toString();
    }
}
