/*
 * Keeps a working copy of the stored edit info and changes only its background picture as the user
 * picks in either row. After each change it sends that copy to the player so the preview follows,
 * and only saveEdit writes the store, closing the screen as it does. The rows are filled on the
 * first preparation with the stored picture marked selected, and hasChanges compares the copy's
 * background against a fresh read of the store.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.bgpicture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.ImageItem;
import com.valravan.videorecording.screen.recorder.main.videos.edit.TrimDetailsReporter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.BaseVideoEditActivity;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.EditInfoStore;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;

/**
 * Puts a picture behind a portrait video, which then plays in a 16:9 frame: a blurred frame of
 * the video or a bundled picture from the recommended row, or one of the user's own pictures,
 * cropped, from the local row.
 */
public class AddBGPictureActivity extends BaseVideoEditActivity {
    /**
     * A field initializer, so it is already set when the base onCreate calls onPlayerReady.
     */
    private final String[] renderNames = {"CropRender", "RotateRender", "BackgroundRender"};

    private VideoEditPlayerInfo editData;
    private BackgroundPictureView recommendedView;
    private BackgroundPictureView localView;
    /**
     * Keeps the rows from being filled again on later preparations, which follow every onStart.
     */
    private boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base may already have finished the screen, in which case none of the views below
        // exist.
        if (isFinishing()) {
            return;
        }
        editData = EditInfoStore.copy();
        setToolLayout(R.layout.durec_video_edit_add_bg_picture_layout);
        recommendedView = (BackgroundPictureView) findViewById(R.id.durec_bg_picture_recommended);
        recommendedView.setMode(BackgroundPictureView.PictureSource.RECOMMENDED);
        localView = (BackgroundPictureView) findViewById(R.id.durec_bg_picture_local);
        localView.setMode(BackgroundPictureView.PictureSource.LOCAL);
        BackgroundPictureView.OnSelectedListener listener = new BackgroundPictureView.OnSelectedListener() {
            @Override
            public void onPictureSelected(BackgroundPictureView view, BackgroundPictureView.PictureItem item) {
                // One picture at a time: choosing in one row clears the other.
                (view == recommendedView ? localView : recommendedView).clearSelection(true);
                applyPicture(item);
            }

            @Override
            public void onPictureCleared(BackgroundPictureView view) {
                applyPicture(null);
            }
        };
        recommendedView.setOnSelectedListener(listener);
        localView.setOnSelectedListener(listener);
    }

    @Override
    protected void onPlayerReady(VideoEditPlayer player) {
        player.enableRenderers(renderNames);
    }

    @Override
    protected void onPlayerPrepared(VideoEditPlayer player) {
        super.onPlayerPrepared(player);
        // The rows are filled once, when the video's length is known for the blurred frame.
        if (firstLoad) {
            firstLoad = false;
            // The stored background, if any, is marked selected so the rows can show it as chosen;
            // it is null when none is stored.
            BackgroundPictureView.PictureItem selected = toPictureItem(editData.bgImage);
            // Both rows get the same call and the same selection; the mode set in onCreate is what
            // tells them apart.
            recommendedView.addRecommendedPicture(getVideoPath(), player.getDuration(), selected);
            localView.addRecommendedPicture(getVideoPath(), player.getDuration(), selected);
        }
    }

    /**
     * Builds a new BgImageInfo on every pick, so the bitmap is decoded again even for the picture
     * chosen before; a null item removes the background.
     */
    private void applyPicture(BackgroundPictureView.PictureItem item) {
        if (item == null) {
            editData.bgImage = null;
        } else {
            VideoEditPlayerInfo.BgImageInfo info = new VideoEditPlayerInfo.BgImageInfo();
            info.type = item.type;
            info.resId = item.resId;
            info.path = item.path;
            info.bitmap = toBitmap(item);
            editData.bgImage = info;
        }
        getPlayer().setVideoEditPlayerInfo(editData);
    }

    /**
     * Types 1 and 4 carry their bitmap; 2 is a bundled picture and 3 a file.
     */
    private Bitmap toBitmap(BackgroundPictureView.PictureItem item) {
        if (item.bitmap != null) {
            return item.bitmap;
        }
        if (item.type == 2) {
            return BitmapFactory.decodeResource(getResources(), item.resId);
        }
        return TextUtils.isEmpty(item.path) ? null : BitmapFactory.decodeFile(item.path);
    }

    private static BackgroundPictureView.PictureItem toPictureItem(VideoEditPlayerInfo.BgImageInfo info) {
        if (info == null) {
            return null;
        }
        BackgroundPictureView.PictureItem item = new BackgroundPictureView.PictureItem();
        item.type = info.type;
        item.resId = info.resId;
        item.path = info.path;
        item.bitmap = info.bitmap;
        item.selected = true;
        return item;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1000 is the local row's picker; the picked picture is cropped to 16:9.
        if (requestCode == 1000 && resultCode == RESULT_OK && data != null) {
            ArrayList<ImageItem> pictures = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
            if (pictures != null && pictures.size() > 0) {
                localView.showCropDialog(pictures.get(0).getName());
            }
        }
    }

    @Override
    protected void saveEdit() {
        // The working copy becomes the stored edit, then the screen closes with no further query.
        EditInfoStore.replace(editData);
        TrimDetailsReporter.reportConfirmVideo("picture_edit");
        finish();
    }

    @Override
    protected boolean hasChanges() {
        // Bitmaps are compared by reference, not by pixels. Picking a bundled picture and then the
        // same one again decodes a new bitmap, which counts as a change.
        VideoEditPlayerInfo.BgImageInfo saved = EditInfoStore.copy().bgImage;
        VideoEditPlayerInfo.BgImageInfo current = editData.bgImage;
        // Both null means there was no background before and there is none now, so no change;
        // exactly one null is a change.
        if (saved == null || current == null) {
            return saved != current;
        }
        return saved.bitmap != current.bitmap;
    }

    public static void start(Context context, String videoPath) {
        Intent intent = new Intent(context, AddBGPictureActivity.class);
        intent.putExtra("extra_video_path", videoPath);
        // NEW_TASK lets a non-activity context start the screen; CLEAR_TOP brings back an instance
        // already in the task and closes whatever sits above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public String getActivityAlias() {
        return "视频背景图页面";
    }

    @Override
    protected int getTitleRes() {
        return R.string.durec_background_image;
    }

    @Override
    protected int getSaveTextRes() {
        return R.string.durec_common_ok;
    }
}
