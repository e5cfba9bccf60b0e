/*
 * Exercises the YouTube live tools list, and the screens its rows open, under Robolectric, with
 * backend and live routes served by a StubServer set as BackendHost.PROPERTY. Each test builds the
 * list and lays out its RecyclerView so rows exist. It then clicks a row by position and builds
 * the next screen from the intent that click fired, chaining screens as the app launches them.
 * Screens share state only through LiveSettingCombined and LiveToolsPrefs, and the list shows it
 * again after a pause and resume.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools;

import static com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeTestSupport.onWifi;
import static com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeTestSupport.signIn;
import static com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSettingCombined;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.stubs.server.BackendService;
import com.valravan.videorecording.stubs.server.StubServer;
import com.valravan.videorecording.stubs.server.YouTubeLiveService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

/**
 * The live tools list: each tool row opens its screen, and a tool that is off says so on its row
 * until it is turned on there; donations are set up through the reward guide and the PayPal
 * account, and the message robot keeps its custom replies on the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeLiveToolActivityTest {
    /**
     * Created and started fresh for each test, so saved replies and accounts don't carry over
     * between tests.
     */
    private StubServer server;

    @Before
    public void startServices() throws Exception {
        server = new StubServer();
        new BackendService(server);
        new YouTubeLiveService(server);
        System.setProperty(BackendHost.PROPERTY, server.startServer());
        onWifi();
        signIn();
    }

    @After
    public void stopServices() {
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    @Test
    public void newMessageRowOpensItsScreenAndShowsItOnOnceTurnedOn() {
        ActivityController<YoutubeLiveToolActivity> controller =
                Robolectric.buildActivity(YoutubeLiveToolActivity.class).setup();
        YoutubeLiveToolActivity tools = controller.get();
        RecyclerView list = tools.findViewById(R.id.recycleview);
        layOut(list);
        // Rows in the order the factory adds them: donation info, new messages, ...
        View newsRow = list.getChildAt(1);
        // getChildAt indexes laid-out children: position 1 is the new-message row only while the
        // rows keep their order and all fit at 1080x1920.
        newsRow.performClick();
        Intent next = shadowOf(tools).getNextStartedActivity();
        assertEquals(NewsNotificationActivity.class.getName(), next.getComponent().getClassName());

        NewsNotificationActivity news = Robolectric.buildActivity(NewsNotificationActivity.class, next).setup().get();
        DuSwitchButton newsSwitch = news.findViewById(R.id.news_notification_switch);
        // A click toggles the switch; the test reads the resulting state instead of assuming "on",
        // so it holds whichever value was saved before.
        newsSwitch.performClick();
        boolean on = newsSwitch.getCheckStatus();
        // The switch writes straight through to LiveSettingCombined's primary flag.
        assertEquals(on, LiveSettingCombined.getInstance().isPrimaryEnabled());

        // Back on the list, the row says "off" only while the tool is off.
        controller.pause().resume();
        layOut(list);
        View summary = list.getChildAt(1).findViewById(R.id.setting_item_summary);
        // The summary is GONE while the tool is on and VISIBLE while it is off, so the expected
        // value follows the switch state read above.
        assertEquals(on ? View.GONE : View.VISIBLE, summary.getVisibility());
    }

    @Test
    public void donationsAreSetUpThroughTheRewardGuideAndAPaypalAccount() throws Exception {
        ActivityController<YoutubeLiveToolActivity> controller =
                Robolectric.buildActivity(YoutubeLiveToolActivity.class).setup();
        YoutubeLiveToolActivity tools = controller.get();
        RecyclerView list = tools.findViewById(R.id.recycleview);
        layOut(list);
        // With no account saved, the donation row at position 0 opens the reward guide first.
        list.getChildAt(0).performClick();
        YoutubeLiveRewardGuideActivity guide = open(tools, YoutubeLiveRewardGuideActivity.class);
        guide.findViewById(R.id.live_start_setting_button).performClick();
        PaypalAccountEditActivity paypal = open(guide, PaypalAccountEditActivity.class);
        ((EditText) paypal.findViewById(R.id.et_paypal_account)).setText("streamer@paypal.example");
        paypal.findViewById(R.id.btn_account_commit).performClick();
        // Commit saves the account, finishes the edit screen and starts DonationSettingActivity,
        // so the next started intent is read only after isFinishing turns true.
        waitFor(paypal::isFinishing);
        assertEquals(DonationSettingActivity.class.getName(),
                shadowOf(paypal).getNextStartedActivity().getComponent().getClassName());
        // getPea returns the account address saved by the edit screen.
        assertEquals("streamer@paypal.example", LiveToolsPrefs.getPea());

        // Back on the list, the donation row is on and now opens the donation settings.
        controller.pause().resume();
        layOut(list);
        // With an account saved, the row's summary is hidden and the row opens the donation
        // settings directly, skipping the guide.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.setting_item_summary).getVisibility());
        list.getChildAt(0).performClick();
        assertEquals(DonationSettingActivity.class.getName(),
                shadowOf(tools).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messageRobotIsTurnedOnAndKeepsACustomReply() throws Exception {
        YoutubeLiveToolActivity tools = Robolectric.buildActivity(YoutubeLiveToolActivity.class).setup().get();
        RecyclerView list = tools.findViewById(R.id.recycleview);
        layOut(list);
        // Position 4 is the message robot row.
        list.getChildAt(4).performClick();
        ActivityController<MessageRobotActivity> robotController = Robolectric.buildActivity(MessageRobotActivity.class,
                shadowOf(tools).getNextStartedActivity()).setup();
        MessageRobotActivity robot = robotController.get();
        DuSwitchButton robotSwitch = robot.findViewById(R.id.message_robot_switch);
        // The screen loads its state from the backend first; clicking before the loading view goes
        // away would act on a switch that isn't set yet.
        waitFor(() -> robot.findViewById(R.id.loading_view).getVisibility() != View.VISIBLE);

        // Turning it on asks first; the robot becomes a moderator of the channel's live chat.
        robot.findViewById(R.id.message_robot_switch_container).performClick();
        // pos_btn confirms the dialog; the switch is checked only after the request behind it
        // succeeds, hence the waitFor.
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        waitFor(robotSwitch::getCheckStatus);

        // The reply editor covers the robot's screen until it gives its reply back.
        robot.findViewById(R.id.custom_reply_add_btn).performClick();
        // Stopping the robot screen before the editor is built mirrors the editor covering it;
        // restart and resume later bring it back, as when an activity returns.
        robotController.pause().stop();
        Intent editIntent = shadowOf(robot).getNextStartedActivity();
        CustomReplyEditActivity edit = Robolectric.buildActivity(CustomReplyEditActivity.class, editIntent).setup().get();
        ((EditText) edit.findViewById(R.id.textInputView)).setText("Thanks for watching!");
        edit.findViewById(R.id.durec_save).performClick();
        waitFor(edit::isFinishing);
        // The editor's result code and intent are passed back by hand, with the intent that
        // started it, so the robot screen's result handler receives the new reply.
        shadowOf(robot).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        robotController.restart().resume();
        // Leaving the screen saves the robot's settings.
        robotController.pause().stop();
        // Stopping the screen saves the robot's settings in the background, and isMessageRobot
        // turns true once they are saved.
        waitFor(LiveToolsPrefs::isMessageRobot);

        // Opened again, the robot reads its reply back from the backend.
        MessageRobotActivity again = Robolectric.buildActivity(MessageRobotActivity.class).setup().get();
        // A fresh screen built without an intent, so its single reply can only come from the
        // backend.
        RecyclerView replies = again.findViewById(R.id.custom_reply_items_recycler_view);
        waitFor(() -> replies.getAdapter().getItemCount() == 1);
        layOut(replies);
        TextView reply = replies.getChildAt(0).findViewById(R.id.custom_reply_item_subtitle);
        assertEquals("Thanks for watching!", reply.getText().toString());
        assertTrue(((DuSwitchButton) again.findViewById(R.id.message_robot_switch)).getCheckStatus());
    }

    /** The screen that the given one started, as the app starts it. */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // Takes the next intent that from started and fails unless it targets type; the screen is
        // then built from that intent and set up.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Lays out at exactly 1080x1920 so the list creates and binds rows that getChildAt can return.
     */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }
}
