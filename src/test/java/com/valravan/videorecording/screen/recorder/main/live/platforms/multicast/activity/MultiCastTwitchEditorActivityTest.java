/*
 * Opens the Twitch editor the way the create screen does, by calling its start helper from a plain
 * Activity and building the editor from the intent the shadow recorded, then types a title and
 * taps save. The same MulticastState is read before and after, so the test checks the titles the
 * save left in it for each platform. The first save, with a plain title, reaches Twitch and
 * Facebook but not YouTube; the second, with tag-like characters, reaches Twitch only and leaves
 * Facebook's earlier title.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model.MulticastState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Twitch editor of the multicast screen: a saved title goes to Twitch and, with "apply to
 * all" on, to the other signed-in platforms, unless it holds characters they refuse.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiCastTwitchEditorActivityTest {

    /**
     * Returns the editor so the caller can read its result code; the assertions read the caller's
     * own state afterwards, so the save must reach that same object.
     */
    private static MultiCastTwitchEditorActivity saveTitle(MulticastState state, String title) {
        // A plain Activity stands in as the launching screen; the intent it starts is recorded by
        // its shadow rather than run.
        Activity createScreen = Robolectric.buildActivity(Activity.class).setup().get();
        MultiCastTwitchEditorActivity.start(createScreen, 3, state);
        Intent intent = shadowOf(createScreen).getNextStartedActivity();
        MultiCastTwitchEditorActivity editor = Robolectric.buildActivity(MultiCastTwitchEditorActivity.class, intent)
                .setup().get();
        ((EditText) editor.findViewById(R.id.platform_edit_title_item_input_view)).setText(title);
        // Saving goes through the save button's click listener, as a user tap would.
        editor.findViewById(R.id.durec_save).performClick();
        return editor;
    }

    @Test
    public void aSavedTitleGoesToTheSignedInPlatformsUnlessTheyRefuseIt() {
        // Signed in on Facebook only; "apply to all" is on unless the user turned it off.
        FacebookApi.setAccessToken("test-facebook-token");
        // A new state with two platforms enabled by number; of the services, only Facebook has an
        // account here.
        MulticastState state = new MulticastState();
        state.enablePlatform(2);
        state.enablePlatform(4);

        MultiCastTwitchEditorActivity editor = saveTitle(state, "Speedrun night");
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("Speedrun night", state.accountInfo.getTwitchTitle());
        assertEquals("Speedrun night", state.accountInfo.getFacebookTitle());
        // No YouTube account is set up, so its title stays null even with "apply to all" on.
        assertNull(state.accountInfo.getYoutubeTitle());

        // The same state is saved again: Twitch takes the tagged title while Facebook keeps
        // "Speedrun night".
        saveTitle(state, "<b>Finals</b>");
        assertEquals("<b>Finals</b>", state.accountInfo.getTwitchTitle());
        assertEquals("Speedrun night", state.accountInfo.getFacebookTitle());
    }
}
