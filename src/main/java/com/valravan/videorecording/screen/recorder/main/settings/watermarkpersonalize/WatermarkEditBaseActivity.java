/*
 * Shared base screen for editing watermarks: it inflates a layout with a top area, a preview view
 * and a bottom area, lets subclasses fill the two areas, and loads the saved items into the
 * preview. Items are read on a background thread, items whose image file is gone are dropped, and
 * then on the main thread the list goes to the preview, the highest id is stored, and
 * `onWatermarksLoaded` runs. Clicking the preview's controls switches fullscreen on or off, and
 * the saved visibility flags let the areas come back as they were. The back key goes to the
 * preview, a save prompt, or the default action, in that order.
 */
package com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.ImageItemInfo;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.WatermarkItem;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.view.PersonalizedWaterMarkView;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.utils.ThreadHelper;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class WatermarkEditBaseActivity extends BaseActivity {
    protected PersonalizedWaterMarkView previewView;

    private FrameLayout topArea;
    private FrameLayout bottomArea;

    private FrameLayout toolsPanel;

    /**
     * Set only by `enterFullscreen`/`exitFullscreen`, so repeated calls to either one do not hide,
     * resize or save visibility a second time.
     */
    boolean fullscreen = false;
    /**
     * Visibility of the top and bottom areas just before fullscreen, restored by `exitFullscreen`.
     */
    boolean wasTopShown;
    boolean wasBottomShown;

    private CustomDialog saveDialog;
    /**
     * When true and watermarks are not enabled, back opens the save prompt instead of closing the
     * screen.
     */
    private boolean interceptBack;

    /**
     * Both controls run the same toggle; which way it goes depends on
     * `WatermarkConfig.isEnabled()`, not on which control was clicked.
     */
    private PersonalizedWaterMarkView.ControllerClickListener previewListener = new PersonalizedWaterMarkView.ControllerClickListener() {
        @Override
        public void onPrimaryClick() {
            toggleFullscreen();
        }

        @Override
        public void onSecondaryClick() {
            toggleFullscreen();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_activity_watermark_preview);
        // Views must be bound before `loadItems`, because its main-thread callback writes to
        // `previewView`.
        initViews();
        loadItems();
    }

    private void initViews() {
        toolsPanel = (FrameLayout) findViewById(R.id.edit_video_tools_panel);

        topArea = (FrameLayout) findViewById(R.id.top_area);
        previewView = (PersonalizedWaterMarkView) findViewById(R.id.wartermark_previewer);
        previewView.setOnControllerClickedListener(previewListener);
        bottomArea = (FrameLayout) findViewById(R.id.bottom_area);
    }

    protected void addTopView(View view) {
        topArea.addView(view);
    }

    protected void addBottomView(View view) {
        bottomArea.addView(view);
    }

    protected void setTopAreaVisible(boolean isVisible) {
        topArea.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    protected void setPreviewVisible(boolean isVisible) {
        previewView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    protected void setBottomAreaVisible(boolean isVisible) {
        bottomArea.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    protected void setSaveEnabled(boolean enabled) {
        findViewById(R.id.durec_save).setEnabled(enabled);
    }

    protected void setBackEnabled(boolean enabled) {
        findViewById(R.id.durec_back).setEnabled(enabled);
    }

    protected boolean hasItem(int id) {
        return previewView.containsItem(id);
    }

    protected void setPreviewFullscreen(boolean isEnabled) {
        previewView.setFullscreen(isEnabled);
    }

    protected void loadItems() {
        // Reading the config and checking files on disk happens off the main thread; only the view
        // updates are sent back to it.
        ThreadHelper.runOnBackground(new Runnable() {
            @Override
            public void run() {
                final List<WatermarkItem> items = WatermarkConfig.getItems();
                removeMissingImages(items);

                ThreadHelper.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have closed while the background read ran; in that case
                        // the preview and the subclass hook are left alone.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        previewView.setItems(items);

                        // Runs after the preview gets the list, so the stored index matches what
                        // is shown.
                        saveMaxId(items);

                        onWatermarksLoaded(items);
                    }
                });
            }
        });
    }

    /**
     * Drops image items whose path is empty or whose file no longer exists, changing the list in
     * place; a null list does nothing.
     */
    private void removeMissingImages(List<WatermarkItem> items) {
        if (items == null) {
            return;
        }
        // Matches are gathered first and removed after the loop, because removing while iterating
        // with for-each would throw `ConcurrentModificationException`.
        List<WatermarkItem> needRemovedItems = new ArrayList<WatermarkItem>();
        for (WatermarkItem item : items) {
            if (item instanceof ImageItemInfo) {
                ImageItemInfo iItem = (ImageItemInfo) item;
                if (TextUtils.isEmpty(iItem.path) || !new File(iItem.path).exists()) {
                    needRemovedItems.add(item);
                }
            }
        }
        if (needRemovedItems.size() > 0) {
            items.removeAll(needRemovedItems);
        }
    }

    /**
     * Stores the largest item id so new ids can continue from it. For ids 0, 3 and 7 it stores 7.
     * An empty list, or one with only negative ids, leaves maxId at -1 and stores nothing.
     */
    private void saveMaxId(List<WatermarkItem> items) {
        if (items == null) {
            return;
        }
        int maxId = -1;
        for (WatermarkItem item : items) {
            if (item.id > maxId) {
                maxId = item.id;
            }
        }
        if (maxId >= 0) {
            WatermarkConfig.setIndex(maxId);
        }
    }

    /**
     * Linear search that returns the first item with a matching id, or null if there is none;
     * `items` must not be null.
     */
    protected WatermarkItem findItemById(List<WatermarkItem> items, int id) {
        for (WatermarkItem item : items) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Writes the preview's current items, including any edits, to `WatermarkConfig`, then calls
     * the save hook.
     */
    protected void saveItems() {
        WatermarkConfig.setItems(previewView.getItemInfos());
        onPreviewSaved();
    }

    private void toggleFullscreen() {
        // The same flag picks the direction and is also passed to the preview, so the preview's
        // fullscreen state follows the config, not the `fullscreen` field.
        if (WatermarkConfig.isEnabled()) {
            enterFullscreen();
        } else {
            exitFullscreen();
        }
        setPreviewFullscreen(WatermarkConfig.isEnabled());
    }

    private void exitFullscreen() {
        if (fullscreen) {
            fullscreen = false;
            // Undoes exactly what `enterFullscreen` changed, but forces portrait no matter what
            // orientation was used before.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setTopAreaVisible(wasTopShown);
            setPreviewSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            setBottomAreaVisible(wasBottomShown);
        }
    }

    private void enterFullscreen() {
        if (!fullscreen) {
            fullscreen = true;
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            findViewById(R.id.toolbar).setVisibility(View.GONE);
            // `isShown` is also false when an ancestor is hidden, so the saved flags reflect what
            // the user actually saw.
            wasTopShown = topArea.isShown();
            setTopAreaVisible(false);
            setPreviewSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            wasBottomShown = bottomArea.isShown();
            setBottomAreaVisible(false);
        }
        // Orientation is set even if the screen was already fullscreen. A vertical, non-live
        // config gives portrait; live mode or a non-vertical config gives landscape.
        if (WatermarkConfig.isVertical() && !WatermarkConfig.isLiveMode()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onBackPressed() {
        // While watermarks are enabled, back goes to the preview's edit action and the activity
        // stays open.
        if (WatermarkConfig.isEnabled()) {
            previewView.onEditClicked();
        } else if (interceptBack) {
            showSaveDialog();
        } else {
            super.onBackPressed();
        }
    }

    protected void setInterceptBack(boolean intercept) {
        this.interceptBack = intercept;
    }

    private void setPreviewSize(int width, int height) {
        // The cast requires the preview's parent in the layout to be a `LinearLayout`.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) previewView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        previewView.setLayoutParams(layoutParams);
    }

    private void onPreviewSaved() {
    }

    /**
     * Hook called on the main thread after the preview holds the loaded items; by then any image
     * items with missing files have been removed.
     */
    protected void onWatermarksLoaded(List<WatermarkItem> items) {
    }

    protected void showSaveDialog() {
        // The dialog is built once and reused; the `isShowing` check stops a second back press
        // from showing it twice.
        if (saveDialog == null) {
            View contentView = LayoutInflater.from(this).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
            ImageView tipsImg = (ImageView) contentView.findViewById(R.id.emoji_icon);
            tipsImg.setImageResource(R.drawable.durec_share_guide_dialog_img);
            contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
            TextView tipsMessage = (TextView) contentView.findViewById(R.id.emoji_message);
            tipsMessage.setText(R.string.durec_cut_save_query);
            saveDialog = new CustomDialog.CustomDialogBuilder(WatermarkEditBaseActivity.this)
                    .setTitle((String) null)
                    .setCustomView(contentView)
                    .setCancelable(true)
                    .setPositiveButton(R.string.durec_common_save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Save stores the preview items before finishing; the negative button
                            // finishes without saving.
                            saveItems();
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.durec_common_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create();
        }
        if (!saveDialog.isShowing()) {
            saveDialog.show();
        }
    }
}
