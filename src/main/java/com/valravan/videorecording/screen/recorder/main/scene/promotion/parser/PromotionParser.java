/*
 * Builds a PromotionInfo from promotion JSON. The name, image, title, rules text and rules-expand
 * flag are required; the id, submit flag, h5Url and title inclusion are optional. The card list is
 * handed to PromotionCardParser. A missing required field makes the whole promotion null, while
 * bad individual cards are only dropped.
 */
package com.valravan.videorecording.screen.recorder.main.scene.promotion.parser;

import com.valravan.videorecording.screen.recorder.main.scene.promotion.model.PromotionCard;
import com.valravan.videorecording.screen.recorder.main.scene.promotion.model.PromotionInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionParser {
    public static PromotionInfo parsePromotion(JSONObject json) {
        try {
            // The id falls back to -1 and submit_enable to true when absent; h5Url and
            // titleInclusion become empty strings.
            int id = json.optInt("id", -1);
            String promotionName = json.getString("promotion_name");
            String imgSrc = json.getString("imgsrc");
            String title = json.getString("title");
            String rulesText = json.getString("rules_text");
            boolean rulesExpand = json.getBoolean("rules_expand");
            boolean submitEnable = json.optBoolean("submit_enable", true);
            String h5Url = json.optString("h5Url");
            String titleInclusion = json.optString("titleInclusion");

            PromotionInfo promotionInfo = new PromotionInfo();
            promotionInfo.id = id;
            promotionInfo.promotionName = promotionName;
            promotionInfo.imgSrc = imgSrc;
            promotionInfo.title = title;
            promotionInfo.rulesText = rulesText;
            promotionInfo.rulesExpand = rulesExpand;
            promotionInfo.submitEnable = submitEnable;
            promotionInfo.h5Url = h5Url;
            promotionInfo.titleInclusion = titleInclusion;

            // cards is assigned only when the array exists, so an absent key leaves
            // PromotionInfo's own default in place.
            JSONArray cards = json.optJSONArray("cards");
            if (cards != null) {
                promotionInfo.cards = parseCards(cards);
            }

            return promotionInfo;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Keeps array order and skips non-object entries and cards that parseVideoCard rejects
     * (non-video type or missing required fields). The result can be shorter than the array, or
     * empty, but is never null. For example, [video card, 5, card of type "image"] gives a list of
     * one.
     */
    private static List<PromotionCard> parseCards(JSONArray cards) {
        int length = cards.length();
        List<PromotionCard> promotionCards = new ArrayList<>();

        for (int i = 0; i < length; i++) {
            JSONObject cardJson = cards.optJSONObject(i);
            if (cardJson == null) {
                continue;
            }
            PromotionCard card = PromotionCardParser.parseVideoCard(cardJson);
            if (card != null) {
                promotionCards.add(card);
            }
        }

        return promotionCards;
    }
}
