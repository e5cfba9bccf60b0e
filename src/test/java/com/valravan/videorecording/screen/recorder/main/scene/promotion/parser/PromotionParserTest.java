/*
 * Checks PromotionParser.parsePromotion on JSONObject pages. A page missing a required key parses
 * to null. Cards keep only those of video type. An extra app card missing a required key is
 * dropped while its video card stays. An array entry that is not an object is skipped.
 * submitEnable is true when the page does not set it.
 */
package com.valravan.videorecording.screen.recorder.main.scene.promotion.parser;

import com.valravan.videorecording.screen.recorder.main.scene.promotion.model.PromotionInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PromotionParserTest {

    /**
     * A page keeps its video cards only; submitting is on unless the page says otherwise; a page
     * or app card missing a required key is dropped whole.
     */
    @Test
    public void parsesThePageKeepsVideoCardsAndDropsIncompleteOnes() throws Exception {
        // The page has two cards: a video card whose AppRecommend extra lacks showAdMark, and an
        // image card.
        JSONObject page = new JSONObject("{\"id\":7,\"promotion_name\":\"summer\",\"imgsrc\":\"http://a/b.png\","
                + "\"title\":\"<b>Summer</b>\",\"rules_text\":\"Rules\",\"rules_expand\":true,"
                + "\"h5Url\":\"http://a/page\",\"titleInclusion\":\"#summer\",\"cards\":["
                + "{\"type\":\"video\",\"name\":\"one\",\"imgsrc\":\"http://a/1.png\",\"shortDesc\":\"first\","
                + "\"extra\":{\"type\":\"AppRecommend\",\"icon\":\"i\",\"title\":\"t\",\"shortDesc\":\"s\",\"pkgName\":\"p.q\"}},"
                + "{\"type\":\"image\",\"imgsrc\":\"http://a/2.png\",\"shortDesc\":\"second\"}]}");
        PromotionInfo info = PromotionParser.parsePromotion(page);
        assertEquals(7, info.id);
        assertEquals("summer", info.promotionName);
        assertEquals("http://a/page", info.h5Url);
        assertEquals("#summer", info.titleInclusion);
        // The page has no key for submitting, so submitEnable keeps its default of true.
        assertTrue(info.submitEnable);
        // Only the video card is left; the image card is dropped by type.
        assertEquals(1, info.cards.size());
        assertEquals("first", info.cards.get(0).shortDesc);
        // The app card lacks showAdMark, so it is left out and the video card stays.
        assertNull(info.cards.get(0).appRecommend);

        // With rules_text gone, the same page is missing a required key, so parsing returns null
        // rather than a partly filled page.
        page.remove("rules_text");
        assertNull(PromotionParser.parsePromotion(page));
    }

    /** A card that is not an object is left out; the page and its other cards stay. */
    @Test
    public void aCardThatIsNotAnObjectIsLeftOut() throws Exception {
        // The first card is JSON null, which the array holds as JSONObject.NULL, not as an object.
        // The page leaves out id and h5Url and still parses.
        JSONObject page = new JSONObject("{\"promotion_name\":\"summer\",\"imgsrc\":\"i\",\"title\":\"t\","
                + "\"rules_text\":\"r\",\"rules_expand\":false,\"cards\":[null,"
                + "{\"type\":\"video\",\"imgsrc\":\"http://a/1.png\",\"shortDesc\":\"first\"}]}");
        PromotionInfo info = PromotionParser.parsePromotion(page);
        // Only the video card after the null entry is kept, so a bad entry does not stop the cards
        // that follow it.
        assertEquals(1, info.cards.size());
        assertEquals("first", info.cards.get(0).shortDesc);
    }
}
