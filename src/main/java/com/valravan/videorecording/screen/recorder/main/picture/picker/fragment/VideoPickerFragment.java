/*
 * Video picker. loadData asks FileLoaderHelper for video buckets; in the callback it either fills
 * the inherited categories list and shows the first bucket, or sets the no-video empty state, and
 * it tells any CategoriesLoadedListener in both cases. onCategoryClick switches the adapter to the
 * clicked bucket, and newInstance sets the caller's bundle as the fragment arguments.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.fragment;

import android.os.Bundle;

import com.valravan.videorecording.screen.recorder.main.picture.picker.cache.FileLoaderHelper;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.VideoItem;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaBucket;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.List;

public class VideoPickerFragment extends BasePickerFragment implements MediaPickerFragment
        .CategoryClickListener {

    public static VideoPickerFragment newInstance(Bundle args) {
        VideoPickerFragment fragment = new VideoPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void loadData() {
        // Nothing is loaded while detached from an activity.
        if (getActivity() == null)
            return;
        // loadVideos starts loader id 2, which LoaderFactory makes a VideoLoader.
        FileLoaderHelper.loadVideos(getActivity(), new FileLoaderHelper.ResultCallback<VideoItem>() {
            @Override
            public void onResult(List<MediaBucket<VideoItem>> result) {
                if (result != null && result.size() > 0) {
                    showEmptyView(false);
                    categories.clear();
                    categories.addAll(result);
                    adapter.setCurrentFolder(0);
                    // A List<VideoItem> cannot be cast straight to List<MediaItem>, hence the cast
                    // through the raw List; only the first bucket's items are passed, as that
                    // bucket is the one shown.
                    retainSelected((List<MediaItem>) (List) result.get(0).getItems());
                    adapter.notifyDataSetChanged();
                    // The listener receives the full bucket list here and null in the empty case.
                    if (categoriesListener != null) {
                        categoriesListener.onCategoriesLoaded(categories);
                    }

                } else {
                    // The no-video icon and message are set before the empty view is shown.
                    setEmptyResources(R.drawable.durec_no_video_icon,
                            R.string.durec_no_available_video);
                    showEmptyView(true);
                    if (categoriesListener != null) {
                        categoriesListener.onCategoriesLoaded(null);
                    }
                }

            }
        });
    }

    @Override
    public void onCategoryClick(int index, MediaBucket bucket) {
        // index selects the bucket in categories; the bucket argument itself is not used.
        adapter.setCurrentFolder(index);
        adapter.notifyDataSetChanged();
    }

    @Override
    public String getPageName() {
        return "视频选择页面Fragment";
    }
}
