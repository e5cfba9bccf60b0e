/*
 * Assembles a ready-to-post Notification from prepared RemoteViews and intents. Builder.build
 * starts from createBuilder, which sets the delete broadcast, priority and icons. It then wraps
 * the click intent in a broadcast to DuReceiver and overrides the views, flags and timestamp on
 * the built Notification. Both broadcasts carry notification_id and notification_tag, so the
 * receiver can tell which notification acted. build returns null when no small icon qualifies or a
 * needed method is missing, and throws when the id, tag, click intent or content view is missing.
 */
package com.valravan.videorecording.screen.recorder.ui.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.androidnetworking.R;
import com.valravan.videorecording.screen.recorder.DuReceiver;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;

/**
 * A built notification plus the id and tag it is posted under and an optional callback that is
 * told once it is posted.
 */
public class NotificationWrapper {
    /**
     * id and tag together identify the notification to NotificationManager.notify and cancel.
     */
    public int id;
    public String tag;
    public Notification notification;
    /**
     * Called by NotificationHelper.show after a successful notify.
     */
    public Callback listener;

    public static class Builder {
        private Context context;
        private String tag;
        private int id;
        private Intent deleteIntent;
        private Intent clickIntent;
        private RemoteViews contentView;
        private RemoteViews bigContentView;
        /**
         * With these defaults the click PendingIntent has request code 0 and FLAG_ONE_SHOT, so a
         * caller that sets neither gets a click intent that works once.
         */
        private int requestCode = 0;
        private int pendingFlags = PendingIntent.FLAG_ONE_SHOT;
        private Callback callback;
        private CharSequence contentTitle;

        public Builder(Context context, int id, String tag) {
            this.context = context;
            this.id = id;
            this.tag = tag;
        }

        /**
         * Carries only the two identifying extras, which callers merge in with fillIn. The
         * empty-tag check also guarantees that tag is non-null before createBuilder calls
         * tag.hashCode().
         */
        private Intent createIdentifierIntent() {
            Logger.info("dnbir", "create pending intent , mId=" + id + ",mTag=" + tag);
            if (id == -1 || TextUtils.isEmpty(tag)) {
                throw new IllegalArgumentException("Please set notification id&tag!");
            }
            Intent op = new Intent();
            op.putExtra("notification_id", id);
            op.putExtra("notification_tag", tag);
            return op;
        }

        protected NotificationWrapper build() {
            // createBuilder throws first when the id or tag is invalid, and returns null when no
            // small icon qualifies; in that case build returns null.
            NotificationCompat.Builder notificationBuilder = createBuilder(context);
            if (notificationBuilder != null) {
                if (contentTitle != null) {
                    notificationBuilder.setContentTitle(contentTitle);
                }
                notificationBuilder.setContentIntent(createClickIntent(context));
                try {
                    Notification notification = notificationBuilder.build();
                    // The content view replaces the template's view after build. A missing one
                    // throws IllegalArgumentException, which the NoSuchMethodError catch does not
                    // handle, so it reaches the caller.
                    if (contentView != null) {
                        notification.contentView = contentView;
                    } else {
                        throw new IllegalArgumentException("Notification contentView is null!");
                    }
                    if (bigContentView != null) {
                        notification.bigContentView = bigContentView;
                    }
                    // Assigning rather than OR-ing leaves FLAG_AUTO_CANCEL as the only flag,
                    // replacing whatever the compat builder set.
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notification.when = System.currentTimeMillis();
                    NotificationWrapper wrapper = new NotificationWrapper();
                    wrapper.id = id;
                    wrapper.tag = tag;
                    wrapper.notification = notification;
                    wrapper.listener = callback;
                    return wrapper;
                } catch (NoSuchMethodError err) {
                    ReportUtils.logError("录制或者截屏，创建通知异常:" + id, err);
                }
            }
            return null;
        }

        /**
         * Records the target's class and action as extras on the wrapping broadcast intent. For an
         * Activity target, its original flags are saved as activity_flag and the target then takes
         * the wrapper's flags. A class that cannot be loaded just leaves target_class out.
         */
        private void attachTarget(Intent intent, Intent target) {
            Class clsActivity = null;
            ComponentName componentName = target.getComponent();
            Logger.info("dnbir", "handleIntent,componentName=" + componentName);
            if (componentName != null) {
                try {
                    clsActivity = Class.forName(componentName.getClassName());
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                if (clsActivity != null) {
                    intent.putExtra("target_class", clsActivity);
                    if (Activity.class.isAssignableFrom(clsActivity)) {
                        int flags = target.getFlags();
                        Logger.info("dnbir", "handleIntent,flags=" + flags);
                        intent.putExtra("activity_flag", flags);

                        target.setFlags(intent.getFlags());
                    }
                }
            }

            String targetAction = target.getAction();
            if (targetAction != null) {
                intent.putExtra("target_action", targetAction);
            }
        }

        protected NotificationCompat.Builder createBuilder(Context context) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            // Every notification gets a delete broadcast to DuReceiver carrying its id and tag.
            Intent deleteIntent = new Intent(context, DuReceiver.class);
            deleteIntent.setAction("com.capturerecorder.receditor.screen.recorder.NOTIFICATION_CLEAR_MANUALLY");
            deleteIntent.fillIn(createIdentifierIntent(), Intent.FILL_IN_DATA);
            if (this.deleteIntent != null) {
                attachTarget(deleteIntent, this.deleteIntent);
                deleteIntent.fillIn(this.deleteIntent, Intent.FILL_IN_DATA);
            }
            // Request code from id and tag with FLAG_ONE_SHOT, so each notification gets its own delete intent.
            PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, 31 * id + tag.hashCode(), deleteIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setDeleteIntent(pendingDeleteIntent);
            builder.setPriority(1000);
            Bitmap largeIcon = ((BitmapDrawable) context.getResources().getDrawable(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_notification_icon)).getBitmap();
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
            if (NotificationIconChecker.isValidIconResId(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_notification_icon)) {
                builder.setSmallIcon(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_notification_icon);
            } else if (NotificationIconChecker.isValidIconResId(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_notification_icon)) {
                builder.setSmallIcon(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_notification_icon);
            } else {
                // With no acceptable small icon, no builder is returned, which makes build return
                // null.
                return null;
            }
            builder.setAutoCancel(true);
            return builder;
        }

        /**
         * Wraps the caller's click intent in a broadcast to DuReceiver: identifier extras first,
         * then target class and action, then the caller's own extras merged in by fillIn. A click
         * intent with no extras, or with delete_by_id_tag, also gets delete_by_type set to true. A
         * null click intent throws.
         */
        protected PendingIntent createClickIntent(Context context) {
            Intent op = new Intent(context, DuReceiver.class);
            op.setAction("com.capturerecorder.receditor.screen.recorder.NOTIFICATION_CLICK");
            op.fillIn(createIdentifierIntent(), Intent.FILL_IN_DATA);
            if (clickIntent != null) {
                if (clickIntent.getExtras() == null || clickIntent.getExtras().containsKey("delete_by_id_tag")) {
                    op.putExtra("delete_by_type", true);
                }
                attachTarget(op, clickIntent);
                op.fillIn(clickIntent, Intent.FILL_IN_DATA);
            } else {
                throw new IllegalArgumentException("Notification click intent is null!");
            }
            return PendingIntent.getBroadcast(context, requestCode, op, pendingFlags);
        }


        public Builder setContentTitle(CharSequence title) {
            contentTitle = title;
            return this;
        }

        public Builder setClickIntent(Intent intent) {
            clickIntent = intent;
            return this;
        }

        public Builder setContentView(RemoteViews contentView) {
            this.contentView = contentView;
            return this;
        }

        public Builder setBigContentView(RemoteViews bigContentView) {
            this.bigContentView = bigContentView;
            return this;
        }

        public Builder setRequestCode(int code) {
            requestCode = code;
            return this;
        }

        public Builder setPendingFlags(int flags) {
            pendingFlags = flags;
            return this;
        }

    }

    public interface Callback {
        void onNotified();
    }
}
