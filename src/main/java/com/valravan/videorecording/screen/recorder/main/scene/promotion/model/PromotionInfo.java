/*
 * Plain data holder with no logic of its own. toString prints only the identifying fields and the
 * cards, and leaves out the image, the rules text, the link and the title keyword.
 */
package com.valravan.videorecording.screen.recorder.main.scene.promotion.model;

import java.util.List;

/**
 * One promotion page as PromotionParser reads it from the server; all fields are public and
 * filled by the parser.
 */
public class PromotionInfo {
    public int id;
    public String promotionName;
    public String imgSrc;
    public String title;
    /** HTML rules text, shown as the page description and shared with the page link. */
    public String rulesText;
    public boolean rulesExpand;
    public boolean submitEnable;
    /** Page link that the share button sends; empty hides the button. */
    public String h5Url;
    /** Keyword a submitted video's title must contain. */
    public String titleInclusion;
    public List<PromotionCard> cards;

    /**
     * Cards are printed through their own toString; a null list prints as null.
     */
    @Override
    public String toString() {
        return "PromotionInfo{id=" + id + ", promotionName=" + promotionName + ", title=" + title
                + ", submitEnable=" + submitEnable + ", cards=" + cards + "}";
    }
}
