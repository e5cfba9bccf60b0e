/*
 * Shows a horizontal strip of background pictures for the video editor, builds its entries on a
 * background thread and keeps track of one selection. In RECOMMENDED mode the strip holds a
 * blurred frame from the video followed by bundled drawables. In LOCAL mode it holds an add entry
 * followed by up to ten of the newest .jpg files from the app's background picture folders.
 * Callers set the mode and then call addRecommendedPicture, which builds the list through
 * loadItems and cropAndBlur and swaps it into items on the UI thread. Taps in the view holder and
 * cropped results from PartPictureDialog update selectedItem and notify the OnSelectedListener.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.bgpicture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.valravan.videorecording.screen.recorder.main.picture.picker.MediaPicker;
import com.valravan.videorecording.screen.recorder.main.videos.edit.TrimDetailsReporter;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.ImageUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A FrameLayout holding a RecyclerView that fills it, with a 20dp progress bar centred on top of
 * it while entries load.
 */
public class BackgroundPictureView extends FrameLayout {
    private Context context;

    private RecyclerView recyclerView;
    private PictureAdapter adapter;
    /**
     * Backing list that the adapter reads directly; it is refilled in place with clear and addAll,
     * so the adapter keeps the same list reference.
     */
    private ArrayList<PictureItem> items;
    private ProgressBar progressBar;

    /**
     * Background pictures listed in RECOMMENDED mode as type 2 items; each id is matched against a
     * previous selection's resId.
     */
    private int[] themeIds = new int[]{
            com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_edit_background_picture_1,
            com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_edit_background_picture_2,
            com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_edit_background_picture_3,
            com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_edit_background_picture_4,
            com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_edit_background_picture_5,
            com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_edit_background_picture_6,
            com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_edit_background_picture_7,
            com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_edit_background_picture_8,
            com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_edit_background_picture_9,
            com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_edit_background_picture_10
    };

    /**
     * Decides what loadItems builds: a null mode gives an empty strip.
     */
    private PictureSource mode;

    private OnSelectedListener listener;
    /**
     * Selection returned by getSelectPicture, or null when nothing is selected; loadItems and the
     * background loader may set it off the UI thread.
     */
    private PictureItem selectedItem;

    public BackgroundPictureView(Context context) {
        this(context, null);
    }

    public BackgroundPictureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BackgroundPictureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        items = new ArrayList<>();
        initViews();
    }

    private void initViews() {
        recyclerView = new RecyclerView(context);
        // Horizontal and not reversed, so index 0 is the leftmost entry.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        progressBar = new ProgressBar(context);
        // Hidden until addRecommendedPicture starts a load.
        progressBar.setVisibility(View.GONE);
        addView(recyclerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The spinner size is given in dp and converted, so it looks the same across screen
        // densities.
        LayoutParams layoutParams = new LayoutParams(dpToPx(20), dpToPx(20));
        layoutParams.gravity = Gravity.CENTER;
        addView(progressBar, layoutParams);
    }

    /**
     * Builds a new item list for the current mode. A null mode gives an empty list. selectPicture,
     * if it matches an entry, marks that entry and becomes selectedItem; the stored selection is
     * the passed object, not the new item.
     */
    private ArrayList<PictureItem> loadItems(PictureItem selectPicture) {
        ArrayList<PictureItem> items = new ArrayList<>();
        if (mode == PictureSource.RECOMMENDED) {
            for (int resId : themeIds) {
                PictureItem item = new PictureItem();
                item.type = 2;
                item.resId = resId;
                if (selectPicture != null
                        && selectPicture.type == 2
                        && selectPicture.resId == resId) {
                    item.selected = true;
                    selectedItem = selectPicture;
                }
                items.add(item);
            }
        } else if (mode == PictureSource.LOCAL) {
            ArrayList<PictureItem> temps = new ArrayList<>();
            // Each configured folder is scanned in turn, and empty path strings are skipped.
            for (String path : AppStoragePaths.BackgroundPicturePaths.getBackgroundPictureDirs()) {
                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                // The folder is created if needed before listing; listFiles returns null when the
                // path is not a readable directory, and that case is skipped below.
                FileHelper.ensureDirectory(path);
                File folder = new File(path);
                File[] files = folder.listFiles();
                if (files == null || files.length <= 0) {
                    continue;
                }

                for (File file : files) {
                    String filePath = file.getAbsolutePath();
                    // endsWith is case-sensitive, so only regular files ending in lowercase .jpg
                    // are taken, and a file named .JPG is skipped.
                    if (!file.isFile() || !filePath.endsWith(".jpg")) {
                        continue;
                    }
                    PictureItem item = new PictureItem();
                    item.type = 3;
                    item.path = filePath;
                    File tempFile = new File(filePath);
                    // The modification time is kept only for the newest-first sort below.
                    item.modifiedTime = tempFile.lastModified();
                    if (selectPicture != null
                            && selectPicture.type == 3
                            && TextUtils.equals(selectPicture.path, filePath)) {
                        item.selected = true;
                        selectedItem = selectPicture;
                    }
                    temps.add(item);
                }
            }
            // newest pictures first
            Collections.sort(temps, new Comparator<PictureItem>() {
                @Override
                public int compare(PictureItem o1, PictureItem o2) {
                    if (o1.type != 0 && o2.type != 0) {
                        // The long difference is clamped to -1..1 before the int cast, so large
                        // millisecond gaps cannot overflow. Example: o1 at 2000 and o2 at 5000
                        // give 3000, clamped to 1, so o1 sorts after the newer o2.
                        return (int) Math.max(Math.min(o2.modifiedTime - o1.modifiedTime, 1), -1);
                    }
                    // temps holds only type 3 items, so in practice this branch is not reached
                    // here.
                    return 1;
                }
            });
            int loadCount = 0;
            // After sorting, only the first ten are kept; for example, 25 files give the 10 most
            // recent.
            for (int i = 0; i < temps.size() && loadCount < 10; i++, loadCount++) {
                PictureItem item = temps.get(i);
                items.add(item);
            }
            temps.clear();
            PictureItem openPickerItem = new PictureItem();
            openPickerItem.type = 0;
            // The picker entry goes in front, so a LOCAL list has at most eleven entries, with the
            // add entry at position 0.
            items.add(0, openPickerItem);
        }
        return items;
    }

    private void refreshAdapter() {
        // The first call creates and attaches the adapter; later calls reuse it and refresh
        // everything.
        if (adapter == null) {
            adapter = new PictureAdapter();
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only stores the mode; nothing reloads until addRecommendedPicture is called.
     */
    public void setMode(PictureSource mode) {
        this.mode = mode;
    }

    /**
     * Loads items off the UI thread, then in RECOMMENDED mode prepends a blurred 16:9 frame from
     * the middle of the video. A new list is built on the background thread and copied into items
     * on the UI thread before the adapter is told. In LOCAL mode path and time are not used.
     */
    public void addRecommendedPicture(final String path, final long time, final PictureItem selectPicture) {
        // Shown here and hidden in the UI-thread runnable once the new list is in place.
        progressBar.setVisibility(View.VISIBLE);
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                final ArrayList<PictureItem> loaded = loadItems(selectPicture);
                if (mode == PictureSource.RECOMMENDED) {
                    // Frame decoding and blurring run on the background thread, along with the
                    // file scan in loadItems.
                    Bitmap bitmap = cropAndBlur(path, time);
                    if (bitmap != null) {
                        PictureItem item = new PictureItem();
                        item.type = 1;
                        item.bitmap = bitmap;
                        // At most one type 1 item exists, so any earlier type 1 selection matches
                        // it without comparing bitmaps.
                        if (selectPicture != null && selectPicture.type == 1) {
                            item.selected = true;
                            selectedItem = selectPicture;
                        }
                        // The video frame goes before the drawables, at index 0.
                        loaded.add(0, item);
                    }
                }
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        // The shared list changes only on the UI thread, right before the adapter
                        // is notified, so the adapter never sees a half-built list.
                        items.clear();
                        items.addAll(loaded);
                        refreshAdapter();
                    }
                });

            }
        });
    }


    public PictureItem getSelectPicture() {
        return selectedItem;
    }

    public void showCropDialog(String path) {
        // A new dialog is created for each call; its result comes back through the callback below.
        PartPictureDialog dialog = new PartPictureDialog(context);
        dialog.loadSource(path);
        dialog.setCallback(new PartPictureDialog.CropResultCallback() {
            @Override
            public void onResult(Bitmap bitmap) {
                if (bitmap != null) {
                    // Clears every selected flag with a full refresh; this does nothing if the
                    // adapter has not been created yet.
                    clearSelection(true);
                    PictureItem item = new PictureItem();
                    item.type = 4;
                    item.selected = true;
                    item.bitmap = bitmap;

                    // The new entry goes right after position 0, which is the add entry in LOCAL
                    // mode or the video frame in RECOMMENDED mode; an empty list takes it at 0.
                    int insertPos = items.size() > 0 ? 1 : 0;
                    int removedPos = -1;
                    // Example: eleven entries (add entry plus ten pictures) means index 10 is
                    // removed and the crop is inserted at 1, which brings the count back to
                    // eleven.
                    if (items.size() > 10) {
                        removedPos = items.size() - 1;
                        items.remove(removedPos);
                    }
                    items.add(insertPos, item);
                    if (adapter != null) {
                        // The tail removal is reported to the adapter before the insert.
                        if (removedPos >= 0) {
                            adapter.notifyItemRemoved(removedPos);
                        }
                        adapter.notifyItemInserted(insertPos);
                    }
                    // Unlike loadItems, the stored selection is the new item object itself.
                    selectedItem = item;
                    if (listener != null) {
                        listener.onPictureSelected(BackgroundPictureView.this, item);
                    }

                } else {
                    // A null bitmap from the dialog gives only a toast, and the selection is left
                    // as it was.
                    ToastUtil.showToastRes(R.string.durec_fail_add_background_image);
                }
            }
        });
        dialog.show();
    }

    public void clearSelection(boolean notify) {
        // Before the first load creates the adapter this returns early, so selectedItem is also
        // left unchanged.
        if (items == null || adapter == null) {
            return;
        }
        for (PictureItem item : items) {
            item.selected = false;
        }
        selectedItem = null;
        // selectAt passes false because the click handler does a full refresh afterwards.
        if (notify) {
            adapter.notifyDataSetChanged();
        }
    }


    private Bitmap cropAndBlur(String path, long time) {
        // The frame is taken at half of time, and null is returned if it cannot be read.
        Bitmap bitmap = FileHelper.getVideoFrame(path, time / 2);
        Bitmap dstBitmap = null;
        if (bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (w > 0 && h > 0) {
                float ratioWidth = 16;
                float ratioHeight = 9;
                // The larger of the two scale factors makes a 16:9 box that fits inside the frame.
                // Example: a 1080x1920 frame gives ratio 16/1080, so w stays about 1080 and h
                // becomes about 607.
                float ratio = Math.max(ratioWidth / w, ratioHeight / h);
                w = (int) (ratioWidth / ratio);
                h = (int) (ratioHeight / ratio);
                // These offsets centre the crop; in the example above, start is 0 and top is about
                // (1920-607)/2.
                int start = (bitmap.getWidth() - w) / 2;
                int top = (bitmap.getHeight() - h) / 2;
                int[] pixels = new int[w * h];
                // The stride is w, so the pixels are packed row after row into the crop-sized
                // array.
                bitmap.getPixels(pixels, 0, w, start, top, w, h);
                Bitmap resizeBitmap = Bitmap.createBitmap(pixels, 0,
                        w, w, h,
                        Bitmap.Config.ARGB_8888);
                // The blurred copy is what is returned; the radius 30 is passed as given.
                dstBitmap = ImageUtils.blurBitmap(resizeBitmap, 30);
                if (!resizeBitmap.isRecycled()) {
                    // The intermediate crop and the decoded frame are recycled here, after
                    // blurring.
                    resizeBitmap.recycle();
                }
            }
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        // Null when the frame is missing or has a zero size.
        return dstBitmap;
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Each holder remembers its bound item, so the click handler acts on the entry it shows.
     */
    class PictureViewHolder extends RecyclerView.ViewHolder {
        private View container;
        private View addIcon;
        private ImageView pictureView;
        private ImageView selectIcon;
        private PictureItem item;

        PictureViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.recommended_picture_container);
            addIcon = itemView.findViewById(R.id.add_icon);
            pictureView = (ImageView) itemView.findViewById(R.id.recommended_picture);
            selectIcon = (ImageView) itemView.findViewById(R.id.select_icon);
            container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 means the holder has no adapter position at the moment, and the tap is
                    // then ignored.
                    int position = getAdapterPosition();
                    if (position != -1 && item != null) {
                        // The add entry opens the media picker instead of changing the selection.
                        if (item.type == 0) {
                            openPicker();
                        } else {
                            // A tap toggles the entry: an unselected one becomes the only
                            // selection, and a selected one clears it.
                            if (!item.selected) {
                                selectAt(position);
                                if (listener != null) {
                                    listener.onPictureSelected(BackgroundPictureView.this, item);
                                }
                            } else {
                                deselect();
                                if (listener != null) {
                                    listener.onPictureCleared(BackgroundPictureView.this);
                                }
                            }
                            // A full refresh clears the select icon on whichever entry was
                            // selected before.
                            adapter.notifyDataSetChanged();
                            recyclerView.scrollToPosition(position);
                        }
                        // Every handled tap is reported, including taps on the add entry.
                        reportPickEvent(item.type, position);
                    }
                }
            });
        }

        private void selectAt(int position) {
            clearSelection(false);
            item.selected = true;
            // This normally reads back the same object as item, since position comes from this
            // holder.
            selectedItem = items.get(position);
        }

        private void deselect() {
            item.selected = false;
            selectedItem = null;
        }

        void bind(final PictureItem item) {
            this.item = item;
            updateVisibility(item.type);
            // Bitmap types 1 and 4 are set directly, while drawable and file types are loaded
            // through Glide; type 0 shows only the add icon.
            if (item.type == 1) {
                pictureView.setImageBitmap(item.bitmap);
            } else if (item.type == 2) {
                com.bumptech.glide.Glide.with(BackgroundPictureView.this.getContext())
                        .load(Integer.valueOf(item.resId)).into(pictureView);
            } else if (item.type == 3) {

                com.bumptech.glide.Glide.with(BackgroundPictureView.this.getContext())
                        .load(item.path).into(pictureView);
            } else if (item.type == 4) {
                pictureView.setImageBitmap(item.bitmap);
            }
            // The icon's selected state is what shows the selection on screen.
            selectIcon.setSelected(item.selected);
        }

        private void updateVisibility(int type) {
            // The add icon shows only for type 0; all other types show the picture and the select
            // icon.
            addIcon.setVisibility(type == 0 ? VISIBLE : GONE);
            pictureView.setVisibility(type == 0 ? GONE : VISIBLE);
            selectIcon.setVisibility(type == 0 ? GONE : VISIBLE);
        }

        private void openPicker() {
            MediaPicker.create()
                    .setShowCamera(false)
                    .setDataType(2)
                    .setShowGif(false)
                    .setPreviewEnabled(false)
                    .setMaxCount(1)
                    .start((Activity) BackgroundPictureView.this.getContext(), 1000);
        }
    }

    private class PictureAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every type uses one layout, so viewType is not used.
            return new PictureViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.durec_add_picture_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            ((PictureViewHolder) holder).bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position.
            return position;
        }
    }

    /**
     * 0 is openPickerItem
     * 1 is bitmap item taken from the video
     * 2 is recommended resource item
     * 3 is local picture file item
     * 4 is cropped bitmap item
     */
    public static class PictureItem {
        public int type;
        /**
         * Set only for type 2 items.
         */
        public int resId;
        /**
         * Set only for type 3 items and used to match an earlier selection.
         */
        public String path;
        /**
         * Set only for type 3 items and used for newest-first ordering.
         */
        public long modifiedTime;
        /**
         * Holds the picture for type 1 and type 4 items.
         */
        public Bitmap bitmap;
        /**
         * Drives the select icon; the view keeps at most one item selected through clearSelection
         * and deselect.
         */
        public boolean selected = false;
    }

    public enum PictureSource {
        /**
         * Video frame plus bundled drawables.
         */
        RECOMMENDED,
        /**
         * Add entry plus the newest local .jpg files.
         */
        LOCAL,

    }

    public interface OnSelectedListener {
        /**
         * Called after a tap or a confirmed crop selects an entry; onPictureCleared is called when
         * a tap clears the selected entry.
         */
        void onPictureSelected(BackgroundPictureView view, PictureItem item);

        void onPictureCleared(BackgroundPictureView view);
    }


    private int dpToPx(int dp) {
        // Rounds to whole pixels; for example, 20dp at density 2.0 gives 40px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics()));
    }

    private void reportPickEvent(int type, int position) {
        // Types 1 and 2 are reported as recommended clicks with their position, type 0 as a new
        // local add, and types 3 and 4 as an old local pick.
        if (type == 2 || type == 1) {
            TrimDetailsReporter.reportImageRecommendClick(String.valueOf(position));
        } else if (type == 0) {
            TrimDetailsReporter.reportImageLocalAdd("new");
        } else {
            TrimDetailsReporter.reportImageLocalAdd("old");
        }
    }
}
