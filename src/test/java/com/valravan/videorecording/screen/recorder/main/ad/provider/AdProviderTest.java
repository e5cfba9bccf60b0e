/*
 * Creates ad providers for the record-result placement through AdProviderFactory and checks each
 * kind on its own. The house provider, given a callback and a container, fills the container with
 * its local native-ad view on load, and a click on that view starts a VIEW activity. The network
 * provider inflates the same title view but leaves it empty and reports itself as native.
 * AdType.NULL yields no provider at all.
 */
package com.valravan.videorecording.screen.recorder.main.ad.provider;

import android.app.Application;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.ad.AdType;
import com.valravan.videorecording.screen.recorder.main.ad.Placement;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdProviderTest {

    /**
     * The house ad fills its slot with local content and opens the channel when tapped; the ad
     * network's slot stays empty, since that network never fills, and only it needs the network.
     */
    @Test
    public void houseAdFillsItsSlotAndTheNetworkAdStaysEmpty() {
        Application app = RuntimeEnvironment.getApplication();
        // Reporting is initialised before any provider is created or clicked.
        ReportUtils.init(app);
        // A no-op callback, since only the containers and the started intent are checked.
        AdProvider.ProviderCallback callback = new AdProvider.ProviderCallback() {
            @Override
            public void onRequesting() {
            }

            @Override
            public void onFailed(String e) {
            }

            @Override
            public void onFilled() {
            }
        };

        AdProvider house = AdProviderFactory.create(app, Placement.RECORD_RESULT_NATIVE_AD, AdType.INNER_RECORDER_RESULT);
        FrameLayout houseSlot = new FrameLayout(app);
        house.setCallback(callback);
        // showIn comes before load, so the filled view is already in the slot when load returns.
        house.showIn(houseSlot, null);
        house.load();
        assertEquals(1, houseSlot.getChildCount());
        TextView title = houseSlot.findViewById(R.id.tv_nativead_title);
        assertEquals(app.getString(R.string.durec_record_result_ad_inner_title), title.getText().toString());
        houseSlot.getChildAt(0).performClick();
        // The shadow application records the started intent instead of launching it.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertFalse(house.isNativeAd());

        AdProvider network = AdProviderFactory.create(app, Placement.RECORD_RESULT_NATIVE_AD, AdType.DAP);
        FrameLayout networkSlot = new FrameLayout(app);
        network.setCallback(callback);
        network.showIn(networkSlot, null);
        network.load();
        TextView networkTitle = networkSlot.findViewById(R.id.tv_nativead_title);
        // The title view exists but stays empty, which shows the slot was never filled.
        assertEquals("", networkTitle.getText().toString());
        assertTrue(network.isNativeAd());
        assertNull(AdProviderFactory.create(app, Placement.RECORD_RESULT_NATIVE_AD, AdType.NULL));
    }
}
