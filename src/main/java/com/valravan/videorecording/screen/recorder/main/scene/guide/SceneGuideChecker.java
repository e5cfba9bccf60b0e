/*
 * Watches which app comes to the foreground and, on a match, shows a one-time guide for game, live
 * or call apps as a dialog plus a notification. startPolling checks usage access, whether guides
 * remain, and the two remote switches, then picks package or class-name mode and registers the
 * listener. The listener resolves the foreground id to a type through SceneGuideDatabase, shows
 * that type once, records it in prefs, and stops polling once all three types have been shown.
 * Show and click events are reported per type.
 */
package com.valravan.videorecording.screen.recorder.main.scene.guide;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowManager;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.notification.NotificationHelper;
import com.valravan.videorecording.screen.recorder.utils.checker.AbstractTopComponentChecker.TopComponentListener;
import com.valravan.videorecording.screen.recorder.utils.checker.ForegroundAppChecker;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.UsageAccessUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.List;

public class SceneGuideChecker {
    /**
     * Set in startPolling; decides whether listener ids are looked up as package names (1) or
     * class names (2).
     */
    private static int sCheckLevel = 1;//checker检查级别，1：包名，2：类名

    /**
     * Registered by startPolling and removed by stopPolling; no guide is shown while the floating
     * window's center is visible.
     */
    private static TopComponentListener appLaunchListener = new TopComponentListener() {
        @Override
        public void onTopComponentChanged(String id) {
            Context context = DuRecorderApplication.getAppContext();
            //悬浮窗未显示时才考虑展示场景化引导
            if (!FloatingWindowManager.getInstance(context).isCenterVisible()) {
                Logger.info("scgimge", "应用 " + id + " 已启动");
                //展示相应的场景化弹窗
                showGuideForApp(context,id);
            }
        }
    };

    public static void startPolling(Context context) {
        //判断UsageStates权限，没有UsageStates权限不开启场景化引导
        if (!UsageAccessUtils.hasUsageAccess(context)) {
            Logger.info("scgimge", "没有UsageAccess权限，不开启轮询");
            return;
        }
        //判断是否所有测场景化的引导弹窗都已经展示过没，如果展示过，不在开启
        if (isAllGuidesShown()) {
            Logger.info("scgimge", "所有需要展示的场景化已经展示完成，不再启动轮询检查");
            return;
        }
        //判断云端开关是否打开
        boolean isPackageGuideOn = AppPrefs.isBackPressGuideShown();
        boolean isClassNameGuideOn = AppPrefs.isBackCloseGuideShown();
        if(!isPackageGuideOn && !isClassNameGuideOn){
            Logger.info("scgimge", "云端开关关闭，不启动轮询检查");
            return;
        }

        ForegroundAppChecker checker = ForegroundAppChecker.getInstance(context);
        // When both switches are on, class-name checking is used; pkg on with cls off gives level
        // 1.
        sCheckLevel = isClassNameGuideOn ? 2 : 1;//优先类名检查
        checker.setMode(sCheckLevel);
        checker.addListener(appLaunchListener);
        Logger.info("scgimge", "启动轮询检查 sCheckLevel=" + sCheckLevel);
    }

    /**
     * Resolves the id to a type and handles game, live and call at most once each; any other type,
     * including "unknown" when no row matches, shows nothing but still reaches the stop check
     * below.
     */
    private static void showGuideForApp(Context context,String id) {
        String type = "unknown";
        //通过id查询返回数据的第三方应用类型，如果没有该类型则不进行弹窗展示
        if(sCheckLevel == 1){
            type = queryTypeByPackage(id);
        }else if(sCheckLevel == 2){
            type = queryTypeByClassName(id);
        }
        //如果该种类型的弹窗已经展示过，就不再展示
        if(AppPrefs.isSwitchGuideShown(type)){
            Logger.info("scgimge",type + " 类应用已经展示过");
            return;
        }
        if(TextUtils.equals(type,"game")){
            //type 为game，弹出玩游戏场景化弹窗，保存展示信息
            Logger.info("scgimge", "符合显示游戏类应用场景化,显示通知");
            String content = context.getString(R.string.durec_scene_guide_type_game, context.getString(R.string.app_name));
            new SceneGuideDialog(context,content,"game").showAt(Gravity.TOP);
            //同时显示场景化状态栏通知
            NotificationHelper.show(context,NotificationHelper.createSceneGuide(context,content,"game"));
            //统计-游戏类悬浮窗展示
            reportShowEvent("guide_game_show");
            // Marked only after display, so a later launch of any app of this type is skipped by
            // the check above.
            AppPrefs.setSwitchGuideShown(type,true);
        }else if(TextUtils.equals(type,"live")){
            //type 为live，弹出拍视频场景化弹窗，保存展示信息
            Logger.info("scgimge", "符合显示视频/直播类应用场景化,显示通知");
            String content = context.getString(R.string.durec_scene_guide_type_live, context.getString(R.string.app_name));
            new SceneGuideDialog(context,content,"live").showAt(Gravity.TOP);
            //同时显示场景化状态栏通知
            NotificationHelper.show(context,NotificationHelper.createSceneGuide(context,content,"live"));
            //统计-拍视频类悬浮窗展示
            reportShowEvent("guide_video_show");
            AppPrefs.setSwitchGuideShown(type,true);
        }else if(TextUtils.equals(type,"call")){
            //type 为call，弹出视频通话场景化弹窗，保存展示信息
            Logger.info("scgimge", "符合显示了视频通话类应用场景化,显示通知");
            String content = context.getString(R.string.durec_scene_guide_type_call, context.getString(R.string.app_name));
            new SceneGuideDialog(context,content,"call").showAt(Gravity.TOP);
            //同时显示场景化状态栏通知
            NotificationHelper.show(context,NotificationHelper.createSceneGuide(context,content,"call"));
            //统计-视频通话类悬浮窗展示
            reportShowEvent("guide_call_show");
            AppPrefs.setSwitchGuideShown(type,true);
        }

        //当引导弹窗都展示完后，停止轮询检查
        if(isAllGuidesShown()){
            Logger.info("scgimge", "所有需要展示的场景化已经展示完成，关闭轮询检查");
            stopPolling(context);
        }
    }

    public static void stopPolling(Context context) {
        ForegroundAppChecker checker = ForegroundAppChecker.getInstance(context);
        checker.removeListener(appLaunchListener);
    }

    private static boolean isAllGuidesShown() {
        return AppPrefs.isSwitchGuideShown("game")
                && AppPrefs.isSwitchGuideShown("live")
                && AppPrefs.isSwitchGuideShown("call");
    }

    /**
     * Returns the type of the first matching row, or "unknown" when the query gives null, which
     * covers both no rows and a failed query.
     */
    private static String queryTypeByPackage(String packageName) {
        List<SceneGuideInfo> dataList = SceneGuideDatabase.queryGuides("pkg=?", new String[]{packageName}, null);
        String type = "unknown";
        if (dataList != null && dataList.size() > 0) {
            type = dataList.get(0).getType();
        }
        Logger.info("scgimge", "根据包名:" + packageName + "查询到的类型为:" + type);
        return type;
    }

    private static String queryTypeByClassName(String className) {
        List<SceneGuideInfo> dataList = SceneGuideDatabase.queryGuides("className=?", new String[]{className}, null);
        String type = "unknown";
        if (dataList != null && dataList.size() > 0) {
            type = dataList.get(0).getType();
        }
        Logger.info("scgimge", "根据className:" + className + "查询到的类型为:" + type);
        return type;
    }

    private static void reportShowEvent(String eventName) {
        if (!TextUtils.isEmpty(eventName)) {
            ReportUtils.reportKeyValue("record_details", eventName, null);
        }
    }

    /**
     * Maps a guide type to its click event name; any other type gives null, which reportGuideClick
     * skips.
     */
    private static String clickEventName(String guideType) {
        String eventName = null;
        if (TextUtils.equals(guideType, "game")) {
            eventName = "guide_game_click";
        } else if(TextUtils.equals(guideType, "live")) {
            eventName = "guide_video_click";
        } else if(TextUtils.equals(guideType, "call")) {
            eventName = "guide_call_click";
        }
        return eventName;
    }

    public static void reportGuideClick(String type) {
        String clickEventName = clickEventName(type);
        if (!TextUtils.isEmpty(clickEventName)) {
            ReportUtils.reportKeyValue("record_details", clickEventName, null);
        }
    }
}
