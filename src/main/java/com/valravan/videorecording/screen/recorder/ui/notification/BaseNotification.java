/*
 * Turns a data object into notification RemoteViews. The subclass's buildContent maps the data to
 * a ContentInfo, and fillContent writes that onto either the compact layout or the expanded
 * layout. buildContent runs again for each view built, so createView and createExpandedView each
 * get a fresh ContentInfo. The expanded view also shows the optional large image and one action
 * button per ButtonInfo, each firing a broadcast to DuReceiver. getIntent returns null unless a
 * subclass overrides it.
 */
package com.valravan.videorecording.screen.recorder.ui.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.RemoteViews;

import com.valravan.videorecording.screen.recorder.DuReceiver;
import com.valravan.videorecording.screen.recorder.utils.ImageUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public abstract class BaseNotification<T> implements NotificationSource {

    private Context context;
    private T data;

    public BaseNotification(Context context, T data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public RemoteViews createView() {
        ContentInfo contentInfo = buildContent(context, data);
        RemoteViews rv = new RemoteViews(context.getPackageName(),
                com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_notification_layout);
        fillContent(rv, contentInfo);
        return rv;
    }

    public RemoteViews createExpandedView() {
        ContentInfo contentInfo = buildContent(context, data);
        RemoteViews rv = new RemoteViews(context.getPackageName(),
                R.layout.durec_recorder_noti_layout);
        fillContent(rv, contentInfo);
        // 扩展视图定制化布局，重新添加
        rv.removeAllViews(R.id.buttons);
        // Without a large image the view is hidden rather than left at its layout default.
        if (contentInfo.largeImage != null) {
            rv.setImageViewBitmap(R.id.durec_cn_large_image, contentInfo.largeImage);
            rv.setViewVisibility(R.id.durec_cn_large_image, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.durec_cn_large_image, View.GONE);
        }

        // Buttons are added in array order; a null or empty array leaves the container empty,
        // since it was cleared just above.
        if (contentInfo.buttons != null && contentInfo.buttons.length > 0) {
            for (ButtonInfo buttonInfo : contentInfo.buttons) {
                rv.addView(R.id.buttons, createActionButton(context, buttonInfo.icon,
                        createBroadcast(context, buttonInfo.action, buttonInfo.extras)));
            }
        }
        return rv;
    }


    private void fillContent(RemoteViews rv, ContentInfo contentInfo) {
        // Icon views are only touched when a bitmap is given; otherwise they keep the layout's
        // defaults. The bitmap is rounded to a square of the icon dimension. If rounding returns
        // null, the icon view is still made visible with no new bitmap.
        if (contentInfo.iconBitmap != null) {
            Resources resources = context.getResources();
            Bitmap cornerImage = ImageUtils.roundCorners(contentInfo.iconBitmap,
                    resources.getDimensionPixelOffset(R.dimen.durec_cn_icon_size),
                    resources.getDimensionPixelOffset(R.dimen.durec_cn_icon_size),
                    resources.getDimension(R.dimen.durec_cn_icon_corner_radius));
            if (cornerImage != null) {
                rv.setImageViewBitmap(R.id.durec_cn_icon, cornerImage);
            }
            rv.setViewVisibility(R.id.durec_cn_icon, View.VISIBLE);
            rv.setViewVisibility(R.id.durec_cn_corner_mark,
                    contentInfo.showCornerMark ? View.VISIBLE : View.GONE);
        }

        // A null title, text or button label hides that view. Text is the only one that takes
        // maxLines, which defaults to 1.
        if (contentInfo.title == null) {
            rv.setInt(R.id.durec_cn_title, "setVisibility", View.GONE);
        } else {
            rv.setTextViewText(R.id.durec_cn_title, contentInfo.title);
        }
        if (contentInfo.text == null) {
            rv.setInt(R.id.durec_cn_content, "setVisibility", View.GONE);
        } else {
            rv.setTextViewText(R.id.durec_cn_content, contentInfo.text);
            rv.setInt(R.id.durec_cn_content, "setMaxLines", contentInfo.maxLines);
        }
        if (contentInfo.button == null) {
            rv.setInt(R.id.durec_cn_small_button, "setVisibility", View.GONE);
        } else {
            rv.setTextViewText(R.id.durec_cn_small_button, contentInfo.button);
        }
        rv.setViewVisibility(R.id.durec_cn_play, contentInfo.showPlay ? View.VISIBLE : View.GONE);
    }

    /**
     * Inflates one action button layout holding just an icon that fires the given PendingIntent.
     */
    private RemoteViews createActionButton(Context context, int iconRes, PendingIntent pendingIntent) {
        RemoteViews rv = new RemoteViews(context.getPackageName(),
                R.layout.durec_noti_action_btn_layout);
        rv.setImageViewResource(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_action_button, iconRes);
        rv.setOnClickPendingIntent(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_action_button, pendingIntent);
        return rv;
    }

    /**
     * The extras bundle is stored under a key equal to the action itself. The request code is the
     * action's hashCode and FLAG_UPDATE_CURRENT is used, so buttons with the same action share one
     * PendingIntent whose extras the newest build replaces.
     */
    private PendingIntent createBroadcast(Context context, String targetAction, Bundle extras) {
        Intent intent = new Intent(context, DuReceiver.class);
        intent.setAction(targetAction);
        intent.putExtra(targetAction, extras);
        intent.setPackage(context.getPackageName());
        int requestCode = targetAction.hashCode();
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * By default there is no click intent. NotificationWrapper.Builder rejects a null click
     * intent, so the sources in NotificationHelper override this.
     */
    @Override
    public Intent getIntent() {
        return null;
    }

    public abstract ContentInfo buildContent(Context context, T data);

    /**
     * Plain holder that buildContent fills; largeImage and buttons are read only by
     * createExpandedView.
     */
    public static class ContentInfo {
        public Bitmap iconBitmap;
        public SpannableStringBuilder title, text;
        public String button;
        public int maxLines = 1;
        public boolean showPlay;
        public boolean showCornerMark;

        public Bitmap largeImage;
        public ButtonInfo[] buttons;
    }

    /**
     * One expanded-view button: an icon resource plus the broadcast action and extras it sends.
     */
    public static class ButtonInfo {
        public int icon;
        public String action;
        public Bundle extras;
    }

}
