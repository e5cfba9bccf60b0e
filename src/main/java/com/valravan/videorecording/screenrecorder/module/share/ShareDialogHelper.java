/*
 * Builds and shows a bottom dialog listing the installed apps that accept a given share type, then
 * launches the chosen app. Callers set the data with share or setShareData and then call show,
 * which queries the package manager on a background thread to fill shareTargets and moreTargets
 * before building the dialog on the UI thread. When more than eight apps are found and the helper
 * is not expanded, only the first seven appear plus a "more" entry; tapping it or dragging the
 * list upward appends the rest. A tap on an app hands the target to ShareIntents, records its use
 * time for most types and notifies the listener.
 */
package com.valravan.videorecording.screenrecorder.module.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.recorder.permission.DialogActivity;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screen.recorder.utils.ThreadHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDialogHelper {
    private Context context;
    private List<String> filePaths;
    /**
     * Selects both which intent type is queried and which sender runs on click; the codes are
     * listed above dispatchShareType.
     */
    private int shareType;
    private ShareListener listener;
    /**
     * Set once the dialog exists, either directly or through the DialogActivity callback;
     * onTargetClicked dismisses it only when it is non-null.
     */
    private CustomDialog dialog;
    /**
     * Entries shown in the grid in sorted order; after limitTargets the last entry may be the
     * synthetic more entry.
     */
    private List<ShareTarget> shareTargets;
    /**
     * Targets held back by limitTargets; emptied when expandMoreItems moves them into
     * shareTargets.
     */
    private List<ShareTarget> moreTargets;
    private ShareAdapter adapter;
    /**
     * When true, limitTargets keeps every target visible and adds no more entry, so it must be set
     * before show.
     */
    private boolean expanded = false;
    /**
     * Y of the first MOVE event of the current gesture, reset to 0 on UP.
     */
    private float touchStartY;
    private boolean dragging;

    public static void loadAd(Context context) {
    }

    private static String getKey(String key, String packageName) {
        return key + "_" + packageName;
    }

    // Ads are disabled; nothing is loaded into the dialog.
    private void loadAd(final View view) {
    }


    public ShareDialogHelper(Context context) {
        this.context = context;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Wraps a single path in a list so every share type goes through setShareData.
     */
    public void share(int shareType, String filePath, ShareListener listener) {
        ArrayList<String> filePaths = new ArrayList<>();
        filePaths.add(filePath);
        setShareData(shareType, filePaths, listener);
    }

    /**
     * Only stores the values; nothing is queried until show. For the text types the first entry of
     * filePaths is sent as the text itself.
     */
    public void setShareData(int shareType, ArrayList<String> filePaths, ShareListener listener) {
        this.shareType = shareType;
        this.filePaths = filePaths;
        this.listener = listener;
    }

    public void show() {
        // A null or empty list shows nothing and the listener is not called.
        if (filePaths == null || filePaths.size() <= 0) {
            return;
        }

        // The package query and icon loading run off the UI thread; the dialog is built only after
        // both lists are filled, because the adapter reads shareTargets as soon as it is attached.
        ThreadHelper.runOnBackground(() -> {
            dispatchShareType();
            ThreadHelper.runOnUiThread(() -> showDialog());
        });
    }

    private void showDialog() {
        final View v = LayoutInflater.from(context).inflate(R.layout.durec_share_layout, null);

        // Does nothing; ads are disabled.
        loadAd(v);
        setupList(v);

        // Full screen width, anchored at the bottom; cancelling the dialog reports onCancel to the
        // listener if one is set.
        CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(context)
                .setWidth(SystemUtils.getScreenWidth(context))
                .setGravity(Gravity.BOTTOM)
                .setWindowAnimations(R.style.durec_bottom_dialog_anim)
                .setTitle((String) null)
                .setCustomView(v)
                .setCancelable(true)
                .setOnCancelListener(dialog -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                });
        // An Activity context can host the dialog directly; any other context goes through
        // DialogActivity, which hands back the created dialog so onTargetClicked can dismiss it
        // later.
        if (context instanceof Activity) {
            dialog = builder.create(context);
            dialog.show();
        } else {
            DialogActivity.show(context, builder, true, false, dialog -> {
                ShareDialogHelper.this.dialog = dialog;
            }, "分享");
        }
    }

    private void setupList(View v) {
        RecyclerView list = (RecyclerView) v.findViewById(R.id.durec_share_list_recycle_view);
        // Four columns, so the eight slots left by limitTargets fill two rows.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 4);
        list.setLayoutManager(layoutManager);
        list.addItemDecoration(new ItemSpacingDecoration(context.getResources().getDimensionPixelOffset(R.dimen.durec_share_item_margin_bottom)));
        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        dragging = false;
                        touchStartY = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!dragging) {
                            dragging = true;
                            touchStartY = event.getY();
                        }
                        float currY = event.getY();
                        // Positive when the finger has moved up: a start of 400 and a current 385
                        // give 15, which passes the 10 pixel threshold and expands the list.
                        float dist = touchStartY - currY;
                        // Dragging only expands while held-back targets remain, so later MOVE
                        // events of the same gesture do nothing.
                        if (dist > 10 && moreTargets != null && moreTargets.size() > 0) {
                            expandMoreItems();
                        }
                        break;
                }
                // Returning false leaves scrolling and item clicks to the RecyclerView.
                return false;
            }
        });
        adapter = new ShareAdapter();
        list.setAdapter(adapter);
    }

    // Share types: 0 video, 1 image, 2 text without some apps, 3 text, 4 gif.
    private void dispatchShareType() {
        if (shareType == 1) {
            loadImageTargets();
        } else if (shareType == 0) {
            loadVideoTargets();
        } else if (shareType == 2) {
            loadFilteredTextTargets();
        } else if (shareType == 3) {
            loadTextTargets();
        } else if (shareType == 4) {
            loadGifTargets();
        }
    }

    /**
     * Needs shareTargets and moreTargets freshly created by a loader. With 12 targets, indices 7
     * to 11 move to moreTargets, leaving 7 apps plus the more entry, eight in all; with exactly 8
     * nothing is hidden because all fit.
     */
    private void limitTargets() {
        if (!expanded && shareTargets.size() > 8) {
            for (int i = 7; i < shareTargets.size(); i++) {
                moreTargets.add(shareTargets.get(i));
            }
            // ShareTarget does not override equals, so removeAll matches the moved entries by
            // identity.
            shareTargets.removeAll(moreTargets);

            // The more entry has no package or activity; isMore routes it to expansion in
            // bindHolder and on click.
            ShareTarget more = new ShareTarget();
            more.isMore = true;
            more.label = context.getString(R.string.durec_feed_video_more);
            more.icon = context.getDrawable(R.drawable.durec_share_dialog_item_more_selector);
            shareTargets.add(more);
        }
    }

    /**
     * Lists every activity that accepts ACTION_SEND with a video type and builds a ShareTarget for
     * each with label, icon, app label as channel, last use time for this share type and fixed
     * rank, then sorts and limits the list.
     */
    private void loadVideoTargets() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("video/*");

        PackageManager pManager = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resInfo = pManager.queryIntentActivities(intent, 0);

        shareTargets = new ArrayList<>();
        moreTargets = new ArrayList<>();
        for (ResolveInfo ri : resInfo) {
            ShareTarget target = new ShareTarget();
            target.packageName = ri.activityInfo.packageName;
            target.activityName = ri.activityInfo.name;
            target.label = ri.loadLabel(pManager).toString();
            target.channel = PackageUtils.getAppLabel(context, ri.activityInfo.packageName);
            target.icon = ri.loadIcon(pManager);
            // Keyed by activity name and share type, so one app can sort differently for video
            // than for images.
            target.lastUseTime = UseTimeStore.getLastUseTime(ri.activityInfo.name, shareType);
            target.rank = ShareAppRank.getAppRank(target.packageName);
            shareTargets.add(target);
        }

        // Sorts by rank, then by most recent use, as defined in ShareTarget.compareRank.
        Collections.sort(shareTargets);
        limitTargets();

    }

    /**
     * Same steps as loadVideoTargets, matching receivers of any image type.
     */
    private void loadImageTargets() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/*");

        PackageManager pManager = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resInfo = pManager.queryIntentActivities(intent, 0);

        shareTargets = new ArrayList<>();
        moreTargets = new ArrayList<>();
        for (ResolveInfo ri : resInfo) {
            ShareTarget target = new ShareTarget();
            target.packageName = ri.activityInfo.packageName;
            target.activityName = ri.activityInfo.name;
            target.label = ri.loadLabel(pManager).toString();
            target.channel = PackageUtils.getAppLabel(context, ri.activityInfo.packageName);
            target.icon = ri.loadIcon(pManager);
            target.lastUseTime = UseTimeStore.getLastUseTime(ri.activityInfo.name, shareType);
            target.rank = ShareAppRank.getAppRank(target.packageName);
            shareTargets.add(target);
        }

        Collections.sort(shareTargets);
        limitTargets();
    }

    /**
     * Text receivers minus three listed packages. No use time or rank is read and no sort is done,
     * so the package manager's order is kept.
     */
    private void loadFilteredTextTargets() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");

        PackageManager pManager = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resInfo = pManager.queryIntentActivities(intent, 0);

        shareTargets = new ArrayList<>();
        moreTargets = new ArrayList<>();
        for (ResolveInfo ri : resInfo) {
            String packageName = ri.activityInfo.packageName;
            // Receivers from these packages are left out of the list entirely.
            if (TextUtils.equals(packageName, "com.facebook.katana")
                    || TextUtils.equals(packageName, "com.twitter.android")
                    || TextUtils.equals(packageName, "com.whatsapp")) {
                continue;
            }

            ShareTarget target = new ShareTarget();
            target.packageName = packageName;
            target.activityName = ri.activityInfo.name;
            target.label = ri.loadLabel(pManager).toString();
            target.channel = PackageUtils.getAppLabel(context, packageName);
            target.icon = ri.loadIcon(pManager);
            shareTargets.add(target);

        }
        limitTargets();
    }

    /**
     * All text receivers, ranked and sorted like the media types.
     */
    private void loadTextTargets() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");

        PackageManager pManager = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resInfo = pManager.queryIntentActivities(intent, 0);

        shareTargets = new ArrayList<>();
        moreTargets = new ArrayList<>();
        for (ResolveInfo ri : resInfo) {
            String packageName = ri.activityInfo.packageName;

            ShareTarget target = new ShareTarget();
            target.packageName = packageName;
            target.activityName = ri.activityInfo.name;
            target.label = ri.loadLabel(pManager).toString();
            target.channel = PackageUtils.getAppLabel(context, packageName);
            target.icon = ri.loadIcon(pManager);
            target.lastUseTime = UseTimeStore.getLastUseTime(ri.activityInfo.name, shareType);
            target.rank = ShareAppRank.getAppRank(target.packageName);
            shareTargets.add(target);
        }
        Collections.sort(shareTargets);
        limitTargets();
    }

    /**
     * Matches only receivers that declare image/gif; on click these are sent through shareImages
     * like ordinary images.
     */
    private void loadGifTargets() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/gif");

        PackageManager pManager = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resInfo = pManager.queryIntentActivities(intent, 0);

        shareTargets = new ArrayList<>();
        moreTargets = new ArrayList<>();
        for (ResolveInfo ri : resInfo) {
            ShareTarget target = new ShareTarget();
            target.packageName = ri.activityInfo.packageName;
            target.activityName = ri.activityInfo.name;
            target.label = ri.loadLabel(pManager).toString();
            target.channel = PackageUtils.getAppLabel(context, ri.activityInfo.packageName);
            target.icon = ri.loadIcon(pManager);
            target.lastUseTime = UseTimeStore.getLastUseTime(ri.activityInfo.name, shareType);
            target.rank = ShareAppRank.getAppRank(target.packageName);
            shareTargets.add(target);
        }

        Collections.sort(shareTargets);
        limitTargets();
    }

    /**
     * Returns false for null, so a missing target is treated as an ordinary app entry.
     */
    private boolean isMoreItem(ShareTarget target) {
        if (target == null) {
            return false;
        }
        return target.isMore;
    }


    /**
     * Caches the three views of one grid cell so binding does not search the layout again.
     */
    class ShareViewHolder extends RecyclerView.ViewHolder {
        View itemLayout;
        ImageView iconView;
        TextView labelView;

        ShareViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.durec_share_item_layout);
            iconView = (ImageView) itemView.findViewById(R.id.durec_share_icon);
            labelView = (TextView) itemView.findViewById(R.id.durec_share_label);
        }

    }

    /**
     * Reads shareTargets directly, so any change to that list must be followed by a notify call,
     * as expandMoreItems does.
     */
    private class ShareAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ShareViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            // shareTargets is already filled here, since showDialog runs only after
            // dispatchShareType.
            return shareTargets.size();
        }

        public ShareViewHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new ShareViewHolder(inflater.inflate(R.layout.durec_share_item_layout, parent, false));
        }

        public void bindHolder(ShareViewHolder holder, int position) {
            final ShareTarget target = shareTargets.get(position);
            LinearLayout.LayoutParams lp;
            // The "more" entry gets a fixed square icon size, while app icons fill their slot.
            if (isMoreItem(target)) {
                holder.labelView.setTextColor(context.getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_colorPrimary));
                int size = context.getResources().getDimensionPixelOffset(R.dimen.durec_share_list_icon_size);
                lp = new LinearLayout.LayoutParams(size, size);
            } else {
                holder.labelView.setTextColor(context.getResources().getColor(R.color.durec_share_item_app_label_color));
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            }

            holder.labelView.setText(target.label);
            holder.iconView.setLayoutParams(lp);
            holder.iconView.setImageDrawable(target.icon);
            // The listener captures this position's target; after expansion position 7 is rebound
            // through notifyItemChanged, so the captured more entry is replaced by a real app.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isMoreItem(target)) {
                        expandMoreItems();
                        // Records that the user opened the full list by tapping.
                        ReportUtils.reportKeyValue("trim_details", "share_more", "dialog");
                    } else {
                        onTargetClicked(target);
                    }
                }
            });
        }
    }

    /**
     * Replaces the more entry with the held-back targets. A repeat call, as happens on each
     * further drag move, returns early because moreTargets was cleared.
     */
    private void expandMoreItems() {
        if (moreTargets == null || moreTargets.size() <= 0) {
            return;
        }

        // The last entry is the more entry, since limitTargets appends it after moving the rest
        // out.
        shareTargets.remove(shareTargets.size() - 1);
        shareTargets.addAll(moreTargets);
        moreTargets.clear();
        // Position 7 changes and positions 8 and after are inserted. For 12 targets the inserted
        // range is 8 to 11, so the count is 12 - 8 = 4.
        adapter.notifyItemChanged(7);
        adapter.notifyItemRangeInserted(8, shareTargets.size() - 8);
    }


    /**
     * Sends the files with the sender for the share type, stores the use time for types 0, 1, 3
     * and 4 so the app sorts earlier next time, notifies the listener, then dismisses the dialog.
     */
    private void onTargetClicked(ShareTarget target) {
        // Only image and video shares build an encoded description of the files; other types pass
        // null to onShared.
        String sharedContent = null;
        if (shareType == 1) {
            ShareIntents.shareImages(context, target, filePaths);
            sharedContent = ShareIntents.encodeShareList(filePaths);
            UseTimeStore.setLastUseTime(target.activityName, shareType, System.currentTimeMillis());
        } else if (shareType == 4) {
            ShareIntents.shareImages(context, target, filePaths);
            UseTimeStore.setLastUseTime(target.activityName, shareType, System.currentTimeMillis());
        } else if (shareType == 0) {
            // Only the first path is shared for video.
            ShareIntents.shareVideo(context, target, filePaths.get(0));
            sharedContent = ShareIntents.encodeShareList(filePaths);
            UseTimeStore.setLastUseTime(target.activityName, shareType, System.currentTimeMillis());
        } else if (shareType == 2) {
            // Type 2 stores no use time, and loadFilteredTextTargets never reads one either.
            ShareIntents.shareText(context, target, filePaths.get(0));
        } else if (shareType == 3) {
            ShareIntents.shareText(context, target, filePaths.get(0));
            UseTimeStore.setLastUseTime(target.activityName, shareType, System.currentTimeMillis());
        }

        if (listener != null) {
            listener.onShared(target.channel, sharedContent, target.packageName);
        }

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Adds the same gap below every cell and nothing on the other sides.
     */
    private class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

        private int bottomMargin;

        public ItemSpacingDecoration(int bottomMargin) {
            this.bottomMargin = bottomMargin;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(0, 0, 0, bottomMargin);
        }
    }

    /**
     * onShared gets the target's app label as channel, the encoded file info or null as extra, and
     * the package name; onCancel fires on cancel, not on the dismiss that follows a share.
     */
    public interface ShareListener {
        public void onShared(String channel, String extra, String targetPackageName);

        public void onCancel();

    }
}
