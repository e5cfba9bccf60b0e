/*
 * Lets the user drag a crop box over the video preview and saves the result into the shared edit
 * info. The crop is kept as a normalized 0–1 rectangle in cropRect. Each time the player view is
 * resized, the rectangle is turned into pixels for the box. Each tap or release of the box turns
 * its pixel rectangle back into ratios. Preview launches the preview screen with a fresh copy of
 * the store plus "CropRender". Saving, from the save button or a confirmed preview, writes the
 * crop into editInfo. It then adjusts the background, captions, pictures and intro/outro to the
 * cropped size, replaces the store and finishes.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.crop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.picture.crop.CropBox;
import com.valravan.videorecording.screen.recorder.main.picture.crop.CropImageView;
import com.valravan.videorecording.screen.recorder.main.player.exo.DuExoGLVideoView;
import com.valravan.videorecording.screen.recorder.main.videos.edit.TrimDetailsReporter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.BaseVideoEditActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption.CaptionTextMeasurer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro.IntroOutroManager;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.picture.SnippetRectScaler;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.EditInfoStore;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo.IntroOutroInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.Arrays;

public class CropVideoActivity extends BaseVideoEditActivity implements View.OnClickListener {
    /**
     * The editing player enables only this renderer list; startPreview appends "CropRender" to a
     * copy of it for the preview.
     */
    private final String[] renderNames = {"RotateRender"};
    /**
     * Private copy of the store's edit info; nothing reaches EditInfoStore until saveAndFinish
     * calls replace.
     */
    private VideoEditPlayerInfo editInfo;//视频编辑信息的副本
    private TextView previewButton;//预览按钮
    private CropImageView cropView;//裁剪的View，就是可以移动的裁剪框
    /**
     * Normalized crop ratios; for example, (0.1, 0, 0.9, 1) keeps the middle 80% of the width.
     */
    private RectF cropRect;//从editInfo复制来的，用于跟保存的数据比较，看是否有发生变化，以及在viewChanged的时候，根据裁剪比例设置裁剪框的位置。
    /**
     * Pixel size of the player view from the last size callback; both stay 0 until the first
     * callback, and updateCropRect ignores drags until then.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may already have finished the activity; in that case the screen is not
        // built.
        if (isFinishing()) {
            return;
        }
        setToolLayout(R.layout.durec_video_edit_crop_video_layout);
        initCropView();
        initViews();
        editInfo = EditInfoStore.copy();
        // A missing crop becomes a full-frame rectangle, so editInfo.crop.cropRect is always
        // present for hasChanges and the size callback.
        if (editInfo.crop == null) {
            editInfo.crop = new VideoEditPlayerInfo.CropInfo();
            editInfo.crop.cropRect = new RectF(0, 0, 1, 1);//0-1之间的标准化裁剪比例
        }
        // A separate RectF, so live drags change only cropRect, and hasChanges can compare it with
        // the value loaded into editInfo.
        cropRect = new RectF(editInfo.crop.cropRect);//从editInfo的crop复制一份
    }

    @Override
    protected int getTitleRes() {
        return R.string.durec_common_crop;
    }

    @Override
    protected int getSaveTextRes() {
        return R.string.durec_common_ok;
    }

    @Override
    protected void onPlayerReady(VideoEditPlayer player) {
        player.enableRenderers(renderNames);
    }

    private void initCropView() {
        previewButton = (TextView) findViewById(R.id.crop_preview_btn);
        previewButton.setOnClickListener(this);

        cropView = new CropImageView(this);
        // onMove and onMoveEnd do nothing, so cropRect changes only when the box is tapped or
        // released.
        cropView.setOnCropImageViewListener(new CropImageView.OnCropListener() {

            @Override
            public void onMove(float x, float y) {
            }

            @Override
            public void onMoveEnd(float x, float y) {
            }

            @Override
            public void onCropTapped() {
                // The box's pixel rectangle is normalized against the current view size; tap and
                // release differ only in the event that is reported.
                updateCropRect(cropView.getCropRect());
                TrimDetailsReporter.reportCropMove();
            }

            @Override
            public void onCropReleased() {
                updateCropRect(cropView.getCropRect());
                TrimDetailsReporter.reportCropAdjust();
            }
        });
    }

    //监听播放器尺寸变化，并将裁剪框添加到播放器上
    private void initViews() {
        VideoEditPlayer player = getPlayer();
        player.addViewSizeListener(new DuExoGLVideoView.ViewSizeListener() {
            // 当VideoView的大小改变的时候调用
            @Override
            public void onSizeChanged(int videoWidth, int videoHeight) {
                // Saved for updateCropRect and the save-time size checks, which all read the
                // latest view dimensions.
                CropVideoActivity.this.videoWidth = videoWidth;
                CropVideoActivity.this.videoHeight = videoHeight;

                // 调整裁剪框的大小
                FrameLayout.LayoutParams copied = new FrameLayout.LayoutParams(
                        videoWidth, videoHeight);
                // The box covers exactly the video view, so its pixel coordinates match the video
                // frame.
                cropView.setLayoutParams(copied);

                // Ratios become pixels for the current size; for example, (0.1, 0, 0.9, 1) on a
                // 1000x500 view gives (100, 0, 900, 500).
                RectF rect = new RectF(cropRect.left * videoWidth, cropRect.top * videoHeight,
                        cropRect.right * videoWidth, cropRect.bottom * videoHeight);

                applyCropToView(new Rect(0, 0, videoWidth, videoHeight), rect);
            }
        });
        // The crop box is drawn as an overlay on the player; the size listener above keeps it
        // matched to the video view.
        player.addOverlayView(cropView);
    }

    @Override
    protected void onPlayerPrepared(VideoEditPlayer player) {
        player.setOverlayRules(false);
    }

    /**
     * Clears the box, then gives it the whole view as the image bounds and the pixel crop inside
     * them, with handles inside the box and the box kept within the image.
     */
    private void applyCropToView(Rect image, RectF rect) {
        cropView.clearCrop();
        cropView.setCropRect(image, rect);
        cropView.setHandleLocation(CropBox.HandleLocation.In);
        cropView.setLimitSize(true);//设置cropRect改变的时候是否要限制图片的大小
    }

    private void updateCropRect(Rect rect) {
        // Before the first size callback the dimensions are 0, and dividing would give infinite or
        // NaN ratios.
        if (videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        // Pixels become ratios; for example, left 108 on a 1080-wide view gives 0.1.
        cropRect.left = rect.left * 1.f / videoWidth;
        cropRect.right = rect.right * 1.f / videoWidth;
        cropRect.top = rect.top * 1.f / videoHeight;
        cropRect.bottom = rect.bottom * 1.f / videoHeight;
    }

    // 按钮对应的回调
    @Override
    public void onClick(View v) {
        if (v == previewButton) {
            startPreview();
        }
    }

    /**
     * Previews from a fresh store copy, not editInfo, so the pending edit is unchanged if the user
     * backs out of the preview.
     */
    private void startPreview() {//点预览按钮
        VideoEditPlayerInfo info = EditInfoStore.copy();
        saveCropToEditInfo(info);// 使用用户选择的crop rect替换原来的
        String[] renderNamesNew = Arrays.copyOf(renderNames, renderNames.length + 1);
        renderNamesNew[renderNames.length] = "CropRender";
        // If the preview returns RESULT_OK with request code 1, onActivityResult saves and
        // finishes this screen.
        VideoEditPreviewActivity.launch(this, info, renderNamesNew, 1, "crop", 14);
        TrimDetailsReporter.reportPreviewVideo("crop");
    }

    @Override
    protected void saveEdit() {
        saveAndFinish();
        TrimDetailsReporter.reportConfirmVideo("crop_edit");
    }

    private void saveAndFinish() {
        // When the crop is unchanged the store is left as it is and the screen just closes.
        if (hasChanges()) {
            saveCropToEditInfo(editInfo);
            // Runs after the crop is written, because the adjustments read cropRect and the view
            // size to get the cropped pixel size.
            fitEditsToCropSize();
            EditInfoStore.replace(editInfo);
        }

        finish();
    }

    private void saveCropToEditInfo(VideoEditPlayerInfo info) {
        // An exact full-frame rectangle means no crop and is stored as null, so the crop renderer
        // has nothing to apply.
        if (cropRect.left == 0 && cropRect.right == 1 && cropRect.top == 0 && cropRect.bottom == 1) {
            info.crop = null;
        } else {
            if (info.crop == null) {
                info.crop = new VideoEditPlayerInfo.CropInfo();
                info.crop.cropRect = new RectF(cropRect);
            } else if (info.crop.cropRect == null) {
                info.crop.cropRect = new RectF(cropRect);
            } else {
                // Values are copied into the existing RectF, not shared with cropRect, so later
                // drags cannot change the saved crop.
                info.crop.cropRect.set(cropRect);
            }
        }
    }

    private void fitEditsToCropSize() {
        // The background check runs first. When a landscape crop removes the background,
        // dropInvalidIntroOutro then takes its no-background branch.
        dropLandscapeBackground();
        rescaleCaptionsAndPictures();
        dropInvalidIntroOutro();
    }

    private void dropInvalidIntroOutro() {
        if (editInfo.introOutro == null) {
            return;
        }

        IntroOutroInfo introInfo = editInfo.introOutro.introInfo;
        IntroOutroInfo outroInfo = editInfo.introOutro.outroInfo;

        if (introInfo == null && outroInfo == null) {
            return;
        }

        boolean introOutroEnabled;
        if (introInfo != null) {
            introOutroEnabled = introInfo.enabled;
        } else {
            // must not be null
            introOutroEnabled = outroInfo.enabled;
        }

        boolean invalid;
        // When a background image is still present, an enabled intro/outro is always treated as
        // invalid.
        if (editInfo.bgImage != null) {
            invalid = introOutroEnabled;
        } else {
            // `<` binds tighter than `^`, so this is enabled XOR (cropped width < cropped height).
            // Enabled with a landscape crop gives true ^ false, which is invalid. Enabled with a
            // portrait crop gives true ^ true, which is kept.
            invalid = introOutroEnabled ^ (int) (cropRect.width() * videoWidth) < (int) (cropRect.height() * videoHeight);
        }

        if (invalid) {
            // The removed info is handed to the IntroOutroManager singleton before it is cleared
            // here, so it is not simply discarded.
            IntroOutroManager.getInstance().setIntroOutroInfo(editInfo.introOutro);
            editInfo.introOutro = null;
            ToastUtil.showLongToastRes(R.string.durec_edit_intro_and_outro_invalid);
        }
    }

    private void dropLandscapeBackground() {
        if (editInfo.bgImage == null) {
            return;
        }

        // Only a landscape crop removes the background; for example, 1080x1920 cropped to (0, 0,
        // 1, 0.5) gives 1080 > 960.
        if ((int) (cropRect.width() * videoWidth) > (int) (cropRect.height() * videoHeight)) {
            editInfo.bgImage = null;
            ToastUtil.showLongToastRes(R.string.durec_remove_background_warn);
        }
    }

    private void rescaleCaptionsAndPictures() {
        // Cropped pixel size, truncated; for example, a width ratio of 0.5 on a 1080-wide view
        // gives 540.
        int width = (int) (cropRect.width() * videoWidth);
        int height = (int) (cropRect.height() * videoHeight);
        if (editInfo.subtitle != null) {
            CaptionTextMeasurer.layoutCaptions(this, editInfo.subtitle.subtitles, width, height);
        }
        if (editInfo.pictures != null) {
            SnippetRectScaler.scaleRects(this, editInfo.pictures.pictures, width, height);
        }
    }

    @Override
    protected boolean hasChanges() {
        // Compares the live normalized ratios with the ratios loaded into editInfo; a null
        // cropRect counts as no change.
        return cropRect == null ? false : !cropRect.equals(editInfo.crop.cropRect);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            saveAndFinish();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers that are not activities start this screen; CLEAR_TOP
     * reuses an existing instance on the stack.
     */
    public static void start(Context context, String videoPath) {
        Intent intent = new Intent(context, CropVideoActivity.class);
        intent.putExtra("extra_video_path", videoPath);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public String getActivityAlias() {
        return "视频裁切页面";
    }
}
