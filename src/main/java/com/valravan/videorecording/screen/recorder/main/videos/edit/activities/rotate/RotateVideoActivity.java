/*
 * Lets the user rotate the video in 90-degree steps while working on a private copy of the shared
 * edit project from EditInfoStore. The player reports its view size through a listener, and that
 * size later decides which background, captions, pictures and intro/outro still fit. A rotate
 * click updates the rotation and takes a new crop rect from the player. Preview launches
 * VideoEditPreviewActivity with an extra rotate renderer on a fresh copy. Saving, either directly
 * or after a confirmed preview, applies rotation and crop, adapts the other edits and then
 * replaces the stored project.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.rotate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;

import com.valravan.videorecording.screen.recorder.main.player.exo.DuExoGLVideoView;
import com.valravan.videorecording.screen.recorder.main.videos.edit.TrimDetailsReporter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.BaseVideoEditActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption.CaptionTextMeasurer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro.IntroOutroManager;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.picture.SnippetRectScaler;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.EditInfoStore;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.Arrays;

public class RotateVideoActivity extends BaseVideoEditActivity implements View.OnClickListener {
    private VideoEditPlayerInfo editProject;
    private RectF cropRect;
    /**
     * Renderers enabled in this screen; startPreview appends "RotateRender" to a copy of this
     * array.
     */
    private final String[] renderNames = new String[]{
            "CropRender",
    };
    /**
     * Updated by the view size listener and 0 until the first callback, so the fitting steps rely
     * on the player having reported a size.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    private View rotateButton;
    private View previewButton;

    /**
     * Degrees, kept to 0, 90, 180 or 270 by onClick.
     */
    private int rotation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base activity may already be finishing, so setup is skipped rather than run on a
        // closing screen.
        if (isFinishing()) {
            return;
        }

        setToolLayout(R.layout.durec_video_edit_rotate_video_layout);
        initButtons();
        trackViewSize();
        // Works on a copy so rotating does not touch the shared project until saveAndFinish
        // replaces it.
        editProject = EditInfoStore.copy();
        if (editProject.rotation != null) {
            rotation = editProject.rotation.rotation;
        } else {
            editProject.rotation = new VideoEditPlayerInfo.RotationInfo();
        }
        if (editProject.crop != null && editProject.crop.cropRect != null) {
            // A separate RectF keeps later crop updates off the project's own rect until
            // applyRotation copies them in.
            cropRect = new RectF(editProject.crop.cropRect);
        }
    }

    @Override
    protected void onPlayerReady(VideoEditPlayer player) {
        player.enableRenderers(renderNames);
    }

    private void initButtons() {
        rotateButton = findViewById(R.id.rotate_btn);
        rotateButton.setOnClickListener(this);

        previewButton = findViewById(R.id.preview_btn);
        previewButton.setOnClickListener(this);
    }

    private void trackViewSize() {
        getPlayer().addViewSizeListener(new DuExoGLVideoView.ViewSizeListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                videoWidth = width;
                videoHeight = height;
            }
        });
    }

    @Override
    protected void onPlayerPrepared(VideoEditPlayer player) {
        super.onPlayerPrepared(player);
        // the current rotation
        player.getRect(rotation, true);
        // Restores the crop loaded in onCreate, or the one from the last rotate click.
        if (cropRect != null) {
            player.setCropRect(cropRect);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.preview_btn:
                startPreview();
                break;
            case R.id.rotate_btn:
                // Cycles through the four steps: 270 + 90 = 360 wraps to 0.
                rotation += 90;
                if (rotation >= 360) {
                    rotation = 0;
                }
                // Asks the player for the rect matching the new angle and keeps it as the crop to
                // apply on preview or save.
                cropRect = getPlayer().getRect(rotation, false);
                TrimDetailsReporter.reportRotateClick();
                break;

        }
    }

    private void startPreview() {
        // Previews a fresh store copy with the current rotation applied, leaving editProject
        // unchanged.
        VideoEditPlayerInfo info = EditInfoStore.copy();
        applyRotation(info);
        String[] renders = Arrays.copyOf(renderNames, renderNames.length + 1);
        renders[renderNames.length] = "RotateRender";
        VideoEditPreviewActivity.launch(this, info, renders, 1, "rotate",
                14);
        TrimDetailsReporter.reportPreviewVideo("rotate");
    }

    @Override
    protected void saveEdit() {
        saveAndFinish();
        TrimDetailsReporter.reportConfirmVideo("rotate_edit");
    }

    /**
     * Writes back only when the rotation differs from the project's; the activity finishes either
     * way. Rotation is applied before fitting so the replaced project holds both.
     */
    private void saveAndFinish() {
        if (hasChanges()) {
            applyRotation(editProject);
            fitEditsToVideoSize();
            EditInfoStore.replace(editProject);
        }
        finish();
    }

    /**
     * A zero angle removes the rotation info entirely rather than storing 0. The crop is copied
     * into the existing rect object instead of replacing it.
     */
    private void applyRotation(VideoEditPlayerInfo info) {
        if (rotation == 0) {
            info.rotation = null;
        } else {
            if (info.rotation == null) {
                info.rotation = new VideoEditPlayerInfo.RotationInfo();
            }
            info.rotation.rotation = rotation;
        }
        if (cropRect != null) {
            info.crop.cropRect.set(cropRect);
        }
    }

    /**
     * Order matters: the background is dropped first, so the intro/outro check sees no background
     * after a landscape result.
     */
    private void fitEditsToVideoSize() {
        dropLandscapeBackground();
        rescaleCaptionsAndPictures();
        dropInvalidIntroOutro();
    }

    private void dropInvalidIntroOutro() {
        if (editProject.introOutro == null) {
            return;
        }
        VideoEditPlayerInfo.IntroOutroInfo introInfo = editProject.introOutro.introInfo;
        VideoEditPlayerInfo.IntroOutroInfo outroInfo = editProject.introOutro.outroInfo;
        if (introInfo == null && outroInfo == null) {
            return;
        }
        // Enabled state comes from the intro if present, otherwise from the outro.
        boolean enable = introInfo != null ? introInfo.enabled : outroInfo.enabled;

        // With a background, any enabled intro/outro is invalid. Without one, it is invalid when
        // enabled differs from portrait. Example: enabled and 1080x1920 gives true != true, kept;
        // enabled and 1920x1080 gives true != false, dropped.
        boolean isInvalid = editProject.bgImage != null ? enable : enable != (videoWidth < videoHeight);
        if (isInvalid) {
            // The removed info goes to the IntroOutroManager singleton before it is cleared from
            // the project.
            IntroOutroManager.getInstance().setIntroOutroInfo(editProject.introOutro);
            editProject.introOutro = null;
            ToastUtil.showLongToastRes(R.string.durec_edit_intro_and_outro_invalid);
        }
    }

    private void dropLandscapeBackground() {
        if (editProject.bgImage == null) {
            return;
        }
        // Only a strictly wider view drops the background; a square one keeps it.
        if (videoWidth > videoHeight) {
            editProject.bgImage = null;
            ToastUtil.showLongToastRes(R.string.durec_remove_background_warn);
        }
    }

    /**
     * Captions and pictures are laid out again for the view size reported by the player.
     */
    private void rescaleCaptionsAndPictures() {
        if (editProject.subtitle != null) {
            CaptionTextMeasurer.layoutCaptions(this, editProject.subtitle.subtitles, videoWidth, videoHeight);
        }
        if (editProject.pictures != null) {
            SnippetRectScaler.scaleRects(this, editProject.pictures.pictures, videoWidth, videoHeight);
        }
    }

    /**
     * Only rotation counts as a change; the crop rect is not compared. A missing rotation info
     * means 0.
     */
    @Override
    protected boolean hasChanges() {
        if (editProject.rotation == null) {
            return rotation != 0;
        } else {
            return editProject.rotation.rotation != rotation;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the preview started in startPreview, and a confirmed preview
        // saves the project.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            saveAndFinish();
        }
    }

    public static void start(Context context, String videoPath) {
        Intent intent = new Intent(context, RotateVideoActivity.class);
        intent.putExtra("extra_video_path", videoPath);
        // NEW_TASK lets this start from a non-activity context; CLEAR_TOP reuses an existing
        // instance on top of the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public String getActivityAlias() {
        return "\u89c6\u9891\u65cb\u8f6c\u9875\u9762";
    }

    @Override
    protected int getTitleRes() {
        return R.string.durec_common_rotate;
    }

    @Override
    protected int getSaveTextRes() {
        return R.string.durec_common_ok;
    }
}
