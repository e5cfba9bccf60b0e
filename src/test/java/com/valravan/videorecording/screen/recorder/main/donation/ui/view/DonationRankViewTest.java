/*
 * Feeds lists of LiveGoalInfo to a DonationRankView across several calls and reads its name and
 * money labels. The head must stay the largest donation seen so far, with entries of type 1 left
 * out.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/**
 * The donation rank: the largest donation heads it; subscriptions and smaller later donations
 * leave it in place.
 */
@RunWith(RobolectricTestRunner.class)
public class DonationRankViewTest {

    @Test
    public void largestDonationHeadsTheRank() {
        DonationRankView view = new DonationRankView(RuntimeEnvironment.getApplication());
        TextView name = view.findViewById(R.id.name_text);
        TextView money = view.findViewById(R.id.money_text);

        // Cy's 100 has type 1 and is passed over, so Bob's 12 beats Ann's 5.
        view.setDonations(Arrays.asList(info("Ann", 5f, 0), info("Bob", 12f, 0), info("Cy", 100f, 1)), false);
        assertEquals("Bob", name.getText().toString());
        assertTrue(money.getText().toString().contains("12"));

        // Dee's 7 is below the 12 already shown, so Bob stays: the view keeps earlier calls rather
        // than ranking only the new list.
        view.setDonations(Collections.singletonList(info("Dee", 7f, 0)), false);
        assertEquals("Bob", name.getText().toString());

        // Eve's 20 exceeds Bob's 12, so she takes the head.
        view.setDonations(Collections.singletonList(info("Eve", 20f, 0)), false);
        assertEquals("Eve", name.getText().toString());
    }

    /**
     * Builds one rank entry; every call in this test uses type 0 except Cy's.
     */
    private static LiveGoalInfo info(String name, float amount, int type) {
        LiveGoalInfo info = new LiveGoalInfo();
        info.setName(name);
        info.setAmount(amount);
        info.setType(type);
        return info;
    }
}
