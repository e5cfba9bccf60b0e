/*
 * Opens the donate web screen with a page address, a channel name and an activity alias. It checks
 * that the title ends with the channel name and that the web view has loaded the given address. It
 * also checks that the close control finishes the screen. No server is involved, because the
 * shadowed WebView only records the address it was asked to load.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.channel.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DonateWebActivityTest {

    /** The donate page of a channel opens its donation address, titled with the channel. */
    @Test
    public void opensTheChannelsDonationPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DonateWebActivity.class)
                .putExtra("url", "https://backend.example/donate/UC1")
                .putExtra("channel_name", "Chan")
                .putExtra("activity_alias", "donate");
        DonateWebActivity activity = Robolectric.buildActivity(DonateWebActivity.class, intent).setup().get();

        TextView title = activity.findViewById(R.id.durec_title);
        // The check uses endsWith, not equals, because the title has more text before the channel
        // name.
        assertTrue(title.getText().toString().endsWith("Chan"));
        LinearLayout container = activity.findViewById(R.id.durec_webview_layout);
        // The page is expected as the container's first child; the cast fails if another view
        // comes first.
        WebView page = (WebView) container.getChildAt(0);
        assertEquals("https://backend.example/donate/UC1", shadowOf(page).getLastLoadedUrl());

        activity.findViewById(R.id.durec_close).performClick();
        assertTrue(activity.isFinishing());
    }
}
