/*
 * Builds a full-screen overlay where the user picks a caption color and font, and forwards each
 * change to a single ColorFontListener. The constructor inflates the layout hidden and wires up a
 * color strip, two color swatches, a FontView and an OK button. attachTo must add the overlay to a
 * parent before show makes it visible. While the user presses on the strip, a floating cursor
 * swatch follows the finger above it. Every previewed color updates both swatches and is reported
 * at once, and a tap on the backdrop or OK hides the overlay.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption.font.FontView;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption.font.TypefaceEntry;
import com.valravan.videorecording.screen.recorder.ui.FontTextView;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class TextColorPicker {
    private final Context context;
    private final ViewGroup rootView;
    private final ColorView colorView;
    private FontView fontView;
    /**
     * This is the pixel gap kept between the top of the color strip and the bottom of the floating
     * cursor.
     */
    private int cursorOffset;
    private ColorFontListener listener;

    public TextColorPicker(Context context) {
        this.context = context;
        cursorOffset = context.getResources().
                getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_caption_color_cursor_offset);

        // The layout is inflated without a parent, so the root gets explicit MATCH_PARENT layout
        // params at the end of the constructor.
        final ViewGroup root = (ViewGroup) LayoutInflater.from(context).
                inflate(R.layout.du_caption_text_color_picker_layout, null);
        root.setVisibility(View.GONE);
        // Any click on the overlay that no child consumes hides it.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        final ColorPreviewView cursorPreview = (ColorPreviewView) root.findViewById(R.id.color_picker_cursor);
        cursorPreview.setEdgeLineWidth(DensityUtil.dpToPx(this.context, 1.5f));
        cursorPreview.setEdgeLineColor(this.context.getResources().getColor(R.color.durec_cloud_video_item_disabled_color));
        cursorPreview.enableTail();

        ColorPreviewView pickedView = (ColorPreviewView) root.findViewById(R.id.picked_color);
        pickedView.setEdgeLineWidth(DensityUtil.dpToPx(this.context, 1.5f));
        pickedView.setEdgeLineColor(this.context.getResources().getColor(R.color.durec_cloud_video_item_disabled_color));
        // This final alias lets the anonymous color listener below capture the swatch.
        final ColorPreviewView pickedColor = pickedView;

        colorView = (ColorView) root.findViewById(R.id.color_picker);
        colorView.setShowCursor(true);
        colorView.setOnColorPickListener(new ColorView.ColorPickListener() {
            @Override
            public void onColorPreview(int color, boolean fromUser) {
                // The listener hears every preview, so the caller sees live changes during a drag
                // and not just on release.
                cursorPreview.setPreviewColor(color);
                pickedColor.setPreviewColor(color);
                if (listener != null) {
                    listener.onColorChanged(color);
                }
            }

            @Override
            public void onColorSelected(int color, boolean fromUser) {

            }
        });
        colorView.setOnPressDownListener(new ColorView.ColorPressListener() {
            @Override
            public void onPressDown(int rawX, int rawY) {
                positionCursor(rawX);
                cursorPreview.setVisibility(View.VISIBLE);
                // The cursor starts shifted down by its own height and animates back to 0, so it
                // slides up into place.
                cursorPreview.setTranslationY(cursorPreview.getHeight());
                cursorPreview.animate().translationY(0).start();
            }

            @Override
            public void onPressMove(int rawX, int rawY) {
                positionCursor(rawX);
            }

            @Override
            public void onPressUp(int rawX, int rawY) {
                positionCursor(rawX);
                cursorPreview.setVisibility(View.GONE);
            }

            // The cursor is placed through FrameLayout margins. The bottom margin puts its bottom
            // cursorOffset above the strip's top: a root 1920 high, a strip top at y 1500 and an
            // offset of 12 give 432. The left margin centers it on the finger, with rawX added to
            // the strip's x: rawX 300, strip x 40 and a cursor 60 wide give 310.
            void positionCursor(int rawX) {
                FrameLayout.LayoutParams params =
                        (FrameLayout.LayoutParams) cursorPreview.getLayoutParams();
                Point location = getRelativeLocation(colorView, root);
                int bottomMargin = root.getHeight() - location.y + cursorOffset;
                int leftMargin = rawX + location.x - cursorPreview.getWidth() / 2;

                params.bottomMargin = bottomMargin;
                params.leftMargin = leftMargin;

                cursorPreview.setLayoutParams(params);
            }
        });

        fontView = (FontView) root.findViewById(R.id.fontPicker);
        fontView.setOnFontPickerClickListener(new FontView.OnFontPickedListener() {
            @Override
            public void onFontPicked(TypefaceEntry typefaceEntry) {
                if (listener != null) {
                    listener.onFontChanged(typefaceEntry);
                }
            }
        });

        FontTextView colorOKButton = (FontTextView) root.findViewById(R.id.colorOK);
        colorOKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.rootView = root;
    }

    /**
     * This only moves the highlight in the font grid; no font change is sent to the listener.
     */
    public void setTypeface(String fontName) {
        fontView.setSelectedTypeface(fontName);
    }

    public void attachTo(ViewGroup parent) {
        parent.addView(rootView);
    }

    /**
     * The color strip and the font highlight are set after the overlay becomes visible.
     */
    public void show(int color, String fontName) {
        rootView.setVisibility(View.VISIBLE);
        colorView.setColor(color);
        fontView.setSelectedTypeface(fontName);
    }

    public void hide() {
        rootView.setVisibility(View.GONE);
    }

    public void setListener(ColorFontListener listener) {
        this.listener = listener;
    }

    public boolean isVisible() {
        return rootView.getVisibility() == View.VISIBLE;
    }

    /**
     * Both views' window coordinates are subtracted; for example, a view at (40, 1500) inside a
     * parent at (0, 100) gives (40, 1400).
     */
    public static Point getRelativeLocation(View view, ViewGroup parent) {
        int[] viewWindowLoc = new int[2];
        int[] rootViewWindowLoc = new int[2];
        view.getLocationInWindow(viewWindowLoc);
        parent.getLocationInWindow(rootViewWindowLoc);
        return new Point(viewWindowLoc[0] - rootViewWindowLoc[0],
                viewWindowLoc[1] - rootViewWindowLoc[1]);
    }

    public TypefaceEntry getDefaultTypeface() {
        return fontView.getDefaultTypefaceWrapper();
    }

    /**
     * This is package-private, so only classes in this package can implement it and receive color
     * and font changes.
     */
    interface ColorFontListener {
        void onColorChanged(int color);

        void onFontChanged(TypefaceEntry typefaceEntry);
    }
}
