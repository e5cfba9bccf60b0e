/*
 * Shows a horizontal strip of intro or outro choices and reports what is picked to a
 * SelectionListener. The strip holds a leading add-picture button, one entry per online template,
 * and at most one user picture, which addCustomItem creates or reuses. Callers may set a wanted
 * template name, a pending picture and a ready flag before templates arrive. setTemplateInfoList
 * then builds the list and, on the UI thread, applies the first of these that fits. Selection
 * lives both in each ItemData.selected flag and in selectedItem, and the view holders change both
 * directly.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valravan.videorecording.screen.recorder.main.picture.picker.MediaPicker;
import com.valravan.videorecording.screen.recorder.main.videos.edit.TrimDetailsReporter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro.model.Template;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.ThreadHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InOutroTemplateView extends FrameLayout {
    // Item types: the "add picture" button, an online template, a user picture
    private static final int INTRO_TYPE_ADD = 0;
    private static final int INTRO_TYPE_TEMPLATE = 1;
    private static final int INTRO_TYPE_PICTURE = 2;

    private Context context;
    /**
     * Defaults to true. buildItems reads it to pick each template's image URL, and the crop dialog
     * gets it negated, so it must be set before setTemplateInfoList to affect the images.
     */
    private boolean landscape = true;

    private RecyclerView recyclerView;
    private TemplateAdapter adapter;
    /**
     * Once buildItems has run, index 0 holds the add button and template or picture entries
     * follow, so index 1 is the first real choice.
     */
    private ArrayList<ItemData> items = new ArrayList<>();
    private ItemData selectedItem;
    /**
     * Name requested through selectTemplate, kept until templates exist to match against.
     */
    private String selectedName;

    /**
     * 0 means intro and any other value means outro, as the reporting and picker calls show.
     */
    private int mode;
    private boolean ready = false;
    /**
     * Picture waiting for the add item to exist, applied by applyPendingPicture.
     */
    private String pendingName;
    private Bitmap pendingBitmap;
    private SelectionListener listener;

    public InOutroTemplateView(Context context) {
        this(context, null);
    }

    public InOutroTemplateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InOutroTemplateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initRecycler();
    }

    private void initRecycler() {
        recyclerView = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,
                false);
        recyclerView.setLayoutManager(layoutManager);
        addView(recyclerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Appends to items rather than replacing them, then puts the add item at the front. For
     * example, three templates give four items: add at 0 and templates at 1 to 3. A null list
     * gives just the add item.
     */
    private void buildItems(List<Template> templates) {
        if (templates != null) {
            for (Template template : templates) {
                ItemData item = new ItemData();
                item.type = INTRO_TYPE_TEMPLATE;
                // Takes vImageUrl when landscape is true and hImageUrl otherwise.
                item.imageUrl = landscape ? template.vImageUrl : template.hImageUrl;
                item.name = template.templateName;
                items.add(item);
            }
        }

        ItemData addItem = new ItemData();
        addItem.type = INTRO_TYPE_ADD;
        items.add(0, addItem);
    }

    /**
     * The first call creates and attaches the adapter; later calls only signal a full data change.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new TemplateAdapter();
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setOrientation(boolean landscape) {
        this.landscape = landscape;
    }

    public void setTemplateInfoList(List<Template> templates) {
        buildItems(templates);
        // Items are built on the calling thread, but selection and adapter work are posted to the
        // UI thread. Only one branch runs: a requested name wins over a pending picture, which
        // wins over picking the first item after markReady.
        ThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hasSelectableTemplate()) {
                    selectTemplateByName();
                } else if (hasPendingPicture()) {
                    applyPendingPicture();
                } else if (hasReadyItems()) {
                    selectFirstItem();
                }
                refreshAdapter();
            }
        });
    }

    public void showTemplateDialog(final String path, int width, int height) {
        CropPartDialog dialog = new CropPartDialog(context);
        // Passes the portrait flag, whether this is intro mode, and the given size.
        dialog.showSource(path, !landscape, mode == 0, width, height);
        dialog.setListener(new CropPartDialog.PartSelectListener() {
            @Override
            public void onPartSelected(Bitmap part) {
                if (part != null) {
                    // Clears every selection and redraws before the cropped part becomes the
                    // selected picture item.
                    clearSelection(true);
                    addCustomItem(path, part, true);
                } else {
                    ToastUtil.showToastRes(R.string.durec_edit_intro_and_outro_error);
                }
                // The adjust event is reported whether or not cropping produced a bitmap.
                if (mode == 0) {
                    TrimDetailsReporter.reportIntroOutroAdjustOk("intro");
                } else {
                    TrimDetailsReporter.reportIntroOutroAdjustOk("outro");
                }
            }
        });
        dialog.show();
    }

    /**
     * Reuses the first existing picture item, so repeated calls never add a second one. Otherwise
     * it inserts a new item at position 1, just after the add button, or at 0 on an empty list. It
     * marks the item selected without clearing the others. notify is passed straight to
     * onCustomSelected as addFrontItem.
     */
    private void addCustomItem(String path, Bitmap part, boolean notify) {
        int pos;
        ItemData addItem = null;
        for (ItemData d : items) {
            if (d.type == INTRO_TYPE_PICTURE) {
                addItem = d;
                break;
            }
        }
        pos = items.size() > 0 ? 1 : 0;
        boolean inserted = addItem == null;
        if (addItem == null) {
            addItem = new ItemData();
            items.add(pos, addItem);
        }
        addItem.type = INTRO_TYPE_PICTURE;
        addItem.selected = true;
        addItem.bitmap = part;
        addItem.pictureName = path;
        // With no adapter yet there is nothing to notify; the first refreshAdapter shows the
        // change. An insert or a change is signalled depending on whether the item is new.
        if (adapter != null) {
            if (inserted) {
                adapter.notifyItemInserted(pos);
            } else {
                adapter.notifyItemChanged(items.indexOf(addItem));
            }
        }
        selectedItem = addItem;
        if (listener != null) {
            listener.onCustomSelected(path, part, notify);
        }
    }

    /**
     * Does nothing, not even resetting selectedItem, until the adapter exists. Passing false lets
     * a caller that redraws afterwards skip an extra full refresh.
     */
    public void clearSelection(boolean notifyAdapter) {
        if (items != null && adapter != null) {
            for (ItemData item : items) {
                item.selected = false;
            }
            selectedItem = null;
            if (notifyAdapter) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void selectTemplate(String name) {
        // Stored before the check so that, when no template exists yet, setTemplateInfoList can
        // apply it later.
        selectedName = name;
        if (hasSelectableTemplate()) {
            selectTemplateByName();
            refreshAdapter();
        }
    }

    private boolean hasSelectableTemplate() {
        // More than one item means at least one entry besides the add button.
        return items.size() > 1 && !TextUtils.isEmpty(selectedName);
    }

    /**
     * Marks only the first item whose name equals selectedName and reports it with offline false.
     * If nothing matches, nothing changes. Flags on other items are not cleared here.
     */
    private void selectTemplateByName() {
        for (ItemData d : items) {
            if (!TextUtils.equals(d.name, selectedName)) {
                continue;
            }

            d.selected = true;
            if (listener != null) {
                listener.onTemplateSelected(d.name, false);
            }
            selectedItem = d;
            break;
        }
    }

    public void setPendingPicture(String path, Bitmap bitmap) {
        pendingName = path;
        pendingBitmap = bitmap;
        // Applies now only if the add item already exists; otherwise setTemplateInfoList applies
        // it after building the list.
        if (hasPendingPicture()) {
            applyPendingPicture();
        }
    }

    private boolean hasPendingPicture() {
        return items.size() >= 1 && !TextUtils.isEmpty(pendingName) && pendingBitmap != null;
    }

    /**
     * Skips adding when some item already carries this picture name, so repeating the same path
     * does not report it again.
     */
    private void applyPendingPicture() {
        boolean hasName = false;
        for (ItemData d : items) {
            if (TextUtils.equals(d.pictureName, pendingName)) {
                hasName = true;
                break;
            }
        }

        if (!hasName) {
            addCustomItem(pendingName, pendingBitmap, false);
        }
    }

    public void markReady() {
        ready = true;
        if (hasReadyItems()) {
            selectFirstItem();
        }
    }

    private boolean hasReadyItems() {
        return items.size() > 1 && ready;
    }

    /**
     * Index 1 is the first entry after the add button, and hasReadyItems guarantees it exists.
     * refreshAdapter, which may create the adapter, runs before the listener is told.
     */
    private void selectFirstItem() {
        selectedItem = items.get(1);
        selectedItem.selected = true;
        refreshAdapter();
        if (listener != null) {
            listener.onTemplateSelected(selectedItem.name, false);
        }
    }

    public void setOnSelectedListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * offline is false for selections made in code and true for user taps. addFrontItem is true
     * from the crop dialog and from taps, and false for a pending picture.
     */
    public interface SelectionListener {
        void onTemplateSelected(String name, boolean offline);
        void onCustomSelected(String path, Bitmap bitmap, boolean addFrontItem);
        void onDeselected();
    }

    private static class ItemData {
        public int type;
        public String name;
        public String imageUrl;
        public boolean selected = false;
        public String pictureName;
        public Bitmap bitmap;

    }

    private class TemplateAdapter extends RecyclerView.Adapter<TemplateViewHolder> {

        @Override
        public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.durec_add_picture_item_layout, parent, false);
            return new TemplateViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TemplateViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    /**
     * Keeps the item it was last bound to so the click handler can read its type and flag.
     */
    class TemplateViewHolder extends RecyclerView.ViewHolder {
        private View container, addIcon;
        private ImageView pictureView;
        private ImageView selectIcon;
        private ItemData item;

        TemplateViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.recommended_picture_container);
            addIcon = itemView.findViewById(R.id.add_icon);
            pictureView = (ImageView) itemView.findViewById(R.id.recommended_picture);
            selectIcon = (ImageView) itemView.findViewById(R.id.select_icon);

            container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on a holder with no adapter position or no bound item are ignored.
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION || item == null) {
                        return;
                    }

                    // The add button only opens the picker and never becomes selected.
                    if (item.type == INTRO_TYPE_ADD) {
                        openPicker();
                        if (mode == 0) {
                            TrimDetailsReporter.reportIntroOutroLocalAdd("intro");
                        } else {
                            TrimDetailsReporter.reportIntroOutroLocalAdd("outro");
                        }
                        return;
                    }

                    // Re-read from items so the flag checked belongs to the entry now at this
                    // position.
                    item = items.get(pos);
                    // Tapping an unselected item makes it the only selected one; tapping the
                    // selected item deselects it and reports onDeselected.
                    if (!item.selected) {
                        selectPosition(pos);
                        if (item.type == INTRO_TYPE_PICTURE) {
                            if (listener != null) {
                                listener.onCustomSelected(item.pictureName, item.bitmap, true);
                            }
                        } else if (item.type == INTRO_TYPE_TEMPLATE && listener != null) {
                            listener.onTemplateSelected(item.name, true);
                        }
                    } else {
                        clearItemSelection();
                        if (listener != null) {
                            listener.onDeselected();
                        }
                    }

                    // A full refresh redraws every selection icon, since selectPosition may have
                    // cleared flags on other items.
                    adapter.notifyDataSetChanged();
                    recyclerView.scrollToPosition(pos);
                    selectedItem = item;
                }
            });
        }

        /**
         * clearSelection(false) skips its own refresh because the click handler notifies the
         * adapter right after.
         */
        private void selectPosition(int pos) {
            clearSelection(false);
            this.item.selected = true;
            selectedItem = items.get(pos);
        }

        private void clearItemSelection() {
            this.item.selected = false;
            selectedItem = null;
        }

        /**
         * Loads images only for template and picture items. A picture item with a null bitmap
         * leaves the image view as it was.
         */
        void bind(ItemData item) {
            this.item = item;
            updateVisibility(item.type);
            if (item.type == INTRO_TYPE_TEMPLATE) {
                com.bumptech.glide.Glide.with(getContext()).load(item.imageUrl).into(pictureView);
            } else if (item.type == INTRO_TYPE_PICTURE) {
                if (item.bitmap != null) {
                    pictureView.setImageBitmap(item.bitmap);
                }
            }
            selectIcon.setSelected(item.selected);
        }

        /**
         * The add item shows only its plus icon; every other type shows the image and the
         * selection icon.
         */
        private void updateVisibility(int type) {
            addIcon.setVisibility(type == INTRO_TYPE_ADD ? View.VISIBLE : View.GONE);
            pictureView.setVisibility(type == INTRO_TYPE_ADD ? View.GONE : View.VISIBLE);
            selectIcon.setVisibility(type != INTRO_TYPE_ADD ? View.VISIBLE : View.GONE);
        }


        /**
         * Opens a single-item picker without camera, GIFs or preview, using request code 1000 in
         * mode 0 and 1001 otherwise. getContext() must be an Activity or the cast throws
         * ClassCastException.
         */
        private void openPicker() {
            MediaPicker.create()
                    .setShowCamera(false)
                    .setDataType(2)
                    .setShowGif(false)
                    .setPreviewEnabled(false)
                    .setMaxCount(1)
                    .start((Activity) getContext(), mode == 0 ? 1000 :
                            1001);
        }
    }

}
