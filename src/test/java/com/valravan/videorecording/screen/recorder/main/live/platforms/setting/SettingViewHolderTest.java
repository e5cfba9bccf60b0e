/*
 * Builds a real RecyclerView around FacebookSettingsAdapter with one button item and one progress
 * item, then measures and lays it out at a fixed 1080 by 1920 so both rows are bound. It then
 * checks each row's views by id and clicks the button row.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.setting.FacebookSettingsAdapter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.ProgressSettingItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.SettingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingViewHolderTest {

    /**
     * A platform's settings list draws each item in the row its view type picks: a button row
     * shows its title and button text and takes the item's click, a progress row its progress.
     */
    @Test
    public void settingsListDrawsEachItemInItsRow() {
        // A one-element array, since the click lambda cannot assign a captured local; the row
        // click flips it.
        boolean[] clicked = new boolean[1];
        SettingItem button = new SettingItem(1).setTitle("Privacy")
                .setShowButton(true).setButtonText("Public").setOnClickListener(v -> clicked[0] = true);
        // Being a ProgressSettingItem, this one is expected in the progress row, with its bar
        // shown and no arrow.
        SettingItem progress = new ProgressSettingItem(2).setShowProgress(true).setTitle("Share");
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(new FacebookSettingsAdapter(list.getContext(), Arrays.asList(button, progress)));
        // Without an exact measure and layout the RecyclerView creates no children, and getChildAt
        // below would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        View buttonRow = list.getChildAt(0);
        assertEquals("Privacy", ((TextView) buttonRow.findViewById(R.id.live_setting_item_title)).getText().toString());
        assertEquals("Public", ((TextView) buttonRow.findViewById(R.id.live_setting_btn)).getText().toString());
        // The click goes to the whole row, not to the button view, so this passes only if the
        // item's listener is set on the row itself.
        buttonRow.performClick();
        assertTrue(clicked[0]);

        View progressRow = list.getChildAt(1);
        assertEquals("Share", ((TextView) progressRow.findViewById(R.id.live_setting_item_title)).getText().toString());
        assertEquals(View.VISIBLE, progressRow.findViewById(R.id.live_setting_item_pb).getVisibility());
        assertEquals(View.GONE, progressRow.findViewById(R.id.live_setting_right_arrow).getVisibility());
    }
}
