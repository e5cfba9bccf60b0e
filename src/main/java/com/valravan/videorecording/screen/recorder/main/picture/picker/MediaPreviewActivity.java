/*
 * Full-screen image viewer that pages through a list of picture paths and works in one of two
 * modes read from the launching intent. Mode 0 shows an info button and a share, delete and edit
 * bar; mode 1 shows a numbered select badge and returns the chosen paths when it finishes. Paths
 * come from a one-shot cache keyed by an intent extra, or from an image URI resolved on a
 * background thread, which wins when present. The first page shown on the UI thread builds the
 * toolbars and adds the preview fragment; later page changes update the buttons and badge.
 * Floating recorder tools are stopped while the screen is visible and restarted when it stops.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.common.FloatingToolController;
import com.valravan.videorecording.screen.recorder.main.common.LiveStatus;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.picture.PictureActions;
import com.valravan.videorecording.screen.recorder.main.picture.picker.adapter2.PathListCache;
import com.valravan.videorecording.screen.recorder.main.picture.picker.fragment.MediaPreviewFragment;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.camera.CameraManager;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Dimension;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.FormatUtils;
import com.valravan.videorecording.screen.recorder.utils.ImageUtils;
import com.valravan.videorecording.screen.recorder.utils.ThreadHelper;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.valravan.videorecording.screenrecorder.module.rate.RateGuideHelper;
import com.valravan.videorecording.screenrecorder.module.share.ShareDialogHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaPreviewActivity extends BaseActivity {

    /**
     * Created once in setupFragment; getCurrentPath and the delete and share handlers dereference
     * it, so they must only run after the paths have loaded.
     */
    private MediaPreviewFragment previewFragment;

    /**
     * Set only by the page listener, so it stays null until the fragment reports its first
     * selected page; the select toggle adds or removes this value.
     */
    private String currentPath;
    private Toolbar toolbar;
    private TextView titleView;
    private View topBar;
    private LinearLayout bottomBar;

    /**
     * Static, so every instance shares it; onCreate reloads it from a dimension resource before
     * any animation can read it.
     */
    private static float translationDistance;

    private TextView selectView;

    /**
     * Loaded from the intent only in mode 1; the default of 0 makes every select attempt show the
     * over-limit toast.
     */
    private int maxCount;
    /**
     * Holds the paths in the order the user picked them; a path's position here plus one is the
     * number drawn on the badge.
     */
    private ArrayList<String> selectedPaths;
    /**
     * Read at the end of onCreate; 0 turns on the info button and bottom bar, 1 turns on the
     * select badge, and other values show neither.
     */
    private int mode;
    private String fromSource;

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String path = getCurrentPath();
            // A path counts as GIF when ".gif" appears after its first character; for example
            // "/sdcard/a.gif" gives index 9, which is above 0.
            boolean isGif = !TextUtils.isEmpty(path) && path.indexOf(".gif") > 0;
            if (isGif) {
                MediaNavigator.shareGif(MediaPreviewActivity.this, path, new ShareDialogHelper.ShareListener() {
                    @Override
                    public void onShared(String target, String targetPkg, String compName) {
                        // Builds the report item from the share target plus the target package
                        // when one is given, e.g. target "app" and package "p.q" give
                        // "preview_app_p.q".
                        String item = "preview_" + target + (TextUtils.isEmpty(targetPkg) ? "" : ("_" + targetPkg));
                        reportShareGif(item);
                    }

                    @Override
                    public void onCancel() {
                        // do nothing
                    }
                });
                // Logged when the share dialog is requested, before the user picks a target; the
                // success event is logged separately in onShared.
                ReportUtils.reportKeyValue("record_details", "share_gif_click", "preview");
            } else {
                MediaNavigator.shareImage(MediaPreviewActivity.this, path, new ShareDialogHelper.ShareListener() {
                    @Override
                    public void onShared(String target, String targetPkg, String compName) {
                        String item = "preview_" + target + (TextUtils.isEmpty(targetPkg) ? "" : ("_" + targetPkg));
                        reportShareImage(item);
                    }

                    @Override
                    public void onCancel() {
                        // do nothing
                    }
                });
            }
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The GIF flag is captured here as final so both delete callbacks report the same kind
            // even after the list has changed.
            String path = getCurrentPath();
            final boolean isGif = !TextUtils.isEmpty(path) && path.indexOf(".gif") > 0;
            MediaNavigator.deletePicture(MediaPreviewActivity.this, getCurrentPath(), new PictureActions.DeleteListener() {
                @Override
                public void onDeleteSuccess() {
                    // The callback can arrive after the user has left; touching the fragment of a
                    // finishing activity is skipped.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // Deleting the last remaining picture closes the screen instead of leaving an
                    // empty pager.
                    if (previewFragment.getPaths().size() <= 1) {
                        finish();
                    } else {
                        // Removes the entry at the current page from the fragment's own list and
                        // refreshes the adapter so the pager drops the deleted picture.
                        previewFragment.getPaths().remove(previewFragment.getCurrentPosition());
                        previewFragment.getViewPager().getAdapter().notifyDataSetChanged();
                    }
                    reportDeleteSuccess(isGif);
                }

                @Override
                public void onDeleteFail() {
                    reportDeleteFail(isGif);
                }
            });
            reportDeleteClick(isGif);
        }
    };

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MediaNavigator.openPictureEditor(MediaPreviewActivity.this, getCurrentPath(), 0);
            reportEditClick();
            // The preview closes once the editor is opened; in mode 1 the overridden finish also
            // returns the current selection.
            finish();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Marks the preview as foreground for other code that reads LiveStatus; onStop clears it.
        LiveStatus.previewForeground = true;
        hideFloatingWidget();
    }

    private void hideFloatingWidget() {
        Context appContext = DuRecorderApplication.getAppContext();
        // Stops floating features by numeric id; the id 8 feature is kept running when LiveStatus
        // asks for it to stay on during preview.
        FloatingToolController.stopFeatures(2);

        if (!LiveStatus.keepFloatingFeatureOnPreview) {
            FloatingToolController.stopFeatures(8);
        }
        FloatingToolController.stopFeatures(4);
        FloatingToolController.stopFeatures(32);

        // Suspends the camera overlay while the preview is visible; showFloatingWidget refreshes
        // it when the screen stops.
        CameraManager.getInstance(appContext).suspend();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LiveStatus.previewForeground = false;
        // Floating tools are restored only while the application is not in its stopped state.
        if(!DuRecorderApplication.isStopped()){
            showFloatingWidget();
        }
    }

    private void showFloatingWidget() {
        // The bundle tells the restarted features to open with the menu closed, names this screen
        // as the source and sets the brush type.
        Bundle bundle = new Bundle();
        bundle.putBoolean("open_menu", false);
        bundle.putString("from", "image_preview");
        bundle.putString("brush_type", "drag");
        FloatingToolController.startFeatures(62, bundle);
        CameraManager.getInstance(MediaPreviewActivity.this).refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is added before super.onCreate so it is in place before the content
        // view is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        String key = getIntent().getStringExtra("preview_path_list_key");
        final ArrayList<String> paths = new ArrayList<>();
        if (!TextUtils.isEmpty(key)) {
            // The cached list is copied and then removed from the cache, so it can be used only
            // once and a recreated activity gets no paths from this key.
            ArrayList<String> cachedPaths = PathListCache.getList(key);
            if (cachedPaths != null) {
                paths.addAll(cachedPaths);
                PathListCache.removeList(key);
            }
        }
        // Pixel distance the top and bottom bars slide by when they are hidden or shown.
        translationDistance = getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_media_preview_translation_distance);

        setContentView(R.layout.durec_picture_preview);
        // Index of the page shown first; defaults to 0.
        final int currentIndex = getIntent().getIntExtra("current_item", 0);

        ThreadHelper.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // Resolving a content URI to a file path may hit storage, so it is done off the UI
                // thread.
                final List<String> pathsFromIntent = getPathsFromIntent();
                ThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have closed while the path was being resolved; building
                        // views then is skipped.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        // A path from the intent's image URI takes priority over the cached list;
                        // with neither, the screen finishes right away.
                        List<String> paths2Show = pathsFromIntent == null ? paths : pathsFromIntent;
                        if (paths2Show == null || paths2Show.isEmpty()) {
                            finish();
                            return;
                        }
                        // The select extras are read here rather than in onCreate because mode is
                        // assigned after the background task is started.
                        if (mode == 1) {
                            selectedPaths = getIntent().getStringArrayListExtra("paths");
                            maxCount = getIntent().getIntExtra("maxCount", 0);
                        }
                        setupFragment(paths2Show, currentIndex);
                    }
                });
            }
        });

        fromSource = getIntent().getStringExtra("from");
        // Assigned after the background work is queued; the UI-thread step that reads it runs
        // later, once onCreate has returned.
        mode = getIntent().getIntExtra("mode", 0);
    }

    private void setupFragment(final List<String> paths, final int currentIndex) {
        // Toolbars and buttons are bound before the fragment exists so the page listener below can
        // update them on the first page.
        bindToolbar();
        bindOptionButtons();
        // Guards against adding a second fragment; the fragment is never restored by the system
        // because onSaveInstanceState drops saved fragment state.
        if (previewFragment == null) {
            previewFragment = MediaPreviewFragment.newInstance(paths, currentIndex);
            previewFragment.setContentClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleToolbars();
                }
            });
            previewFragment.setPageListener(new MediaPreviewFragment.PageListener() {
                @Override
                public void onPageSelected(int position) {
                    // Looks up the path in the list handed to the fragment and refreshes the
                    // buttons and the badge for it.
                    currentPath = paths.get(position);
                    updateOptionVisibility(currentPath);
                    updateSelectState(currentPath);
                }
            });
            // commitAllowingStateLoss avoids an exception if state was already saved, and
            // executePendingTransactions adds the fragment at once rather than on a later pass.
            getSupportFragmentManager().beginTransaction().add(R.id.container, previewFragment).commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    private void updateOptionVisibility(String path) {
        // GIFs keep share and delete but hide edit; every other path shows all three buttons.
        boolean isGif = !TextUtils.isEmpty(path) && path.lastIndexOf(".gif") > 0;
        if (isGif) {
            setOptionVisibility(View.VISIBLE, View.VISIBLE, View.GONE);
        } else {
            setOptionVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE);
        }
    }

    private List<String> getPathsFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            String intentType = intent.getType();
            // Only intents whose MIME type contains "image" and that carry a data URI resolving to
            // a file path give a one-item list; every other case returns null so the cached list
            // is used.
            if (!TextUtils.isEmpty(intentType) && intentType.contains("image")) {
                Uri u = intent.getData();
                if (u != null) {
                    String path = FileHelper.getPathFromUri(this, u);
                    if (path != null) {
                        List<String> paths = new ArrayList<>();
                        paths.add(path);
                        return paths;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // avoid fragments be recovered by system
        if (outState != null) {
            // Dropping the support library's saved fragment key keeps the fragment from being
            // rebuilt with stale paths, since setupFragment always creates a fresh one.
            outState.remove("android:support:fragments");
        }
    }

    private void bindToolbar() {
        topBar = findViewById(R.id.durec_preview_toolbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(R.color.durec_preview_toolbar_bg);
        titleView = (TextView) toolbar.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_toolbar_title);

        View backView = toolbar.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_toolbar_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Mode 0 shows the info button; mode 1 shows the select badge instead, and other modes
        // show neither.
        if (mode == 0) {
            View info = toolbar.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_toolbar_info);
            info.setVisibility(View.VISIBLE);
            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImageInfo(getCurrentPath());
                    reportInfoClick();
                }
            });
        } else if (mode == 1) {
            selectView = (TextView) toolbar.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_toolbar_select);
            selectView.setVisibility(View.VISIBLE);
            selectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A selected badge means this tap deselects the current picture.
                    final boolean toUnSelect = selectView.isSelected();
                    if (toUnSelect) {
                        updateSelectBadge(false, -1);
                    } else {
                        // Adding one more must not exceed maxCount; e.g. with maxCount 3 and three
                        // picked, 4 > 3 shows the toast and nothing changes.
                        if (selectedPaths.size() + 1 > maxCount) {
                            ToastUtil.showLongToastText(getString(R.string.__picker_over_max_count_tips, maxCount));
                            return;
                        }
                        // The new path will be appended, so its badge number is the current size
                        // plus one; e.g. two already picked shows "3".
                        updateSelectBadge(true, selectedPaths.size());
                    }
                    // The list changes only after the limit check, so a rejected tap leaves the
                    // selection unchanged.
                    if (toUnSelect) {
                        selectedPaths.remove(currentPath);
                    } else {
                        selectedPaths.add(currentPath);
                    }
                    reportCheckboxClick(toUnSelect);
                }
            });
        }
    }

    private void updateSelectState(String forPath) {
        // Skipped outside mode 1 or before the select extras and badge view exist.
        if (mode != 1 || selectedPaths == null || selectView == null) {
            return;
        }
        boolean forSelect = false;
        int badgeNum = -1;
        for (String path : selectedPaths) {
            if (TextUtils.equals(path, forPath)) {
                // The first matching entry is used, so the badge shows the earliest position of
                // that path.
                badgeNum = selectedPaths.indexOf(forPath);
                forSelect = true;
                break;
            }
        }
        updateSelectBadge(forSelect, badgeNum);
    }

    private void updateSelectBadge(boolean forSelect, int index) {
        if (selectView == null) {
            return;
        }
        if (forSelect) {
            // Badge numbers are 1-based, so index 0 shows "1"; an unselected badge shows no text.
            selectView.setText(String.valueOf(index + 1));
        } else {
            selectView.setText("");
        }
        selectView.setSelected(forSelect);
    }

    private void showImageInfo(String currentPath) {
        // A missing file or null path shows an error toast instead of the dialog.
        if (currentPath == null || !new File(currentPath).exists()) {
            ToastUtil.showLongToastRes(this, R.string.durec_image_info_error);
        } else {
            CustomDialog.CustomDialogBuilder customDialogBuilder = new CustomDialog.CustomDialogBuilder(this);
            customDialogBuilder.setTitle(R.string.durec_image_info);
            TextView messageView = new TextView(this);
            messageView.setTextSize(13);
            String info = buildImageInfo(currentPath);
            messageView.setText(info);
            messageView.setGravity(Gravity.LEFT);
            customDialogBuilder.setCustomView(messageView);
            customDialogBuilder.setCancelable(true);
            customDialogBuilder.setCloseVisible(true);
            customDialogBuilder.show();
        }
    }

    /**
     * Builds one "label: value" line per field, each followed by a blank line, then trims the last
     * two newlines.
     */
    private String buildImageInfo(String imagePath) {
        StringBuilder sb = new StringBuilder();
        // Reads only the image size so the resolution can be shown without decoding the full
        // picture.
        Dimension imageSize = ImageUtils.decodeSize(imagePath);
        String size = FormatUtils.formatMb(new File(imagePath).length()) + "M";
        // LinkedHashMap keeps insertion order, so the lines always read location, resolution,
        // size.
        Map<String, String> stringStringMap = new LinkedHashMap<>();
        stringStringMap.put(getString(R.string.durec_common_location), imagePath);
        stringStringMap.put(getString(R.string.durec_common_resolution), imageSize.getWidth() + "x" + imageSize.getHeight());
        stringStringMap.put(getString(R.string.durec_common_size), size);

        Set<String> strings = stringStringMap.keySet();
        for (String k : strings) {
            String v = stringStringMap.get(k);
            sb.append(k);
            sb.append(": ");
            sb.append(v);
            sb.append("\n");
            sb.append("\n");
        }
        // Removes the trailing "\n\n" left after the last entry, e.g. "Size: 2.5M\n\n" ends as
        // "Size: 2.5M".
        if (sb.length() > 2) {
            sb.replace(sb.length() - 2, sb.length(), "");
        }
        return sb.toString();
    }

    private void bindOptionButtons() {
        // The bottom bar is set up only in mode 0; setOptionVisibility and the animations also
        // check mode before touching bottomBar, which stays null otherwise.
        if (mode == 0) {
            bottomBar = (LinearLayout) findViewById(R.id.durec_option_layout);
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.findViewById(R.id.durec_picture_share).setOnClickListener(shareClickListener);
            bottomBar.findViewById(R.id.durec_picture_delete).setOnClickListener(deleteClickListener);
            bottomBar.findViewById(R.id.durec_picture_edit).setOnClickListener(editClickListener);
        }
    }

    private void setOptionVisibility(int shareVisibility, int deleteVisibility, int editVisibility) {
        // Mode 1 never binds the bottom bar, so it returns here rather than dereference it.
        if (mode != 0) {
            return;
        }
        bottomBar.findViewById(R.id.durec_picture_share).setVisibility(shareVisibility);
        bottomBar.findViewById(R.id.durec_picture_delete).setVisibility(deleteVisibility);
        bottomBar.findViewById(R.id.durec_picture_edit).setVisibility(editVisibility);
    }

    private String getCurrentPath() {
        int currentPosition = previewFragment.getCurrentPosition();
        // Returns an empty string when the fragment has no paths, which the GIF checks and
        // updateTitle treat as not set.
        if (previewFragment.getPaths() == null || previewFragment.getPaths().size() <= 0) {
            return "";
        }
        return previewFragment.getPaths().get(currentPosition);
    }

    public void updateTitle() {
        String path = getCurrentPath();
        if (!TextUtils.isEmpty(path)) {
            try {
                // Takes the text between the last "/" and the last ".", e.g.
                // "/sdcard/Pictures/shot.png" gives "shot"; a name with no dot makes substring
                // throw and the title is left unchanged.
                path = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
                titleView.setText(path);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    public void toggleToolbars() {
        // Whether the top bar is visible decides the direction; the bottom bar is assumed to match
        // it.
        if (topBar.getVisibility() == View.VISIBLE) {
            hideToolbarAnimated();
        } else {
            showToolbarAnimated();
        }
    }

    private void hideToolbarAnimated() {
        AnimatorSet animatorSet = new AnimatorSet();

        // The top bar slides up by the distance; it is marked GONE only when the slide ends so it
        // stays visible while it moves.
        ObjectAnimator searchAnimator = createSlideAnimator(topBar, 0, -translationDistance);
        searchAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                topBar.setVisibility(View.GONE);
            }
        });
        // Only mode 0 has a bottom bar to slide down together with the top bar.
        if (mode == 0) {
            ObjectAnimator bottomAnimator = createSlideAnimator(bottomBar, 0, translationDistance);
            bottomAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    bottomBar.setVisibility(View.GONE);
                }
            });
            animatorSet.playTogether(searchAnimator, bottomAnimator);
        } else {
            animatorSet.playTogether(searchAnimator);
        }
        animatorSet.start();
    }

    private void showToolbarAnimated() {
        AnimatorSet animatorSet = new AnimatorSet();

        // The bars are made VISIBLE as their slide starts, so they move in from the offset instead
        // of appearing at their final place.
        ObjectAnimator searchAnimator = createSlideAnimator(topBar, -translationDistance, 0);
        searchAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                topBar.setVisibility(View.VISIBLE);
            }
        });
        if (mode == 0) {
            ObjectAnimator bottomAnimator = createSlideAnimator(bottomBar, translationDistance, 0);
            bottomAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    bottomBar.setVisibility(View.VISIBLE);
                }
            });
            animatorSet.playTogether(searchAnimator, bottomAnimator);
        } else {
            animatorSet.playTogether(searchAnimator);
        }
        animatorSet.start();
    }

    private ObjectAnimator createSlideAnimator(View target, float start, float end) {
        // Animates translationY from start to end over 300 ms; callers pass 0 and the shared
        // distance in either order.
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, start, end);
        animator.setDuration(300);
        return animator;
    }

    @Override
    public void finish() {
        // In mode 1 the current selection is returned under "pathList" on every exit path,
        // including back, edit and deleting the last picture.
        if (mode == 1 && selectedPaths != null) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("pathList", selectedPaths);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (previewFragment != null) {
            // Clears the click listener before teardown so the fragment no longer holds a callback
            // into this activity.
            previewFragment.setContentClickListener(null);
        }
        super.onDestroy();
        // A rating prompt is offered only when the preview was opened from a notification or from
        // the picture editor.
        if (TextUtils.equals(fromSource, "notification") ||
                TextUtils.equals(fromSource, "pictureEdit")) {
            RateGuideHelper.showIfEligible(DuRecorderApplication.getAppContext());
        }
    }

    /**
     * The report helpers below send a fixed category and event name to ReportUtils, picking GIF or
     * image names from the flag passed in.
     */
    private void reportInfoClick() {
        ReportUtils.reportKeyValue("local_images", "info_image", null);
    }

    private void reportEditClick() {
        ReportUtils.reportKeyValue("local_images", "edit_image", "local");
    }

    private void reportCheckboxClick(boolean toUnSelect) {
        ReportUtils.reportKeyValue("image_edit", toUnSelect ? "checkbox_cancel" : "checkbox_click", "preview");
    }

    private void reportDeleteClick(boolean isGif) {
        ReportUtils.reportKeyValue("local_images", isGif ? "gif_delete" : "delete_image", "preview");
    }

    private void reportDeleteSuccess(boolean isGif) {
        ReportUtils.reportKeyValue("local_images", isGif ? "gif_delete_success" : "delete_image_success", "preview");
    }

    private void reportDeleteFail(boolean isGif) {
        ReportUtils.reportKeyValue("local_images", isGif ? "gif_delete_fail" : "delete_image_fail", "preview");
    }

    private void reportShareGif(String item) {
        ReportUtils.reportKeyValue("record_details", "share_gif", item);
    }

    private void reportShareImage(String item) {
        ReportUtils.reportKeyValue("local_images", "share_image", item);
    }

    /**
     * Returns a fixed alias string for this screen to the base activity.
     */
    @Override
    public String getActivityAlias() {
        return "图片预览页面";
    }
}
