/*
 * Watermark settings screen for either recording or live mode, picked by the "mode" extra that the
 * two launch methods set; any other value closes the screen. On top of the base editor it places
 * an on/off switch in the top area and, in the bottom area, a list of the items with buttons to
 * add text or an image, capped at ten. New and edited items go through other activities linked by
 * request codes: 256 picks an image and leads to 258, the image style editor; 257 enters text and
 * leads to 259, the style editor. Results for 258 and 259 reload the items. Preview items are
 * saved on every pause and after a delete, and most actions send a report tagged "live" or
 * "record".
 */
package com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.guidebubble.GuideBubbleWindow;
import com.valravan.videorecording.screen.recorder.main.common.SpaceItemDecoration;
import com.valravan.videorecording.screen.recorder.main.picture.picker.MediaPicker;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.ImageItem;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.ImageItemInfo;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.TextItemInfo;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.WatermarkItem;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.text.WatermarkStyleEditActivity;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.text.WatermarkTextEditActivity;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WatermarkSettingActivity extends WatermarkEditBaseActivity {

    /**
     * The list handed to `onWatermarksLoaded`, shared with the adapter; it stays null until the
     * first load finishes, and several handlers check for that.
     */
    private List<WatermarkItem> watermarkItems;
    private WatermarkAdapter adapter;
    private RecyclerView recyclerView;
    private CustomDialog deleteDialog;

    /**
     * Stores the new state in the config, then shows or hides the preview and the list; turning it
     * on may also show the one-time drag guide.
     */
    public final DuSwitchButton.OnCheckedChangeListener switchCheckListener = new DuSwitchButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(DuSwitchButton buttonView, boolean isChecked) {
            WatermarkConfig.setActive(isChecked);
            setWatermarkEnabled(isChecked);
            if (isChecked) {
                showDragGuide();
                WatermarkReporter.reportRecordOn(getReportMode());
            } else {
                WatermarkReporter.reportRecordOff(getReportMode());
            }
        }
    };
    
    private WatermarkAdapter.ItemListener itemClickListener = new WatermarkAdapter.ItemListener() {
        @Override
        public void onDelete(final WatermarkItem item) {
            // Deletes are ignored until the items have loaded.
            if (watermarkItems != null) {
                WatermarkReporter.reportDelete(getReportMode());
                showDeleteDialog(item);
            }
        }

        @Override
        public void onEdit(WatermarkItem item) {
            if (item instanceof TextItemInfo) {
                WatermarkStyleEditActivity.startWithId(WatermarkSettingActivity.this, item.id, 259);
                WatermarkReporter.reportTextEdit(getReportMode());
            } else if (item instanceof ImageItemInfo) {
                ImageItemInfo iItem = (ImageItemInfo) item;
                // A missing image file is removed from the preview and from the list, but not from
                // the saved config; that happens at the next `saveItems`, for example on pause.
                if (TextUtils.isEmpty(iItem.path) || !new File(iItem.path).exists()) {
                    // image file is gone: drop the item and tell the user
                    previewView.removeItem(item.id);
                    removeWatermark(item.id);
                    ToastUtil.showToastRes(R.string.durec_picture_not_found);
                } else {
                    com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.image.WatermarkStyleEditActivity.startWithId(
                            WatermarkSettingActivity.this, item.id, 259);
                }
                // Reported whether or not the image file was found.
                WatermarkReporter.reportImageEdit(getReportMode());
            }
        }
    };
    private View.OnClickListener addTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Limit of ten items: with ten loaded, the toast shows and nothing opens. Before
            // loading finishes (null list) the add is allowed.
            if (watermarkItems != null && watermarkItems.size() >= 10) {
                ToastUtil.showLongToastRes(R.string.durec_limit_watermark_number_warn);
                return;
            }
            WatermarkReporter.reportAddText(getReportMode());
            // launch add text activity
            WatermarkTextEditActivity.start(WatermarkSettingActivity.this, 257);
        }
    };
    private View.OnClickListener addImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (watermarkItems != null && watermarkItems.size() >= 10) {
                ToastUtil.showLongToastRes(R.string.durec_limit_watermark_number_warn);
                return;
            }
            WatermarkReporter.reportAddImage(getReportMode());
            openImagePicker();
        }
    };

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    private void showDeleteDialog(final WatermarkItem item) {
        // A new dialog is built each time unless one is already showing, so the positive button
        // always holds the `item` from the latest call.
        if (deleteDialog == null || !deleteDialog.isShowing()) {
            View contentView = LayoutInflater.from(this).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
            ImageView tipsImg = (ImageView) contentView.findViewById(R.id.emoji_icon);
            tipsImg.setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_emoji_dialog_warn);
            contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
            TextView tipsMessage = (TextView) contentView.findViewById(R.id.emoji_message);
            tipsMessage.setText(R.string.durec_delete_watermark_confirm_text);

            deleteDialog = new CustomDialog.CustomDialogBuilder(WatermarkSettingActivity.this)
                    .setTitle((String) null)
                    .setCustomView(contentView)
                    .setCancelable(true)
                    .setPositiveButton(R.string.durec_common_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (watermarkItems != null) {
                                WatermarkReporter.reportDeleteOk(getReportMode());
                                // The removal is saved to the config and then read back, so the
                                // list and adapter are rebuilt from the stored items instead of
                                // being patched.
                                previewView.removeItem(item.id);
                                saveItems();
                                loadItems();
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.durec_common_cancel, null)
                    .create();
            deleteDialog.show();
        }
    }

    /**
     * The preview and the item list are shown or hidden together with the switch; the top area
     * with the switch itself is not affected.
     */
    private void setWatermarkEnabled(boolean isChecked) {
        setPreviewVisible(isChecked);
        setBottomAreaVisible(isChecked);
    }

    private void showDragGuide() {
        if (!AppPrefs.needShowWatermarkDragGuide()) {
            return;
        }
        // Posting delays the bubble until the preview has been laid out, so it can anchor to the
        // view; the flag is cleared after it shows, so it appears only once.
        previewView.post(() -> {
            GuideBubbleWindow guide = new GuideBubbleWindow(WatermarkSettingActivity.this);
            guide.addItem(new GuideBubbleWindow.GuideBubbleItem.GuideBubbleItemBuilder()
                    .setText(getString(R.string.durec_watermark_drag_guide))
                    .setGravity(Gravity.CENTER)
                    .setMaxWidth(getResources().getDimensionPixelOffset(R.dimen.durec_guide_view_max_width))
                    .setView(previewView)
                    .build());
            guide.show();

            AppPrefs.setNeedShowWatermarkDragGuide(false);
        });
    }

    private String getReportMode() {
        return WatermarkConfig.isLiveMode() ? "live" : "record";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String modeString = getIntent().getStringExtra("mode");
        // Any mode other than these two values closes the screen before `setupContent`. The base
        // class's load callback then sees `isFinishing()` and returns, so the unset `recyclerView`
        // is never touched.
        if ("mode_record".equals(modeString)) {
            WatermarkConfig.reset();
            WatermarkConfig.setMode(WatermarkConfig.Mode.RECORD);
        } else if ("mode_live".equals(modeString)) {
            WatermarkConfig.reset();
            WatermarkConfig.setMode(WatermarkConfig.Mode.LIVE);
        } else {
            finish();
            return;
        }
        // Must run after the mode is set, because `createToggleView` picks its strings from
        // `WatermarkConfig.getMode()`.
        setupContent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the preview state every time the screen leaves the foreground, including when it
        // opens an editor or the image picker.
        saveItems();
    }

    @Override
    protected void onWatermarksLoaded(List<WatermarkItem> items) {
        super.onWatermarksLoaded(items);
        this.watermarkItems = items;
        // Each load builds a new adapter over the same list object that `removeWatermark` later
        // changes, so that method's `notifyItemRemoved` matches the adapter's data.
        adapter = new WatermarkAdapter(items);
        adapter.setListener(itemClickListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Removes the first item with this id from the shared list and tells the adapter its position;
     * an unknown id does nothing. Needs `watermarkItems` to be loaded.
     */
    private void removeWatermark(int id) {
        WatermarkItem deletedItem = null;
        int index = -1;
        for (int i = 0; i < watermarkItems.size(); i++) {
            WatermarkItem item = watermarkItems.get(i);
            if (item.id == id) {
                deletedItem = item;
                index = i;
                break;
            }
        }
        if (deletedItem != null) {
            watermarkItems.remove(deletedItem);
            adapter.notifyItemRemoved(index);
        }
    }

    private void setupContent() {
        setupToolbar();
        View toggleView = createToggleView();
        addTopView(toggleView);
        setTopAreaVisible(true);

        View listView = createListView();
        addBottomView(listView);
        // The list starts visible only when the watermark is active, matching the switch's initial
        // state.
        setBottomAreaVisible(WatermarkConfig.isActive());
    }

    private void setupToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.durec_toolbar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        TextView title = (TextView) findViewById(R.id.durec_title);
        title.setText(R.string.durec_personalized_watermark);
        View back =  findViewById(R.id.durec_back);
        // This toolbar back button reports the count and finishes directly, without going through
        // `onBackPressed`.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (watermarkItems != null) {
                    reportWatermarkCount();
                }
                finish();
            }
        });
    }

    private View createToggleView() {
        View toggle = LayoutInflater.from(this).inflate(R.layout.durec_layout_watermark_toggle, null);
        TextView title = (TextView) toggle.findViewById(R.id.wartermark_title);
        if (WatermarkConfig.getMode() == WatermarkConfig.Mode.RECORD) {
            title.setText(R.string.durec_personalized_record_watermark);
        } else if (WatermarkConfig.getMode() == WatermarkConfig.Mode.LIVE) {
            title.setText(R.string.durec_personalized_live_watermark);
        }

        TextView detail = (TextView) toggle.findViewById(R.id.wartermark_detail);
        if (WatermarkConfig.getMode() == WatermarkConfig.Mode.RECORD) {
            detail.setText(R.string.durec_record_watermark_switch_text);
        } else if (WatermarkConfig.getMode() == WatermarkConfig.Mode.LIVE) {
            detail.setText(R.string.durec_live_watermark_switch_Text);
        }

        DuSwitchButton switchButton = (DuSwitchButton) toggle.findViewById(R.id.switch_button);
        boolean isEnabled = WatermarkConfig.isActive();
        // The initial state is set before the listener is attached, so it does not write the
        // config or send a report.
        switchButton.setChecked(isEnabled);
        setWatermarkEnabled(isEnabled);
        switchButton.setOnCheckedChangeListener(switchCheckListener);
        return toggle;
    }

    private View createListView() {
        View listView = LayoutInflater.from(this).inflate(R.layout.durec_layout_watermark_list, null);
        // `recyclerView` is set here; `onWatermarksLoaded` depends on it, which is why
        // `setupContent` must run in `onCreate`.
        recyclerView = (RecyclerView) listView.findViewById(R.id.wartermark_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        int largeMargin = getResources().getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_watermark_large_margin);
        recyclerView.addItemDecoration(new SpaceItemDecoration(this, largeMargin));

        View addText = listView.findViewById(R.id.add_text_watermark);
        addText.setOnClickListener(addTextClickListener);
        View addImage = listView.findViewById(R.id.add_image_watermark);
        addImage.setOnClickListener(addImageClickListener);
        return listView;
    }

    @Override
    public String getActivityAlias() {
        return "自定义水印开关界面";
    }

    /**
     * The "mode" extra must match the values checked in `onCreate`; the click is reported after
     * the screen is started.
     */
    public static void launchRecordMode(Context context) {
        Intent starter = new Intent(context, WatermarkSettingActivity.class);
        starter.putExtra("mode", "mode_record");
        context.startActivity(starter);
        WatermarkReporter.reportClick("record");
    }

    public static void launchLiveMode(Context context) {
        Intent starter = new Intent(context, WatermarkSettingActivity.class);
        starter.putExtra("mode", "mode_live");
        context.startActivity(starter);
        WatermarkReporter.reportClick("live");
    }

    private static void start(Context context) {
    }

    private void openImagePicker() {
        // Single-image picker with no camera, preview or GIFs; its result comes back under request
        // code 256.
        MediaPicker.create()
                .setShowCamera(false)
                .setDataType(2)
                .setMaxCount(1)
                .setPreviewEnabled(false)
                .setShowGif(false)
                .start(this, 256);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 256) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Only the first selected image is used, and its `getName()` value is passed on as
                // the file path.
                ArrayList<ImageItem> images = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if (images != null && images.size() > 0) {
                    ImageItem item = images.get(0);
                    String path = item.getName();
                    if (!TextUtils.isEmpty(path)) {
                        WatermarkReporter.reportImageChoose(getReportMode());
                        com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.image.WatermarkStyleEditActivity.startWithPath(
                                WatermarkSettingActivity.this, path, 258);
                    }
                }
            }
        } else if (requestCode == 258) {
            loadItems();
        } else if (requestCode == 257) {
            // Text from the entry screen is passed to the style editor, whose result comes back as
            // 259; empty text is only logged.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String text = data.getStringExtra("extra_text");
                if (TextUtils.isEmpty(text)) {
                    Logger.fail("no text");
                } else {
                    WatermarkStyleEditActivity.startWithText(WatermarkSettingActivity.this, text, 259);
                }
            }
        } else if (requestCode == 259) {
            loadItems();
        }
    }

    /**
     * Sends the number of loaded items as a string through the live or record report, depending on
     * the mode; callers first check that the list is not null.
     */
    private void reportWatermarkCount() {
        if (WatermarkConfig.isLiveMode()) {
            WatermarkReporter.reportNumberLive(watermarkItems.size() + "");
        } else {
            WatermarkReporter.reportNumberRecord(watermarkItems.size() + "");
        }
    }

    @Override
    public void onBackPressed() {
        // The base behavior runs first (edit action, save prompt or close), then the item count is
        // reported, even when the screen stays open.
        super.onBackPressed();
        if (watermarkItems != null) {
            reportWatermarkCount();
        }
    }
}
