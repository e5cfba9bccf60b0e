/*
 * Shows the ready-to-record heads-up window, id 205, with five buttons in a fixed order: record,
 * local videos, tools, live and exit. Each button asks HeadsUpManager to remove window 205 and
 * runs its handler; record runs its handler first, the others remove first. Tapping the window
 * body or its small button behaves like record. The handlers check live, paused and GIF recording
 * state before acting, collapse the status bar, and report the tap to the statistics helpers.
 */
package com.valravan.videorecording.screen.recorder.main.foreground.headsup;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;

import com.rentarix.AppMixActivity;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.common.LiveStatus;
import com.valravan.videorecording.screen.recorder.main.gif.GifFloatManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.select.LiveSelectLauncher;
import com.valravan.videorecording.screen.recorder.main.rom.ChannelManager;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordService;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.toolbox.ToolboxManager;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * 创建录制就绪的悬浮窗通知。
 */
public class HeadsUpWindowFactory {

    public static void showRecordNotification(Activity activityContext) {
        // Final copy used by the anonymous listeners below.
        final Activity activity = activityContext;
        HeadsUpWindow.HeadsUpAction recordAction = new HeadsUpWindow.HeadsUpAction();
        recordAction.iconRes = R.drawable.durec_rec_noti_start_selector;
        recordAction.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecordClicked(activity);
                // Record runs its handler before the removal; the other buttons remove first.
                HeadsUpManager.getInstance().removeWindow(205);
            }
        };

        HeadsUpWindow.HeadsUpAction homeAction = new HeadsUpWindow.HeadsUpAction();
        homeAction.iconRes = R.drawable.durec_rec_noti_home_selector;
        homeAction.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeadsUpManager.getInstance().removeWindow(205);
                onLocalVideosClicked(activity);
            }
        };

        HeadsUpWindow.HeadsUpAction toolsAction = new HeadsUpWindow.HeadsUpAction();
        toolsAction.iconRes = R.drawable.durec_float_tools_selector;
        toolsAction.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeadsUpManager.getInstance().removeWindow(205);
                onToolsClicked(activity);
            }
        };

        HeadsUpWindow.HeadsUpAction liveAction = new HeadsUpWindow.HeadsUpAction();
        liveAction.iconRes = R.drawable.durec_float_live_selector;
        liveAction.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeadsUpManager.getInstance().removeWindow(205);
                onLiveClicked(activity);
            }
        };

        HeadsUpWindow.HeadsUpAction exitAction = new HeadsUpWindow.HeadsUpAction();
        exitAction.iconRes = R.drawable.durec_rec_noti_exit_selector;
        exitAction.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeadsUpManager.getInstance().removeWindow(205);
                onExitClicked(activity);
            }
        };

        // Index order is the order bindActions adds the buttons to the row.
        HeadsUpWindow.HeadsUpAction[] actions = new HeadsUpWindow.HeadsUpAction[5];
        actions[0] = recordAction;
        actions[1] = homeAction;
        actions[2] = toolsAction;
        actions[3] = liveAction;
        actions[4] = exitAction;

        // The icon is decoded anew on each call. The body and small button reuse the record
        // listener, so they also remove window 205. Overlay mode makes show switch the window type
        // and flags before the window appears at the top.
        new HeadsUpWindow.HeadsUpWindowBuilder()
                .setWindowId(205)
                .setLargeIcon(BitmapFactory.decodeResource(activity.getResources(),
                        com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_notification_icon))
                .setTitleRes(R.string.durec_recorder_noti_ready)
                .setContentRes(R.string.durec_recorder_noti_ready_sub)
                .setClickListener(recordAction.clickListener)
                .setSmallButtonRes(R.string.durec_recorder_noti_start)
                .setShowCornerMark(true)
                .setShowPlayButton(false)
                .setOverlayMode(true)
                .setActions(actions)
                .build(activity).showAt(Gravity.TOP);

    }

    private static void onRecordClicked(Context context) {
        Logger.info("DuHeadsUpFloatingWindowFactory", "click RECORD to start record");
        // Recording is refused with a toast while LiveStatus.recording is set and ignored silently
        // while a recording is paused; nothing is reported in either case.
        if (LiveStatus.recording) {
            ToastUtil.showLongToastRes(R.string.durec_can_not_record_while_live);
            return;
        } else if (LiveStatus.isPausedRecording) {
            return;
        }
        RecordService.getInstance(context).startRecord();
        SystemUtils.collapseStatusBar(DuRecorderApplication.getAppContext());

        // Same record_details event that NotificationStats.reportRecordStartClick sends, plus a
        // start event tagged notification.
        ReportUtils.reportKeyValue("record_details", "record_start", "noti");
        EventReporter.clickRecordStart("notification");
    }


    private static void onLocalVideosClicked(Context context) {
        AppMixActivity.start(context, "localVideos");
        SystemUtils.collapseStatusBar(context);

        // Mirrors NotificationStats.reportLocalVideosClick.
        ReportUtils.reportKeyValue("record_details", "local_videos", "noti");
        EventReporter.clickEnterHome("notification");
    }

    private static void onToolsClicked(Context context) {
        // 收起通知栏
        SystemUtils.collapseStatusBar(context);

        // The tap is reported before the overlay check, so it counts even when the toolbox cannot
        // open yet.
        ReportUtils.reportKeyValue("record_details", "record_tools", "noti");
        EventReporter.clickRecordTools("notification");
        // Without overlay permission the user is sent to the permission request and the toolbox is
        // not shown.
        if (!ChannelManager.getHandler().checkOverlayOp(context)) {
            ChannelManager.getHandler().openOverlayRequest(context, "notificationButton");
            return;
        }
        ToolboxManager.show(context);
    }

    private static void onLiveClicked(Context context) {
        LiveEventReporter.reportNotificationClick();
        SystemUtils.collapseStatusBar(context);
        // head_up is passed as the source of the live launch.
        LiveSelectLauncher.show(context, "head_up");
    }

    private static void onExitClicked(Context context) {
        // GIF floating-window recording and active live streaming each block exit with a toast,
        // and a paused recording blocks it silently; only when none of these hold are all
        // application services stopped and the exit reported.
        if (GifFloatManager.isFloatWindowRecording()) {
            ToastUtil.showLongToastRes(R.string.durec_recording_gif_exit);
            SystemUtils.collapseStatusBar(context);
            return;
        } else if (LiveStatus.recording) {
            ToastUtil.showLongToastRes(R.string.durec_cannot_exit_live_prompt);
            SystemUtils.collapseStatusBar(context);
            return;
        } else if (LiveStatus.isPausedRecording) {
            return;
        }
        ((DuRecorderApplication) (DuRecorderApplication.getAppContext())).stopAllServices();

        ReportUtils.reportKeyValue("record_details", "exit", "noti");

    }

}
