/*
 * Builds and runs the modal result dialog for a saved video (type 0) or GIF (type 1) at a given
 * path. The constructor validates its input and inflates the layout through createView, which
 * starts background loads for the thumbnail and the share targets. For videos it may also start a
 * native ad in the extra info panel. Share-target results are applied on the UI thread only if the
 * dialog is showing by then, so show() should follow construction. Play, edit and delete dismiss
 * the dialog, and user actions are reported under the record_details key.
 */
package com.valravan.videorecording.screen.recorder.main.scene.result;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.ad.AdHelper;
import com.valravan.videorecording.screen.recorder.main.ad.AdMediator;
import com.valravan.videorecording.screen.recorder.main.ad.AdMediatorManager;
import com.valravan.videorecording.screen.recorder.main.ad.Placement;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.picture.PictureActions;
import com.valravan.videorecording.screen.recorder.main.picture.picker.MediaPreview;
import com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.ExtraInfoLoader;
import com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.view.ExtraInfoView;
import com.valravan.videorecording.screen.recorder.main.scene.share2.SubscribeGuide;
import com.valravan.videorecording.screen.recorder.main.video.VideoDatabase;
import com.valravan.videorecording.screen.recorder.main.videos.VideoDeleter;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.report.usage.UsageTracker;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.valravan.videorecording.screenrecorder.module.share.ShareDialogHelper;
import com.valravan.videorecording.screenrecorder.module.share.ShareIntents;
import com.valravan.videorecording.screenrecorder.module.share.ShareTarget;
import com.valravan.videorecording.screenrecorder.module.share.UseTimeStore;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ResultDialog implements View.OnClickListener {

    private String path;
    /**
     * The constructor rejects anything but 0 and 1, so each later if/else-if on type covers every
     * case.
     */
    private int type = 0;
    private ImageView thumbView;
    private CustomDialog dialog;
    /**
     * Shared by the native ad and the extra info view, both of which are added into it.
     */
    private FrameLayout extraInfoPanel;
    private LinearLayout shareList;
    private View shareDivider;
    private Context context;

    /**
     * Throws IllegalArgumentException for an empty path or an unknown type; context, path and type
     * are assigned before createView because it branches on type and its loaders use context and
     * path.
     */
    public ResultDialog(Context context, String path, int type) {
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("path is empty");
        }
        if (type != 0 && type != 1) {
            throw new IllegalArgumentException("error record type");
        }
        this.context = context;
        this.path = path;
        this.type = type;
        dialog = new CustomDialog(context);
        View contentView = createView(context);
        dialog.setCustomView(contentView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setWidth(-2);
        dialog.setWindowAnimations(0);

        // Only works after setCustomView has attached the content view to a parent; a LinearLayout
        // parent gets its bottom margin zeroed, other parent layouts are left unchanged.
        ViewGroup.LayoutParams lp = ((View) contentView.getParent()).getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).bottomMargin = 0;
        }

        // The ad path needs context to be an Activity, since showNativeAd casts it.
        if (type == 0 && AdHelper.isEnabled(context)) {
            showNativeAd();
        }
    }

    /**
     * thumbView, shareList, shareDivider and extraInfoPanel are assigned here before the
     * background loads start, so their callbacks find these fields set.
     */
    private View createView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.durec_record_result_dialog, null);
        view.findViewById(R.id.play_btn).setOnClickListener(this);
        view.findViewById(R.id.close_btn).setOnClickListener(this);
        view.findViewById(R.id.delete_btn).setOnClickListener(this);
        View editBtn = view.findViewById(R.id.edit_btn);
        View shareBtn = view.findViewById(R.id.share_btn);
        extraInfoPanel = (FrameLayout) view.findViewById(R.id.extra_info_panel);
        shareList = (LinearLayout) view.findViewById(R.id.share_list);
        shareDivider = view.findViewById(R.id.share_divide);
        thumbView = (ImageView) view.findViewById(R.id.video_thumb_view);
        thumbView.setOnClickListener(this);
        TextView titleTv = (TextView) view.findViewById(R.id.title_tv);
        // Video mode exposes the edit and share buttons and extracts a frame itself; GIF mode
        // hides both buttons and lets Glide load the file.
        if (type == 0) {
            loadThumbnail();
            editBtn.setVisibility(View.VISIBLE);
            editBtn.setOnClickListener(this);
            shareBtn.setVisibility(View.VISIBLE);
            shareBtn.setOnClickListener(this);
            titleTv.setText(R.string.durec_recorder_rsl_noti_title);
        } else if (type == 1) {
            loadVideoThumbWithGlide();
            editBtn.setVisibility(View.GONE);
            shareBtn.setVisibility(View.GONE);
            titleTv.setText(R.string.durec_gid_saved);
        }
        // Runs for both types; the result decides whether the share row is shown.
        loadShareTargets();
        return view;
    }

    /**
     * Extracts the frame at time 0 off the UI thread and posts the bitmap back, whether or not the
     * dialog is still showing.
     */
    private void loadThumbnail() {
        ThreadUtils.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = FileHelper.getVideoFrame(path, 0L);
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        thumbView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private void loadVideoThumbWithGlide() {
        // DiskCacheStrategy.DATA keeps the source data in Glide's disk cache rather than the
        // transformed result.
        RecorderGlide.with(context).asBitmap().load(path).diskCacheStrategy(DiskCacheStrategy.DATA).into(thumbView);
    }

    private void loadShareTargets() {
        ThreadUtils.runOnBackgroundThread(() -> {
            final List<ShareTarget> targets = queryShareTargets();
            ThreadUtils.runOnUiThread(() -> {
                // If the query finishes before show() or after dismissal, neither icons nor the
                // extra info view are added.
                if (dialog.isShowing()) {
                    addShareIcons(targets);
                    onLayoutReady();

                    // Video mode always hides the row and leaves sharing to the share button; GIF
                    // mode shows it only when at least one target was found.
                    if (type == 0) {
                        setShareVisible(false);
                    } else if (type == 1) {
                        setShareVisible(targets.size() > 0);
                    }
                }
            });
        });
    }

    /**
     * Icons are appended in list order, so the row follows the order queryShareTargets returned.
     */
    private void addShareIcons(List<ShareTarget> targets) {
        for (ShareTarget target : targets) {
            ImageView shareIconView = createShareIcon();
            {
                String packageName = target.packageName;
                String label = target.label;
                // A bundled drawable is used only when both package name and label match; a known
                // package with a different label falls back to the icon from the package manager.
                if ("com.google.android.youtube".equals(packageName)
                        && "YouTube".equals(label)) {
                    shareIconView.setImageResource(R.drawable.durec_icon_youtube_selector);
                } else if ("com.whatsapp".equals(packageName)
                        && "WhatsApp".equals(label)) {
                    shareIconView.setImageResource(R.drawable.durec_icon_whatsapp_selector);
                } else if ("com.facebook.katana".equals(packageName)
                        && "Facebook".equals(label)) {
                    shareIconView.setImageResource(R.drawable.durec_icon_facebook_selector);
                } else {
                    // The synthetic more entry gets horizontal padding and FIT_CENTER so its
                    // drawable fits the weighted slot; its layout params are read and set back
                    // unchanged.
                    if (target.isMore) {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) shareIconView
                                .getLayoutParams();
                        int paddingSize = context.getResources()
                                .getDimensionPixelOffset(R.dimen.durec_rec_result_share_more_icon_padding);
                        shareIconView.setLayoutParams(lp);
                        shareIconView.setPadding(paddingSize, 0, paddingSize, 0);
                        shareIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                    shareIconView.setImageDrawable(target.icon);
                }
            }
            shareIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The more entry opens the full share flow; any other entry shares straight to
                    // that app.
                    if (target.isMore) {
                        onShareClick();
                    } else {
                        shareToTarget(target);
                    }
                }
            });
            shareList.addView(shareIconView);
        }
    }

    private void setShareVisible(boolean visible) {
        shareDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
        shareList.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Width 0 with weight 1 gives each icon an equal share of the row's width left after margins,
     * so with four icons each takes a quarter of that space.
     */
    private ImageView createShareIcon() {
        LinearLayout.LayoutParams lp;
        lp = new LinearLayout.LayoutParams(0,
                context.getResources().getDimensionPixelOffset(
                        com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_rec_result_share_icon_size));
        lp.weight = 1;
        lp.leftMargin = lp.rightMargin = context.getResources().getDimensionPixelOffset(R.dimen.durec_rec_result_share_icon_margin);
        ImageView shareIconView;
        shareIconView = new ImageView(context);
        shareIconView.setLayoutParams(lp);
        shareIconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return shareIconView;
    }

    private List<ShareTarget> queryShareTargets() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("video/*");
        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        List<ShareTarget> targets = new ArrayList<>();
        for (ResolveInfo info : resolveInfos) {
            ShareTarget target = new ShareTarget();
            target.packageName = info.activityInfo.packageName;
            target.activityName = info.activityInfo.name;
            target.label = info.loadLabel(pm).toString();
            target.channel = PackageUtils.getAppLabel(context, info.activityInfo.packageName);
            target.icon = info.loadIcon(pm);
            // Read with key 0, the key shareToTarget writes for video shares; GIF shares are
            // stored under 4 and so aren't read here.
            target.lastUseTime = UseTimeStore.getLastUseTime(info.activityInfo.name, 0);
            // Adding before rank is set is harmless because the same object is updated in place
            // before the sort.
            targets.add(target);
            switch (target.packageName) {
                case "com.google.android.youtube":
                    target.rank = 0;
                    break;
                case "com.whatsapp":
                    target.rank = 1;
                    break;
                case "com.facebook.katana":
                    target.rank = 2;
                    break;
                case "com.twitter.android":
                    target.rank = 3;
                    break;
                default:
                    target.rank = 4;
                    break;
            }
        }
        Collections.sort(targets);
        // Keep the first three targets and collapse the rest into a "more" entry
        if (targets.size() > 4) {
            List<ShareTarget> resultList = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                resultList.add(targets.get(i));
            }
            resultList.add(createMoreTarget());
            targets = resultList;
        }
        return targets;
    }

    /**
     * The more entry has no package or activity name; addShareIcons routes its clicks to
     * onShareClick, not shareToTarget.
     */
    private ShareTarget createMoreTarget() {
        ShareTarget target = new ShareTarget();
        target.isMore = true;
        target.label = context.getString(R.string.durec_feed_video_more);
        target.channel = "";
        target.icon = context.getDrawable(R.drawable.durec_share_dialog_item_more_selector);
        return target;
    }

    @Override
    public void onClick(View v) {
        // Thumbnail and play button share one action; edit and share only get listeners in video
        // mode.
        switch (v.getId()) {
            case R.id.play_btn:
            case R.id.video_thumb_view:
                onPlayClick();
                break;
            case R.id.close_btn:
                onCloseClick();
                break;
            case R.id.delete_btn:
                onDeleteClick();
                break;
            case R.id.edit_btn:
                onEditClick();
                break;
            case R.id.share_btn:
                onShareClick();
                break;
        }
    }

    /**
     * Video mode opens the player; GIF mode opens a one-item preview through the application
     * context. Both then dismiss, which lets the host's dismiss listener run.
     */
    private void onPlayClick() {
        UsageTracker.reportViewVideo();
        if (type == 0) {
            MediaNavigator.openPlayer(context, path, "dialog");
            EventReporter.clickVideoPlay("record_result_dialog");
            reportEvent("video_click", "dialog");
        } else if (type == 1) {
            ArrayList<String> list = new ArrayList<>();
            list.add(path);
            MediaPreview.create().setPaths(list).setCurrentItem(0).setFrom("ScreenRecoder").start(DuRecorderApplication.getAppContext());
            reportEvent("gif_click", "dialog");
        }
        dialog.dismiss();
    }

    private void onCloseClick() {
        // Uses cancel rather than dismiss; the report value is GIF for type 1 and video otherwise.
        dialog.cancel();
        openMain();
        reportEvent("finish_dialog_close", (type == 1 ? "GIF" : "video"));
    }

    /**
     * Shares the file directly to the chosen app, stamps its activity name with the current time
     * and reports the channel. In video mode the report value is dialog_ plus the channel, plus an
     * underscore and the encoded name when encodeSingleShare returns a non-empty string; GIF mode
     * reports dialog_ plus the channel only.
     */
    private void shareToTarget(final ShareTarget target) {
        if (type == 0) {
            ShareIntents.shareVideo(context, target, path);
            UseTimeStore.setLastUseTime(
                    target.activityName,
                    0,
                    System.currentTimeMillis());
            String singleShareName = ShareIntents.encodeSingleShare(path);
            reportEvent("share", "dialog_" + target.channel + (TextUtils.isEmpty(singleShareName) ? "" : ("_" + singleShareName)));
            SubscribeGuide.notifyIfShareToYtb(
                    context,
                    target.packageName
            );
            ShareIntents.reportWatermarkState(VideoDatabase.hasWatermarkByPath(path));
            EventReporter.clickVideoShare("record_result_dialog");
        } else if (type == 1) {
            ShareIntents.shareImage(context, target, path);
            UseTimeStore.setLastUseTime(
                    target.activityName,
                    4,
                    System.currentTimeMillis());
            reportEvent("share_gif_click", "dialog_" + target.channel);
        }
    }

    /**
     * Only reachable in video mode, since the edit button is hidden for GIFs.
     */
    private void onEditClick() {
        MediaNavigator.editVideo(context, path, "dialog");
        dialog.dismiss();
    }

    /**
     * The dialog is dismissed right away without waiting for the delete callbacks, which report
     * success or failure later through reportEvent.
     */
    private void onDeleteClick() {
        if (type == 0) {
            MediaNavigator.deleteVideo(context.getApplicationContext(), path, new VideoDeleter.SingleDeleteCallback() {
                @Override
                public void onDeleted() {
                    reportEvent("local_delete_success", "dialog");
                }

                @Override
                public void onDeleteFailed() {
                    reportEvent("local_delete_fail", "dialog");
                }
            });
            reportEvent("local_delete", "dialog");
        } else if (type == 1) {
            ArrayList<String> list = new ArrayList<>();
            list.add(path);
            MediaNavigator.removePictures(context.getApplicationContext(), list, new PictureActions.DeleteListener() {
                @Override
                public void onDeleteSuccess() {
                    reportEvent("gif_delete_success", "dialog");
                }

                @Override
                public void onDeleteFail() {
                    reportEvent("gif_delete_fail", "dialog");
                }
            });
            reportEvent("gif_delete", "dialog");
        }
        dialog.dismiss();
    }

    /**
     * Reached from the share button or the more icon, and never dismisses the dialog. Video mode
     * hands off to MediaNavigator and reports what its listener returns. GIF mode first checks
     * context, path and file existence, showing a toast when the file is gone, then opens an
     * expanded share sheet.
     */
    private void onShareClick() {
        if (type == 0) {
            reportEvent("share_more", "record");
            MediaNavigator.shareVideo(context, path, new ShareDialogHelper.ShareListener() {
                @Override
                public void onShared(String shareType, String channel, String packageName) {
                    String event = "dialog_" + shareType + (TextUtils.isEmpty(channel) ? "" : ("_" + channel));
                    reportEvent("share", event);
                    SubscribeGuide.notifyIfShareToYtb(
                            context,
                            packageName
                    );
                    ShareIntents.reportWatermarkState(VideoDatabase.hasWatermarkByPath(path));
                    EventReporter.clickVideoShare("record_result_dialog");
                }

                @Override
                public void onCancel() {
                }
            });
        } else if (type == 1) {
            if (context == null) {
                return;
            }
            if (TextUtils.isEmpty(path)) {
                return;
            }
            if (!FileHelper.fileExists(path)) {
                ToastUtil.showLongToastRes(R.string.durec_picture_not_found);
                return;
            }
            ShareDialogHelper helper = new ShareDialogHelper(context.getApplicationContext());
            helper.setExpanded(true);
            helper.share(4, path, new ShareDialogHelper.ShareListener() {
                @Override
                public void onShared(String shareType, String channel, String packageName) {
                    // A share type x with channel y reports dialog_x_y; an empty channel gives
                    // dialog_x.
                    String event = "dialog_" + shareType + (TextUtils.isEmpty(channel) ? "" : ("_" + channel));
                    reportEvent("share_gif_click", event);
                }

                @Override
                public void onCancel() {
                }
            });
            helper.show();
        }
    }

    /**
     * The report fires on every call, so calling show() twice reports twice.
     */
    public void show() {
        dialog.show();
        reportEvent("finish_dialog_show", (type == 1 ? "GIF" : "video"));
    }

    /**
     * The assignment goes through ThreadUtils.runOnUiThread so the listener is set on the UI
     * thread even when this is called from another thread.
     */
    public void setOnDismissListener(final DialogInterface.OnDismissListener listener) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.setOnDismissListener(listener);
            }
        });
    }

    /**
     * Every event is sent under the record_details key, paired with the event name and channel.
     */
    private void reportEvent(String event , String channel){
        ReportUtils.reportKeyValue("record_details" , event , channel);
    }

    /**
     * Binds the mediator for the record-result placement to extraInfoPanel with wrap-content
     * params; the listener only logs. The cast throws ClassCastException if context is not an
     * Activity.
     */
    private void showNativeAd() {
        AdMediator mediator = AdMediatorManager.getMediator(context, Placement.RECORD_RESULT_NATIVE_AD);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        mediator.setActivity((Activity) context);
        mediator.init(extraInfoPanel, lp, new AdMediator.MediatorListener() {
            @Override
            public void onAdReady(AdMediator.AdDisplay display) {
                Logger.info("RecordResultDialog", "AdEventListener.onAdFilled()");
            }

            @Override
            public void onAdFailed() {
                Logger.info("RecordResultDialog", "AdEventListener.onAdProviderFailed()");
            }

            @Override
            public void onNoAd() {
                Logger.info("RecordResultDialog", "AdEventListener.onAdFailed()");
            }
        });
        mediator.showAd(true);
    }

    private void onLayoutReady() {
        // The extra info card that the data pipe chose, if any, fills the panel under the dialog.
        ExtraInfoView extraInfoView = ExtraInfoLoader.createExtraInfoView(context);
        // When no view is returned, the panel keeps only what the ad added, if anything.
        if (extraInfoView != null) {
            extraInfoPanel.addView(extraInfoView);
        }
    }

    private void openMain() {

    }
}
