/*
 * Helpers that host SettingsFragment and find its rows by title. showSettings adds the fragment
 * and returns its RecyclerView. indexOfRow lays the list out again before every search, so all
 * rows exist as child views. rowTitled builds on indexOfRow and fails the test when the title is
 * absent.
 */
package com.valravan.videorecording.screen.recorder.main.settings;

import static org.junit.Assert.assertNotNull;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

/** What the settings tests share: the settings screen in an activity, and finding its rows. */
public final class SettingsTestSupport {

    private SettingsTestSupport() {
    }

    /** Shows the settings screen in the activity and gives its list. */
    public static RecyclerView showSettings(FragmentActivity activity) {
        SettingsFragment fragment = SettingsFragment.newInstance();
        // commitNow attaches the fragment synchronously, so getView is non-null on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView().findViewById(R.id.recycleview);
    }

    /** Lays the list out tall enough for every row, and returns the row with this title. */
    public static View rowTitled(RecyclerView list, String title) {
        int index = indexOfRow(list, title);
        // When the index is negative, null is passed to assertNotNull, so the failure message
        // names the missing title.
        assertNotNull("no row " + title, index < 0 ? null : title);
        return list.getChildAt(index);
    }

    /** The position of the row with this title in the laid-out list, or -1 when there is none. */
    public static int indexOfRow(RecyclerView list, String title) {
        // An exact height of 20000 pixels lays out every row at once, so a child's index equals
        // its adapter position. A list taller than that would leave later rows unbound, and they
        // would be reported as missing.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.setting_item_title);
            // Rows without a title view are skipped, and contentEquals compares against the
            // CharSequence without converting it.
            if (text != null && title.contentEquals(text.getText())) {
                return i;
            }
        }
        return -1;
    }
}
