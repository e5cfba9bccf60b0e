/*
 * Stitches several pictures into one tall image. onCreate keeps only the paths that exist, gives
 * each one a full row range, shows them in a LongImageRecyclerView and starts overlap detection on
 * a background thread; the save button stays disabled until that finishes. Saving snapshots the
 * paths and ranges and merges them on a background thread, into the given output path or into a
 * new time-named file in the screenshot folder. On success it registers the file with FileManager,
 * opens it in MediaPreview and closes.
 */
package com.valravan.videorecording.screen.recorder.main.picture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.common.FileManager;
import com.valravan.videorecording.screen.recorder.main.picture.merge.BitmapMingler;
import com.valravan.videorecording.screen.recorder.main.picture.merge.BitmapRecognizer;
import com.valravan.videorecording.screen.recorder.main.picture.picker.MediaPreview;
import com.valravan.videorecording.screen.recorder.main.picture.ui.LongImageRecyclerView;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.ImageUtils;
import com.valravan.videorecording.screen.recorder.utils.ThreadHelper;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The picture-stitching screen: shows the chosen pictures one under another, finds where each one
 * overlaps the next with {@link BitmapRecognizer}, and saves them as one long picture with
 * {@link BitmapMingler}.
 */
public class PictureCompositionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extras: the picture paths, an optional output file, and a from tag that is passed on
     * to MediaPreview after saving.
     */
    private static final String EXTRA_PATHS = "extra_paths";
    private static final String EXTRA_OUTPUT_PATH = "extra_output_path";
    private static final String EXTRA_FROM = "extra_from";

    /** Opens the screen for the given pictures; a null outputPath saves into the screenshot folder. */
    public static void start(Context context, ArrayList<String> paths, String outputPath) {
        Intent intent = new Intent(context, PictureCompositionActivity.class);
        intent.putStringArrayListExtra(EXTRA_PATHS, paths);
        intent.putExtra(EXTRA_OUTPUT_PATH, outputPath);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Like start but with no output path, so saving creates a new file in the screenshot folder;
     * the from tag is forwarded to the preview.
     */
    public static void startSelf(Context context, ArrayList<String> paths, String from) {
        Intent intent = new Intent(context, PictureCompositionActivity.class);
        intent.putStringArrayListExtra(EXTRA_PATHS, paths);
        intent.putExtra(EXTRA_FROM, from);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Only the paths that existed when the screen opened, in the given order; topBottomList holds
     * one range for each path at the same index.
     */
    private final List<String> paths = new ArrayList<>();
    /** Row range kept of each picture; the overlap found with the next picture is cut off. */
    private final List<Pair<Integer, Integer>> topBottomList = new ArrayList<>();
    private String outputPath;
    private String from;
    private View saveButton;

    @Override
    public String getActivityAlias() {
        return "pictureComposition";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        ArrayList<String> extraPaths = intent.getStringArrayListExtra(EXTRA_PATHS);
        if (extraPaths != null) {
            for (String path : extraPaths) {
                if (FileHelper.fileExists(path)) {
                    paths.add(path);
                }
            }
        }
        // When every path is missing, the screen closes before any layout is set. Everything after
        // this point relies on paths being non-empty, for example paths.get(0) in
        // recognizeOverlaps.
        if (paths.isEmpty()) {
            Toast.makeText(this, R.string.durec_picture_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        outputPath = intent.getStringExtra(EXTRA_OUTPUT_PATH);
        from = intent.getStringExtra(EXTRA_FROM);
        // Each picture starts with the range (0, Integer.MAX_VALUE). Pictures whose overlap is
        // never found are passed to the merge with this range unchanged.
        for (String path : paths) {
            topBottomList.add(new Pair<>(0, Integer.MAX_VALUE));
        }
        setContentView(R.layout.durec_picture_composition_activity);
        saveButton = findViewById(R.id.durec_picture_composition_save);
        saveButton.setOnClickListener(this);
        // Disabled until recognizeOverlaps has finished, so a save never reads ranges that are
        // still changing.
        saveButton.setEnabled(false);
        LongImageRecyclerView listView = findViewById(R.id.durec_picture_composition_list);
        listView.setupAdapter(new PictureProvider(), null, paths);
        ThreadHelper.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                recognizeOverlaps();
            }
        });
    }

    /**
     * Compares each pair of neighbouring pictures; a match keeps the first one down to where the
     * overlap starts and the second one from there. The save button is enabled once all pairs
     * are done.
     */
    private void recognizeOverlaps() {
        // Each picture is decoded once and reused as the first of the next pair, so n pictures
        // take n decodes and n - 1 comparisons; for pictures A, B and C the pairs are (A, B), then
        // (B, C).
        BitmapRecognizer recognizer = new BitmapRecognizer();
        Bitmap first = ImageUtils.decodeBitmap(paths.get(0));
        for (int i = 0; i + 1 < paths.size(); i++) {
            final int index = i;
            Bitmap second = ImageUtils.decodeBitmap(paths.get(i + 1));
            // If either picture fails to decode, the pair is skipped and both keep their current
            // ranges; first still moves on to second below.
            if (first != null && second != null) {
                recognizer.newTask(first, second, new BitmapRecognizer.Callback() {
                    @Override
                    public void onMatch(BitmapRecognizer.MatchResult result) {
                        // A match ends the upper picture's range at firstOffset and starts the
                        // lower one at secondOffset, keeping each range's other bound. For
                        // example, with offsets 1800 and 200, A (0, MAX) and B (0, MAX) become A
                        // (0, 1800) and B (200, MAX). A middle picture can therefore take its top
                        // from one pair and its bottom from the next.
                        Pair<Integer, Integer> upper = topBottomList.get(index);
                        topBottomList.set(index, new Pair<>(upper.first, result.firstOffset));
                        Pair<Integer, Integer> lower = topBottomList.get(index + 1);
                        topBottomList.set(index + 1, new Pair<>(result.secondOffset, lower.second));
                    }

                    @Override
                    public void onNoMatch() {
                    }

                    @Override
                    public void onCancelled() {
                    }
                }).run();
                // The first bitmap is no longer needed once its pair is compared; second is kept
                // as the next pair's first.
                first.recycle();
            }
            first = second;
        }
        // The last picture is only ever a second, so it is recycled here after the loop.
        if (first != null) {
            first.recycle();
        }
        // Posted after every callback, so the ranges are final when saving becomes possible.
        ThreadHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                saveButton.setEnabled(true);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.durec_picture_composition_save) {
            // Disabled during the merge so a second tap cannot start another. onSaved re-enables
            // it only on failure, because success closes the screen.
            saveButton.setEnabled(false);
            final String target = TextUtils.isEmpty(outputPath) ? createOutputPath() : outputPath;
            final List<String> imgPaths = new ArrayList<>(paths);
            final List<Pair<Integer, Integer>> ranges = new ArrayList<>(topBottomList);
            ThreadHelper.runOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    BitmapMingler mingler = new BitmapMingler();
                    mingler.setOutputPath(target);
                    // A null target means no screenshot folder was available; the merge is skipped
                    // and the save is reported as failed.
                    final String result = target == null ? null : mingler.mergeImages(imgPaths, ranges);
                    ThreadHelper.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            onSaved(result);
                        }
                    });
                }
            });
        }
    }

    private void onSaved(String result) {
        if (result == null) {
            Toast.makeText(this, R.string.durec_picture_save_fail, Toast.LENGTH_SHORT).show();
            saveButton.setEnabled(true);
            return;
        }
        Toast.makeText(this, R.string.durec_picture_save_success, Toast.LENGTH_SHORT).show();
        // from is the tag given to startSelf, or null when the screen was opened with start.
        FileManager.addImage(this, result, false);
        ArrayList<String> saved = new ArrayList<>();
        saved.add(result);
        MediaPreview.create().setPaths(saved).setCurrentItem(0).setFrom(from).start(this);
        finish();
    }

    private String createOutputPath() {
        String outputDir = AppStoragePaths.ScreenRecorderPaths.getScreenShotDir();
        if (outputDir == null) {
            return null;
        }
        FileHelper.ensureDirectory(outputDir);
        // Names the file by local time to the second plus "_stitched.png", so two saves within the
        // same second get the same name.
        String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return outputDir + File.separator + fileName + "_stitched.png";
    }

    /** One picture per entry, scaled to the list's width. */
    private class PictureProvider extends LongImageRecyclerView.ItemProvider<LongImageRecyclerView.ItemHolder> {

        @Override
        public LongImageRecyclerView.ItemHolder createItem(ViewGroup parent, int viewType) {
            // Full width, wrapped height and adjusted bounds make each row as tall as its picture
            // scaled to the list's width.
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setAdjustViewBounds(true);
            return new LongImageRecyclerView.ItemHolder(imageView);
        }

        /**
         * Decodes the picture again on every bind, on the calling thread, through
         * ImageUtils.decodeSampledBitmap; these bitmaps are separate from the full decodes made
         * for matching.
         */
        @Override
        public void bindItem(LongImageRecyclerView.ItemHolder holder, int position) {
            ((ImageView) holder.itemView).setImageBitmap(
                    ImageUtils.decodeSampledBitmap(paths.get(position), 1024 * 1024));
        }

        @Override
        public int getCount() {
            return paths.size();
        }
    }
}
