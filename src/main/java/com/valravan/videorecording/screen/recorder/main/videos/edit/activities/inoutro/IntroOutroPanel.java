/*
 * Shows the intro or outro frame of a video being edited. If the info has no title, a plain
 * preview bitmap is shown. Otherwise the template background is loaded with Glide, and an EditText
 * is overlaid for each element, placed by the element's fractional frame. Edits and deletions are
 * copied by element name into the opposite orientation's element list and into every other
 * template in templateInfos. displayMode decides whether the fields are editable or read-only, and
 * the template list is also read when the fields are built, so both should be set before
 * setIntroOutroInfo. renderBitmap draws the same text onto a bitmap of a requested output size.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.valravan.videorecording.screen.recorder.main.picture.picker.cache.FontFileManager;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro.model.Template;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro.model.TemplateElement;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.utils.ImageUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.util.List;

public class IntroOutroPanel extends FrameLayout implements View.OnClickListener {
    /**
     * The info currently shown. The posted runnable in loadInfo compares against it to drop work
     * that is out of date.
     */
    private VideoEditPlayerInfo.IntroOutroInfo info;
    private ImageView imageView;
    private FrameLayout container;
    private ImageView deleteIcon;
    /**
     * When this is null, neither the editable nor the read-only branch runs, so the delete icon
     * and the text fields keep their layout defaults.
     */
    private IntroOutroTemplateContainer.DisplayMode displayMode;
    public TemplateEventListener listener;
    /**
     * Other templates whose elements are kept in step with edits made here, matched by element
     * name.
     */
    private List<Template> templateInfos;

    public IntroOutroPanel(Context context) {
        this(context, null);
    }

    public IntroOutroPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IntroOutroPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The panel starts invisible.
        setVisibility(INVISIBLE);
        initViews();
    }

    private void initViews() {
        View.inflate(getContext(), R.layout.durec_video_edit_intro_outro_panel, this);
        imageView = (ImageView) findViewById(R.id.intro_outro_image);
        container = (FrameLayout) findViewById(R.id.intro_outro_frame_container);
        deleteIcon = (ImageView) findViewById(R.id.intro_outro_delete_icon);
        deleteIcon.setOnClickListener(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (info != null) {
            setIntroOutroInfo(info);
        }
    }

    public void reset() {
        // Clears the image and all text fields and forgets the info, so onSizeChanged no longer
        // rebuilds anything.
        imageView.setImageResource(android.R.color.transparent);
        container.removeAllViews();
        info = null;
        setVisibility(GONE);
    }

    public void setDisplayMode(IntroOutroTemplateContainer.DisplayMode mode) {
        this.displayMode = mode;
    }

    public void setIntroOutroInfo(final VideoEditPlayerInfo.IntroOutroInfo inoutroInfo){
        this.info = inoutroInfo;
        // An empty title means a plain picture with no template. Any pending Glide load into
        // imageView is cleared first so that it can't later overwrite the preview bitmap.
        if (!TextUtils.isEmpty(inoutroInfo.title)) {
            loadInfo(inoutroInfo);
        } else {
            Glide.with(getContext()).clear(imageView);
            showBitmap(inoutroInfo.hPreview);
        }
        if (displayMode == IntroOutroTemplateContainer.DisplayMode.EDITABLE){
            deleteIcon.setVisibility(VISIBLE);
        } else if (displayMode == IntroOutroTemplateContainer.DisplayMode.READ_ONLY) {
            deleteIcon.setVisibility(GONE);
        }
    }

    public void setTemplateInfoList(List<Template> available) {
        this.templateInfos = available;
    }

    private void showBitmap(Bitmap bitmap) {
        // Removes the template text fields so they don't sit over a plain picture.
        container.removeAllViews();
        imageView.setImageBitmap(bitmap);
    }

	private void loadInfo(final VideoEditPlayerInfo.IntroOutroInfo info) {
        // `enabled` selects the vertical template; otherwise the horizontal one is loaded.
        Glide.with(getContext())
        .load(info.enabled ? info.vTemplatePath : info.hTemplatePath).into(imageView);

        // Text fields need the laid-out size, so they are added after layout
        post(new Runnable() {
            @Override
            public void run() {
                // setIntroOutroInfo may have been called again before this runnable ran. In that
                // case this older info is skipped so it doesn't replace the newer fields.
                if (info != IntroOutroPanel.this.info) {
                    return;
                }
                container.removeAllViews();
                addEditTexts(info.title, info.hTemplateClips, info.vTemplateClips, info.enabled);
                syncTemplateFlags(info);
            }
        });
    }

    /**
     * Builds one closable text field per non-deleted element of the active orientation. It returns
     * early when either list is null or the view has no size yet. `peer` is the other
     * orientation's list, which receives the same edits and deletions.
     */
    private void addEditTexts(final String templateName, List<TemplateElement> hTemplates, List<TemplateElement> vTemplates, final boolean isVertical) {
        if (hTemplates == null || vTemplates == null) {
            return;
        }
        int containerWidth = getWidth();
        int containerHeight = getHeight();
        if (containerWidth <= 0 || containerHeight <= 0) {
            return;
        }
        List<TemplateElement> editing = isVertical ? vTemplates : hTemplates;
        final List<TemplateElement> peer = isVertical ? hTemplates : vTemplates;

        for (final TemplateElement clip : editing) {
            if (clip.deleted) {
                continue;
            }
            final View closableEditTextPanel = LayoutInflater.from(getContext())
                    .inflate(R.layout.durec_video_closable_edit_text_panel, container, false);
            EditText editText = (EditText) closableEditTextPanel.findViewById(R.id.closable_edittext);

            RelativeLayout.LayoutParams editTextLp = (RelativeLayout.LayoutParams) editText.getLayoutParams();
            // The frame values are fractions of the view size, and the EditText's margins are
            // added back so its inner box lands on the frame. Example: with a view width of 1000,
            // frame.left 0.1, frame.width 0.5 and start and end margins of 8, viewWidth is
            // 500+16=516 and marginLeft is 100-8=92. The text box therefore starts at x=100 and is
            // 500 wide.
            int viewWidth = Math.round(clip.frame.width * getWidth()) + editTextLp.getMarginStart() + editTextLp.getMarginEnd();
            int marginLeft = Math.round(clip.frame.left * getWidth()) - editTextLp.getMarginStart();
            int marginTop = Math.round(clip.frame.top * getHeight()) - editTextLp.topMargin;
            FrameLayout.LayoutParams frameLut = new FrameLayout.LayoutParams(viewWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
            frameLut.setMargins(marginLeft, marginTop, 0, 0);
            closableEditTextPanel.setLayoutParams(frameLut);

            // Template sizes are scaled from the template's reference size to this view and
            // applied as dp.
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleTextSize(clip.text.size, isVertical));
            editText.setGravity(gravityFor(clip.text.gravity));
            try {
                // A color string that cannot be parsed falls back to white for both the text and
                // the hint.
                editText.setTextColor(Color.parseColor(clip.text.color));
                editText.setHintTextColor(Color.parseColor(clip.text.color));
            } catch (Exception e) {
                editText.setTextColor(Color.WHITE);
                editText.setHintTextColor(Color.WHITE);
            }

            // The line spacing multiplier is kept at least as large as the template's value, and
            // never below the EditText's current multiplier.
            editText.setLineSpacing(editText.getLineSpacingExtra(), Math.max(editText.getLineSpacingMultiplier(), clip.text.lineSpacing));
            // The element name is stored as the tag so that setPlayState can look up the right
            // hint again later.
            editText.setTag(clip.name);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each keystroke is copied to the element with the same name in the other
                    // orientation, and then to every other template.
                    clip.content = s.toString();
                    for (TemplateElement other : peer) {
                        if (TextUtils.equals(other.name, clip.name)) {
                            other.content = s.toString();
                            break;
                        }
                    }
                    updateTemplateText(templateName, clip.name, s.toString());
                }
            });
            editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus forces the soft keyboard open and reports the element's order
                    // to the listener.
                    if (hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        }
                        if (listener != null) {
                            listener.onTemplateFocused(clip.order);
                        }
                    }
                }
            });
            Typeface typeface = loadTypeface(clip.fontName);
            if (typeface != null) {
                editText.setTypeface(typeface);
            }

            ImageButton closeButton = (ImageButton) closableEditTextPanel.findViewById(R.id.closable_close_button);
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing removes the field and marks the element deleted here, in the other
                    // orientation and in the other templates, then reports its order to the
                    // listener.
                    container.removeView(closableEditTextPanel);
                    clip.deleted = true;
                    for (TemplateElement other : peer) {
                        if (TextUtils.equals(other.name, clip.name)) {
                            other.deleted = true;
                            break;
                        }
                    }
                    markTemplateClosed(templateName, clip.name);
                    if (listener != null) {
                        listener.onTemplateRemoved(clip.order);
                    }
                }
            });
            if (displayMode == IntroOutroTemplateContainer.DisplayMode.EDITABLE) {
                // An empty field shows the hint for its element name; otherwise it shows the
                // stored content.
                if (TextUtils.isEmpty(clip.content)) {
                    editText.setHint(hintFor(clip.name));
                } else {
                    editText.setText(clip.content);
                }
                editText.setBackgroundResource(R.drawable.durec_intro_outro_edittext_bg_selector);
                editText.setEnabled(true);
                closeButton.setVisibility(VISIBLE);
            } else if (displayMode == IntroOutroTemplateContainer.DisplayMode.READ_ONLY) {
                if (TextUtils.isEmpty(clip.content)) {
                    editText.setHint("");
                } else {
                    editText.setText(clip.content);
                }
                // In read-only mode the field has no background, no hint, no close button and no
                // input.
                editText.setBackgroundColor(0);
                editText.setEnabled(false);
                closeButton.setVisibility(GONE);
            }

            container.addView(closableEditTextPanel, frameLut);
        }
    }

    // Scales a text size given for a 1080x1920 (vertical) or 1920x1080 template to this view
    private float scaleTextSize(float origin, boolean isVertical) {
        // Takes the smaller of the two axis ratios, so text fits when the aspect ratio differs
        // from the template's. Example: a vertical template shown at 540x1200 gives ratios 0.5 and
        // 0.625, so a size of 40 becomes 20. The result never goes below 6.
        float widthScale = getWidth() / (isVertical ? 1080f : 1920f);
        float heightScale = getHeight() / (isVertical ? 1920f : 1080f);
        float scale = Math.min(widthScale, heightScale);
        float scaled = origin * scale;
        return Math.max(6, scaled);
    }

    /**
     * Sets the text of the first element with a matching name in each orientation list of every
     * template except the one named enabledTemplate. Does nothing when no template list was given.
     */
    private void updateTemplateText(String enabledTemplate, String clipName, String text) {
        if (templateInfos == null) {
            return;
        }
        for (Template template : templateInfos) {
            if (TextUtils.equals(template.templateName, enabledTemplate)) {
                continue;
            }
            for (TemplateElement element : template.hElements) {
                if (TextUtils.equals(element.name, clipName)) {
                    element.content = text;
                    break;
                }
            }
            for (TemplateElement element : template.vElements) {
                if (TextUtils.equals(element.name, clipName)) {
                    element.content = text;
                    break;
                }
            }
        }
    }

    /**
     * Copies each clip's deleted flag onto every element with the same name in the other
     * templates, for each orientation separately. Unlike updateTemplateText, this doesn't stop at
     * the first match.
     */
    private void syncTemplateFlags(VideoEditPlayerInfo.IntroOutroInfo info) {
        if (templateInfos == null) {
            return;
        }
        for (Template template : templateInfos) {
            if (TextUtils.equals(template.templateName, info.title)) {
                continue;
            }
            if (info.hTemplateClips != null && template.hElements != null) {
                for (TemplateElement clip : info.hTemplateClips) {
                    for (TemplateElement element : template.hElements) {
                        if (TextUtils.equals(clip.name, element.name)) {
                            element.deleted = clip.deleted;
                        }
                    }
                }
            }
            if (info.vTemplateClips != null && template.vElements != null) {
                for (TemplateElement clip : info.vTemplateClips) {
                    for (TemplateElement element : template.vElements) {
                        if (TextUtils.equals(clip.name, element.name)) {
                            element.deleted = clip.deleted;
                        }
                    }
                }
            }
        }
    }

    private String hintFor(String clipName) {
        // Names other than the five listed get a null hint, which means no hint is shown.
        if ("title".equals(clipName)) {
            return getResources().getString(R.string.durec_edit_video_title);
        } else if ("description".equals(clipName)) {
            return getResources().getString(R.string.durec_edit_description);
        } else if ("moreintro".equals(clipName)) {
            return getResources().getString(R.string.durec_edit_video_maker);
        } else if ("thanks".equals(clipName)) {
            return getResources().getString(R.string.durec_edit_thanks);
        } else if ("contact".equals(clipName)) {
            return getResources().getString(R.string.durec_edit_contact);
        }
        return null;
    }

    /**
     * Marks the first element with a matching name in each orientation of every other template as
     * deleted, which mirrors what the close button does to the current template.
     */
    private void markTemplateClosed(String enabledTemplate, String clipName) {
        if (templateInfos == null) {
            return;
        }
        for (Template template : templateInfos) {
            if (TextUtils.equals(template.templateName, enabledTemplate)) {
                continue;
            }
            for (TemplateElement element : template.hElements) {
                if (TextUtils.equals(element.name, clipName)) {
                    element.deleted = true;
                    break;
                }
            }
            for (TemplateElement element : template.vElements) {
                if (TextUtils.equals(element.name, clipName)) {
                    element.deleted = true;
                    break;
                }
            }
        }

    }

    public void setPlayState(boolean isPlaying) {
        // Read-only panels are already locked, so playback doesn't change them.
        if (displayMode == IntroOutroTemplateContainer.DisplayMode.READ_ONLY) {
            return;
        }
        deleteIcon.setVisibility(isPlaying ? GONE : VISIBLE);
        int count = container.getChildCount();
        if (count <= 0) {
            return;
        }
        for (int i=0;i<count;i++) {
            View child = container.getChildAt(i);
            // Only container children whose id is frame_layout are treated as text panels and cast
            // to RelativeLayout; the text field and the close button inside are then found by id.
            if (child.getId() != R.id.frame_layout) {
                continue;
            }
            RelativeLayout group = (RelativeLayout) child;
            int childCount = group.getChildCount();
            for (int j=0;j<childCount;j++) {
                View view = group.getChildAt(j);
                if (isPlaying) {
                    // During playback the fields look like plain text: no hint, no background, no
                    // input, and the close button hidden.
                    if (view.getId() == R.id.closable_edittext) {
                        EditText edit = (EditText) view;
                        edit.setHint("");
                        edit.setBackgroundColor(0);
                        edit.setEnabled(false);
                    } else if (view.getId() == R.id.closable_close_button) {
                        view.setVisibility(GONE);
                    }
                } else {
                    if (view.getId() == R.id.closable_edittext) {
                        EditText edit = (EditText) view;
                        // When playback stops, empty fields get their hint back from the name tag,
                        // unless they are focused, where the hint would get in the way of typing.
                        if (TextUtils.isEmpty(edit.getEditableText().toString())) {
                            if (edit.isFocused()) {
                                edit.setHint("");
                            } else {
                                edit.setHint(hintFor(String.valueOf(edit.getTag())));
                            }
                        }
                        edit.setBackgroundResource(R.drawable.durec_intro_outro_edittext_bg_selector);
                        edit.setEnabled(true);
                    } else if (view.getId() == R.id.closable_close_button) {
                        view.setVisibility(VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Hides the panel and hands it to the listener, which decides what removing it means.
        if (v == deleteIcon) {
            setVisibility(GONE);
            if (listener != null) {
                listener.onPanelDeleted(this);
            }
        }
    }

    private Typeface loadTypeface(String fontName) {
        // Looks the font name up in FontFileManager's file map. It returns null when the name is
        // unknown, the file is missing or loading fails. A file that fails to load is dropped from
        // the map and deleted, so later lookups don't try it again.
        String path = FontFileManager.getInstance().getFileMap().get(fontName);
        if (path != null && new File(path).exists()) {
            try {
                return Typeface.createFromFile(path);
            } catch (Exception e) {
                FontFileManager.getInstance().getFileMap().remove(fontName);
                new File(path).delete();
            }
        }
        return null;
    }

    public void setOnTemplateViewListener(TemplateEventListener listener) {
        this.listener = listener;
    }

    public Bitmap renderBitmap(int width, int height) {
        // The field is read once into a local and used for the rest of the method.
        VideoEditPlayerInfo.IntroOutroInfo info = this.info;
        if (TextUtils.isEmpty(info.title)) {
            // With no template, the preview bitmap object itself is returned, not a copy drawn to
            // the requested size.
            return info.hPreview;
        }
        // The background is decoded with width * height as the size argument. If decoding fails,
        // the result is null.
        Bitmap background = ImageUtils.decodeSampledBitmap(info.enabled ? info.vTemplatePath : info.hTemplatePath, width * height);
        if (background == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // A null source rect with a full-size target rect stretches the background to fill the
        // output, whatever its aspect ratio.
        canvas.drawBitmap(background, null, new RectF(0, 0, (float) width, (float) height), null);
        List<TemplateElement> clips = info.enabled ? info.vTemplateClips : info.hTemplateClips;
        for (TemplateElement clip : clips) {
            if (clip.deleted) {
                continue;
            }
            TextPaint textPaint = new TextPaint();
            // The on-screen dp size is turned into pixels and then scaled by the output-to-view
            // width ratio. Example: a view width of 540 and an output width of 1080 give a factor
            // of 2, so 20dp at density 2 becomes 40px on screen and 80px in the output. If the
            // view has not been laid out, the factor is 1.
            float outputScale = getWidth() > 0 ? width / (float) getWidth() : 1f;
            textPaint.setTextSize(SystemUtils.dipToPx(getContext(),scaleTextSize(clip.text.size, info.enabled)) * outputScale);
            try {
                textPaint.setColor(Color.parseColor(clip.text.color));
            } catch (Exception e) {
                textPaint.setColor(Color.WHITE);
            }
            Typeface typeface = loadTypeface(clip.fontName);
            if (typeface != null) {
                textPaint.setTypeface(typeface);
            }
            TemplateElement.Frame frame = clip.frame;
            Layout.Alignment alignment;
            // Uses the same mapping as gravityFor: 0 is start, 1 is center, 2 is end, and any
            // other value is center.
            switch (clip.text.gravity) {
                case 0:
                    alignment = Layout.Alignment.ALIGN_NORMAL;
                    break;
                case 1:
                    alignment = Layout.Alignment.ALIGN_CENTER;
                    break;
                case 2:
                    alignment = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
                default:
                    alignment = Layout.Alignment.ALIGN_CENTER;
                    break;
            }
            // The text wraps at the frame's fraction of the output width, and the line spacing
            // multiplier is at least 1.0.
            StaticLayout layout = new StaticLayout(clip.content, textPaint, (int) (width * frame.width), alignment, Math.max(1.0f, clip.text.lineSpacing), 0f, false);
            // The translation is saved and restored around each element so that every frame is
            // placed from the canvas origin.
            canvas.save();
            canvas.translate((int) (width * frame.left), (int) (height * frame.top));
            layout.draw(canvas);
            canvas.restore();
        }
        return result;
    }

    /**
     * Maps the template's alignment code to a view gravity, with unknown codes centered.
     */
    private int gravityFor(int align) {
        int gravity;
        switch (align) {
            case 0:
                gravity = Gravity.START;
                break;
            case 1:
                gravity = Gravity.CENTER;
                break;
            case 2:
                gravity = Gravity.END;
                break;
            default:
                gravity = Gravity.CENTER;
                break;
        }
        return gravity;
    }

    /**
     * templateIndex receives the element's order value, not its position in a list.
     */
    public interface TemplateEventListener {
        void onPanelDeleted(IntroOutroPanel panel);
        void onTemplateRemoved(int templateIndex);
        void onTemplateFocused(int templateIndex);
    }
}
