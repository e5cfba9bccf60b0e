/*
 * Builds, posts and cancels the app's notifications. Each factory pairs an anonymous
 * BaseNotification, which renders the views and supplies the click intent, with a
 * NotificationWrapper.Builder that turns them into a Notification under an id and tag. show posts
 * a built wrapper through NotificationManager. cancelByTag and cancelById remove posted
 * notifications and update NotificationIdCache to match. Scene guides take their id from
 * NotificationIdCache, while the screenshot notification uses a fixed id and tag.
 */
package com.valravan.videorecording.screen.recorder.ui.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import com.valravan.videorecording.screen.recorder.DuReceiver;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.List;

public class NotificationHelper {


    /**
     * Only a compact view is set: the message as two-line text plus an open button. The title view
     * is hidden because no title is set, though the message is still used as the notification's
     * content title.
     */
    public static NotificationWrapper createSceneGuide(final Context context, String message, final String type) {
        final Resources resources = context.getResources();
        NotificationSource notificationSource = new BaseNotification<String>(context, message) {

            @Override
            public Intent getIntent() {
                // The delete_by_id_tag extra makes createClickIntent add delete_by_type to the
                // wrapping broadcast. type and from reach DuReceiver through the same merged
                // extras.
                Intent intent = new Intent(context, DuReceiver.class);
                intent.setAction("com.capturerecorder.receditor.screen.recorder.action.SCENE_GUIDE_CLICK");
                intent.putExtra("type", type);
                intent.putExtra("from", "scene_guide");
                intent.putExtra("delete_by_id_tag", true);
                return intent;
            }

            @Override
            public ContentInfo buildContent(Context context, String data) {
                ContentInfo info = new ContentInfo();
                info.maxLines = 2;
                info.text = new SpannableStringBuilder(data);
                info.button = resources.getString(R.string.durec_common_open);
                return info;
            }
        };

        // A new id is requested on each call from the cache keyed "SCENE_GUIDE". That same string
        // is the posting tag and the key cancelByTag reads.
        int notificationId = NotificationIdCache.nextId("SCENE_GUIDE");

        NotificationWrapper.Builder builder = new NotificationWrapper.Builder(context, notificationId, "SCENE_GUIDE");
        // The click PendingIntent uses the notification id as its request code with
        // FLAG_UPDATE_CURRENT, so guides with different ids keep separate click intents.
        builder.setContentTitle(message)

                .setClickIntent(notificationSource.getIntent())
                .setContentView(notificationSource.createView())
                .setRequestCode(notificationId)
                .setPendingFlags(PendingIntent.FLAG_UPDATE_CURRENT);

        return builder.build();
    }

    /**
     * One Bundle holding the file path is shared by the click action and all three buttons, so
     * every receiver gets the same file_path extra.
     */
    public static NotificationWrapper createScreenshot(Context context, Bitmap bitmap, String filePath) {
        Bundle extras = new Bundle();
        extras.putString("file_path", filePath);

        BaseNotification.ButtonInfo shareButton = new BaseNotification.ButtonInfo();
        shareButton.icon = R.drawable.durec_noti_share_icon_selector;
        shareButton.action = "com.capturerecorder.receditor.screen.screenshot.notification.SHARE_SCREENSHOT";
        shareButton.extras = extras;

        BaseNotification.ButtonInfo editButton = new BaseNotification.ButtonInfo();
        editButton.icon = R.drawable.durec_noti_edit_icon_selector;
        editButton.action = "com.capturerecorder.receditor.screen.screenshot.notification.EDIT_SCREENSHOT";
        editButton.extras = extras;

        BaseNotification.ButtonInfo deleteButton = new BaseNotification.ButtonInfo();
        deleteButton.icon = R.drawable.durec_noti_delete_icon_selector;
        deleteButton.action = "com.capturerecorder.receditor.screen.screenshot.notification.DELETE_SCREENSHOT";
        deleteButton.extras = extras;
        // With the fixed id 203 and tag "203_", a new screenshot notification replaces the one
        // already showing instead of stacking. The three button actions differ, so their hashCode
        // request codes give each button its own PendingIntent.
        return new ContentBuilder(context)
                .setId(203)
                .setTag("203_")
                .setIcon(bitmap)
                .setLargeImage(bitmap)
                .setTitleRes(R.string.durec_recorder_screenshot_noti_title)
                .setContentRes(R.string.durec_recorder_screenshot_noti_sub_title)
                .setButtonRes(R.string.durec_recorder_screenshot_noti_check)
                .setAction("com.capturerecorder.receditor.screen.screenshot.notification.WATCH_SCREENSHOT")
                .setExtras(extras)
                .setShowPlay(false)
                .setShowCornerMark(true)
                .setButtons(new BaseNotification.ButtonInfo[]{shareButton, editButton, deleteButton})
                .build();
    }


    /**
     * Fluent collector for a notification whose title, text and button come from string resources,
     * with an icon and, for the expanded view, an optional large image and buttons. The fields are
     * read only when build runs.
     */
    public static class ContentBuilder {
        private Context context;
        private int notificationId;
        private String tag;
        private int titleRes;
        private int contentRes;
        private int buttonRes;
        private Bitmap icon, largeImage;
        private BaseNotification.ButtonInfo[] buttons;
        private String action;
        private Bundle extras;
        private boolean showPlay;
        private boolean showCornerMark;

        public ContentBuilder(Context context) {
            this.context = context;
        }

        public ContentBuilder setId(int id) {
            this.notificationId = id;
            return this;
        }

        public ContentBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public ContentBuilder setIcon(Bitmap icon) {
            this.icon = icon;
            return this;
        }

        public ContentBuilder setLargeImage(Bitmap bitmap) {
            this.largeImage = bitmap;
            return this;
        }

        public ContentBuilder setTitleRes(int res) {
            this.titleRes = res;
            return this;
        }

        public ContentBuilder setContentRes(int res) {
            this.contentRes = res;
            return this;
        }

        public ContentBuilder setButtonRes(int res) {
            this.buttonRes = res;
            return this;
        }

        public ContentBuilder setAction(String action) {
            this.action = action;
            return this;
        }

        public ContentBuilder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public ContentBuilder setShowPlay(boolean showPlay) {
            this.showPlay = showPlay;
            return this;
        }

        public ContentBuilder setShowCornerMark(boolean showCornerMark) {
            this.showCornerMark = showCornerMark;
            return this;
        }

        public ContentBuilder setButtons(BaseNotification.ButtonInfo[] buttons) {
            this.buttons = buttons;
            return this;
        }

        /**
         * All three string resource ids must be set, because an unset id stays 0 and getString is
         * called on each. The id and tag are passed on unchecked; NotificationWrapper.Builder
         * throws when the tag is empty or the id is -1.
         */
        public NotificationWrapper build() {
            final Resources resources = context.getResources();
            BaseNotification<Object> notificationSource = new BaseNotification<Object>(context, null) {
                @Override
                public Intent getIntent() {
                    // The extras go under the action string as key, as in BaseNotification's
                    // button broadcasts. For the screenshot, this intent has extras but no
                    // delete_by_id_tag key, so createClickIntent adds no delete_by_type.
                    Intent intent = new Intent(context, DuReceiver.class);
                    intent.setAction(action);
                    intent.putExtra(action, extras);
                    intent.setPackage(context.getPackageName());
                    return intent;
                }

                @Override
                public ContentInfo buildContent(Context context, Object data) {
                    ContentInfo info = new ContentInfo();
                    // Fields are read from the enclosing builder at render time; the data argument
                    // is always null here.
                    info.iconBitmap = icon;
                    info.maxLines = 2;
                    info.title = new SpannableStringBuilder(resources.getString(titleRes));
                    info.text = new SpannableStringBuilder(resources.getString(contentRes));
                    info.button = resources.getString(buttonRes);
                    info.showPlay = showPlay;
                    info.showCornerMark = showCornerMark;
                    info.largeImage = largeImage;
                    info.buttons = buttons;
                    return info;
                }
            };
            NotificationWrapper.Builder builder = new NotificationWrapper.Builder(context, notificationId, tag);
            // Unlike the scene guide, this sets both views, so buildContent runs once for each of
            // them.
            builder.setContentTitle(resources.getString(titleRes))
                    .setClickIntent(notificationSource.getIntent())
                    .setContentView(notificationSource.createView())
                    .setBigContentView(notificationSource.createExpandedView())
                    .setRequestCode(notificationId)
                    .setPendingFlags(PendingIntent.FLAG_UPDATE_CURRENT);

            return builder.build();
        }
    }

    /**
     * Returns true only when a non-null notification was passed to notify without an exception.
     * The callback and reportDau run inside the same try, so an exception from either also yields
     * false even though the notification was already posted.
     */
    public static boolean show(Context context, NotificationWrapper notificationWrapper) {
        if (notificationWrapper != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Logger.info("DuNotificationManager", "tag:" + notificationWrapper.tag + ",id:" + notificationWrapper.id);
            if (notificationWrapper.notification != null) {
                try {
                    notificationManager.notify(notificationWrapper.tag, notificationWrapper.id, notificationWrapper.notification);
                    if (notificationWrapper.listener != null) {
                        notificationWrapper.listener.onNotified();
                    }
                    ReportUtils.reportDau();
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Cancels every id the cache holds for the tag, then drops the tag from the cache. An unknown
     * tag or an empty list does nothing, and notifications under the tag that are missing from the
     * cache stay up.
     */
    public static void cancelByTag(Context context, String tag) {
        List<Integer> ids = NotificationIdCache.getIds(tag);
        if (ids != null && !ids.isEmpty()) {
            Logger.info("DuNotificationManager", "clear notification by type:" + tag);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Integer id : ids) {
                notificationManager.cancel(tag, id);
            }

            // remove tag
            NotificationIdCache.removeTag(tag);
        }
    }


    /**
     * Cancels the single notification directly, whether or not the cache knows it, then removes
     * that id from the cache entry for the tag.
     */
    public static void cancelById(Context context, String tag, int id) {
        Logger.info("DuNotificationManager", "clear notification by id:tag=" + tag + ",id=" + id);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(tag, id);

        // remove id
        NotificationIdCache.removeId(tag, id);
    }
}
