package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSettingCombined;
import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The live tools list: each tool row opens its screen, and a tool that is off says so on its row
 * until it is turned on there.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeLiveToolActivityTest {

    @Test
    public void newMessageRowOpensItsScreenAndShowsItOnOnceTurnedOn() {
        ActivityController<YoutubeLiveToolActivity> controller =
                Robolectric.buildActivity(YoutubeLiveToolActivity.class).setup();
        YoutubeLiveToolActivity tools = controller.get();
        RecyclerView list = tools.findViewById(R.id.recycleview);
        layOut(list);
        // Rows in the order the factory adds them: donation info, new messages, ...
        View newsRow = list.getChildAt(1);
        newsRow.performClick();
        Intent next = shadowOf(tools).getNextStartedActivity();
        assertEquals(NewsNotificationActivity.class.getName(), next.getComponent().getClassName());

        NewsNotificationActivity news = Robolectric.buildActivity(NewsNotificationActivity.class, next).setup().get();
        DuSwitchButton newsSwitch = news.findViewById(R.id.news_notification_switch);
        newsSwitch.performClick();
        boolean on = newsSwitch.getCheckStatus();
        assertEquals(on, LiveSettingCombined.getInstance().isPrimaryEnabled());

        // Back on the list, the row says "off" only while the tool is off.
        controller.pause().resume();
        layOut(list);
        View summary = list.getChildAt(1).findViewById(R.id.setting_item_summary);
        assertEquals(on ? View.GONE : View.VISIBLE, summary.getVisibility());
    }

    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }
}
