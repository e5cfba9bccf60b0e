/*
 * Holds the folders of media items and one ordered selection list shared by all tiles.
 * currentFolderIndex chooses which folder's items are listed. Items are appended to the selection
 * in the order they are picked, so an item's index in the list gives its displayed order number.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.adapter2;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaBucket;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMediaAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /**
     * 选中的项目在 data 中的位置
     */
    public int currentFolderIndex = 0;
    protected List<MediaBucket> folders = new ArrayList<>();

    protected List<MediaItem> selectedItems = new ArrayList<>();

    public boolean isSelected(MediaItem item) {
        // List.contains and indexOf compare with MediaItem.equals.
        return getSelectedItems().contains(item);
    }

    public int indexOfItem(MediaItem item) {
        return getSelectedItems().indexOf(item);
    }

    public void toggleSelection(MediaItem item) {
        if (selectedItems.contains(item)) {
            // remove(Object) drops the first match, and later entries move down one place; for
            // example, removing the first of three picks turns orders 2 and 3 into 1 and 2.
            selectedItems.remove(item);
        } else {
            selectedItems.add(item);
        }
    }

    public void clearSelection() {
        selectedItems.clear();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public void setCurrentFolder(int index) {
        // There is no bounds check here; an invalid index makes getCurrentItems throw
        // IndexOutOfBoundsException.
        currentFolderIndex = index;
    }

    public List<MediaItem> getCurrentItems() {
        return folders.get(currentFolderIndex).getItems();
    }

    public List<String> getCurrentPaths() {
        List<String> paths = new ArrayList<>(getCurrentItems().size());
        for (MediaItem it : getCurrentItems()) {
            paths.add(it.getName());
        }
        return paths;
    }

    public List<MediaItem> getSelectedItems() {
        return selectedItems;
    }

    public MediaItem findItemByPath(String path) {
        // Searches only the first folder, whichever folder is current.
        for (MediaItem it : (List<MediaItem>) folders.get(0).getItems()) {
            if (TextUtils.equals(path, it.getName())) {
                return it;
            }
        }
        return null;
    }
}
