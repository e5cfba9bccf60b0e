/*
 * Shows the result of an edit, either a saved video (type 0) or a saved GIF (type 4), and offers
 * ways to share it. onCreate validates the path from the intent and builds the preview. It also
 * starts a background query of apps that accept a SEND intent for that media type and registers a
 * local receiver that closes the screen when the same file is removed. The first row holds up to
 * four share targets and a dialog lists all of them. Playing the video or sharing it arms a
 * one-time rating prompt that fires either on the next resume or during onDestroy.
 */
package com.valravan.videorecording.screen.recorder.main.videos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.picture.picker.MediaPreview;
import com.valravan.videorecording.screen.recorder.main.scene.share2.SubscribeGuide;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screen.recorder.utils.TimeUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.valravan.videorecording.screenrecorder.module.rate.RateGuideHelper;
import com.valravan.videorecording.screenrecorder.module.share.ShareIntents;
import com.valravan.videorecording.screenrecorder.module.share.ShareTarget;
import com.valravan.videorecording.screenrecorder.module.share.UseTimeStore;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DuVideoEditResultActivity extends BaseActivity implements View.OnClickListener {
    private String videoPath;
    private boolean watermarkEnabled;
    /**
     * 0 selects the video text, preview and share type, and 4 the GIF ones; any other value leaves
     * the result text, the preview and the share MIME type unset.
     */
    private int resultType;
    private TextView durationView;
    private ImageView thumbView;
    /**
     * Set when the video is played; it is consumed by the next onResume, normally the return from
     * the player.
     */
    private boolean shouldPromptRate = false;
    /**
     * Set when a video is shared; it makes onDestroy broadcast a rating trigger instead of showing
     * the rate guide itself.
     */
    private boolean shareTriggered = false;
    /**
     * Once true, neither onResume nor onDestroy prompts again, so each instance prompts at most
     * once.
     */
    private boolean rated = false;
    /**
     * Created lazily on the first click of the more button, reused afterwards and dismissed in
     * onDestroy.
     */
    private CustomDialog shareDialog;
    /**
     * Closes this screen when another part of the app announces removal of the file being shown. A
     * video deletion is matched through key_video_path and an image removal through
     * key_image_path, both compared with videoPath.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.capturerecorder.receditor.screen.recorder.action.DELETE_VIDEO")) {
                String videoPath = intent.getStringExtra("key_video_path");
                if (TextUtils.equals(videoPath, DuVideoEditResultActivity.this.videoPath)) {
                    DuVideoEditResultActivity.this.finish();
                    return;
                }
                return;
            }
            if (TextUtils.equals(action, "com.capturerecorder.receditor.screen.recorder.action.REMOVE_IMAGE")) {
                String imagePath = intent.getStringExtra("key_image_path");
                if (TextUtils.equals(imagePath, DuVideoEditResultActivity.this.videoPath)) {
                    DuVideoEditResultActivity.this.finish();
                }
            }
        }
    };

    public static void start(Context context, String path, boolean watermark, int mType) {
        Intent intent = new Intent(context, DuVideoEditResultActivity.class);
        intent.putExtra("extra_video_path", path);
        intent.putExtra("extra_watermark", watermark);
        intent.putExtra("type", mType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Validation happens before setContentView, so a bad path finishes the activity without
        // inflating the layout or registering the receiver.
        if (!loadIntentData(this)) {
            finish();
            return;
        }
        setContentView(R.layout.durec_video_edit_result);
        initViews();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.capturerecorder.receditor.screen.recorder.action.DELETE_VIDEO");
        intentFilter.addAction("com.capturerecorder.receditor.screen.recorder.action.REMOVE_IMAGE");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.deleteReceiver, intentFilter);
    }

    /**
     * Rejects a null, empty or nonexistent path with a toast and returns false; the watermark flag
     * defaults to false and the type to 0 when those extras are absent.
     */
    private boolean loadIntentData(Context context) {
        Intent intent = getIntent();
        String videoPath = intent.getStringExtra("extra_video_path");
        if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
            ToastUtil.showLongToastRes(context, R.string.durec_video_not_found);
            return false;
        }
        this.videoPath = videoPath;
        this.watermarkEnabled = intent.getBooleanExtra("extra_watermark", false);
        this.resultType = intent.getIntExtra("type", 0);
        return true;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    /**
     * Returns a map that may hold durationMs and thumb. Any RuntimeException, including a missing
     * or non-numeric duration string, stops the map from being filled, so callers must treat both
     * keys as optional. A parsed duration can be present without a thumb if frame extraction
     * fails.
     */
    private Map<String, Object> loadVideoMetadata(String videoPath) {
        Map<String, Object> result = new HashMap<>(2);
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(videoPath);
            // The duration in milliseconds, returned as a string.
            String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            result.put("durationMs", Long.valueOf(Integer.parseInt(duration)));
            // Frame at time 0 microseconds, used as the thumbnail.
            Bitmap thumb = mediaMetadataRetriever.getFrameAtTime(0L);
            result.put("thumb", thumb);
        } catch (RuntimeException e) {
        } finally {
            try {
                // Errors on release are swallowed so that the partial result is still returned.
                mediaMetadataRetriever.release();
            } catch (Exception e2) {
            }
        }
        return result;
    }

    private void initViews() {
        initTitleBar();
        if (this.resultType == 4) {
            ((TextView) findViewById(R.id.edit_result_text)).setText(R.string.durec_gif_saved);
        } else if (this.resultType == 0) {
            ((TextView) findViewById(R.id.edit_result_text)).setText(R.string.durec_edit_video_successfully_saved);
        }

        thumbView = (ImageView) findViewById(R.id.video_thumb_view);
        durationView = (TextView) findViewById(R.id.video_duration);
        ImageView playBtn = (ImageView) findViewById(R.id.play_btn);
        // Type 0 keeps the play button and fills in the thumbnail and duration; type 4 hides both,
        // makes the thumbnail itself clickable and shows the GIF animation instead.
        if (this.resultType == 0) {
            playBtn.setOnClickListener(this);
            loadThumbAndDuration();
        } else if (this.resultType == 4) {
            playBtn.setVisibility(View.GONE);
            this.durationView.setVisibility(View.GONE);
            this.thumbView.setOnClickListener(this);
            loadGifPreview();
        }
        loadShareTargets();
    }

    /**
     * Sets up the title and the back button.
     */
    private void initTitleBar() {
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_common_share);
        findViewById(R.id.durec_back).setOnClickListener(this);
    }

    private void loadThumbAndDuration() {
        // Metadata extraction runs off the main thread, and only the view updates are posted back.
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> result = DuVideoEditResultActivity.this.loadVideoMetadata(DuVideoEditResultActivity.this.videoPath);
                DuVideoEditResultActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap thumb = (Bitmap) result.get("thumb");
                        // Missing metadata falls back to a duration of 0 and the placeholder
                        // image.
                        long durationMs = 0;
                        Object durationObj = result.get("durationMs");
                        if (durationObj != null) {
                            durationMs = ((Long) durationObj).longValue();
                        }
                        if (thumb != null) {
                            DuVideoEditResultActivity.this.thumbView.setImageBitmap(thumb);
                        } else {
                            DuVideoEditResultActivity.this.thumbView.setImageResource(R.drawable.durec_local_video_placeholder);
                        }
                        DuVideoEditResultActivity.this.durationView.setText(TimeUtils.formatDurationShort(durationMs));
                        // Drops the map's bitmap reference once the bitmap has been set on the
                        // view.
                        result.clear();
                    }
                });
            }
        });
    }

    private void loadGifPreview() {
        // DiskCacheStrategy.DATA writes the retrieved source data to the disk cache before
        // decoding.
        RecorderGlide.with(this).asGif().load(this.videoPath).diskCacheStrategy(DiskCacheStrategy.DATA).into(this.thumbView);
    }

    private void loadShareTargets() {
        ThreadUtils.runOnBackground(() -> {
            final List<ShareTarget> shareTargets = queryShareTargets();
            runOnUiThread(() -> {
                // The query can finish after the screen has closed; binding is skipped then so
                // that a finishing or destroyed activity's views are not touched.
                if (!isFinishing() && !isDestroyed()) {
                    populateShareIcons(shareTargets);
                }
            });
        });
    }

    /**
     * The first row shows at most 4 targets; the "more" button appears only above 4, so the other
     * targets show up only inside the dialog.
     */
    private void populateShareIcons(final List<ShareTarget> targets) {
        // Example: with 6 targets, the four inflated slots are shown and bound to targets 0 to 3,
        // and the more button opens the dialog. With 3 targets the fourth slot stays invisible and
        // the more button is not made visible. With 0 nothing is inflated.
        int length = targets.size();
        LinearLayout shareContainer1 = (LinearLayout) findViewById(R.id.share_content_line_1);
        if (length > 0) {
            addShareItems(shareContainer1);
            int count1 = Math.min(4, length);
            for (int i = 0; i < count1; i++) {
                final View shareItem = shareContainer1.getChildAt(i);
                shareItem.setVisibility(View.VISIBLE);
                final ShareViewHolder viewHolder = new ShareViewHolder(shareItem);
                viewHolder.bind(targets.get(i));
            }
        }

        View moreBtn = findViewById(R.id.more_apps);
        if (length > 4) {
            moreBtn.setVisibility(View.VISIBLE);
            moreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showShareMoreDialog(targets);
                }
            });
        }
    }

    /**
     * Inflates exactly four item views into the container and marks them INVISIBLE, so unfilled
     * slots keep their place in the row.
     */
    private void addShareItems(LinearLayout targetContainer) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        for (int i = 0; i < 4; i++) {
            layoutInflater.inflate(R.layout.durec_video_edit_result_share_item_layout, targetContainer, true);
        }
        for (int i = 0; i < 4; i++) {
            targetContainer.getChildAt(i).setVisibility(View.INVISIBLE);
        }
    }

    private List<ShareTarget> queryShareTargets() {
        // Asks the package manager for every activity that handles a SEND intent of the result's
        // MIME type; this runs on the background thread started by loadShareTargets.
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.addCategory("android.intent.category.DEFAULT");
        if (resultType == 0) {
            shareIntent.setType("video/*");
        } else if (resultType == 4) {
            shareIntent.setType("image/gif");
        }
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(shareIntent, 0);
        List<ShareTarget> shareTargets = new ArrayList<>();
        for (ResolveInfo resolveInfo : resolveInfos) {
            ShareTarget shareTarget = new ShareTarget();
            shareTarget.packageName = resolveInfo.activityInfo.packageName;
            shareTarget.activityName = resolveInfo.activityInfo.name;
            shareTarget.label = resolveInfo.loadLabel(packageManager).toString();
            shareTarget.channel = PackageUtils.getAppLabel(this, resolveInfo.activityInfo.packageName);
            shareTarget.icon = resolveInfo.loadIcon(packageManager);
            // The last use time is read per activity name and result type, matching what a share
            // click stores through UseTimeStore.setLastUseTime.
            shareTarget.lastUseTime = UseTimeStore.getLastUseTime(resolveInfo.activityInfo.name, resultType);
            shareTargets.add(shareTarget);
            // Eight fixed package names get ranks 0 to 7 in the order listed; every other app gets
            // rank 8.
            switch (shareTarget.packageName) {
                case "com.google.android.youtube":
                    shareTarget.rank = 0;
                    break;
                case "com.whatsapp":
                    shareTarget.rank = 1;
                    break;
                case "com.facebook.katana":
                    shareTarget.rank = 2;
                    break;
                case "com.facebook.orca":
                    shareTarget.rank = 3;
                    break;
                case "com.instagram.android":
                        shareTarget.rank = 4;
                    break;
                case "jp.naver.line.android":
                    shareTarget.rank = 5;
                    break;
                case "com.twitter.android":
                    shareTarget.rank = 6;
                    break;
                case "com.android.email":
                    shareTarget.rank = 7;
                    break;
                default:
                    shareTarget.rank = 8;
                    break;
            }
        }
        // The order comes from ShareTarget's own Comparable implementation.
        Collections.sort(shareTargets);
        return shareTargets;
    }

    private void showShareMoreDialog(List<ShareTarget> targets) {
        // The dialog keeps the targets list from its first creation; that list is built only once
        // per screen, so later calls show the same data.
        if (shareDialog == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.durec_share_layout, (ViewGroup) null);
            RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.durec_share_list_recycle_view);
            recyclerView.addItemDecoration(new MarginItemDecoration(getResources().getDimensionPixelOffset(R.dimen.durec_share_item_margin_bottom)));
            // Four columns, like the four slots of the first row.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
            recyclerView.setLayoutManager(gridLayoutManager);
            ShareAdapter shareAdapter = new ShareAdapter(targets);
            recyclerView.setAdapter(shareAdapter);
            shareDialog = new CustomDialog(this);
            shareDialog.setWidth(SystemUtils.getScreenWidth(this));
            shareDialog.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            shareDialog.setGravity(Gravity.BOTTOM);
            shareDialog.setWindowAnimations(R.style.durec_bottom_dialog_anim);
            shareDialog.setTitleText((String) null);
            shareDialog.setCanceledOnTouchOutside(true);
            shareDialog.setCustomView(contentView);
        }
        shareDialog.show();
        reportShareMore("result");
    }

    /**
     * Does not call super, so nothing is written to outState here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        maybeRateOnResume();
    }

    /**
     * On the first resume after playback was started, asks RateGuideHelper to show the rate guide
     * if eligible; later resumes and onDestroy then skip prompting.
     */
    private void maybeRateOnResume() {
        if (rated) {
            return;
        }
        if (shouldPromptRate) {
            shouldPromptRate = false;
            RateGuideHelper.showIfEligible(DuRecorderApplication.getAppContext());
            rated = true;
        }
    }

    /**
     * Runs on every destroy unless a prompt already happened. After a video share it sends the
     * trigger_rate local broadcast with reason resultShare and leaves the prompt to whoever
     * receives it; otherwise it asks for the rate guide directly. This also runs when onCreate
     * finished early because of a bad path.
     */
    private void maybeRateOnDestroy() {
        if (rated) {
            return;
        }
        if (shareTriggered) {
            shareTriggered = false;
            Intent intent = new Intent("com.capturerecorder.receditor.screen.recorder.action.trigger_rate");
            intent.putExtra("reason", "resultShare");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            RateGuideHelper.showIfEligible(DuRecorderApplication.getAppContext());
            rated = true;
        }
        rated = true;
    }

    @Override
    public void finish() {
        super.finish();
        // thumbView is null when finish is called from onCreate before initViews; otherwise any
        // pending Glide load or GIF animation on it is cleared.
        if (thumbView != null) {
            Glide.with(this).clear(thumbView);
        }

    }

    @Override
    protected void onDestroy() {
        if (shareDialog != null) {
            shareDialog.dismiss();
        }
        // Any exception from unregistering is ignored so that the rating logic and super.onDestroy
        // still run.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.deleteReceiver);
        } catch (Exception e) {
        }
        maybeRateOnDestroy();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.durec_back) {
            finish();
        } else if (id == R.id.play_btn) {
            MediaNavigator.openPlayer(this, videoPath, "editResult");
            reportVideoClick();
            // Only video results arm the rating prompt, which fires on the next onResume.
            if (resultType == 0) {
                shouldPromptRate = true;
            }
        } else if (id == R.id.video_thumb_view) {
            ArrayList<String> images = new ArrayList<>();
            images.add(this.videoPath);
            MediaPreview.create().setPaths(images).setCurrentItem(0).setFrom("videoEdit").start(DuRecorderApplication.getAppContext());
            ReportUtils.reportKeyValue("record_details","gif_click","edit");
        }
    }

    /**
     * Serves both the first-row slots and the dialog's grid cells, so both item layouts must
     * provide the same three view ids.
     */
    class ShareViewHolder extends RecyclerView.ViewHolder {

        View itemLayout;
        ImageView iconView;
        TextView labelView;

        public ShareViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.durec_share_item_layout);
            iconView = (ImageView) itemView.findViewById(R.id.durec_share_icon);
            labelView = (TextView) itemView.findViewById(R.id.durec_share_label);
        }

        public void bind(ShareTarget target) {
            labelView.setText(target.label);
            iconView.setImageDrawable(target.icon);
            // A tap shares the file through the chosen activity, records the use time that
            // queryShareTargets reads back, then finishes the screen, which leads to onDestroy and
            // the rating logic.
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (resultType == 0) {
                        ShareIntents.shareVideo(DuVideoEditResultActivity.this, target, videoPath);
                        reportShare(target.channel, videoPath);
                        SubscribeGuide.notifyIfShareToYtb(DuVideoEditResultActivity.this, target.packageName);
                        // Makes onDestroy hand the rating prompt over to the trigger_rate
                        // broadcast.
                        shareTriggered = true;
                        EventReporter.clickVideoShare("video_edit_result");
                    } else if (resultType == 4) {
                        ShareIntents.shareImage(DuVideoEditResultActivity.this, target, videoPath);
                        ReportUtils.reportKeyValue("record_details","share_gif_click","edit");
                        ReportUtils.reportKeyValue("record_details","share_gif","edit_" + target.channel);
                    }
                    UseTimeStore.setLastUseTime(target.activityName, resultType, System.currentTimeMillis());
                    finish();
                }
            });
        }
    }

    private void reportShare(String provider, String videoPath) {
        // The event value is edit_, then the target's app label, an underscore, and
        // ShareIntents.encodeSingleShare of the path.
        ReportUtils.reportKeyValue("trim_details", "share", "edit_" + provider + "_" + ShareIntents.encodeSingleShare(videoPath));
        ShareIntents.reportWatermarkState(this.watermarkEnabled);
    }

    private void reportShareMore(String source) {
        ReportUtils.reportKeyValue("trim_details", "share_more", source);
    }

    private void reportVideoClick() {
        ReportUtils.reportKeyValue("trim_details", "video_click", "trim");
    }

    @Override
    public String getActivityAlias() {
        return "视频编辑结果页";
    }

    /**
     * Backs the dialog with the full target list, including the targets already shown in the first
     * row.
     */
    private class ShareAdapter extends RecyclerView.Adapter<ShareViewHolder> {
        private List<ShareTarget> targets;

        public ShareAdapter(List<ShareTarget> targets) {
            this.targets = targets;
        }

        @Override
        public int getItemCount() {
            return this.targets.size();
        }

        /**
         * onCreateViewHolder and onBindViewHolder delegate here; dialog items use the dialog's own
         * item layout, not the first-row one.
         */
        public ShareViewHolder createHolder(ViewGroup parent, int viewType) {
            return new ShareViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_share_item_layout, parent, false));
        }

        public void bindHolder(ShareViewHolder holder, int position) {
            holder.bind(this.targets.get(position));
        }

        @Override
        public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(ShareViewHolder holder, int position) {
            bindHolder(holder,position);
        }
    }


    private class MarginItemDecoration extends RecyclerView.ItemDecoration {
        private int bottomMargin;

        public MarginItemDecoration(int bottomMargin) {
            this.bottomMargin = bottomMargin;
        }

        @Override
        public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every item, the last one included, gets only a bottom offset.
            rect.set(0, 0, 0, this.bottomMargin);
        }

    }




}
