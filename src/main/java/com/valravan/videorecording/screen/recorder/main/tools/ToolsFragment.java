/*
 * Hosts the tools screen. It inflates six tool entries once, keeps the inflated view across view
 * recreations, and routes each click through a storage permission request before opening a media
 * picker or the Wi-Fi transfer activity. Each picker is configured through MediaPicker with its
 * own request code. The picture stitch picker's listener checks the selection count; the video
 * stitch picker's listener checks total size and free space. Analytics go out through AppEventLog
 * and ReportUtils, and onResume re-reads the edit-tip state to show or hide the badge on the cut
 * video entry.
 */
package com.valravan.videorecording.screen.recorder.main.tools;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.admatrix.Channel;
import com.admatrix.GenericAd;
import com.admatrix.interstitial.GenericInterstitialAd;
import com.admatrix.interstitial.MatrixInterstitialAd;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.picture.picker.MediaPickerActivity;
import com.valravan.videorecording.screen.recorder.main.picture.picker.MediaPicker;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;
import com.valravan.videorecording.screen.recorder.main.videos.edit.TrimDetailsReporter;
import com.valravan.videorecording.screen.recorder.main.wifitrans.WiFiTransActivity;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.andpermission.PermissionConstants;
import com.valravan.videorecording.screenrecorder.base.activity.BaseFragment;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.valravan.videorecording.screenrecorder.module.permission.PermissionRequester;
import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.alroria.AppEventLog;

import java.io.File;
import java.util.List;

public class ToolsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Context saved in onAttach; getContext returns it when the fragment's own context is null.
     */
    private Context mContext;
    
    private String adChanel;
    
    /**
     * Inflated once and kept, so later onCreateView calls return the same view with its listeners
     * already wired.
     */
    private View rootView;
    
    private View cutVideoView;
    
    private View cutVideoNewMark;
    
    private View stitchVideoView;
    
    private View videoToGifView;
    
    private View wifiTransferView;
    
    private View stitchPictureView;
    
    private View editPictureView;
    
    /**
     * Set in initItemSizes from the screen width and a dimension resource.
     */
    private int itemMargin;
    
    private int pictureItemWidth;
    
    private int pictureItemHeight;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preloadAd();
    }

    private void logPictureStitch(){
        // Logs through the overridden getContext, so the saved context is used if the fragment's
        // own context is null.
        AppEventLog.get(getContext()).log("tools_picture_stitch");
    }

    private void logVideoStitch(){
        AppEventLog.get(getContext()).log("tools_video_stitch");
    }

    public static ToolsFragment newInstance() {
        return new ToolsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public Context getContext() {
        // super.getContext() is null once the fragment is detached. Returning the saved attach
        // context lets code that runs later, such as the picker listeners, still reach resources.
        Context context = super.getContext();
        if(context == null){
            return mContext;
        }
        return context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and view lookup happen only on the first call; later calls reuse the cached
        // tree.
        if (rootView == null) {
            // Inflated without a parent; the fragment framework adds the returned view to the
            // container.
            rootView = inflater.inflate(R.layout.durec_picture_tools, null);
            initViews();
        }
        // A reused view may still sit in the container of an earlier view. Android throws
        // IllegalStateException when a view that already has a parent is added again, so it is
        // detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        
        return rootView;
    }

    private void initViews() {
        cutVideoView = rootView.findViewById(R.id.durec_cut_video);
        // The badge is looked up inside the cut video entry, not in the root.
        cutVideoNewMark = cutVideoView.findViewById(R.id.durec_cut_video_new_mark);
        cutVideoView.setOnClickListener(this);
        stitchVideoView = rootView.findViewById(R.id.durec_stitch_video);
        stitchVideoView.setOnClickListener(this);
        wifiTransferView = rootView.findViewById(R.id.durec_wifi_transfer);
        wifiTransferView.setOnClickListener(this);
        stitchPictureView = rootView.findViewById(R.id.durec_stitch_picture);
        stitchPictureView.setOnClickListener(this);
        videoToGifView = rootView.findViewById(R.id.durec_video_to_gif);
        videoToGifView.setOnClickListener(this);
        editPictureView = rootView.findViewById(R.id.durec_edit_picture);
        editPictureView.setOnClickListener(this);
        
        initItemSizes();
        styleItem(cutVideoView);
        styleItem(stitchVideoView);
        styleItem(wifiTransferView);
        styleItem(stitchPictureView);
        styleItem(videoToGifView);
        styleItem(editPictureView);
    }

    private void initItemSizes() {
        Context context = DuRecorderApplication.getAppContext();
        int screenWidth = SystemUtils.getScreenWidth(context);
        itemMargin = getResources().getDimensionPixelSize(R.dimen.durec_picture_tools_item_margin);
        // Two items per row with three margins: left, middle and right. A 1080 px screen with a 24
        // px margin gives (1080 - 72) / 2 = 504 px, and the height equals the width, so items are
        // square.
        pictureItemWidth = (screenWidth - 3 * itemMargin) / 2;
        pictureItemHeight = pictureItemWidth;
    }

    private void styleItem(View item) {
    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-reading on every resume lets the badge disappear once the edit tip has been cleared
        // elsewhere.
        refreshCutVideoBadge();
    }

    
    private void refreshCutVideoBadge() {
        // Relies on initViews having run, which onCreateView ensures before the first resume.
        cutVideoNewMark.setVisibility(ToolsBadge.isVideoEditEnabled() ? View.VISIBLE : View.GONE);
    }



    @Override
    public void onClick(View v) {
        if (v == stitchPictureView) {
            // Each entry asks for storage first. The picker opens, and the entry report is sent,
            // only when the callback reports the permission granted.
            PermissionRequester.requestPermission(getContext(), granted -> {
                        if (granted) {
                            openPictureStitchPicker();
                            logStitchImageReport();
                        }
                    }, "tools_picture_stitch",
                    PermissionConstants.STORAGE);
            // Logged right after the request call, whatever the grant result.
            logPictureStitch();
        } else if (v == videoToGifView) {
            PermissionRequester.requestPermission(getContext(), granted -> {
                        if (granted) {
                            openGifPicker();
                            TrimDetailsReporter.reportTrimAction("gif_tab");
                        }
                    }, "tools_video_to_gif",
                    PermissionConstants.STORAGE);
        } else if (v == editPictureView) {
            // Edit picture and cut video go through helper methods that make their own permission
            // request.
            showInterEditPicture();
        } else if (v == cutVideoView) {
            showInterEditVideo();
        } else if (v == stitchVideoView) {
            PermissionRequester.requestPermission(getContext(), granted -> {
                        if (granted) {
                            openVideoStitchPicker();
                            logMergeEnterReport();
                        }
                    }, "tools_video_stitch",
                    PermissionConstants.STORAGE);
            // Like logPictureStitch, this is logged whether or not the permission is granted.
            logVideoStitch();
        } else if (v == wifiTransferView) {
            PermissionRequester.requestPermission(getContext(), granted -> {
                        if (granted) {
                            openWifiTransfer();
                        }
                    }, "tools_wifi_tran",
                    PermissionConstants.STORAGE);
        }
    }

    private void openPictureStitchPicker() {
        // Allows up to 10 items with camera and GIF entries hidden, and uses request code 2.
        MediaPicker.create()
                   .setMaxRestrict(true)
                   .setMaxCount(10)
                   .setDataType(2)
                   .setShowCamera(false)
                   .setShowGif(false)
                   .setSelectionListener(new MediaPickerActivity.OnMediaEditListener() {
                       @Override
                       public boolean onSelectionChanged(String selectedItem, boolean removed,
                                                         List<MediaItem> selectedItems) {
                           // The list size is moved by one in the direction of the change to get
                           // the count after it. For example, adding to 10 selected gives 11,
                           // which is over 10, so the toast shows and true is returned; removing
                           // from 10 gives 9 and false.
                           int count = selectedItems.size();

                           int finalCount;
                           if (removed) {
                               finalCount = count - 1;
                           } else {
                               finalCount = count + 1;
                           }
                           if (finalCount > 10) {
                               Context context = getContext();
                               String msg =
                                   context.getResources().getString(R.string.__picker_over_max_count_tips, 10);
                               ToastUtil.showLongToastText(msg);
                               return true;
                           }
                           return false;
                       }
                   })
                   .start(getActivity(), 2);
    }

    private void openGifPicker() {
        // Single selection, request code 5.
        MediaPicker.create()
                   .setMaxRestrict(false)
                   .setMaxCount(1)
                   .setDataType(0)
                   .setShowGif(false)
                   .start(getActivity(), 5);
    }

    private void openPictureEditPicker() {
        // Single selection, request code 1.
        MediaPicker.create()
                   .setMaxRestrict(false)
                   .setMaxCount(1)
                   .setDataType(2)
                   .setShowCamera(false)
                   .setShowGif(false)
                   .start(getActivity(), 1);
    }

    private void openVideoPicker() {
        // Single selection, request code 3.
        MediaPicker.create()
                   .setMaxRestrict(false)
                   .setMaxCount(1)
                   .setDataType(0)
                   .setShowGif(false)
                   .start(getActivity(), 3);
    }

    private void openVideoStitchPicker() {
        // No count limit or preview is set here; the listener checks size and free space instead.
        // Request code 4 is used.
        MediaPicker.create()
                   .setMaxRestrict(false)
                   .setPreviewEnabled(false)
                   .setDoneText(R.string.__picker_done_without_count)
                   .setDataType(0)
                   .setShowGif(false)
                   .setSelectionListener(new MediaPickerActivity.OnMediaEditListener() {
                       @Override
                       public boolean onSelectionChanged(String selectedItem, boolean removed,
                                                         List<MediaItem> selectedItems) {
                           final int N = selectedItems.size();
                           // Removals are never checked and always return false; only additions
                           // are measured.
                           if (!removed) {
                               // Sums the new file's length and every already selected file's
                               // length. File.length returns 0 for paths that do not exist, so
                               // such items add nothing.
                               long totalSize = new File(selectedItem).length();
                               for (int i = 0; i < N; i++) {
                                   MediaItem item = selectedItems.get(i);
                                   totalSize += new File(item.getName()).length();
                               }
                               // 20 MB reserved on top of the selected files
                               totalSize += 20971520L;
                               Logger.info("mediapicker", "select merge video and size (KB):" + (totalSize / 1024));
                               // Totals above 4294967295 bytes (2^32 - 1) are rejected. For
                               // example, a 1,000,000,000 byte file added to two 1,500,000,000
                               // byte files gives 4,020,971,520 with the reserve and passes; a
                               // third 1,500,000,000 byte file would not.
                               if (totalSize > 4294967295L) {
                                   ToastUtil.showLongToastRes(R.string.durec_cut_video_max_file_size_tip);
                                   return true;
                               }

                               long totalBytes = AppStoragePaths.getBaseTotalBytes();
                               long freeBytes = AppStoragePaths.getBaseFreeBytes();
                               // A total storage size of zero counts as no space, as does free
                               // space smaller than the estimated total.
                               boolean noSpace = (totalBytes == 0) || freeBytes < totalSize;

                               if (noSpace) {
                                   ToastUtil.showLongToastRes(R.string.durec_cut_video_no_space);
                                   return true;
                               }
                           }

                           return false;
                       }
                   })
                   .start(getActivity(), 4);
    }

    private void openWifiTransfer() {
        Intent targetIntent = new Intent();
        // Explicit intent to WiFiTransActivity, built with the fragment's context.
        targetIntent.setClass(getContext(), WiFiTransActivity.class);
        startActivity(targetIntent);
    }

    private MatrixInterstitialAd getInterstitial(String admobId, String fanId, boolean isLiveAdmob, boolean isLiveFan) {
        return null;
    }

    public void onAdFailedToLoad(GenericAd ad, Channel channel, String s, int i) {
    }

    public void onAdLoaded(GenericAd ad) {
    }

    private void logStitchImageReport() {
        // Entry reports pass a category, an action and the source label tool.
        ReportUtils.reportKeyValue("local_images", "stitch_image", "tool");
    }

    private void logTrimEnterReport() {
        ReportUtils.reportKeyValue("local_details", "trim_enter", "tool");
    }

    private void logMergeEnterReport() {
        // Unlike the other entry reports, the merge report passes null as the third value.
        ReportUtils.reportKeyValue("merge_details", "merge_enter", null);
    }

    private void logEditImageReport() {
        ReportUtils.reportKeyValue("local_details", "edit_image", "tool");
    }

    private void actionPhotoEditor() {
        // Requests read and write external storage by name rather than through
        // PermissionConstants.STORAGE; the picture edit picker opens only on grant.
        PermissionRequester.requestPermission(getContext(), granted -> {
                    if (granted) {
                        openPictureEditPicker();
                        logEditImageReport();
                    }
                }, "tools_picture_edit",
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        // Logged immediately, not only after a grant.
        AppEventLog.get(getContext()).log("tools_picture_edit");
    }

    private void actionVideoEditor() {
        PermissionRequester.requestPermission(getContext(), granted -> {
                    if (granted) {
                        openVideoPicker();
                        logTrimEnterReport();
                    }
                }, "tools_video_edit",
                PermissionConstants.STORAGE);
        // Same pattern as actionPhotoEditor: logged immediately, while the picker and trim report
        // run only on grant.
        AppEventLog.get(getContext()).log("tools_video_edit");
    }

    public void onAdLoaded(GenericInterstitialAd ad) {
    }

    public void onAdFailedToLoad(GenericInterstitialAd ad, Channel channel, String error, int totalEcpm) {
    }

    public void onAdClicked(GenericInterstitialAd ad) {
    }

    public void onAdImpression(GenericInterstitialAd ad) {
    }

    public void onAdDismissed(GenericInterstitialAd ad) {
    }

    private void initPreloadAppOnResume() {
    }

    private void preloadAd() {
    }

    private void showInterEditPicture() {
        actionPhotoEditor();
    }

    private void showInterEditVideo() {
        actionVideoEditor();
    }

    @Override
    public String getPageName() {
        return "\u7f16\u8f91\u5de5\u5177\u9875\u9762";
    }
}
