package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.picture;

import android.content.Context;
import android.view.View;

import com.valravan.videorecording.screen.recorder.main.videos.edit.EditMediaReporter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.decor.DecorationOverlay;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.decor.ImageDecoration;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo.PictureItem;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * Wraps an image decoration overlay that serves as the picture layer of the video editor, and
 * turns touches on its items into callbacks keyed by each picture's timestamp. The anonymous
 * SelectionListener built in createPictureWall sends handle clicks to the PictureWallListener and
 * sends drag or scale gestures to EditMediaReporter. Pictures enter either freshly, centred and
 * shrunk to fit, or restored from a PictureItem stored as fractions of the overlay size.
 * loadPictureInfo writes the same fractions back, so a saved item can later be rebuilt with
 * addPictureInfo.
 */
public class PictureWallController {
    public interface PictureWallListener {
        /**
         * 点击图片时回调.
         *
         * @param timestamp 图片的时间戳
         */
        void onItemSelected(long timestamp);

        /**
         * 点击删除图标时回调.
         *
         * @param timestamp 图片的时间戳
         */
        void onItemRemoved(long timestamp);

        /**
         * 点击时间编辑图标时回调.
         *
         * @param timestamp 图片的时间戳
         */
        void onItemTimeEdit(long timestamp);
    }

    private DecorationOverlay<ImageDecoration> pictureWall;
    /**
     * May be null; every callback site checks it before use, so clicks still act on the overlay
     * without a listener.
     */
    private PictureWallListener listener;

    public PictureWallController(Context context, PictureWallListener listener) {
        pictureWall = createPictureWall(context);
        this.listener = listener;
    }

    private DecorationOverlay<ImageDecoration> createPictureWall(Context context) {
        DecorationOverlay<ImageDecoration> pictureWall = new DecorationOverlay<>(context);
        pictureWall.setListener(new DecorationOverlay.SelectionListener<ImageDecoration>() {
            @Override
            public void onItemClicked(ImageDecoration item, DecorationOverlay.HandleType target) {
                handleClick(item, target);
            }

            @Override
            public void onFocusChanged(ImageDecoration oldItem, ImageDecoration newItem) {

            }

            @Override
            public void onItemTransformed(ImageDecoration item, DecorationOverlay.HandleType target) {
                handleAdjust(item, target);
            }

            // Returns early on a null item. Handle types other than the three listed are ignored.
            void handleClick(ImageDecoration item, DecorationOverlay.HandleType target) {
                if (item == null) {
                    Logger.error("PictureWall", "the item is null");
                    return;
                }
                Logger.info("PictureWall", "clicked " + item.getTimestamp() + " target = " + target);

                switch (target) {
                    case FOCUSED_ITEM:
                        if (listener != null) {
                            listener.onItemSelected(item.getTimestamp());
                        }
                        break;
                    case LEFT_TOP_HANDLE:
                        // The item is taken off the overlay before the listener hears of it, so
                        // the listener sees the overlay without that picture.
                        pictureWall.removeItem(item);
                        if (listener != null) {
                            listener.onItemRemoved(item.getTimestamp());
                        }
                        break;
                    case RIGHT_TOP_HANDLE:
                        if (listener != null) {
                            listener.onItemTimeEdit(item.getTimestamp());
                        }
                        break;
                }
            }

            // Only reports the gesture for statistics; the overlay itself has already applied the
            // move or scale.
            void handleAdjust(ImageDecoration item, DecorationOverlay.HandleType target) {
                if (item == null) {
                    Logger.error("PictureWall", "the item is null");
                    return;
                }
                Logger.info("PictureWall", "adjust " + item.getTimestamp() + " target = " + target);

                switch (target) {
                    case SCALE_HANDLE:
                        EditMediaReporter.reportAdjustImageSize();
                        break;

                    case FOCUSED_ITEM:
                        EditMediaReporter.reportAdjustImageLocation();
                        break;
                }
            }
        });
        // Left-top is the delete handle and right-top the time-edit handle, matching the cases in
        // handleClick; each pair is normal and pressed state.
        pictureWall.setLeftTopIcons(R.drawable.durec_focused_decor_handle_close, R.drawable.durec_focused_decor_handle_close_pressed);
        pictureWall.setRightTopIcons(R.drawable.durec_focused_decor_handle_time_edit, R.drawable.durec_focused_decor_handle_time_edit_pressed);
        pictureWall.setScaleIcons(R.drawable.durec_focused_decor_handle_scale, R.drawable.durec_focused_decor_handle_scale_pressed);
        return pictureWall;
    }

    public View getView() {
        return pictureWall.getView();
    }

    /**
     * Centres the new picture, then scales it to at most 80% of the overlay in both directions and
     * never above 0.8. Example: overlay 1000x500 with a 2000x1000 decoration gives min(0.4, 0.4) =
     * 0.4; a 500x250 decoration gives 1.6, capped to 0.8.
     */
    public void addPicture(long timestamp, String imagePath) {
        ImageDecoration decoration = new ImageDecoration(
                pictureWall.getOverlayWidth() * 0.5f, pictureWall.getOverlayHeight() * 0.5f,
                pictureWall.getOverlayWidth(), pictureWall.getOverlayHeight());
        decoration.setTimestamp(timestamp);
        decoration.setImagePath(imagePath);
        float scale = Math.min(pictureWall.getOverlayWidth() * 0.8f / decoration.getWidth(),
                pictureWall.getOverlayHeight() * 0.8f / decoration.getHeight());
        // The cap keeps small images from being enlarged past 0.8 of their own size.
        scale = Math.min(scale, 0.8f);
        decoration.scale(scale);
        pictureWall.addItem(decoration);
        pictureWall.setFocused(decoration);
    }

    /**
     * Rebuilds a saved picture from overlay-relative values. Example: overlay 1000x500, centerX
     * 0.5, centerY 0.2, width 0.3, aspectRatio 1.5 gives centre (500, 100) and size 300x200.
     */
    public void addPictureInfo(PictureItem item) {
        if (item == null) {
            return;
        }
        ImageDecoration decoration = new ImageDecoration(pictureWall.getOverlayWidth() * item.centerX,
                pictureWall.getOverlayHeight() * item.centerY,
                pictureWall.getOverlayWidth(), pictureWall.getOverlayHeight());
        decoration.setTimestamp(item.id);
        decoration.setImagePath(item.path);
        decoration.setX(item.centerX * pictureWall.getOverlayWidth());
        decoration.setY(item.centerY * pictureWall.getOverlayHeight());
        float width = item.width * pictureWall.getOverlayWidth();
        // Height is derived from the width and the stored aspect ratio, so a stretched aspect is
        // not kept.
        decoration.setSize(width, width / item.aspectRatio);
        decoration.setRotation(item.rotate);

        pictureWall.addItem(decoration);
        pictureWall.setFocused(decoration);
    }

    public void selectPicture(long timestamp) {
        pictureWall.removeItemById(timestamp);
    }

    public void clearSelection() {
        pictureWall.clear();
    }

    public void activatePicture(long timestamp) {
        pictureWall.setItemVisible(timestamp, true);
    }

    public void removePicture(long timestamp) {
        pictureWall.selectItemById(timestamp);
    }

    public void deactivatePicture(long timestamp) {
        pictureWall.setItemVisible(timestamp, false);
    }

    /**
     * Does nothing if outInfo is null or no item has this id, so the caller's object keeps its old
     * values. Example: overlay 1000x500 and an item at x = 500 give centerX 0.5.
     */
    public void loadPictureInfo(long id, PictureItem outInfo) {
        if (outInfo == null) {
            return;
        }
        ImageDecoration decoration = pictureWall.findItemById(id);
        if (decoration == null) {
            return;
        }
        outInfo.id = id;
        int width = pictureWall.getOverlayWidth();
        int height = pictureWall.getOverlayHeight();
        outInfo.centerX = decoration.getX() / width;
        outInfo.centerY = decoration.getY() / height;
        outInfo.width = decoration.getImageWidth() / width;
        // Aspect ratio is taken from the image dimensions, the same ratio addPictureInfo divides
        // by when restoring height.
        outInfo.aspectRatio = decoration.getImageWidth() / decoration.getImageHeight();
        outInfo.rotate = decoration.getRotation();
        outInfo.path = decoration.getImagePath();
    }

    public void setInteractive(boolean interactive) {
        pictureWall.setSelectionEnabled(interactive);
    }
}
