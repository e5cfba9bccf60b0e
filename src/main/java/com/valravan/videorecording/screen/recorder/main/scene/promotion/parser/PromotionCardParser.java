/*
 * Turns card JSON into PromotionCard and AppRecommendInfo models. parseVideoCard accepts only
 * cards of type "video" and reads the required image and description fields. It then attaches an
 * app recommendation from "extra" and a jump action from "action.jump" when those objects exist.
 * parseAppRecommend reads the recommendation fields the same way and adds its own optional jump. A
 * missing required field gives null, while a failure after the model is created leaves it partly
 * filled.
 */
package com.valravan.videorecording.screen.recorder.main.scene.promotion.parser;

import com.valravan.videorecording.screen.recorder.config.FeatureFlags;
import com.valravan.videorecording.screen.recorder.main.common.CommonIntentFactory;
import com.valravan.videorecording.screen.recorder.main.scene.promotion.model.AppRecommendInfo;
import com.valravan.videorecording.screen.recorder.main.scene.promotion.model.PromotionCard;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionCardParser {
    public static PromotionCard parseVideoCard(JSONObject json) {
        // A card that fails while its extras are read is still returned with the fields read so far.
        PromotionCard promotionCard = null;
        try {
            // getString throws when "type" is missing; the card does not exist yet, so the method
            // returns null.
            String type = json.getString("type");
            if (!type.equals("video")) {
                return null;
            }

            // optString gives an empty string when "name" is absent, so name is optional while
            // imgsrc and shortDesc are required.
            String name = json.optString("name");
            String imgSrc = json.getString("imgsrc");
            String shortDesc = json.getString("shortDesc");

            promotionCard = new PromotionCard();

            promotionCard.name = name;
            promotionCard.type = type;
            promotionCard.imgSrc = imgSrc;
            promotionCard.shortDesc = shortDesc;

            JSONObject extra = json.optJSONObject("extra");
            // If an "extra" object has no "type" key, this line throws after the card exists; the
            // card then keeps its base fields but gets no recommendation or jump.
            if (extra != null && "AppRecommend".equals(extra.getString("type"))) {
                promotionCard.appRecommend = parseAppRecommend(extra);
            }

            JSONObject action = json.optJSONObject("action");
            if (action != null) {
                promotionCard.jump = CommonIntentFactory.parseActivityAction(action.optJSONObject("jump"));
            }

        } catch (JSONException e) {
        }

        return promotionCard;
    }

    public static AppRecommendInfo parseAppRecommend(JSONObject extra) {
        if (extra == null)
            return null;

        AppRecommendInfo info = null;
        try {
            String icon = extra.getString("icon");
            String title = extra.getString("title");
            String shortDesc = extra.getString("shortDesc");
            String pkgName = extra.getString("pkgName");
            // getBoolean requires "showAdMark" to be present, so an extra without it yields no
            // recommendation at all rather than one with the mark off.
            boolean hasAdMark = extra.getBoolean("showAdMark");

            info = new AppRecommendInfo();
            info.icon = icon;
            info.title = title;
            info.shortDesc = shortDesc;
            info.pkgName = pkgName;
            info.showAdMark = hasAdMark;

            // The recommendation's jump is independent of the card's jump, and it stays null when
            // "action" is absent.
            JSONObject action = extra.optJSONObject("action");
            if (action != null) {
                info.jump = CommonIntentFactory.parseActivityAction(action.optJSONObject("jump"));
            }

            if (FeatureFlags.DEBUG)
                Logger.info("PromotionCardParser", "info:" + info);

        } catch (JSONException e) {
            Logger.error("PromotionCardParser", "parseAppRecommend error" + e);
        }

        // Null when a required field fails; otherwise the filled info.
        return info;
    }
}
