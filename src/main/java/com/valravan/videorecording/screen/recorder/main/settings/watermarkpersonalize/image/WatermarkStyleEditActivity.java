/*
 * Lets the user place an image watermark and scale it with a seek bar, while the shared preview
 * view from the base activity shows the result. The screen starts from either a file path, which
 * creates a new image item, or an existing item id, which is looked up once the base class reports
 * the watermarks loaded. A size moves from the decoded image dimensions to a scale factor kept as
 * seek bar progress times 100000. That factor then becomes width and height ratios of the real
 * screen size, which are handed to the preview. Picking another picture rebuilds the item in the
 * same slot and with the same id.
 */
package com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.image;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.picture.picker.MediaPicker;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.ImageItem;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.WatermarkConfig;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.WatermarkEditBaseActivity;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.WatermarkReporter;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.ImageItemInfo;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.WatermarkItem;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.valravan.videorecording.screen.recorder.utils.Dimension;
import com.valravan.videorecording.screen.recorder.utils.ImageUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

public class WatermarkStyleEditActivity extends WatermarkEditBaseActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * Request code passed to the media picker and matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_CHOOSE_PICTURE = 512;
    /**
     * Path of the image being edited. It comes from the intent, from the loaded item, or from a
     * newly picked picture, and is read by the size decode and preview steps.
     */
    private String filePath;
    /**
     * Stays null until watermarks load, and also stays null if the id names a non-image item.
     * While it is null, resizing and changing the picture do nothing.
     */
    private ImageItemInfo watermarkItem;
    /**
     * Holds -1 when the screen was started by path, which later means a new item is created.
     */
    private int itemId;
    /**
     * Smaller of the real screen width and height. It sets the default, minimum and maximum scale
     * of the image.
     */
    private int screenShortestSide;
    private int screenWidth;
    private int screenHeight;
    private TextView nameText;
    private ImageView changeImageIcon;
    private ImageView watermarkImage;
    private SeekBar sizeSeekBar;
    private TextView sizeMinText;
    private TextView sizeMaxText;
    /**
     * Minimum scale times 100000. It is added to the raw bar progress to get the real scale.
     */
    private int seekBarMin;
    /**
     * Length of the bar's range, from the minimum scale to the maximum scale.
     */
    private int seekBarMax;
    private TextView saveButton;
    /**
     * Larger decoded side of the image. When decoding gives zero, the shortest screen side is used
     * instead, so the scale divisions never divide by zero.
     */
    private int originMaxSide;
    private Dimension originSize;
    /**
     * Scaled progress at the previous change. It is used only to tint whichever end label the drag
     * is heading toward.
     */
    private int lastProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For this screen, extra_text carries the image path rather than text.
        filePath = getIntent().getStringExtra("extra_text");
        itemId = getIntent().getIntExtra("extra_id", -1);

        // Screen size is read first because every later ratio divides by it.
        initScreenSize();
        initViews();

        View topMargin = new View(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtil.dpToPx(this, 24.0f));
        topMargin.setLayoutParams(params);
        addTopView(topMargin);

        setSaveEnabled(true);
        addBottomView(createEditView());
        setBackEnabled(true);

        Logger.info("wtrmrkstyledtctvty", "platform = " + WatermarkConfig.getMode());
        Logger.info("wtrmrkstyledtctvty", "platform = " + WatermarkConfig.getOrientation());
        Logger.info("wtrmrkstyledtctvty", "path = " + filePath);
    }

    @Override
    protected void onWatermarksLoaded(List<WatermarkItem> itemList) {
        super.onWatermarksLoaded(itemList);
        // A negative id means start from filePath and create a fresh item at the default size.
        if (itemId < 0) {
            loadWatermark(-1, -1);
        } else {
            WatermarkItem item = previewView.findItemById(itemId);
            // An id that names a non-image item leaves watermarkItem null, so the controls stay
            // inert.
            if (item instanceof ImageItemInfo) {
                watermarkItem = (ImageItemInfo) item;
                // The item's own path replaces the intent path, so the preview and the size decode
                // match the saved image.
                filePath = watermarkItem.path;
                applyWatermarkItem(watermarkItem);
            }
        }
        if (watermarkItem != null) {
            previewView.selectItem(watermarkItem.id);
        }
    }

    private void initScreenSize() {
        screenWidth = SystemUtils.getRealScreenWidth(this);
        screenHeight = SystemUtils.getRealScreenHeight(this);
        screenShortestSide = Math.min(screenWidth, screenHeight);
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.durec_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        TextView title = (TextView) findViewById(R.id.durec_title);
        title.setText(R.string.durec_image_Watermark);
        View back = findViewById(R.id.durec_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no item, or no change since loading, the arrow just closes. Otherwise it
                // asks whether to save.
                if (watermarkItem == null || !previewView.isItemChanged(watermarkItem.id)) {
                    finish();
                } else {
                    showSaveDialog();
                }
            }
        });

        saveButton = (TextView) findViewById(R.id.durec_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText(R.string.durec_common_ok);
        saveButton.setOnClickListener(saveAndCloseListener);
    }

    private final View.OnClickListener saveAndCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            saveItems();
            finish();
        }
    };

    private View createEditView() {
        View view = LayoutInflater.from(this).inflate(R.layout.durec_layout_image_watermark_edit_layout, null);
        nameText = (TextView) view.findViewById(R.id.tv_image_watermark_edit_name);
        changeImageIcon = (ImageView) view.findViewById(R.id.iv_image_watermark_change_image_icon);
        changeImageIcon.setOnClickListener(this);
        watermarkImage = (ImageView) view.findViewById(R.id.iv_image_watermark_image);
        sizeSeekBar = (SeekBar) view.findViewById(R.id.image_watermark_edit_size_seek_bar);
        sizeSeekBar.setOnSeekBarChangeListener(this);
        sizeMinText = (TextView) view.findViewById(R.id.tv_image_watermark_size_min);
        sizeMaxText = (TextView) view.findViewById(R.id.tv_image_watermark_size_max);
        return view;
    }


    private void loadWatermark(int index, int id) {
        loadOriginSize();
        showImagePreview();

        Dimension size = new Dimension(originSize.getWidth(), originSize.getHeight());
        float progressFactor = 1.0f;
        int screenShortest = screenShortestSide;
        // Images larger than a third of the shortest screen side are scaled down initially
        if (originMaxSide > screenShortest / 3) {
            // For example, a shortest side of 1080 and a 600x400 image give 600 > 360, so the
            // factor is 360/600 = 0.6 and the item starts at 360x240.
            progressFactor = 1.0f * screenShortest / 3 / originMaxSide;
            size.setWidth((int) (progressFactor * size.getWidth()));
            size.setHeight((int) (progressFactor * size.getHeight()));
        }
        initSeekBar(progressFactor);

        // Index and id are non-negative only when replacing a picture, so the new item takes the
        // old one's slot and id.
        if (index >= 0 && id >= 0) {
            createItemWithSize(filePath, toWidthRatio(size.getWidth()), toHeightRatio(size.getHeight()), index, id);
            return;
        }
        createItem(filePath, toWidthRatio(size.getWidth()), toHeightRatio(size.getHeight()));
    }

    private void loadOriginSize() {
        originSize = ImageUtils.decodeSize(filePath, false);
        originMaxSide = Math.max(originSize.getWidth(), originSize.getHeight());
        // A zero size, as from an unreadable file, falls back to the shortest screen side so later
        // divisions stay finite.
        if (originMaxSide == 0) {
            originMaxSide = screenShortestSide;
        }
        Logger.info("wtrmrkstyledtctvty", "origin w = " + originSize.getWidth() + ", origin h = " + originSize.getHeight());
        Logger.info("wtrmrkstyledtctvty", "screen shortest = " + screenShortestSide);
    }

    // Seek bar values are scale factors multiplied by 100000, offset by the minimum scale
    private void initSeekBar(float progressFactor) {
        // Continuing the 1080-and-600 example: current is 60000, max is 1.8 times 100000 = 180000,
        // and min is 135/600 times 100000 = 22500. The bar therefore spans 0..157500 and starts at
        // 37500.
        int currentProgress = (int) (progressFactor * 100000);
        float maxProgress = 1.0f * screenShortestSide / originMaxSide;
        int minProgress;
        // An image whose larger side is at most an eighth of the shortest side gets a minimum of
        // 100000, its native size. For example, a 100-px image on a 1080 screen gets a min of
        // 100000 and a bar max of 980000.
        if (originMaxSide > screenShortestSide / 8) {
            minProgress = (int) (1.0f * screenShortestSide / 8 / originMaxSide * 100000);
        } else {
            minProgress = 100000;
        }
        int maxProgressCalc = (int) (maxProgress * 100000);
        // If the maximum would fall below the minimum, the range collapses to zero instead of
        // going negative.
        seekBarMax = (maxProgressCalc < minProgress ? minProgress : maxProgressCalc) - minProgress;
        seekBarMin = minProgress;
        sizeSeekBar.setMax(seekBarMax);
        // A programmatic setProgress reports fromUser as false, so onProgressChanged does not
        // resize the item here.
        sizeSeekBar.setProgress(currentProgress - seekBarMin);
    }


    private void applyWatermarkItem(ImageItemInfo item) {
        if (item == null) {
            return;
        }
        showImagePreview();
        loadOriginSize();

        int originWidth = originSize.getWidth();

        // Multiplying item.width by the screen width undoes toWidthRatio when the item holds such
        // a ratio. Dividing by the decoded width then gives the starting scale, for example 0.333
        // × 1080 / 600 = 0.6.
        float progressFactor = item.width * screenWidth / originWidth;
        initSeekBar(progressFactor);
    }

    private void showImagePreview() {
        nameText.setText(getFileName(filePath));
        RecorderGlide.with(this)
                .load(filePath)
                .into(watermarkImage);
    }

    private float toWidthRatio(int width) {
        // Gives a fraction of the real screen width, for example 360 on a 1080-wide screen gives
        // 0.333. toHeightRatio does the same against the screen height.
        return width * 1.0f / screenWidth;
    }

    private float toHeightRatio(int height) {
        return height * 1.0f / screenHeight;
    }

    private void createItemWithSize(String filePath, float widthRatio, float heightRatio, int index, int id) {
        if (previewView != null) {
            // If there is no preview view, watermarkItem keeps its previous value.
            watermarkItem = previewView.addImageItem(filePath, widthRatio, heightRatio, index, id);
        }
    }

    private void createItem(String filePath, float widthRatio, float heightRatio) {
        if (previewView != null) {
            watermarkItem = previewView.addImageItem(filePath, widthRatio, heightRatio);
        }
    }

    private void updateItemPosition(float widthRatio, float heightRatio, int id) {
        if (previewView != null) {
            previewView.moveItem(widthRatio, heightRatio, id);
        }
    }

    private int getItemIndex(int id) {
        if (previewView != null) {
            return previewView.findItemIndex(id);
        }
        return -1;
    }

    private String getFileName(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        // For example, "/sdcard/a.png" gives "a.png". A path with no slash, or one ending in a
        // slash, gives an empty name.
        int start = path.lastIndexOf('/');
        if (start < 0 || start >= path.length() - 1) {
            return "";
        }
        return path.substring(start + 1);
    }

    @Override
    public void onBackPressed() {
        if (watermarkItem != null) {
            // The base class intercepts the back press only when the item differs from its loaded
            // state. With no item, no flag is set.
            setInterceptBack(previewView.isItemChanged(watermarkItem.id));
        }
        super.onBackPressed();
    }

    public static void startWithPath(Activity activity, String path, int requestCode) {
        // An empty path starts nothing, so the screen never opens without an image.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Intent intent = new Intent(activity, WatermarkStyleEditActivity.class);
        intent.putExtra("extra_text", path);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startWithId(Activity activity, int id, int requestCode) {
        Intent intent = new Intent(activity, WatermarkStyleEditActivity.class);
        intent.putExtra("extra_id", id);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onClick(View v) {
        if (v == changeImageIcon) {
            openMediaPicker();
            WatermarkReporter.reportImageEdit(getModeName());
        }
    }

    private String getModeName() {
        return WatermarkConfig.isLiveMode() ? "live" : "record";
    }

    private void openMediaPicker() {
        // Asks for a single picture, with no camera, GIF or preview.
        MediaPicker.create()
                .setShowCamera(false)
                .setDataType(2)
                .setMaxCount(1)
                .setShowGif(false)
                .setPreviewEnabled(false)
                .start(this, REQUEST_CODE_CHOOSE_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CHOOSE_PICTURE && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<ImageItem> list = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
            if (list != null && list.size() > 0) {
                ImageItem item = list.get(0);
                // Only the first selection is used, and its name is taken as the file path.
                // Nothing happens before an item exists.
                if (!TextUtils.isEmpty(item.getName()) && watermarkItem != null) {
                    WatermarkReporter.reportImageChoose(getModeName());
                    filePath = item.getName();
                    int id = watermarkItem.id;
                    int index = getItemIndex(id);
                    WatermarkConfig.previousIndex();
                    // Rebuilding at the old index and id keeps the item's place, but its size
                    // resets to the default for the new image's dimensions.
                    loadWatermark(index, id);
                }
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int realProgress = seekBarMin + progress;
        // Skips programmatic changes, such as the one from initSeekBar, and drags made before an
        // item exists.
        if (watermarkItem == null || !fromUser) {
            return;
        }
        // Growing highlights the max label. Shrinking, or no change, highlights the min label.
        if (realProgress > lastProgress) {
            sizeMaxText.setTextColor(getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_colorPrimary));
            sizeMinText.setTextColor(getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_disable_text_color));
        } else {
            sizeMinText.setTextColor(getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_colorPrimary));
            sizeMaxText.setTextColor(getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_disable_text_color));
        }
        lastProgress = realProgress;

        // For example, progress 37500 + 22500 = 60000 gives a factor of 0.6. A 600x400 image then
        // becomes 360x240, with the +0.5 rounding to the nearest pixel.
        float factor = 1.0f * realProgress / 100000;
        int w = (int) (originSize.getWidth() * factor + 0.5);
        int h = (int) (originSize.getHeight() * factor + 0.5);
        Logger.info("wtrmrkstyledtctvty", "onProgressChanged : w = " + w + "  h = " + h);
        float widthRatio = toWidthRatio(w);
        float heightRatio = toHeightRatio(h);
        // On a 1080x1920 screen, 360x240 becomes ratios of 0.333 and 0.125.
        updateItemPosition(widthRatio, heightRatio, watermarkItem.id);
        Logger.info("wtrmrkstyledtctvty", "onProgressChanged : widthRatio = " + widthRatio);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Seeds lastProgress in the same offset units that onProgressChanged compares against.
        lastProgress = seekBar.getProgress() + seekBarMin;
        WatermarkReporter.reportImageSize(getModeName());
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Both labels return to the disabled color once the drag ends.
        sizeMaxText.setTextColor(getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_disable_text_color));
        sizeMinText.setTextColor(getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_disable_text_color));
    }

    @Override
    public String getActivityAlias() {
        return "图片水印编辑页面";
    }


}
