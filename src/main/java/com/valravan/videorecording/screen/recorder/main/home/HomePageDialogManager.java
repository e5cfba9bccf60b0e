/*
 * Picks at most one promotional home-page dialog per day from remote JSON and shows it over the
 * given context. showHomePage hands off to a background thread, where selectAndShow reads the
 * data-pipe entry, parses it into HomePageActivityInfo entries, filters them by audience type and
 * per-user show count, sorts them and takes the first. Control then moves to the UI thread, where
 * the image is preloaded with Glide and, only on a successful load, showDialog displays it through
 * DialogActivity and writes the day stamp and count to HomePageRecord. The static currentDialog
 * links the ready callback, the dismiss listener and the close and image clicks.
 */
package com.valravan.videorecording.screen.recorder.main.home;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.valravan.videorecording.screen.recorder.main.common.CommonIntentFactory;
import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.valravan.videorecording.screen.recorder.main.datapipe.DataPipeManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.DialogActivity;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.utils.TimeUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePageDialogManager {

    /**
     * Set when DialogActivity reports the dialog is ready and cleared on dismiss; dismissDialog
     * acts only while it is non-null, so a click before the callback or after dismissal touches no
     * dialog.
     */
    private static CustomDialog currentDialog;

    /**
     * 首页活动弹窗入口，在后台线程选择数据
     */
    public static void showHomePage(final Context context) {
        // Selection reads preferences and parses JSON, so it runs off the caller's thread; the UI
        // work is posted back to the main thread later in selectAndShow.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                selectAndShow(context);
            }
        });
    }

    /**
     * 思路：从数据通道获取数据，然后选择满足条件的数据展示
     */
    private static void selectAndShow(final Context context) {
        final String info = DataPipeManager.getInstance().getPipeData(21);
        // An empty or missing data-pipe value means nothing is configured, so nothing is shown and
        // no record is written.
        if (TextUtils.isEmpty(info)) {
            log("未拉取到数据通道数据");
            return;
        }

        // 检查当日是否已经展示过
        if (TimeUtils.isSameDay(HomePageRecord.getLastShowTime(), System.currentTimeMillis())) {
            log("当日已经展示过");
            return;
        }

        // The day check runs before parsing so an already used day skips the JSON work; the stamp
        // is one value for all users and entries, so any shown entry blocks every other one until
        // the next day.
        List<HomePageActivityInfo> infoList = parseHomePageInfos(context, info);
        // Null covers malformed JSON, an empty array or a missing required field; an empty list
        // means every entry lacked a usable action.
        if (infoList == null || infoList.isEmpty()) {
            log("解析数据失败");
            return;
        }

        // 满足条件的数据
        List<HomePageActivityInfo> validInfoList = new ArrayList<>();
        for (HomePageActivityInfo pageInfo : infoList) {
            // Each eligibility check also copies the stored count and its counter key into the
            // entry, which showDialog later uses to write the incremented count. Example: target 1
            // for a logged-in non-VIP user with a stored count of 2 and showTimes 3 passes, and
            // the count is written back as 3.
            int target = pageInfo.targetType;

            if (target == 0) {
                if (isEligibleForHost(context, pageInfo)) {
                    validInfoList.add(pageInfo);
                }
            } else if (target == 1) {
                if (isEligibleForNonHost(context, pageInfo)) {
                    validInfoList.add(pageInfo);
                }
            } else if (target == 2) {
                if (isEligibleForAllLoggedIn(context, pageInfo)) {
                    validInfoList.add(pageInfo);
                }
            } else {
                // 其余目标按所有用户处理
                if (isEligibleForAllUsers(context, pageInfo)) {
                    validInfoList.add(pageInfo);
                }
            }
        }

        // Stable sort by compareTarget: targets 0 and 1 rank equal and ahead of 2, which ranks
        // ahead of higher values, so a qualifying 0 or 1 entry wins and ties keep their JSON
        // order.
        Collections.sort(validInfoList);

        if (validInfoList.isEmpty()) {
            log("无满足条件数据，不展示");
            return;
        }

        // Only the top-ranked entry is shown; the others are dropped until a later call.
        final HomePageActivityInfo targetAction = validInfoList.get(0);
        log("满足条件数据:" + targetAction);

        // Dialog and Glide work must run on the main thread, so the chosen entry is posted there.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                preloadImageAndShow(context, targetAction);
            }
        });
    }

    /**
     * 解析数据
     * [{
     *      "imageUrl":"...",
     *      "showTimes":3,
     *      "target":0,
     *      "action":{
     *          "jump":{...},
     *          "send":{...}
     *      }
     * }]
     */
    private static List<HomePageActivityInfo> parseHomePageInfos(Context context, String jsonData) {
        try {
            JSONArray array = new JSONArray(jsonData);
            int length = array.length();
            if (length <= 0) {
                log("数据有误");
                return null;
            }
            List<HomePageActivityInfo> list = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                JSONObject object = array.getJSONObject(i);
                // getString, getInt and getJSONObject throw when a field is missing or of the
                // wrong type, which leaves the loop through the catch and makes the whole parse
                // return null rather than skipping this one entry.
                String imageUrl = object.getString("imageUrl");
                int showTimes = object.getInt("showTimes");
                int target = object.getInt("target");
                JSONObject actionObject = object.getJSONObject("action");
                // parse jump
                CommonIntentFactory.ActionData jumpAction = null;
                boolean jumpValid = false;
                // optJSONObject returns null for a missing key, so jump and send are each
                // optional; a jump counts only if its intent resolves on this device, while a send
                // counts once it parses.
                JSONObject jumpObject = actionObject.optJSONObject("jump");
                if (jumpObject != null) {
                    jumpAction = CommonIntentFactory.parseActivityAction(jumpObject);
                    jumpValid = jumpAction != null && jumpAction.canResolve(context);
                }
                // parse send
                CommonIntentFactory.ActionData sendAction = null;
                boolean sendValid = false;
                JSONObject sendObject = actionObject.optJSONObject("send");
                if (sendObject != null) {
                    sendAction = CommonIntentFactory.parseBroadcastAction(sendObject);
                    sendValid = sendAction != null;
                }
                // check jump and send
                if (!jumpValid && !sendValid) {
                    log("jump and send are both invalid.");
                    continue;
                }
                HomePageActivityInfo info = new HomePageActivityInfo();
                info.imageUrl = imageUrl;
                info.maxShowTimes = showTimes;
                info.targetType = target;
                info.jumpAction = jumpAction;
                info.sendAction = sendAction;
                list.add(info);
            }
            return list;
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * 判断登录主播时是否满足条件
     */
    private static boolean isEligibleForHost(Context context, HomePageActivityInfo info) {
        // Target 0: needs a valid YouTube login and VIP status, and the count stored under the
        // channel id must be below maxShowTimes. Example: maxShowTimes 3 with a stored count of 3
        // rejects; a maxShowTimes of 0 or less rejects every user.
        log("-------------------");
        log("目标为登录主播");
        // 是否登录
        if (!isYoutubeLoggedIn(context)) {
            log("不符合条件:非有效登录(未登录或者未获取到channelId)");
            return false;
        }
        // 是否vip
        if (!isVip()) {
            log("不符合条件:不是vip");
            return false;
        }
        String channelId = LiveSettings.getInstance().getChannelId();
        int alreadyShowTimes = HomePageRecord.getShowTimes(channelId);
        if (alreadyShowTimes >= info.maxShowTimes) {
            log("不符合条件:该用户展示次数已经达到上限:" + info.maxShowTimes);
            return false;
        }
        log("符合条件，放入待定区域");
        info.shownTimes = alreadyShowTimes;
        info.channelId = channelId;
        return true;
    }

    /**
     * 判断非主播时是否满足条件
     */
    private static boolean isEligibleForNonHost(Context context, HomePageActivityInfo info) {
        // Target 1: same as the host check with the VIP condition inverted, using the same
        // per-channel counter key.
        log("-------------------");
        log("目标为登录非主播");
        // 是否登录
        if (!isYoutubeLoggedIn(context)) {
            log("不符合条件:非有效登录(未登录或者未获取到channelId)");
            return false;
        }
        // 是否vip
        if (isVip()) {
            log("不符合条件:是vip");
            return false;
        }
        String channelId = LiveSettings.getInstance().getChannelId();
        int alreadyShowTimes = HomePageRecord.getShowTimes(channelId);
        if (alreadyShowTimes >= info.maxShowTimes) {
            log("不符合条件:该用户展示次数已经达到上限:" + info.maxShowTimes);
            return false;
        }
        log("符合条件，放入待定区域");
        info.shownTimes = alreadyShowTimes;
        info.channelId = channelId;
        return true;
    }

    /**
     * 判断所有登录用户时是否满足条件
     */
    private static boolean isEligibleForAllLoggedIn(Context context, HomePageActivityInfo info) {
        // Target 2: any valid login, VIP or not; counts are still kept per channel id.
        log("-------------------");
        log("目标为所有登录用户");
        // 是否登录
        if (!isYoutubeLoggedIn(context)) {
            log("不符合条件:非有效登录(未登录或者未获取到channelId)");
            return false;
        }
        String channelId = LiveSettings.getInstance().getChannelId();
        int alreadyShowTimes = HomePageRecord.getShowTimes(channelId);
        if (alreadyShowTimes >= info.maxShowTimes) {
            log("不符合条件:该用户展示次数已经达到上限:" + info.maxShowTimes);
            return false;
        }
        log("符合条件，放入待定区域");
        info.shownTimes = alreadyShowTimes;
        info.channelId = channelId;
        return true;
    }

    /**
     * 是否满足所有用户的条件
     */
    private static boolean isEligibleForAllUsers(Context context, HomePageActivityInfo info) {
        // Used for target 3 and every other value outside 0-2, including negatives; needs no
        // login, and all such users on the device share one counter under the fixed key, so the
        // limit is per device rather than per account.
        log("-------------------");
        log("目标为所有用户");
        int alreadyShowTimes = HomePageRecord.getShowTimes("defaultChannelId");
        if (alreadyShowTimes >= info.maxShowTimes) {
            log("不符合条件:该用户展示次数已经达到上限:" + info.maxShowTimes);
            return false;
        }
        log("符合条件，放入待定区域");
        info.shownTimes = alreadyShowTimes;
        info.channelId = "defaultChannelId";
        return true;
    }

    /**
     * 预拉取图片资源，成功后展示弹窗
     */
    private static void preloadImageAndShow(Context context, final HomePageActivityInfo info) {
        // An Activity that is already finishing or destroyed cannot host the dialog, so the call
        // stops here; other contexts go straight to the preload.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
        }

        log("预拉取图片资源");
        final Context preloadContext = context;
        // The dialog is shown only from onResourceReady, so a failed load shows nothing and writes
        // no day stamp, leaving a later call on the same day free to try again. Both callbacks
        // return false so Glide's own handling still runs.
        RecorderGlide.with(context)
                .load(info.imageUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        logInfo("预拉取图片失败:" + (e != null ? e.getMessage() : ""));
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        logInfo("预拉取图片成功,展示弹窗");
                        showDialog(preloadContext, info);
                        return false;
                    }
                })
                .preload();
    }

    /**
     * 展示弹窗
     */
    private static void showDialog(final Context context, HomePageActivityInfo info) {
        View customView = createDialogView(context, info);

        CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(context);
        builder.setTitle((String) null)
                .setCustomView(customView)
                .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setFlattenCard(true)
                .setCancelable(true)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        currentDialog = null;
                    }
                });

        DialogActivity.DialogReadyCallback callBack = new DialogActivity.DialogReadyCallback() {
            @Override
            public void onDialogReady(CustomDialog dialog) {
                currentDialog = dialog;
            }
        };

        // DialogActivity receives the builder and hands back the built dialog through the
        // callback, which is how currentDialog gets set.
        DialogActivity.show(context, builder, true, false, callBack, "HomePageActivity");

        // The day stamp and count are written as soon as the show is requested, not when the user
        // closes it, so a dialog dismissed at once still uses up the day and one show.
        HomePageRecord.setLastShowTime(System.currentTimeMillis());
        // shownTimes and channelId come from the eligibility check, so the counter written is the
        // same one that check read.
        HomePageRecord.setShowTimes(info.channelId, info.shownTimes + 1);

        // report show event
        reportShowEvent();
    }

    /**
     * Builds the content view: the close button only dismisses and reports, while the image runs
     * the jump and/or send action, then dismisses and reports.
     */
    private static View createDialogView(final Context context, final HomePageActivityInfo info) {
        final View rootView = LayoutInflater.from(context)
                .inflate(R.layout.durec_activity_home_page, null);

        ImageView closeView = rootView.findViewById(R.id.home_page_activity_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                reportCloseClick();
            }
        });

        ImageView imageView = rootView.findViewById(R.id.home_page_activity_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonIntentFactory.ActionData jumpData = info.jumpAction;
                CommonIntentFactory.ActionData sendData = info.sendAction;
                // Entries from parseHomePageInfos always carry at least one non-null action, but
                // this guard keeps a tap from dismissing or reporting if both are null.
                if (jumpData == null && sendData == null) {
                    return;
                }
                if (jumpData != null) {
                    jumpData.startActivity(context);
                }
                if (sendData != null) {
                    sendData.sendBroadcast(context);
                }
                dismissDialog();
                // report jump click
                reportJumpClick();
            }
        });

        // set image
        RecorderGlide.with(context)
                .load(info.imageUrl)
                .into(imageView);
        return rootView;
    }

    private static void dismissDialog() {
        if (currentDialog != null) {
            // Any exception from dismiss is caught and ignored so a click cannot crash; the
            // dismiss listener is what clears currentDialog.
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    private static void log(String msg) {
    }

    /**********************************Utils*****************************************/

    /**
     * 是否有效登录(已登录并且获取到channelId)
     */
    private static boolean isYoutubeLoggedIn(Context context) {
        // Requires both the isLoggedIn check to pass and a non-empty channel id, because the
        // channel id is the counter key.
        return YouTubeLoginManager.getInstance(context).isLoggedIn()
                && !TextUtils.isEmpty(LiveSettings.getInstance().getChannelId());
    }

    /**
     * 是否vip
     */
    private static boolean isVip() {
        return LiveToolsPrefs.isVipGranted();
    }

    /**********************************Report*****************************************/

    private static void reportShowEvent() {
        // Show and click events share the page name so they can be grouped; the two clicks are
        // told apart by the btn value.
        Bundle bundle = new Bundle();
        bundle.putString("page", "home_page_activity_dialog");
        ReportUtils.reportEventWithBundle("show", bundle);
    }

    private static void reportJumpClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "home_page_activity_dialog");
        bundle.putString("btn", "jump");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    private static void reportCloseClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "home_page_activity_dialog");
        bundle.putString("btn", "close");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    /**********************************Class*****************************************/

    static class HomePageActivityInfo implements Comparable {
        public String imageUrl;
        public int maxShowTimes;
        /**
         * shownTimes and channelId are filled in by the eligibility checks, not by parsing.
         */
        public int shownTimes;
        public int targetType;

        public CommonIntentFactory.ActionData jumpAction;
        public CommonIntentFactory.ActionData sendAction;

        public String channelId;

        @Override
        public int compareTo(Object another) {
            return compareTarget((HomePageActivityInfo) another);
        }

        public int compareTarget(HomePageActivityInfo another) {
            // Clamps the target difference to -1, 0 or 1 when either side is outside 0-1. Example:
            // 0 against 3 gives -3, clamped to -1, so the 0 entry sorts first; 2 against 3 gives
            // -1; 1 against 0 takes the else branch and gives 0.
            if ((targetType != 0 && targetType != 1) || (another.targetType != 0 && another.targetType != 1)) {
                return Math.max(Math.min(this.targetType - another.targetType, 1), -1);
            } else {
                // 两者目标都是0或1时视为同一优先级
                return 0;
            }
        }

        @Override
        public String toString() {
            return "HomePageActivityInfo{" +
                    "imageUrl='" + imageUrl + '\'' +
                    ", showTimes=" + maxShowTimes +
                    ", target=" + targetType +
                    ", alreadyShowTimes=" + shownTimes +
                    ", channelId='" + channelId + '\'' +
                    '}';
        }
    }

    //************************************log**************************************//

    static void logInfo(String info) {
        log(info);
    }
}
