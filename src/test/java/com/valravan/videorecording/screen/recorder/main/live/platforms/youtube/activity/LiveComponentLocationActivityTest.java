/*
 * Drives YoutubeLiveToolActivity and LiveComponentLocationActivity through Robolectric
 * controllers. The tools list is laid out so its rows exist, the viewers-position row opens the
 * location screen, and a component is dragged with synthetic touch events. After save, both
 * screens are torn down and LiveToolsPrefs is read, so the checks rest on what was stored. Saved
 * places are fractions of the real screen size, multiplied back and rounded to pixels for
 * comparison.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.YoutubeLiveToolActivity;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Where the live's components sit on the viewers' screen: the live tools open the location
 * screen, a component dragged there keeps its new place as a fraction of the screen once saved.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveComponentLocationActivityTest {

    @Test
    public void aComponentDraggedOnTheViewersScreenIsSavedWhereItWasDropped() {
        ActivityController<YoutubeLiveToolActivity> tools = Robolectric.buildActivity(YoutubeLiveToolActivity.class).setup();
        RecyclerView list = tools.get().findViewById(R.id.recycleview);
        // Without a measure and layout the RecyclerView has no rows, and the viewers-position row
        // could not be found.
        layOut(list);
        list.findViewById(R.id.screen_position_viewers).performClick();
        // Robolectric records the start instead of launching it, so the intent is taken and the
        // location screen is built from it.
        Intent next = shadowOf(tools.get()).getNextStartedActivity();
        assertEquals(LiveComponentLocationActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<LiveComponentLocationActivity> controller =
                Robolectric.buildActivity(LiveComponentLocationActivity.class, next).setup();
        LiveComponentLocationActivity screen = controller.get();
        // Runs posted work so the components are placed before their positions are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The donation message (component 1), as the viewers see it over the live.
        View message = ((ViewGroup) screen.findViewById(R.id.component_container)).findViewWithTag(1);
        // The real screen size is what the saved fractions are taken of.
        int width = SystemUtils.getRealScreenWidth(screen);
        int height = SystemUtils.getRealScreenHeight(screen);
        int left = message.getLeft();
        int top = message.getTop();
        // Touching 5 px inside the top-left corner makes the down event land on the component.
        int x = left + 5;
        int y = top + 5;
        touch(message, MotionEvent.ACTION_DOWN, x, y);
        // A move of 40 right and 30 down; with left 100 on a 1080-wide screen the saved left is
        // 140/1080, which times 1080 rounds back to 140.
        touch(message, MotionEvent.ACTION_MOVE, x + 40, y + 30);
        touch(message, MotionEvent.ACTION_UP, x + 40, y + 30);

        screen.findViewById(R.id.btn_save).performClick();
        // Both screens are finished before the prefs are read.
        controller.pause().stop().destroy();
        tools.destroy();
        RectF saved = LiveToolsPrefs.getRewardInfoRect(true);
        assertEquals(left + 40, Math.round(saved.left * width));
        assertEquals(top + 30, Math.round(saved.top * height));
    }

    /**
     * Rotating the viewers' layout shows the other orientation's places: a component dragged
     * after rotating is saved for that orientation, and the first orientation keeps its place.
     */
    @Test
    public void aComponentDraggedAfterRotatingIsSavedForThatOrientationOnly() {
        // Read first, to show at the end that the landscape place is unchanged.
        RectF landscape = LiveToolsPrefs.getRewardInfoRect(true);
        ActivityController<YoutubeLiveToolActivity> tools = Robolectric.buildActivity(YoutubeLiveToolActivity.class).setup();
        RecyclerView list = tools.get().findViewById(R.id.recycleview);
        layOut(list);
        list.findViewById(R.id.screen_position_viewers).performClick();
        ActivityController<LiveComponentLocationActivity> controller = Robolectric.buildActivity(
                LiveComponentLocationActivity.class, shadowOf(tools.get()).getNextStartedActivity()).setup();
        LiveComponentLocationActivity screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Switches the layout to the other orientation; idling lets the components take their
        // places in it.
        screen.findViewById(R.id.btn_screen_rotate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View message = ((ViewGroup) screen.findViewById(R.id.component_container)).findViewWithTag(1);
        int left = message.getLeft();
        int top = message.getTop();
        touch(message, MotionEvent.ACTION_DOWN, left + 5, top + 5);
        // From left+5 to left-35 is 40 to the left, and from top+5 to top+35 is 30 down, matching
        // the -40 and +30 checked below.
        touch(message, MotionEvent.ACTION_MOVE, left - 35, top + 35);
        touch(message, MotionEvent.ACTION_UP, left - 35, top + 35);
        // Rotating back before saving; the save still keeps the rotated orientation's place, as
        // the portrait check shows.
        screen.findViewById(R.id.btn_screen_rotate).performClick();

        screen.findViewById(R.id.btn_save).performClick();
        controller.pause().stop().destroy();
        tools.destroy();
        RectF portrait = LiveToolsPrefs.getRewardInfoPortraitRect(true);
        assertEquals(left - 40, Math.round(portrait.left * SystemUtils.getRealScreenWidth(screen)));
        assertEquals(top + 30, Math.round(portrait.top * SystemUtils.getRealScreenHeight(screen)));
        assertEquals(landscape, LiveToolsPrefs.getRewardInfoRect(true));
    }

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no modifier keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returned to the pool once dispatched; idling lets the view handle posted updates before
        // the next event.
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layOut(RecyclerView view) {
        // A fixed 1080 by 1920 exact size, a portrait phone screen.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }
}
