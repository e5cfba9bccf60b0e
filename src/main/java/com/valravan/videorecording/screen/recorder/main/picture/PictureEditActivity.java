/*
 * Hosts a picture editor that opens one image file, lets the user mosaic it, draw on it or crop
 * it, and writes the result as a new JPEG. Startup resolves the file path on a background thread,
 * then wires the views on the main thread and loads the image into the MosaicView off the main
 * thread. Taps on the tool buttons change the shared `function` mode, and refreshMode applies that
 * mode to the MosaicView and CropImageView. Saving takes the edited bitmap from the MosaicView,
 * crops it when a CropBox exists, writes it on a background thread and opens a preview of the new
 * file.
 */
package com.valravan.videorecording.screen.recorder.main.picture;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valravan.videorecording.screen.recorder.fileattach.FileAttachInfoManager;
import com.valravan.videorecording.screen.recorder.main.common.FileManager;
import com.valravan.videorecording.screen.recorder.main.picture.crop.CropBox;
import com.valravan.videorecording.screen.recorder.main.picture.crop.CropImageView;
import com.valravan.videorecording.screen.recorder.main.picture.picker.MediaPreview;
import com.valravan.videorecording.screen.recorder.main.picture.ui.MosaicView;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.ImageUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.ThreadHelper;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PictureEditActivity extends BaseActivity implements View.OnClickListener {

    /**
     * NEW_TASK lets a non-activity context such as a service start the editor; `function` picks
     * which tool is active when the image finishes loading.
     */
    public static void start(Context context, String path, int function) {
        Intent intent = new Intent(context, PictureEditActivity.class);
        intent.putExtra(PictureEditActivity.EXTRA_PATH, path);
        intent.putExtra(PictureEditActivity.EXTRA_FUNCTION, function);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Tool modes held in `function`; each tool button toggles between its own mode and
     * FUNCTION_NONE.
     */
    private static final int FUNCTION_NONE = 0;
    private static final int FUNCTION_MOSAIC_PATH = 1;
    private static final int FUNCTION_CROP = 2;
    private static final int FUNCTION_BRUSH = 3;

    public static final String EXTRA_FUNCTION = "function";

    private static final String EXTRA_PATH = "path";

    private ImageView backButton;
    private TextView saveButton;
    private CropImageView cropView;
    private View mosaicsButton;
    private View cropButton;
    private View brushButton;
    private View resetButton;
    private View loadingView;

    private String picPath;
    /**
     * Defaults to the mosaic tool, which is kept when the editor is opened by an external image
     * intent; the internal start path overwrites it with the extra, falling back to FUNCTION_NONE.
     */
    private int function = FUNCTION_MOSAIC_PATH;
    private MosaicView mosaicView;
    /**
     * Non-null only after setupCrop has built a box from a known display rect; save crops the
     * output exactly when this is set, and reset or a display change clears it.
     */
    private CropBox cropHelper;
    /**
     * Pixel margin read in setupCrop and subtracted again in cropBitmap, so both must use the same
     * value to map the crop box onto the bitmap.
     */
    private int margin;
    /**
     * Guards against a second save while one is in flight; cleared only by setBusy(false), which
     * saveBitmap posts back to the main thread.
     */
    private boolean saving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_picture_edit);
        ThreadHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                parseIntent();
                ThreadHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // picPath is set on the background thread by parseIntent and read here
                        // only after that run has finished. A missing file closes the screen
                        // before any views are wired.
                        if (!FileHelper.fileExists(picPath)) {
                            finish();
                            ToastUtil.showToastRes(R.string.durec_picture_not_found);
                        } else {
                            initViews();
                        }
                    }
                });
            }
        });
    }

    /**
     * Two ways in: an intent with an image MIME type takes its path from the data URI, while any
     * other intent uses the extras set by start(). A URI with neither a file nor a content scheme
     * leaves picPath null, so onCreate finds no file and closes the screen.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            String type = intent.getType();
            if (TextUtils.isEmpty(type) || !type.contains("image")) {
                function = intent.getIntExtra(EXTRA_FUNCTION, FUNCTION_NONE);
                picPath = intent.getStringExtra(EXTRA_PATH);
            } else {
                Uri uri = intent.getData();
                if (uri != null) {
                    if (TextUtils.equals(uri.getScheme(), "file")) {
                        picPath = uri.getPath();
                    } else if (TextUtils.equals(uri.getScheme(), "content")) {
                        picPath = FileHelper.getPathFromUri(this, uri);
                    }
                }
                ReportUtils.reportKeyValue("image_edit", "open_img_editor_from_ext", "type=" + type + ", path=" + picPath);
            }
        }
    }

    /**
     * Called on the main thread only after the file was found; the image itself is loaded by a
     * later background task, and the tool buttons are enabled only once that load returns.
     */
    private void initViews() {
        initTitleBar();
        mosaicsButton = findViewById(R.id.durec_picture_edit_mosaics_view);
        mosaicsButton.setOnClickListener(this);
        cropButton = findViewById(R.id.durec_picture_edit_crop_view);
        cropButton.setOnClickListener(this);
        brushButton = findViewById(R.id.durec_picture_edit_brush_view);
        brushButton.setOnClickListener(this);
        resetButton = findViewById(R.id.durec_picture_edit_reset_view);
        resetButton.setOnClickListener(this);
        loadingView = findViewById(R.id.durec_loading_view);

        cropView = (CropImageView) findViewById(R.id.durec_picture_crop_view);
        mosaicView = (MosaicView) findViewById(R.id.durec_picture_mosaic_view);
        // When the image's on-screen rect changes while a crop box exists, the box is dropped and
        // rebuilt from the new rect so it stays aligned with the image; with no box there is
        // nothing to realign.
        mosaicView.setOnImageDisplayRectChangedListener(new MosaicView.OnImageDisplayRectChangedListener() {
            @Override
            public void onImageDisplayRectChanged(Rect displayRect) {
                if (cropHelper != null) {
                    cropHelper = null;
                    initCrop();
                    refreshMode();
                }
            }
        });

        loadingView.setVisibility(View.VISIBLE);

        ThreadHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                // With an empty path the task returns early, so the loading view stays visible and
                // the buttons are never enabled by this code.
                if (TextUtils.isEmpty(picPath)) {
                    Logger.error("peay", "mPicPath is null");
                    return;
                }

                // setSrcPath runs on this background thread; refreshMode waits for the main-thread
                // callback so the mode is applied to a view that already holds the image.
                mosaicView.setSrcPath(picPath);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.setVisibility(View.GONE);
                        mosaicsButton.setEnabled(true);
                        cropButton.setEnabled(true);
                        brushButton.setEnabled(true);
                        resetButton.setEnabled(true);
                        saveButton.setEnabled(true);
                        refreshMode();
                    }
                });
            }
        });
    }

    private void initTitleBar() {
        TextView title = (TextView) findViewById(R.id.durec_title);
        title.setText(R.string.durec_common_edit);
        backButton = (ImageView) findViewById(R.id.durec_back);
        backButton.setOnClickListener(this);
        saveButton = (TextView) findViewById(R.id.durec_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The three tool branches share one pattern: report cancel for whatever mode was active,
        // then either switch to the tapped tool or, if it was already active, drop to
        // FUNCTION_NONE. For example, tapping crop while in crop mode reports crop_cancel and
        // leaves no tool selected.
        if (v == mosaicsButton) {
            if (function == FUNCTION_MOSAIC_PATH) {
                reportMosaicsCancel();
            } else if (function == FUNCTION_CROP) {
                reportCropCancel();
            } else if (function == FUNCTION_BRUSH) {
                reportBrushCancel();
            }

            if (function != FUNCTION_MOSAIC_PATH) {
                function = FUNCTION_MOSAIC_PATH;
                reportMosaicsClick();
            } else {
                function = FUNCTION_NONE;
            }
            refreshMode();

        } else if (v == cropButton) {
            if (function == FUNCTION_MOSAIC_PATH) {
                reportMosaicsCancel();
            } else if (function == FUNCTION_CROP) {
                reportCropCancel();
            } else if (function == FUNCTION_BRUSH) {
                reportBrushCancel();
            }

            if (function != FUNCTION_CROP) {
                function = FUNCTION_CROP;
                reportCropClick();
            } else {
                function = FUNCTION_NONE;
            }
            refreshMode();
        } else if (v == brushButton) {
            if (function == FUNCTION_MOSAIC_PATH) {
                reportMosaicsCancel();
            } else if (function == FUNCTION_CROP) {
                reportCropCancel();
            } else if (function == FUNCTION_BRUSH) {
                reportBrushCancel();
            }

            if (function != FUNCTION_BRUSH) {
                function = FUNCTION_BRUSH;
                reportBrushClick();
            } else {
                function = FUNCTION_NONE;
            }
            refreshMode();
        } else if (v == resetButton) {
            // With no tool active, reset runs only when there is something to undo: strokes,
            // mosaic, a shown crop view or an active crop. With any tool active it always resets,
            // which also returns the mode to FUNCTION_NONE.
            if (function == FUNCTION_NONE) {
                if (mosaicView.isEdited() || mosaicView.hasMosaic() || cropView.getVisibility() == View.VISIBLE || cropView.isCropping()) {
                    resetEdit();
                }
            } else {
                resetEdit();
            }
            reportResetClick();
        } else if (v == saveButton) {
            save();
            reportSaveClick();
        } else if (v == backButton) {
            onBackPressed();
        }
    }

    /**
     * Crop mode also calls initCrop, which does nothing once a box exists, so re-entering crop
     * keeps the user's current box.
     */
    private void refreshMode() {
        if (function == FUNCTION_CROP) {
            selectCropMode();
            initCrop();
        } else if (function == FUNCTION_MOSAIC_PATH) {
            selectMosaicMode();
        } else if (function == FUNCTION_BRUSH) {
            selectBrushMode();
        } else {
            selectNoneMode();
        }
    }

    private void selectMosaicMode() {
        mosaicsButton.setSelected(true);
        cropButton.setSelected(false);
        brushButton.setSelected(false);
        mosaicView.setEnabled(true);
        mosaicView.setMode(MosaicView.MosaicMode.PATH);
        cropView.setEnabled(false);
    }

    private void selectBrushMode() {
        mosaicsButton.setSelected(false);
        cropButton.setSelected(false);
        brushButton.setSelected(true);
        mosaicView.setEnabled(true);
        mosaicView.setMode(MosaicView.MosaicMode.BRUSH);
        cropView.setEnabled(false);
    }

    /**
     * The MosaicView stays enabled but in NONE mode, and the crop view is shown and given the
     * MosaicView it frames.
     */
    private void selectCropMode() {
        mosaicsButton.setSelected(false);
        cropButton.setSelected(true);
        brushButton.setSelected(false);
        mosaicView.setEnabled(true);
        mosaicView.setMode(MosaicView.MosaicMode.NONE);
        cropView.setEnabled(true);
        cropView.setVisibility(View.VISIBLE);
        cropView.setMosaicView(mosaicView);
    }

    private void selectNoneMode() {
        mosaicsButton.setSelected(false);
        cropButton.setSelected(false);
        brushButton.setSelected(false);
        mosaicView.setEnabled(true);
        mosaicView.setMode(MosaicView.MosaicMode.NONE);
        cropView.setEnabled(false);
    }

    /**
     * Restores the MosaicView display, hides the crop view and deselects every tool button; it
     * does not change `function` itself.
     */
    private void clearMosaic() {
        mosaicView.resetDisplay();
        cropView.setVisibility(View.GONE);
        selectNoneMode();
    }

    /**
     * Order matters: the crop box is cleared and nulled before clearMosaic, so a later save writes
     * the uncropped image, and `function` is set to NONE so the UI and the mode agree.
     */
    private void resetEdit() {
        mosaicView.resetEdits();
        if (cropHelper != null) {
            cropView.clearCrop();
            cropHelper = null;
        }
        function = FUNCTION_NONE;
        clearMosaic();
    }

    /**
     * Uses the MosaicView's current image display rect; if that rect is still null, setupCrop
     * returns and cropHelper stays null, so crop mode shows no box yet.
     */
    private void initCrop() {
        if (cropHelper != null) {
            return;
        }
        setupCrop(mosaicView.getImageDisplayRect());
    }

    /**
     * Because width and height equal the rect's own size, the centering term is zero and the box
     * starts as the whole displayed image shifted by margin; e.g. a rect at (0,100) sized 1080x600
     * with margin 20 gives a box from (20,120) to (1100,720). The bounds rect covers the
     * MosaicView size offset by the same margin.
     */
    private void setupCrop(Rect initRect) {
        if (initRect == null) {
            return;
        }
        cropHelper = new CropBox(cropView);
        margin = getResources().getDimensionPixelSize(R.dimen.durec_picture_edit_image_margin);
        int width = initRect.width();
        int height = initRect.height();
        int left = initRect.left + ((initRect.width() - width) / 2) + margin;
        int top = initRect.top + ((initRect.height() - height) / 2) + margin;
        RectF cropRect = new RectF(left, top, left + width, top + height);
        Rect viewRect = new Rect(margin, margin, mosaicView.getWidth() + margin, mosaicView.getHeight() + margin);
        cropHelper.init(viewRect, cropRect, false);
        cropView.setCropBox(cropHelper);
    }

    /**
     * The mosaic bitmap and output path are taken on the main thread before any work is queued; if
     * either is missing, busy state is undone right away and failure is reported.
     */
    private void save() {
        if (saving) {
            return;
        }
        setBusy(true);

        final Bitmap mosaicBitmap = mosaicView.getMosaicBitmap();
        final String outputPath = createOutputPath();

        if (mosaicBitmap != null && outputPath != null) {
            ThreadHelper.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // When cropping, the full mosaic bitmap is recycled once the cropped copy
                    // exists; if cropping yields null, saveBitmap reports failure.
                    if (cropHelper != null) {
                        Bitmap bitmap = cropBitmap(mosaicBitmap);
                        recycleBitmap(mosaicBitmap);
                        saveBitmap(outputPath, bitmap);
                    } else {
                        saveBitmap(outputPath, mosaicBitmap);
                    }
                }
            });
        } else {
            setBusy(false);
            onSaveFail();
        }
    }

    /**
     * Disables both editing views and shows the loading view while busy, then re-enables both
     * views when done.
     */
    private void setBusy(boolean busy) {
        if (busy) {
            loadingView.setVisibility(View.VISIBLE);
            mosaicView.setEnabled(false);
            cropView.setEnabled(false);
            saving = true;
        } else {
            loadingView.setVisibility(View.GONE);
            mosaicView.setEnabled(true);
            cropView.setEnabled(true);
            saving = false;
        }
    }

    // Maps the crop box from view coordinates back to bitmap pixels.
    private Bitmap cropBitmap(Bitmap originalBitmap) {
        RectF zoomRect = mosaicView.getImageZoomRect();
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();
        float widthRatio = zoomRect.width() / originalWidth;
        float heightRatio = zoomRect.height() / originalHeight;
        Rect cropRect = cropHelper.getCropRect();
        int left = (int) ((cropRect.left - zoomRect.left - margin) / widthRatio);
        int top = (int) ((cropRect.top - zoomRect.top - margin) / heightRatio);
        int right = (int) ((cropRect.right - zoomRect.left - margin) / widthRatio);
        int bottom = (int) ((cropRect.bottom - zoomRect.top - margin) / heightRatio);
        Rect srcRect = new Rect(left, top, right, bottom);
        return decodeRegion(originalBitmap, srcRect, originalWidth, originalHeight);
    }

    /**
     * The in-memory bitmap is first compressed to JPEG at quality 100 so BitmapRegionDecoder,
     * which reads an encoded stream, can decode just srcRect. A rect outside the image throws
     * IllegalArgumentException, and I/O errors or running out of memory are also caught; in each
     * case null is returned.
     */
    private Bitmap decodeRegion(Bitmap originalBitmap, Rect srcRect, int originalWidth, int originalHeight) {
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            inputStream = new ByteArrayInputStream(outputStream.toByteArray());
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(inputStream, false);
            int width = decoder.getWidth();
            int height = decoder.getHeight();
            try {
                bitmap = decoder.decodeRegion(srcRect, new BitmapFactory.Options());
                if (bitmap != null) {
                    // Only a region larger than the original in either dimension is scaled, by
                    // original size over region size per axis, so the output never exceeds the
                    // source dimensions.
                    if (srcRect.width() > originalWidth || srcRect.height() > originalHeight) {
                        Matrix matrix = new Matrix();
                        matrix.postScale((float) originalWidth / srcRect.width(),
                                (float) originalHeight / srcRect.height());
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                bitmap.getHeight(), matrix, true);
                    }
                }
            } catch (IllegalArgumentException iae) {
                Logger.error("peay", "Rectangle " + srcRect
                        + " is outside of the image ("
                        + width + "," + height + ")");
            }
        } catch (IOException ioe) {
            Logger.error("peay", "Error cropping image: " + ioe.getMessage(), ioe);
        } catch (OutOfMemoryError oome) {
            Logger.error("peay", "OOM cropping image: " + oome.getMessage(), oome);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeException) {
                    Logger.error("peay",
                            "Close inputStream IOException: " + closeException.getMessage(), closeException);
                }
            }
        }
        return bitmap;
    }

    /**
     * Runs on the background thread, so toasts, finish and setBusy(false) are each posted to the
     * main thread. The bitmap is recycled after writing whether or not the write succeeded.
     */
    private void saveBitmap(String outputPath, Bitmap bitmap) {
        if (bitmap != null && outputPath != null) {
            String absolutePath = ImageUtils.saveBitmap(new File(outputPath),
                    bitmap, Bitmap.CompressFormat.JPEG, 100);
            if (!TextUtils.isEmpty(absolutePath)) {
                onSaveSuccess(outputPath);
            } else {
                onSaveFail();
            }
            recycleBitmap(bitmap);
        } else {
            onSaveFail();
        }

        ThreadHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                setBusy(false);
            }
        });
        // Copies the attached-info entries for three key prefixes from the source picture to the
        // new file, between clear() and clearAll().
        FileAttachInfoManager.clear();
        FileAttachInfoManager.copyInfo(picPath, outputPath, "attach_classname_");
        FileAttachInfoManager.copyInfo(picPath, outputPath, "attach_pkgname_");
        FileAttachInfoManager.copyInfo(picPath, outputPath, "attach_appname_");
        FileAttachInfoManager.clearAll();
    }

    /**
     * Called from the background thread: the preview of the new file is started here, while finish
     * is posted to the main thread. FileManager.addImage then registers the new file.
     */
    private void onSaveSuccess(String outputPath) {
        showToast(R.string.durec_picture_save_success);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(outputPath);
        MediaPreview.create().setPaths(paths).setCurrentItem(0).setFrom("pictureEdit").start(this);
        ThreadHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
        reportSaveSuccess();
        FileManager.addImage(this, outputPath, false);
    }

    private void onSaveFail() {
        showToast(R.string.durec_picture_save_fail);
        reportSaveFail();
    }

    /**
     * Skipping already recycled bitmaps makes repeat calls on the same bitmap harmless.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Posting to the main thread lets the background save path raise toasts.
     */
    private void showToast(final int resId) {
        ThreadHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PictureEditActivity.this, getString(resId),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The file name is the current time to the second plus "_rmedited.jpg", so names are unique
     * only per second; a null recorder directory makes save report failure.
     */
    private String createOutputPath() {
        String outputDir = AppStoragePaths.ScreenRecorderPaths.getRecorderDir();
        if (outputDir == null) {
            return null;
        }
        FileHelper.ensureDirectory(outputDir);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String fileName = dateFormat.format(new Date(System.currentTimeMillis()));
        return outputDir + File.separator + fileName + "_rmedited.jpg";
    }

    /**
     * Views are assigned only after the asynchronous startup, hence the null checks; a back press
     * before then, or with no strokes and no active crop, leaves at once.
     */
    @Override
    public void onBackPressed() {
        if (mosaicView != null && mosaicView.isEdited()
                || cropView != null && cropView.isCropping()) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Confirm closes the editor without saving and reports the cancel; cancel or a touch outside
     * only dismisses the dialog.
     */
    private void showExitDialog() {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleVisible(false);
        dialog.setCloseVisible(false);

        View view = LayoutInflater.from(this).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        ((ImageView) view.findViewById(R.id.emoji_icon))
                .setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_emoji_dialog_warn);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.emoji_message)).setText(R.string.durec_picture_edit_prompt);
        dialog.setCustomView(view);

        dialog.setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                finish();
                reportEditCancel();
            }
        });
        dialog.setNegativeButton(R.string.durec_common_cancel, null);

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Each report method sends one fixed key under the "image_edit" group; the save ones tag the
     * value "edit", the others send null.
     */
    private void reportSaveClick() {
        ReportUtils.reportKeyValue("image_edit", "save_image", "edit");
    }

    private void reportSaveSuccess() {
        ReportUtils.reportKeyValue("image_edit", "save_image_success", "edit");
    }

    private void reportSaveFail() {
        ReportUtils.reportKeyValue("image_edit", "save_image_fail", "edit");
    }

    private void reportEditCancel() {
        ReportUtils.reportKeyValue("image_edit", "edit_cancel", null);
    }

    private void reportMosaicsClick() {
        ReportUtils.reportKeyValue("image_edit", "mosaics_click", null);
    }

    private void reportMosaicsCancel() {
        ReportUtils.reportKeyValue("image_edit", "mosaics_cancel", null);
    }

    private void reportCropClick() {
        ReportUtils.reportKeyValue("image_edit", "crop_click", null);
    }

    private void reportCropCancel() {
        ReportUtils.reportKeyValue("image_edit", "crop_cancel", null);
    }

    private void reportBrushClick() {
        ReportUtils.reportKeyValue("image_edit", "drawpic_click", null);
    }

    private void reportBrushCancel() {
        ReportUtils.reportKeyValue("image_edit", "drawpic_cancel", null);
    }

    private void reportResetClick() {
        ReportUtils.reportKeyValue("image_edit", "reset_click", null);
    }

    @Override
    public String getActivityAlias() {
        return "图片编辑页面";
    }
}
