/*
 * Checks how AdMediator chooses among a placement's providers. With the network reported down, the
 * record-result placement shows its house ad in the given container without calling onAdReady or
 * onNoAd. A placement with no providers reports onNoAd.
 */
package com.valravan.videorecording.screen.recorder.main.ad;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdMediatorTest {

    /**
     * Records which callbacks arrived; onAdFailed is ignored because neither case asserts on it.
     */
    private static class Listener implements AdMediator.MediatorListener {
        boolean noAd;
        boolean ready;

        @Override
        public void onNoAd() {
            noAd = true;
        }

        @Override
        public void onAdReady(AdMediator.AdDisplay display) {
            ready = true;
        }

        @Override
        public void onAdFailed() {
        }
    }

    /**
     * Offline, the network ad is skipped and the house ad, the next in the placement's order, is
     * placed in the container; nothing reports a fill, since the ad network never fills.
     */
    @Test
    public void offlineFallsBackToTheHouseAdAndPlacementsWithoutProvidersGetNoAd() {
        Context context = RuntimeEnvironment.getApplication();
        AdMediator mediator = AdMediatorManager.getMediator(context, Placement.RECORD_RESULT_NATIVE_AD);
        // The network change is delivered before init and showAd, so the first showAd already sees
        // the network down.
        mediator.getTriggerListener().onNetworkStateChanged(false, true);
        FrameLayout container = new FrameLayout(context);
        Listener listener = new Listener();
        mediator.init(container, null, listener);
        mediator.showAd(true);

        // Exactly one view is placed, and its title is the house ad's string resource.
        assertEquals(1, container.getChildCount());
        TextView title = container.findViewById(R.id.tv_nativead_title);
        assertEquals(context.getString(R.string.durec_record_result_ad_inner_title), title.getText().toString());
        assertFalse(listener.ready);
        assertFalse(listener.noAd);

        Listener nullListener = new Listener();
        // Placement.NULL has no providers, so showAd has nothing to try and reports no ad.
        AdMediator none = AdMediatorManager.getMediator(context, Placement.NULL);
        none.init(new FrameLayout(context), null, nullListener);
        none.showAd(true);
        assertTrue(nullListener.noAd);
    }
}
