/*
 * Image picker page on the staggered grid. loadData asks FileLoaderHelper for image buckets, with
 * GIFs included or left out according to the SHOW_GIF argument. It then fills the inherited
 * categories list, shows the first bucket and passes the result to categoriesListener, or shows an
 * empty view when nothing comes back. A tap on the adapter footer starts a camera intent built by
 * CameraHelper with request code 1. onActivityResult checks for that same code and puts the new
 * photo at the top of the first bucket. CameraHelper is also given the fragment's saved-state
 * bundle on save and restore.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valravan.videorecording.screen.recorder.main.picture.picker.adapter2.MediaAdapter;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.ImageItem;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaBucket;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;
import com.valravan.videorecording.screen.recorder.main.picture.picker.cache.CameraHelper;
import com.valravan.videorecording.screen.recorder.main.picture.picker.cache.FileLoaderHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.IOException;
import java.util.List;

/**
 * 使用一列一行的网格布局的方式排列的图片的图片选择页面Fragment
 */
public class ImagePickerFragment
        extends StaggeredGridFragment<ImageItem>
        implements View.OnClickListener, MediaPickerFragment.CategoryClickListener {

    /**
     * Created in onCreate and used without a null check by the footer click, onActivityResult,
     * onSaveInstanceState and onViewStateRestored, so those must not run before onCreate.
     */
    private CameraHelper cameraHelper;

    /**
     * The arguments bundle is kept as the fragment's arguments, and loadData reads SHOW_GIF from
     * it later.
     */
    public static ImagePickerFragment newInstance(Bundle arguments) {
        ImagePickerFragment imageGridFragment = new ImagePickerFragment();
        imageGridFragment.setArguments(arguments);
        return imageGridFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate and relies on the inherited adapter already being non-null
        // here.
        cameraHelper = new CameraHelper(getContext());
        adapter.setFooterClickListener(new MediaAdapter.OnFooterClickListener() {
            @Override
            public void onFooterClick() {
                try {
                    Intent intent = cameraHelper.createTakePhotoIntent();
                    // Request code 1 must match the check in onActivityResult, or the taken photo
                    // is never added.
                    startActivityForResult(intent, 1);
                } catch (IOException ignore) {
                }
            }
        });
    }

    @Override
    public void loadData() {
        // Bundle.getBoolean returns false when the key is missing, so GIFs are left out by
        // default; getArguments must not be null, which holds when the fragment is built through
        // newInstance.
        boolean showGif = getArguments().getBoolean("SHOW_GIF");
        // Loading is skipped while the fragment is not attached to an activity.
        if (getActivity() != null) {
            FileLoaderHelper.loadImages(getActivity(), showGif,
                    new FileLoaderHelper.ResultCallback<MediaItem>() {
                        @Override
                        public void onResult(List<MediaBucket<MediaItem>> categories) {
                            // A null list and an empty list both go to the empty-view branch.
                            if (categories != null && categories.size() > 0) {
                                showEmptyView(false);
                                // Clearing before adding makes each load replace the earlier
                                // buckets instead of appending duplicates.
                                ImagePickerFragment.this.categories.clear();
                                ImagePickerFragment.this.categories.addAll(categories);
                                // Folder 0 is selected and the earlier selection is matched
                                // against that bucket's items.
                                adapter.setCurrentFolder(0);
                                retainSelected(categories.get(0).getItems());
                                adapter.notifyDataSetChanged();
                                if (categoriesListener != null) {
                                    categoriesListener.onCategoriesLoaded(categories);
                                }
                            } else {
                                setEmptyResources(R.drawable.durec_no_screenshots,
                                        R.string.durec_no_available_img);
                                showEmptyView(true);
                                if (categoriesListener != null) {
                                    // Listeners get null rather than an empty list when no images
                                    // were found.
                                    categoriesListener.onCategoriesLoaded(null);
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, and a cancelled camera, leave the list unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            cameraHelper.onPhotoTaken();
            // If no bucket has been loaded yet, the new photo is not put into the list.
            if (categories.size() > 0) {
                String imgPath = cameraHelper.getCurrentPhotoPath();
                MediaBucket category = categories.get(0);
                // Putting the item at index 0 of the first bucket makes the new photo show first;
                // its id is the hash code of its path.
                category.getItems().add(0,
                        new MediaItem(imgPath.hashCode(), imgPath, 4,
                                cameraHelper.getCurrentPhotoDate(), MediaItem.MediaType.IMAGE));
                category.setBucketName(imgPath);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Helper state is written into the same bundle before the superclass saves its own.
        cameraHelper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        cameraHelper.onRestoreInstanceState(savedInstanceState);
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onCategoryClick(int position, MediaBucket category) {
        // position is the index of the clicked bucket in the categories list that the adapter
        // shows.
        adapter.setCurrentFolder(position);
        adapter.notifyDataSetChanged();
    }

    @Override
    public String getPageName() {
        return "图片选择页面Fragment";
    }

    @Override
    public void onClick(View v) {

    }
}
