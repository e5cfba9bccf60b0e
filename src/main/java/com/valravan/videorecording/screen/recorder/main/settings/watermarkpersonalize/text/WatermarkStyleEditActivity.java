/*
 * Edits one text watermark's content, color and size over the shared preview view from the base
 * activity. It starts from either new text or an existing item id. Once the base class reports the
 * watermarks loaded, it finds or adds the item and copies its color and size into the controls.
 * The color picker, size seek bar and a separate text-edit screen each push their change to the
 * preview by item id. The OK button saves through the base class and returns RESULT_OK. The size
 * bar works on a 13-80 dp scale that maps to progress 0-500.
 */
package com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.text;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.WatermarkConfig;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.WatermarkEditBaseActivity;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.WatermarkReporter;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.TextItemInfo;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.WatermarkItem;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption.ColorPreviewView;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption.ColorView;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.List;

public class WatermarkStyleEditActivity extends WatermarkEditBaseActivity {
    /**
     * Holds -1 when the screen was started with text, which later means a new item is added.
     */
    private int itemId;
    /**
     * Current content. It is handed to the text-edit screen and replaced by that screen's result.
     */
    private String text;
    /**
     * Stays null until watermarks load. Every control handler checks it first.
     */
    private TextItemInfo watermarkItem = null;
    private TextView textContentView;
    private ColorView colorPicker;
    private SeekBar sizeSeekBar;
    private TextView sizeMinView;
    private TextView sizeMaxView;
    /**
     * Raw progress at the previous change, used only to tint the end labels.
     */
    private int lastProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = "";
        itemId = getIntent().getIntExtra("extra_id", -1);
        text = getIntent().getStringExtra("extra_text");

        // Missing both an id and text is reported through Logger.fail.
        if (itemId == -1 && TextUtils.isEmpty(text)) {
            Logger.fail("no text or id");
        }

        initViews();

        View topMargin = new View(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtil.dpToPx(this, 24.0f));
        topMargin.setLayoutParams(params);
        addTopView(topMargin);

        setSaveEnabled(true);
        addBottomView(createEditView());
        setBackEnabled(true);
    }


    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.durec_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        TextView title = (TextView) findViewById(R.id.durec_title);
        title.setText(R.string.durec_text_watermark);
        View back = findViewById(R.id.durec_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the items have loaded there is nothing changed, so the screen just closes.
                if (watermarkItem == null || !previewView.isItemChanged(watermarkItem.id)) {
                    finish();
                } else {
                    showSaveDialog();
                }
            }
        });

        TextView save = (TextView) findViewById(R.id.durec_save);
        save.setVisibility(View.VISIBLE);
        save.setText(R.string.durec_common_ok);
        save.setOnClickListener(saveListener);
    }

    private View createEditView() {
        View view = LayoutInflater.from(this).inflate(R.layout.durec_layout_text_watermark_edit, null);
        textContentView = (TextView) view.findViewById(R.id.text_content);
        // Shows the intent text for now. It is overwritten once an existing item loads.
        textContentView.setText(text);
        view.findViewById(R.id.edit_btn).setOnClickListener(editTextListener);
        initColorPicker(view);
        sizeSeekBar = (SeekBar) view.findViewById(R.id.text_size_seekbar);
        sizeSeekBar.setOnSeekBarChangeListener(sizeChangeListener);
        // Progress 0..500 is the range that toProgress and toFontSize convert to and from.
        sizeSeekBar.setMax(500);

        sizeMinView = (TextView) view.findViewById(R.id.text_size_min);
        sizeMaxView = (TextView) view.findViewById(R.id.text_size_max);
        return view;
    }


    private void initColorPicker(View root) {
        int linearColor = getResources().getColor(R.color.durec_cloud_video_item_disabled_color);
        final FrameLayout motherView = (FrameLayout) root.findViewById(R.id.color_picker_container);
        final ColorPreviewView pickedColorView = (ColorPreviewView) root.findViewById(R.id.picked_color);
        pickedColorView.setEdgeLineColor(linearColor);
        pickedColorView.setEdgeLineWidth(DensityUtil.dpToPx(this, 1.0f));

        final ColorPreviewView cursorView = (ColorPreviewView) root.findViewById(R.id.color_picker_cursor);
        cursorView.setEdgeLineColor(linearColor);
        cursorView.setEdgeLineWidth(DensityUtil.dpToPx(this, 1.0f));
        cursorView.enableTail();

        colorPicker = (ColorView) root.findViewById(R.id.color_picker);
        colorPicker.setShowCursor(true);
        colorPicker.setOnColorPickListener(new ColorView.ColorPickListener() {
            @Override
            public void onColorPreview(int color, boolean need) {
                // The swatches follow every preview. The item is recoloured only when need is true
                // and an item exists.
                cursorView.setPreviewColor(color);
                pickedColorView.setPreviewColor(color);
                if (watermarkItem == null || !need) {
                    return;
                }
                previewView.updateTextColor(watermarkItem.id, color);
            }

            @Override
            public void onColorSelected(int color, boolean need) {
                // Only selections flagged with need are reported.
                if (!need) {
                    return;
                }
                WatermarkReporter.reportTextColor(getModeName());
            }
        });
        colorPicker.setOnPressDownListener(new ColorView.ColorPressListener() {
            @Override
            public void onPressDown(int x, int y) {
                updateCursor(x);
                cursorView.setVisibility(View.VISIBLE);
                // The cursor starts shifted down by the picker's height and slides up to its
                // resting place.
                cursorView.setTranslationY(colorPicker.getHeight());
                cursorView.animate().translationY(0.0f).start();
            }

            @Override
            public void onPressMove(int x, int y) {
                updateCursor(x);
            }

            @Override
            public void onPressUp(int x, int y) {
                updateCursor(x);
                // The cursor is hidden again when the finger lifts.
                cursorView.setVisibility(View.GONE);
            }

            // Places the cursor above the picker, centered on the touched x position
            void updateCursor(int x) {
                FrameLayout.LayoutParams cursorParams = (FrameLayout.LayoutParams) cursorView.getLayoutParams();
                // The bottom margin is computed once, while it is still zero. For example, a
                // 400-px container with the picker at y 300 and 2 dp = 6 px gives a margin of 106.
                if (cursorParams.bottomMargin == 0) {
                    Point viewPos = DensityUtil.getRelativePosition(colorPicker, motherView);
                    cursorParams.bottomMargin = motherView.getHeight() - viewPos.y +
                            DensityUtil.dpToPx(getBaseContext(), 2.0f);
                }
                // x is relative to the picker, so the picker's left offset is added to it. For
                // example, x = 100, left = 20 and a 40-px cursor give a margin of 100.
                int cursorLeft = x + colorPicker.getLeft() - cursorView.getWidth() / 2;
                // The cursor moves only if it would stay inside the container's right edge.
                // Otherwise it keeps its last left margin.
                if (cursorView.getWidth() + cursorLeft < motherView.getWidth()) {
                    cursorParams.leftMargin = cursorLeft;
                }
                cursorView.setLayoutParams(cursorParams);
            }
        });
    }

    private final View.OnClickListener editTextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Editing is disabled before the item loads.
            if (watermarkItem == null) {
                return;
            }
            WatermarkReporter.reportTextEdit(getModeName());
            // 35224 is the request code matched in onActivityResult.
            WatermarkTextEditActivity.start(WatermarkStyleEditActivity.this, text, 35224);
        }
    };

    private final SeekBar.OnSeekBarChangeListener sizeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Skips programmatic changes, such as those made in onWatermarksLoaded, so they do not
            // resize the text.
            if (watermarkItem == null || !fromUser) {
                return;
            }

            // Growing highlights the max label. Equal or lower progress highlights the min label.
            if (progress > lastProgress) {
                sizeMaxView.setTextColor(getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_colorPrimary));
                sizeMinView.setTextColor(getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_disable_text_color));
            } else {
                sizeMinView.setTextColor(getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_colorPrimary));
                sizeMaxView.setTextColor(getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_disable_text_color));
            }

            lastProgress = progress;
            // For example, progress 250 gives 13 + 33.5 = 46.5, which is truncated to a size of
            // 46.
            previewView.updateTextSize(watermarkItem.id, (float) toFontSize(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Seeds the comparison so the first move of a drag tints the correct label.
            lastProgress = seekBar.getProgress();
            WatermarkReporter.reportTextSize(getModeName());
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            sizeMaxView.setTextColor(getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_disable_text_color));
            sizeMinView.setTextColor(getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_disable_text_color));
        }
    };

    private final View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Nothing is saved or returned until an item exists.
            if (watermarkItem == null) {
                return;
            }
            saveItems();
            setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    protected void onWatermarksLoaded(List<WatermarkItem> itemList) {
        super.onWatermarksLoaded(itemList);
        if (itemId >= 0) {
            // An existing item's text, color and size are copied into the controls, so the edits
            // start from its saved state.
            watermarkItem = (TextItemInfo) findItemById(itemList, itemId);
            textContentView.setText(watermarkItem.text);
            text = watermarkItem.text;
            colorPicker.setColor(watermarkItem.color);
            // The stored size is in pixels. Converting it to dp puts it on the 13-80 scale that
            // toProgress expects.
            sizeSeekBar.setProgress(toProgress((float) DensityUtil.pxToDp(this, watermarkItem.size)));
        } else {
            // A new item is built from the intent text, and its default color and size are read
            // back into the controls.
            watermarkItem = previewView.addTextItem(text);
            colorPicker.setColor(watermarkItem.color);
            sizeSeekBar.setProgress(toProgress((float) DensityUtil.pxToDp(this, watermarkItem.size)));
        }
        if (watermarkItem != null) {
            // Selecting the item makes the preview mark the one being edited.
            previewView.selectItem(watermarkItem.id);
        }
    }


    @Override
    public void onBackPressed() {
        if (watermarkItem != null) {
            // The base class intercepts the back press only when the item differs from its loaded
            // state.
            setInterceptBack(previewView.isItemChanged(watermarkItem.id));
        }

        super.onBackPressed();
    }

    private String getModeName() {
        return WatermarkConfig.isLiveMode() ? "live" : "record";
    }

    public static void startWithText(Activity activity, String text, int requestCode) {
        Intent intent = new Intent(activity, WatermarkStyleEditActivity.class);
        // A null text leaves the extra out, so the screen starts with no text and no id.
        if (text != null) {
            intent.putExtra("extra_text", text);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startWithId(Activity activity, int id, int requestCode) {
        Intent intent = new Intent(activity, WatermarkStyleEditActivity.class);
        intent.putExtra("extra_id", id);
        activity.startActivityForResult(intent, requestCode);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The edit screen returns the new content in extra_text. The result is ignored while no
        // item exists.
        if (requestCode == 35224 && resultCode == RESULT_OK) {
            if (watermarkItem == null) {
                return;
            }
            text = data.getStringExtra("extra_text");
            if (TextUtils.isEmpty(text)) {
                Logger.fail("no text");
            }
            textContentView.setText(text);
            previewView.updateTextContent(watermarkItem.id, text);
        }
    }


    // Font sizes from 13 to 80 map onto seek bar progress 0..500
    private int toProgress(float fontSize) {
        // For example, 46 gives 33/67 × 500 = 246.3, truncated to 246. A size of 13 gives 0 and 80
        // gives 500.
        return (int) ((fontSize - 13) / 67 * 500);
    }

    private int toFontSize(int progress) {
        // Both conversions truncate, so a round trip can lose a unit: 46 becomes 246, which
        // becomes 45.
        return (int) (13 + progress / 500f * 67);
    }

    @Override
    public String getActivityAlias() {
        return "文字水印编辑界面";
    }
}
