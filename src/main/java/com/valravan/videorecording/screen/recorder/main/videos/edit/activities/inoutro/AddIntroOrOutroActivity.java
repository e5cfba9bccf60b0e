/*
 * Lets the user add an intro and an outro to the video being edited, each taken either from a
 * bundled template or from a user picture, and shows the result live in the shared edit player.
 * onCreate takes a working copy of the edit state from EditInfoStore, preferring intro/outro info
 * handed over by IntroOutroManager. checkVideoValid then works out the orientation, loads the
 * templates and fills the two pager pages, and the first onPlayerPrepared restores any saved
 * selection into them. Each pick, removal or delete rebuilds editInfo.introOutro and pushes the
 * whole editInfo to the player. Saving grabs preview bitmaps, reports the choice and writes
 * editInfo back to EditInfoStore, while hasChanges compares editInfo with a fresh copy of the
 * stored state.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.ImageItem;
import com.valravan.videorecording.screen.recorder.main.videos.edit.TrimDetailsReporter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.BaseVideoEditActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.EditInfoStore;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro.model.Template;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro.model.TemplateElement;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro.model.TemplateParser;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.DuRecorderViewPager;
import com.valravan.videorecording.screen.recorder.ui.DuTabLayout;
import com.valravan.videorecording.screen.recorder.utils.Dimension;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddIntroOrOutroActivity extends BaseVideoEditActivity implements View.OnClickListener {
    private static final String TAG = "AddIntroOrOutroActivity";
    /**
     * The same renderer list is enabled on the player when it is ready and is passed to the
     * preview screen, so both render the edit with the same set.
     */
    private final String[] renderNames = {"BGMRender", "BackgroundRender", "SubtitleRender", "CropRender", "RotateRender", "PictureRender"};

    private InOutroTemplateView introView;
    private InOutroTemplateView outroView;
    private DuRecorderViewPager viewPager;
    private View previewButton;
    private IntroOutroTemplateContainer introOutroContainer;
    /**
     * Filled by loadTemplates with only those templates that have both a vertical and a horizontal
     * image, and searched by exact name in findIntroTemplate and findOutroTemplate.
     */
    private List<Template> introTemplates = new ArrayList<>();
    private List<Template> outroTemplates = new ArrayList<>();
    /**
     * Working edit state for this screen; every change goes through
     * getPlayer().setVideoEditPlayerInfo(editInfo) and is written back to EditInfoStore only in
     * reportAndFinish.
     */
    private VideoEditPlayerInfo editInfo;
    /**
     * Set in onPause and applied to the player again in onResume, then cleared so a resume without
     * a prior pause does nothing.
     */
    private VideoEditPlayerInfo savedEditInfo;
    /**
     * Guards restoreSavedSelection so it runs on the first onPlayerPrepared only.
     */
    private boolean initialApplyPending = true;
    /**
     * True until computeOrientation finds a frame that is at least as wide as it is tall; it picks
     * the template orientation and is copied into each info's enabled flag.
     */
    private boolean isVertical = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may already have finished the activity; returning here avoids reading
        // the store or looking up views that are not set up.
        if (isFinishing()) {
            return;
        }
        // A copy, so edits made here leave the stored state untouched until save, and hasChanges
        // can compare against the store.
        editInfo = EditInfoStore.copy();

        // Info left in IntroOutroManager replaces the copied introOutro and is cleared right
        // after, so it is used by one onCreate only.
        if (IntroOutroManager.getInstance().getIntroOutroInfo() != null) {
            editInfo.introOutro = IntroOutroManager.getInstance().getIntroOutroInfo();
            IntroOutroManager.getInstance().setIntroOutroInfo(null);
        }

        // The layout must be set first because initViews looks up the pager, tab layout and
        // preview button in it.
        setToolLayout(R.layout.durec_video_edit_add_intro_outro_layout);
        initViews();
        initTemplateContainer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the state captured on pause, since the player may have lost it while the
        // activity was in the background.
        if (savedEditInfo != null) {
            getPlayer().setVideoEditPlayerInfo(savedEditInfo);
            savedEditInfo = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savedEditInfo = editInfo;
    }

    /**
     * Each category needs a parsed template list plus both image folders; a template is kept only
     * if its name is a key in both folder maps, and those map values become hImageUrl and
     * vImageUrl. For example, a template named A found under Vertical but not Horizontal is
     * dropped. If either map is null the whole category stays empty. The lists are never cleared
     * here, so each call appends.
     */
    private void loadTemplates() {
        List<Template> tmpTemplateList = TemplateParser.loadIntroTemplates();
        if (tmpTemplateList != null) {
            Map<String, String> verticalMaps = IntroOutroManager.getInstance().listFilesInFolder("/IntroOutro/Intro/Vertical");
            Map<String, String> horizontalMaps = IntroOutroManager.getInstance().listFilesInFolder("/IntroOutro/Intro/Horizontal");
            if (verticalMaps != null && horizontalMaps != null) {
                for (Template template : tmpTemplateList) {
                    String templateName = template.templateName;
                    if (!TextUtils.isEmpty(templateName)
                            && verticalMaps.containsKey(templateName) && horizontalMaps.containsKey(templateName)) {
                        template.hImageUrl = horizontalMaps.get(templateName);
                        template.vImageUrl = verticalMaps.get(templateName);
                        introTemplates.add(template);
                    }
                }
            }
        }
        tmpTemplateList = TemplateParser.loadOutroTemplates();
        if (tmpTemplateList != null) {
            Map<String, String> verticalMaps = IntroOutroManager.getInstance().listFilesInFolder("/IntroOutro/Outro/Vertical");
            Map<String, String> horizontalMaps = IntroOutroManager.getInstance().listFilesInFolder("/IntroOutro/Outro/Horizontal");
            if (verticalMaps != null && horizontalMaps != null) {
                for (Template template : tmpTemplateList) {
                    String templateName = template.templateName;
                    if (!TextUtils.isEmpty(templateName)
                            && verticalMaps.containsKey(templateName) && horizontalMaps.containsKey(templateName)) {
                        template.hImageUrl = horizontalMaps.get(templateName);
                        template.vImageUrl = verticalMaps.get(templateName);
                        outroTemplates.add(template);
                    }
                }
            }
        }
    }

    @Override
    protected void onPlayerReady(VideoEditPlayer player) {
        // Called by the base class once the player exists; only the renderers in renderNames take
        // part in this screen.
        player.enableRenderers(renderNames);
    }

    @Override
    protected void initTimeRenderFlags() {
        // The same flag value, 30, is passed to the preview screen in openPreview.
        getPlayer().setTimeRenderFlags(30);
    }

    private void initViews() {
        introView = new InOutroTemplateView(this);
        introView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Mode 0 is used for the intro page and mode 1 for the outro page; the view itself
        // interprets the value.
        introView.setMode(0);
        introView.setOnSelectedListener(introSelectionListener);

        outroView = new InOutroTemplateView(this);
        outroView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        outroView.setMode(1);
        outroView.setOnSelectedListener(outroSelectionListener);

        viewPager = (DuRecorderViewPager) findViewById(R.id.durec_add_intro_outro_view_pager);
        viewPager.setScrollable(false);
        viewPager.setAdapter(new IntroOutroPagerAdapter());
        // With only two pages and a limit of two, both template views stay attached, so neither
        // page is torn down and rebuilt when the user switches tabs.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(pageChangeListener);

        DuTabLayout tabLayout = (DuTabLayout) findViewById(R.id.durec_add_intro_outro_tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        // The tabs at positions 0 and 1 exist only because setupWithViewPager built them from the
        // adapter's two pages.
        tabLayout.getTabAt(0).setText(R.string.durec_edit_intro);
        tabLayout.getTabAt(1).setText(R.string.durec_edit_outro);
        // The pager does not fire onPageSelected for the first page it shows, so the intro tab is
        // reported here.
        TrimDetailsReporter.reportIntroTabShow();

        previewButton = findViewById(R.id.durec_add_intro_outro_preview_btn);
        previewButton.setOnClickListener(this);
    }

    /**
     * Switching tabs pauses playback and moves the container to the start for the intro tab or to
     * the end for the outro tab, so the clip that tab edits is on screen.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (position == 0) {
                getPlayer().pausePlayback();
                introOutroContainer.seekToStart();
                TrimDetailsReporter.reportIntroTabShow();
            } else {
                getPlayer().pausePlayback();
                introOutroContainer.seekToEnd();
                TrimDetailsReporter.reportOutroTabShow();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private void initTemplateContainer() {
        // The container belongs to the player; this screen puts it into editable mode, gives it
        // the template lists and reacts when the user deletes an intro or outro in it.
        introOutroContainer = getPlayer().getIntroAndOutroContainer();
        introOutroContainer.setDisplayMode(IntroOutroTemplateContainer.DisplayMode.EDITABLE);
        introOutroContainer.setIntroTemplateInfoList(introTemplates);
        introOutroContainer.setOutroTemplateInfoList(outroTemplates);
        // Each delete callback clears only its own side of introOutro, pushes editInfo to the
        // player, clears the matching page's selection and reports which side was deleted.
        introOutroContainer.setOnTemplateDeleteCallback(new IntroOutroTemplateContainer.TemplateDeleteCallback() {
            @Override
            public void onIntroTemplateDelete() {
                if (editInfo.introOutro != null) {
                    editInfo.introOutro.introInfo = null;
                }
                getPlayer().setVideoEditPlayerInfo(editInfo);
                if (introView != null) {
                    introView.clearSelection(true);
                }
                TrimDetailsReporter.reportIntroOutroImageDelete("intro");
            }

            @Override
            public void onOutroTemplateDelete() {
                if (editInfo.introOutro != null) {
                    editInfo.introOutro.outroInfo = null;
                }
                getPlayer().setVideoEditPlayerInfo(editInfo);
                if (outroView != null) {
                    outroView.clearSelection(true);
                }
                TrimDetailsReporter.reportIntroOutroImageDelete("outro");
            }
        });
    }

    /**
     * Rebuilds the page selections from editInfo.introOutro. A template entry (4369) is kept only
     * if a loaded template has the same name as its title; the saved clips are then put back into
     * that template before it is selected, so the page shows the saved element edits. A picture
     * entry (4386) is always kept and handed to the page as a pending picture. An entry whose
     * template is gone is set to null. Example: saved intro title X with no loaded template X
     * makes introInfo null.
     */
    private void restoreSavedSelection() {
        final VideoEditPlayerInfo.IntroAndOutroInfo introAndOutroInfo = editInfo.introOutro;
        if (introAndOutroInfo != null) {
            Logger.info(TAG, "introAndOutroInfo != null");
            boolean isExistIntroTemplate = false;
            boolean isExistOutroTemplate = false;
            final VideoEditPlayerInfo.IntroOutroInfo introInfo = introAndOutroInfo.introInfo;
            if (introInfo != null) {
                //判断存在性
                for (Template template : introTemplates) {
                    if (template != null && !TextUtils.isEmpty(template.templateName) && template.templateName.equals(introInfo.title)) {
                        isExistIntroTemplate = true;
                        break;
                    }
                }
                // A user picture (4386) has no template to look for and is always restored.
                if (isExistIntroTemplate || introInfo.templateType == 4386) {
                    if (introInfo.templateType == 4369) {
                        Template templateInfo = findIntroTemplate(introInfo.title);
                        if (templateInfo != null) {
                            templateInfo.hElements = introInfo.hTemplateClips;
                            templateInfo.vElements = introInfo.vTemplateClips;
                        }
                        introView.selectTemplate(introInfo.title);
                    } else if (introInfo.templateType == 4386) {
                        introView.setPendingPicture(introInfo.localSelectedBitmapPath, introInfo.hPreview);
                    }
                } else {
                    introAndOutroInfo.introInfo = null;
                }
            }
            final VideoEditPlayerInfo.IntroOutroInfo outroInfo = introAndOutroInfo.outroInfo;
            if (outroInfo != null) {
                for (Template template : outroTemplates) {
                    if (template != null && !TextUtils.isEmpty(template.templateName) && template.templateName.equals(outroInfo.title)) {
                        isExistOutroTemplate = true;
                        break;
                    }
                }
                if (isExistOutroTemplate || outroInfo.templateType == 4386) {
                    if (outroInfo.templateType == 4369) {
                        Template templateInfo = findOutroTemplate(outroInfo.title);
                        if (templateInfo != null) {
                            templateInfo.hElements = outroInfo.hTemplateClips;
                            templateInfo.vElements = outroInfo.vTemplateClips;
                        }
                        outroView.selectTemplate(outroInfo.title);
                    } else if (outroInfo.templateType == 4386) {
                        outroView.setPendingPicture(outroInfo.localSelectedBitmapPath, outroInfo.hPreview);
                    }
                } else {
                    introAndOutroInfo.outroInfo = null;
                }
                // This check sits inside the outro branch, so it only runs when outroInfo was
                // present; it pushes editInfo when either flag is still false, which covers
                // dropped entries and picture entries alike.
                if (!isExistIntroTemplate || !isExistOutroTemplate) {
                    getPlayer().setVideoEditPlayerInfo(editInfo);
                }
            }
        } else {
            Logger.info(TAG, "selectFirstPicture");
            // With nothing saved, the intro page is only told it is ready and no side is selected.
            introView.markReady();
        }
    }

    private void showTemplates() {
        // Called from checkVideoValid, which may run after the activity has started closing.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        introView.setOrientation(isVertical);
        outroView.setOrientation(isVertical);
        introView.setTemplateInfoList(introTemplates);
        outroView.setTemplateInfoList(outroTemplates);
    }

    /**
     * Used as the hook where the video path is known: orientation is computed before showTemplates
     * so both pages get the right orientation, and the video is always accepted.
     */
    @Override
    protected boolean checkVideoValid(String path) {
        computeOrientation();
        loadTemplates();
        showTemplates();
        return true;
    }

    @Override
    protected void onPlayerPrepared(VideoEditPlayer player) {
        super.onPlayerPrepared(player);
        // restoreSavedSelection runs only on the first prepare. A later prepare, for example after
        // the player is rebuilt on resume, must not reapply the saved selection over what the user
        // picked since.
        if (initialApplyPending) {
            restoreSavedSelection();
            initialApplyPending = false;
        }
    }

    private void computeOrientation() {
        // Works out the frame the viewer sees and sets isVertical from it.
        Dimension originalDimen = FileHelper.getVideoSize(editInfo.name);
        if (editInfo.bgImage != null && editInfo.bgImage.bitmap != null) {
            // With a background image the frame is 16:9 at the video's height; for example a
            // height of 720 gives a width of 1280, which counts as horizontal.
            originalDimen.setWidth(originalDimen.getHeight() * 16 / 9);
        } else {
            int rotation = 0;
            VideoEditPlayerInfo.RotationInfo rotationInfo = editInfo.rotation;
            if (rotationInfo != null) {
                rotation = rotationInfo.rotation;
            }
            // A rotation of 90 or 270 swaps the sides, so a 1920x1080 video rotated by 90 is
            // treated as 1080 wide and 1920 tall, which is vertical.
            int videoWidth = rotation == 0 || rotation == 180 ? originalDimen.getWidth() : originalDimen.getHeight();
            int videoHeight = rotation == 0 || rotation == 180 ? originalDimen.getHeight() : originalDimen.getWidth();
            VideoEditPlayerInfo.CropInfo cropInfo = editInfo.crop;
            if (cropInfo == null || cropInfo.cropRect == null) {
                originalDimen.setWidth(videoWidth);
                originalDimen.setHeight(videoHeight);
            } else {
                // cropRect holds fractions of the rotated frame; a crop from 0.25 to 0.75
                // horizontally on a 1920 wide frame leaves (int)(1920 * 0.5) = 960.
                originalDimen.setWidth((int) (videoWidth * (cropInfo.cropRect.right - cropInfo.cropRect.left)));
                originalDimen.setHeight((int) (videoHeight * (cropInfo.cropRect.bottom - cropInfo.cropRect.top)));
            }
        }
        updateOrientation(originalDimen.getWidth(), originalDimen.getHeight());
    }

    private void updateOrientation(int width, int height) {
        // A square frame counts as horizontal because width >= height; a zero width or height
        // falls back to vertical.
        if (width >= height && width != 0 && height != 0) {
            isVertical = false;
        } else {
            isVertical = true;
        }
    }

    /**
     * Returns the first template whose name equals the key exactly, or null for a null key or no
     * match; templates with a null name never match.
     */
    public Template findIntroTemplate(String templateName) {
        if (templateName == null || introTemplates == null) {
            return null;
        }
        for (Template template : introTemplates) {
            if (templateName.equals(template.templateName)) {
                return template;
            }
        }
        return null;
    }

    public Template findOutroTemplate(String title) {
        if (title == null || outroTemplates == null) {
            return null;
        }
        for (Template template : outroTemplates) {
            if (title.equals(template.templateName)) {
                return template;
            }
        }
        return null;
    }

    /**
     * Builds a fresh template entry from the chosen template, carrying its name, both image paths
     * and both element lists, and marks it as a template (4369).
     */
    private void applyIntroTemplate(Template template, boolean smoothSeek) {
        VideoEditPlayerInfo.IntroOutroInfo introInfo = new VideoEditPlayerInfo.IntroOutroInfo();
        introInfo.title = template.templateName;
        introInfo.hTemplatePath = template.hImageUrl;
        introInfo.vTemplatePath = template.vImageUrl;
        introInfo.hTemplateClips = template.hElements;
        introInfo.vTemplateClips = template.vElements;
        // 4369: template
        introInfo.templateType = 4369;
        setIntroInfo(introInfo, smoothSeek);
    }

    /**
     * A picture entry has no title, which reportAndFinish later reports as user_defined.
     */
    private void applyIntroImage(String path, Bitmap bitmap, boolean smoothSeek) {
        VideoEditPlayerInfo.IntroOutroInfo introInfo = new VideoEditPlayerInfo.IntroOutroInfo();
        introInfo.localSelectedBitmapPath = path;
        introInfo.hPreview = bitmap;
        // 4386: user picture
        introInfo.templateType = 4386;
        setIntroInfo(introInfo, smoothSeek);
    }

    /**
     * Fills the fields shared by every intro entry (type 0, duration 3000, enabled from
     * isVertical), then puts the entry into introOutro, creating that holder if needed and keeping
     * any existing outro. The whole editInfo is pushed to the player, and with smoothSeek the
     * container moves to the start to show the new intro.
     */
    private void setIntroInfo(VideoEditPlayerInfo.IntroOutroInfo introInfo, boolean smoothSeek) {
        introInfo.type = 0;
        introInfo.duration = 3000;
        introInfo.enabled = isVertical;
        VideoEditPlayerInfo.IntroAndOutroInfo tempIntroAndOutroInfo = editInfo.introOutro;
        if (tempIntroAndOutroInfo == null) {
            tempIntroAndOutroInfo = new VideoEditPlayerInfo.IntroAndOutroInfo();
        }
        tempIntroAndOutroInfo.introInfo = introInfo;
        editInfo.introOutro = tempIntroAndOutroInfo;
        getPlayer().setVideoEditPlayerInfo(editInfo);
        if (smoothSeek) {
            introOutroContainer.seekToStart();
        }
    }

    private void applyOutroTemplate(Template template, boolean smoothSeek) {
        VideoEditPlayerInfo.IntroOutroInfo outroInfo = new VideoEditPlayerInfo.IntroOutroInfo();
        outroInfo.title = template.templateName;
        outroInfo.hTemplatePath = template.hImageUrl;
        outroInfo.vTemplatePath = template.vImageUrl;
        outroInfo.hTemplateClips = template.hElements;
        outroInfo.vTemplateClips = template.vElements;
        outroInfo.templateType = 4369;
        setOutroInfo(outroInfo, smoothSeek);
    }

    private void applyOutroImage(String path, Bitmap bitmap, boolean smoothSeek) {
        VideoEditPlayerInfo.IntroOutroInfo outroInfo = new VideoEditPlayerInfo.IntroOutroInfo();
        outroInfo.localSelectedBitmapPath = path;
        outroInfo.hPreview = bitmap;
        outroInfo.templateType = 4386;
        setOutroInfo(outroInfo, smoothSeek);
    }

    /**
     * Mirror of setIntroInfo for the outro: type 1, the same duration, any intro is kept, and
     * smoothSeek moves the container to the end.
     */
    private void setOutroInfo(VideoEditPlayerInfo.IntroOutroInfo outroInfo, boolean smoothSeek) {
        outroInfo.type = 1;
        outroInfo.duration = 3000;
        outroInfo.enabled = isVertical;
        VideoEditPlayerInfo.IntroAndOutroInfo tempIntroAndOutroInfo = editInfo.introOutro;
        if (tempIntroAndOutroInfo == null) {
            tempIntroAndOutroInfo = new VideoEditPlayerInfo.IntroAndOutroInfo();
        }
        tempIntroAndOutroInfo.outroInfo = outroInfo;
        editInfo.introOutro = tempIntroAndOutroInfo;
        getPlayer().setVideoEditPlayerInfo(editInfo);
        if (smoothSeek) {
            introOutroContainer.seekToEnd();
        }
    }

    /**
     * Fixed two-page adapter whose page objects are the template views themselves, which is why
     * isViewFromObject can compare by identity.
     */
    private class IntroOutroPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int position) {
            if (position == 0) {
                viewGroup.addView(introView);
                return introView;
            }
            viewGroup.addView(outroView);
            return outroView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * A key with no matching loaded template is ignored, so the player state stays as it was.
     */
    private InOutroTemplateView.SelectionListener introSelectionListener =
            new InOutroTemplateView.SelectionListener() {
                @Override
                public void onTemplateSelected(String templateKey, boolean smoothSeek) {
                    Template template = findIntroTemplate(templateKey);
                    if (template != null) {
                        applyIntroTemplate(template, smoothSeek);
                    }
                }

                @Override
                public void onCustomSelected(String imagePath, Bitmap previewBitmap, boolean smoothSeek) {
                    applyIntroImage(imagePath, previewBitmap, smoothSeek);
                }

                @Override
                public void onDeselected() {
                    removeIntro();
                }
            };

    private InOutroTemplateView.SelectionListener outroSelectionListener =
            new InOutroTemplateView.SelectionListener() {
                @Override
                public void onTemplateSelected(String key, boolean smoothSeek) {
                    Template template = findOutroTemplate(key);
                    if (template != null) {
                        applyOutroTemplate(template, smoothSeek);
                    }
                }

                @Override
                public void onCustomSelected(String imagePath, Bitmap previewBitmap, boolean smoothSeek) {
                    applyOutroImage(imagePath, previewBitmap, smoothSeek);
                }

                @Override
                public void onDeselected() {
                    removeOutro();
                }
            };

    /**
     * Leaves an IntroAndOutroInfo with both sides null in place; reportAndFinish sets such an
     * empty holder to null before saving.
     */
    private void removeIntro() {
        VideoEditPlayerInfo.IntroAndOutroInfo tempIntroAndOutroInfo = editInfo.introOutro;
        if (tempIntroAndOutroInfo != null) {
            tempIntroAndOutroInfo.introInfo = null;
        }
        getPlayer().setVideoEditPlayerInfo(editInfo);
    }

    private void removeOutro() {
        VideoEditPlayerInfo.IntroAndOutroInfo tempIntroAndOutroInfo = editInfo.introOutro;
        if (tempIntroAndOutroInfo != null) {
            tempIntroAndOutroInfo.outroInfo = null;
        }
        getPlayer().setVideoEditPlayerInfo(editInfo);
    }

    /**
     * Request 1000 belongs to the intro page and 1001 to the outro page. Only the first selected
     * item is used, and its name is passed as the image path, along with the container's current
     * size, to that page's template dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 1000 || requestCode == 1001)
                && resultCode == RESULT_OK && data != null) {
            ArrayList<ImageItem> selectedMedias =
                    data.getParcelableArrayListExtra("SELECTED_MEDIAS");
            if (selectedMedias != null && selectedMedias.size() > 0) {
                String path = selectedMedias.get(0).getName();
                if (requestCode == 1000
                        && introView != null && introOutroContainer != null) {
                    introView.showTemplateDialog(path, introOutroContainer.getWidth(), introOutroContainer.getHeight());
                    ReportUtils.reportKeyValue("trim_details", "image_click", "intro");
                    getPlayer().getIntroAndOutroContainer().getOutroView().setVisibility(View.VISIBLE);
                } else if (requestCode == 1001
                        && outroView != null && introOutroContainer != null) {
                    outroView.showTemplateDialog(path, introOutroContainer.getWidth(), introOutroContainer.getHeight());
                    ReportUtils.reportKeyValue("trim_details", "image_click", "outro");
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == previewButton) {
            openPreview();
        }
    }

    @Override
    protected void saveEdit() {
        // Bitmaps must be captured before reportAndFinish, which writes editInfo to the store and
        // finishes the activity.
        captureBitmaps();
        TrimDetailsReporter.reportConfirmVideo("introoutro_edit");
    }

    private void openPreview() {
        // Previews the current working editInfo with the same renderer list and the same flag
        // value as this screen's player.
        VideoEditPreviewActivity.launch(this, editInfo, renderNames, 2, "introoutro", 30);
        TrimDetailsReporter.reportIntroOutroPreview();
    }

    /**
     * The progress timer is stopped before the container's intro and outro bitmaps are read into
     * vPreview; each side that has no info gets no bitmap.
     */
    private void captureBitmaps() {
        if (editInfo.introOutro != null) {
            IntroOutroTemplateContainer container = getPlayer().getIntroAndOutroContainer();
            container.stopProgressTimer();
            if (editInfo.introOutro.introInfo != null) {
                editInfo.introOutro.introInfo.vPreview = container.getIntroBitmap();
            }
            if (editInfo.introOutro.outroInfo != null) {
                editInfo.introOutro.outroInfo.vPreview = container.getOutroBitmap();
            }
        }
        reportAndFinish();
    }

    /**
     * Reports each chosen side as title or user_defined plus the orientation, for example
     * X_vertical or user_defined_horizontal, clearing the builder between the two. A holder with
     * neither side set is replaced by null, so the store records no intro/outro. The store is then
     * replaced with editInfo and the activity finishes.
     */
    private void reportAndFinish() {
        if (editInfo.introOutro != null) {
            VideoEditPlayerInfo.IntroOutroInfo introInfo = editInfo.introOutro.introInfo;
            VideoEditPlayerInfo.IntroOutroInfo outroInfo = editInfo.introOutro.outroInfo;
            if (introInfo != null || outroInfo != null) {
                StringBuilder builder = new StringBuilder();
                if (introInfo != null) {
                    if (TextUtils.isEmpty(introInfo.title)) {
                        builder.append("user_defined");
                    } else {
                        builder.append(introInfo.title);
                    }
                    builder.append("_");
                    builder.append(isVertical ? "vertical" : "horizontal");
                    TrimDetailsReporter.reportIntroChoose(builder.toString());
                }
                builder.delete(0, builder.length());
                if (outroInfo != null) {
                    if (TextUtils.isEmpty(outroInfo.title)) {
                        builder.append("user_defined");
                    } else {
                        builder.append(outroInfo.title);
                    }
                    builder.append("_");
                    builder.append(isVertical ? "vertical" : "horizontal");
                    TrimDetailsReporter.reportOutroChoose(builder.toString());
                }
            } else {
                editInfo.introOutro = null;
            }
        }
        EditInfoStore.replace(editInfo);
        finish();
    }

    @Override
    protected boolean hasChanges() {
        // A fresh copy of the stored state is the baseline, so anything not yet saved counts as a
        // change.
        VideoEditPlayerInfo.IntroAndOutroInfo originIntroAndOutroInfo = EditInfoStore.copy().introOutro;
        VideoEditPlayerInfo.IntroAndOutroInfo currentIntroAndOutroInfo = editInfo.introOutro;
        if (originIntroAndOutroInfo == null) {
            // With no stored intro/outro there is a change only if at least one side is now set;
            // an empty holder alone is not a change.
            return currentIntroAndOutroInfo != null && (currentIntroAndOutroInfo.introInfo != null || currentIntroAndOutroInfo.outroInfo != null);
        } else {
            return areItemsDifferent(originIntroAndOutroInfo.introInfo, currentIntroAndOutroInfo.introInfo)
                    || areItemsDifferent(originIntroAndOutroInfo.outroInfo, currentIntroAndOutroInfo.outroInfo);
        }
    }

    /**
     * Two null entries are equal, and null against non-null differs. Two templates differ only by
     * their element lists, so the same template with one edited text element counts as changed. A
     * template swapped for a picture, or the reverse, always differs. Two pictures differ by path,
     * then by bitmap content; if either bitmap is recycled they count as unchanged.
     */
    private boolean areItemsDifferent(VideoEditPlayerInfo.IntroOutroInfo oldItem,
                                      VideoEditPlayerInfo.IntroOutroInfo newItem) {
        if (oldItem == null) {
            return newItem != null;
        }
        if (newItem == null) {
            return true;
        }
        if (oldItem.templateType == 4369
                && newItem.templateType == 4369) {
            boolean horizontalDiff = areListsDifferent(oldItem.hTemplateClips, newItem.hTemplateClips);
            boolean verticalDiff = areListsDifferent(oldItem.vTemplateClips, newItem.vTemplateClips);
            return horizontalDiff || verticalDiff;
        } else if (oldItem.templateType == 4386
                && newItem.templateType == 4386) {
            if (!TextUtils.equals(oldItem.localSelectedBitmapPath, newItem.localSelectedBitmapPath)) {
                return true;
            }
            Bitmap oldBitmap = oldItem.hPreview;
            Bitmap newBitmap = newItem.hPreview;
            if (oldBitmap == null) return newBitmap != null;
            if (newBitmap == null) return true;
            if (!oldBitmap.isRecycled() && !newBitmap.isRecycled()) return !oldBitmap.sameAs(newBitmap);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Order matters and elements are compared with TemplateElement.equals; two null lists are
     * equal and one null list differs from any list.
     */
    private boolean areListsDifferent(List<TemplateElement> oldList, List<TemplateElement> newList) {
        if (oldList == null && newList == null) {
            return false;
        }
        if (oldList == null || newList == null) {
            return true;
        }
        if (oldList.size() != newList.size()) {
            return true;
        }
        for (int i = 0; i < oldList.size(); i++) {
            if (!oldList.get(i).equals(newList.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 重写Activity的dispatchTouchEvent方法
     * 在触摸事件时调用hideKeyboardIfOutside方法
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 当触摸事件为ACTION_DOWN时，调用hideKeyboardIfOutside方法
            hideKeyboardIfOutside(ev);
        }
        // 调用父类的dispatchTouchEvent方法
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 隐藏软键盘
     */
    private void hideKeyboardIfOutside(MotionEvent event) {
        // 获取当前焦点所在的View
        View v = getCurrentFocus();
        // 如果当前焦点所在的View不为空，并且是EditText
        if (v != null && v instanceof EditText) {
            // 如果触摸事件不在EditText内，就隐藏软键盘
            if (!isTouchInsideView(event, v)) {
                // 获取InputMethodManager，并隐藏软键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // getSystemService can return null, in which case the keyboard is left as is.
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * 判断触摸事件是否在指定的View内
     */
    private boolean isTouchInsideView(MotionEvent ev, View view) {
        // Example of the right-edge inset: at density 3, (int)(3 * 10 + 0.5) = 30 pixels are taken
        // off the right edge, so a tap in that strip counts as outside and hides the keyboard.
        // Top, bottom and left edges are not inset.
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        final float scale = getResources().getDisplayMetrics().density;
        int left = loc[0];
        // 右边界向内收缩10dp
        int right = loc[0] + view.getWidth() - (int) (scale * 10 + 0.5);
        int top = loc[1];
        int bottom = loc[1] + view.getHeight();
        // 判断触摸事件是否在该View以外
        boolean isOutsideX = ev.getRawX() < left || ev.getRawX() > right;
        boolean isOutsideY = ev.getRawY() < top || ev.getRawY() > bottom;
        return !(isOutsideX || isOutsideY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Puts the player's container back into read-only mode and takes the template lists away
        // from it once this screen closes.
        if (introOutroContainer != null) {
            introOutroContainer.setDisplayMode(IntroOutroTemplateContainer.DisplayMode.READ_ONLY);
            introOutroContainer.setIntroTemplateInfoList(null);
            introOutroContainer.setOutroTemplateInfoList(null);
        }
    }

    public static void launch(Context context, String videoPath) {
        Intent intent = new Intent(context, AddIntroOrOutroActivity.class);
        intent.putExtra("extra_video_path", videoPath);
        // NEW_TASK lets this start from a non-activity context, and CLEAR_TOP brings an existing
        // instance forward and removes the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public String getActivityAlias() {
        return "添加片头片尾页面";
    }

    @Override
    protected int getTitleRes() {
        return R.string.durec_edit_intro_and_outro;
    }

    @Override
    protected int getSaveTextRes() {
        return R.string.durec_common_ok;
    }
}
