/*
 * Manages the caption overlay for video editing and links it to a color and font panel. The
 * constructor builds the overlay and the panel, and routes panel changes to the caption last
 * opened with the overlay's right-top handle. Callers name each caption by a long timestamp, and
 * every lookup, update and capture uses it as the overlay item id. Delete and edit clicks go to
 * the CaptionListener, and user actions are counted through TrimDetailsReporter.
 * addCaptionFromRecord and captureCaption convert between overlay pixels and fractions of the
 * overlay width and height.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.valravan.videorecording.screen.recorder.main.videos.edit.TrimDetailsReporter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption.font.TypefaceEntry;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.decor.DecorationOverlay;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.decor.TextDecoration;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class CaptionController {
    private DecorationOverlay<TextDecoration> wall;
    private TextColorPicker stylePanel;
    private CaptionListener listener;
    /**
     * The caption that panel font and color changes apply to. It is set only by a right-top handle
     * click, and while it is null the panel changes are dropped.
     */
    private TextDecoration selectedItem;

    public CaptionController(Context context, CaptionListener listener) {
        wall = createWall(context);
        stylePanel = new TextColorPicker(context);
        stylePanel.setListener(new TextColorPicker.ColorFontListener() {
            @Override
            public void onFontChanged(TypefaceEntry font) {
                // Changes only the selected caption. The refresh makes the overlay redraw with the
                // new font, and the color branch below does the same.
                if (selectedItem != null) {
                    selectedItem.setFont(font);
                    wall.refresh();
                }
            }

            @Override
            public void onColorChanged(int color) {
                if (selectedItem != null) {
                    selectedItem.setTextColor(color);
                    wall.refresh();
                }
            }
        });
        this.listener = listener;
    }

    /**
     * Builds the overlay and attaches its handle icons and selection listener. A left-top click
     * deletes the item and tells the CaptionListener, a right-top click opens the style panel for
     * that item, and a body click asks the listener to edit it. A move or scale is only reported.
     */
    private DecorationOverlay createWall(Context context) {
        DecorationOverlay<TextDecoration> wall = new DecorationOverlay<>(context);
        wall.setListener(new DecorationOverlay.SelectionListener<TextDecoration>() {
            @Override
            public void onItemTransformed(TextDecoration item, DecorationOverlay.HandleType target) {
                if (item == null) {
                    Logger.error("CaptionWall", "the item is null");
                    return;
                }
                Logger.info("CaptionWall", "adjust " + item.getTimestamp() + " target = " + target);
                // The switch has no default, so moves of any other handle are neither reported nor
                // logged past the line above.
                switch (target) {
                    case FOCUSED_ITEM:
                        TrimDetailsReporter.reportSubtitleMove();
                        break;
                    case SCALE_HANDLE:
                        TrimDetailsReporter.reportSubtitleAdjust();
                        break;
                }
            }

            @Override
            public void onFocusChanged(TextDecoration oldItem, TextDecoration newItem) {

            }

            @Override
            public void onItemClicked(TextDecoration item, DecorationOverlay.HandleType target) {
                if (item == null) {
                    Logger.error("CaptionWall", "the item is null");
                    return;
                }
                Logger.info("CaptionWall", "clicked " + item.getTimestamp() + " target = " + target);
                switch (target) {
                    case LEFT_TOP_HANDLE:
                        // Uses the field, not the local. By the time a click arrives, the
                        // constructor has stored this same overlay in it.
                        CaptionController.this.wall.removeItem(item);
                        if (listener != null) {
                            // Sends the caption's timestamp, which is the id that the other
                            // methods of this class use to find it.
                            listener.onCaptionDeleted(item.getTimestamp());
                        }
                        TrimDetailsReporter.reportSubtitleDelete();
                        break;
                    case RIGHT_TOP_HANDLE:
                        selectedItem = item;
                        // Items without a font set show the default font in the panel.
                        TypefaceEntry font = item.getFont() != null ? item.getFont() : stylePanel.getDefaultTypeface();
                        // The panel opens on the item's current color and font name, so the user
                        // edits from the caption's existing style.
                        stylePanel.show(item.getTextColor(), font.fontName);
                        TrimDetailsReporter.reportSubtitleColor();
                        break;
                    case FOCUSED_ITEM:
                        if (listener != null) {
                            listener.onCaptionEdit(item.getTimestamp());
                        }
                        TrimDetailsReporter.reportSubtitleChange();
                        break;
                }
            }
        });
        wall.setLeftTopIcons(R.drawable.durec_focused_decor_handle_close,
                R.drawable.durec_focused_decor_handle_close_pressed);
        wall.setRightTopIcons(R.drawable.durec_focused_decor_handle_color,
                R.drawable.durec_focused_decor_handle_color_pressed);
        wall.setScaleIcons(R.drawable.durec_focused_decor_handle_scale,
                R.drawable.durec_focused_decor_handle_scale_pressed);
        return wall;
    }

    public View getView() {
        return wall.getView();
    }

    public void attachPanel(ViewGroup panelContainer) {
        stylePanel.attachTo(panelContainer);
    }

    /**
     * Adds a caption and focuses it. With nothing focused, it is centered at half the overlay
     * size, so a 1080x1920 overlay puts it at (540, 960), with white text and the default font.
     * Otherwise it is built from the focused caption, and the panel is synced to that caption's
     * font. Because the new item becomes focused, the next added caption is built from it in turn.
     */
    public void addCaption(long timestamp, String title) {
        TextDecoration focused = wall.getFocused();
        TextDecoration item;
        if (focused == null) {
            item = new TextDecoration(wall.getOverlayWidth() / 2, wall.getOverlayHeight() / 2);
            item.setTimestamp(timestamp);
            item.setText(title);
            item.setTextColor(Color.WHITE);
            item.setFont(stylePanel.getDefaultTypeface());
        } else {
            item = new TextDecoration(focused);
            item.setTimestamp(timestamp);
            item.setText(title);
            // Forces the new caption visible whatever the visibility of the caption it was built
            // from.
            item.setVisible(true);
            if (focused.getFont() != null) {
                stylePanel.setTypeface(focused.getFont().fontName);
            }
        }
        wall.addItem(item);
        wall.setFocused(item);
    }

    /**
     * Rebuilds a caption from a stored record, where position and text size are fractions of the
     * overlay size. For example, centerX 0.5 and textSize 0.05 on a 1080-wide overlay give x 540
     * and text size 54. The item id comes from the record's id.
     */
    public void addCaptionFromRecord(long timestamp, VideoEditPlayerInfo.SubtitleItem subtitleItem) {
        if (subtitleItem == null) {
            return;
        }
        TextDecoration item = new TextDecoration((int) (subtitleItem.centerX * wall.getOverlayWidth()),
                (int) (subtitleItem.centerY * wall.getOverlayHeight()));
        item.setTimestamp(subtitleItem.id);
        item.setText(subtitleItem.text);
        item.setTextColor(subtitleItem.textColor);
        item.setFont(subtitleItem.font);
        item.setTextSize(subtitleItem.textSize * wall.getOverlayWidth(), false);
        item.setX(subtitleItem.centerX * wall.getOverlayWidth());
        item.setY(subtitleItem.centerY * wall.getOverlayHeight());
        item.setRotation(subtitleItem.rotate);
        wall.addItem(item);
        wall.setFocused(item);
    }

    /**
     * Does nothing if no caption has this id. TextUtils.equals also matches two nulls, and only a
     * real text change triggers the realign and redraw.
     */
    public void updateCaptionText(long timestamp, String title) {
        TextDecoration item = wall.findItemById(timestamp);
        if (item == null) {
            return;
        }
        if (!TextUtils.equals(title, item.getText())) {
            item.setText(title);
            wall.alignItem(item);
            wall.refresh();
        }
    }

    public void removeCaption(long timestamp) {
        wall.removeItemById(timestamp);
    }

    /**
     * The caption is made visible before it is selected. unfocusCaption hides the caption but does
     * not clear the selection.
     */
    public void focusCaption(long timestamp) {
        wall.setItemVisible(timestamp, true);
        wall.selectItemById(timestamp);
    }

    public void unfocusCaption(long timestamp) {
        wall.setItemVisible(timestamp, false);
    }

    /**
     * Reverses addCaptionFromRecord by writing the caption's state into the caller's record in
     * place. Pixels become fractions, so x 540 on a 1080-wide overlay is stored as 0.5. Nothing is
     * written if the record is null or the id is not found.
     */
    public void captureCaption(long timestamp, VideoEditPlayerInfo.SubtitleItem recordItem) {
        if (recordItem == null) {
            return;
        }
        TextDecoration item = wall.findItemById(timestamp);
        if (item == null) {
            return;
        }
        recordItem.id = timestamp;
        int width = wall.getOverlayWidth();
        int height = wall.getOverlayHeight();
        recordItem.centerX = item.getX() / width;
        recordItem.centerY = item.getY() / height;
        recordItem.rotate = item.getRotation();
        recordItem.text = item.getText();
        recordItem.textSize = item.getTextSize() / width;
        recordItem.textColor = item.getTextColor();
        recordItem.font = item.getFont();
    }

    public String getCaptionText(long timestamp) {
        TextDecoration item = wall.findItemById(timestamp);
        return item != null ? item.getText() : null;
    }

    public void setWallEnabled(boolean enabled) {
        wall.setSelectionEnabled(enabled);
    }

    public boolean isPanelShown() {
        return stylePanel.isVisible();
    }

    public void dismissPanel() {
        stylePanel.hide();
    }

    /**
     * The ids passed to both callbacks are the caption timestamps used throughout this class.
     */
    public interface CaptionListener {
        void onCaptionEdit(long id);

        void onCaptionDeleted(long id);
    }

}
