/*
 * Covers the watermark setup screens in Robolectric, with all tests sharing the static state in
 * WatermarkPrefs and WatermarkConfig. The first test switches the watermark on in the setting
 * activity. It then alternates idling the main looper and tapping save in the style editor until
 * the editor finishes, and reads the stored items back. The second toggles the previewer bar,
 * recreates the editor and polls a private field by reflection until the new item exists. The
 * third taps back before any looper idle. The fourth adds four text items to a bare preview view
 * and removes one.
 */
package com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.recorder.watermark.WatermarkPrefs;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.TextItemInfo;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.WatermarkItem;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.text.WatermarkStyleEditActivity;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.view.PersonalizedWaterMarkView;
import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Watermark personalising: the recording watermark is switched on and a text watermark made in
 * the style editor is stored where the record service reads it; on the preview new items take the
 * corners in turn, and a deleted one leaves what is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class WatermarkEditTest {

    @Test
    public void aTextWatermarkSavedInTheEditorIsStoredForRecording() throws Exception {
        // The "mode_record" extra opens the settings for recording, and a single tap on the switch
        // must leave the right-hand watermark enabled.
        Activity setting = Robolectric.buildActivity(WatermarkSettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WatermarkSettingActivity.class)
                        .putExtra("mode", "mode_record")).setup().get();
        ((DuSwitchButton) setting.findViewById(R.id.switch_button)).performClick();
        assertTrue(WatermarkPrefs.isRightWatermarkEnabled());

        Activity editor = Robolectric.buildActivity(WatermarkStyleEditActivity.class,
                new Intent(setting, WatermarkStyleEditActivity.class).putExtra("extra_text", "Hello")).setup().get();
        // The stored items load off the main thread; OK saves once the new item stands.
        for (int i = 0; i < 100 && !editor.isFinishing(); i++) {
            // Up to 100 rounds of 20 ms, about 2 s in total: each sleep gives the background load
            // time, idle() delivers its result, and save is tapped again until the editor is
            // finishing.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            editor.findViewById(R.id.durec_save).performClick();
        }

        List<WatermarkItem> items = WatermarkPrefs.getRightWatermarkItems();
        // A single stored item whose text is the "Hello" extra shows that the editor's text
        // reached the prefs.
        assertEquals(1, items.size());
        assertEquals("Hello", ((TextItemInfo) items.get(0)).text);
    }

    /**
     * Full screen on the landscape preview turns the phone, which makes the editor anew; its new
     * text item still gets a place inside the frame.
     */
    @Test
    public void aTextItemMadeInTheFullScreenEditorGetsAPlaceInTheFrame() throws Exception {
        ActivityController<WatermarkStyleEditActivity> controller = Robolectric.buildActivity(WatermarkStyleEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WatermarkStyleEditActivity.class)
                        .putExtra("extra_text", "Hello")).setup();
        // The toggle bar is the previewer's second child, and its first two buttons are tapped in
        // order before the recreate.
        ViewGroup toggleBar = (ViewGroup) ((ViewGroup) controller.get().findViewById(R.id.wartermark_previewer)).getChildAt(1);
        toggleBar.getChildAt(0).performClick();
        toggleBar.getChildAt(1).performClick();
        try {
            controller.recreate();
            // watermarkItem is private and filled in again only after the recreated editor's load
            // is delivered, so it is read by reflection and polled for up to 100 × 20 ms.
            for (int i = 0; i < 100 && ReflectionHelpers.getField(controller.get(), "watermarkItem") == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            WatermarkItem item = ReflectionHelpers.getField(controller.get(), "watermarkItem");
            // Centre coordinates are fractions of the frame, so anything strictly between 0 and 1
            // lies inside it; the failure message prints both values.
            assertTrue(item.hCenterX + "," + item.hCenterY, item.hCenterX > 0 && item.hCenterX < 1
                    && item.hCenterY > 0 && item.hCenterY < 1);
        } finally {
            // WatermarkConfig is static and the toggles change it, so it is reset even when the
            // assertion fails, keeping later tests unaffected.
            WatermarkConfig.reset();
        }
    }

    @Test
    public void backTappedWhileTheItemsLoadClosesTheStyleEditor() {
        // Started but not yet shown: the stored items' result still waits on the main thread.
        Activity editor = Robolectric.buildActivity(WatermarkStyleEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WatermarkStyleEditActivity.class)
                        .putExtra("extra_text", "Hello")).create().start().resume().get();
        editor.findViewById(R.id.durec_back).performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void newItemsTakeTheCornersInTurnAndARemovedItemLeavesTheList() {
        // The mode is static, so it is set before the view is built to give the placement the
        // record layout.
        WatermarkConfig.setMode(WatermarkConfig.Mode.RECORD);
        PersonalizedWaterMarkView preview = new PersonalizedWaterMarkView(RuntimeEnvironment.getApplication());
        TextItemInfo topLeft = preview.addTextItem("a");
        TextItemInfo bottomLeft = preview.addTextItem("b");
        TextItemInfo topRight = preview.addTextItem("c");
        // Creation order decides the place: top-left, bottom-left, top-right, then the centre,
        // which is checked at exactly 0.5 with zero tolerance.
        TextItemInfo centre = preview.addTextItem("d");

        assertTrue(topLeft.vCenterX < 0.5f && topLeft.vCenterY < 0.5f);
        assertTrue(bottomLeft.vCenterX < 0.5f && bottomLeft.vCenterY > 0.5f);
        assertTrue(topRight.vCenterX > 0.5f && topRight.vCenterY < 0.5f);
        assertEquals(0.5f, centre.vCenterX, 0f);
        assertEquals(0.5f, centre.hCenterY, 0f);

        // bottomLeft was the second item added, so removeItem reports index 1. The later items
        // then shift down one place, which moves centre from 3 to 2 and leaves three items.
        assertEquals(1, preview.removeItem(bottomLeft.id));
        assertEquals(-1, preview.findItemIndex(bottomLeft.id));
        assertEquals(2, preview.findItemIndex(centre.id));
        assertEquals(3, preview.getItemInfos().size());
    }
}
