/*
 * Supplies one row per media folder to a list widget, showing a cover, a label and an item count.
 * getView inflates a row only once and caches a FolderViewHolder in the view's tag, so a recycled
 * row is only rebound. bind loads the cover with Glide and formats the count with one of the two
 * string resources given to the constructor.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.adapter2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidnetworking.R;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaBucket;
import com.valravan.videorecording.screenrecorder.RecorderGlide;

import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends BaseAdapter {
    private List<MediaBucket> folders = new ArrayList();
    private Context context;
    private int coverSize;
    private int singleCountRes;
    private int multiCountRes;

    public Object getItem(int position) {
        return this.getFolderAt(position);
    }

    public FolderAdapter(Context context, List<MediaBucket> folders, int singleCountRes, int multiCountRes, int coverSize) {
        // The list is kept, not copied, so later changes to it show after notifyDataSetChanged.
        this.folders = folders;
        this.context = context;
        this.singleCountRes = singleCountRes;
        this.multiCountRes = multiCountRes;
        this.coverSize = coverSize;
    }

    public int getCount() {
        return this.folders.size();
    }

    public MediaBucket getFolderAt(int index) {
        return this.folders.get(index);
    }

    public long getItemId(int position) {
        // Ids come from the bucket's hashCode, so two equal buckets get the same id.
        return (long) this.folders.get(position).hashCode();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        FolderAdapter.FolderViewHolder folderViewHolder;
        // A null convertView means there is no row to recycle; otherwise its tag already holds the
        // holder made in this branch.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_picker_folder_item, parent, false);
            folderViewHolder = new FolderAdapter.FolderViewHolder(convertView);
            convertView.setTag(folderViewHolder);
        } else {
            folderViewHolder = (FolderAdapter.FolderViewHolder) convertView.getTag();
        }

        MediaBucket folder = this.folders.get(position);
        folderViewHolder.bind(folder);
        return convertView;
    }

    private class FolderViewHolder {
        public ImageView cover;
        public TextView nameView;
        public TextView countView;

        public FolderViewHolder(View rootView) {
            this.cover = (ImageView) rootView.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.iv_dir_cover);
            this.nameView = (TextView) rootView.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.tv_dir_name);
            this.countView = (TextView) rootView.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.tv_dir_count);
        }

        /**
         * Null counts as dead and a non-Activity context counts as alive. An Activity counts as
         * alive until it is finishing or destroyed, because Glide refuses to start a load for a
         * destroyed Activity.
         */
        private boolean isContextAlive(Context context) {
            if (context == null) {
                return false;
            } else if (!(context instanceof Activity)) {
                return true;
            } else {
                Activity activity = (Activity) context;
                return !activity.isFinishing() && !activity.isDestroyed();
            }
        }

        public void bind(MediaBucket imageFolder) {
            // When the context is not alive the whole bind is skipped, so a recycled row keeps its
            // previous cover and text.
            if (this.isContextAlive(FolderAdapter.this.context)) {
                // The cover loads from the string getBucketName returns, at coverSize, with a 10%
                // thumbnail shown first; the label shows getPath.
                RecorderGlide.with(FolderAdapter.this.context).load(imageFolder.getBucketName()).override(FolderAdapter.this.coverSize).thumbnail(0.1F).into(this.cover);
                this.nameView.setText(imageFolder.getPath());
                int size = imageFolder.getItems() != null ? imageFolder.getItems().size() : 0;
                // Null items count as 0, and both 0 and 1 use the single resource. Five items use
                // the multi resource with 5 as its argument.
                if (size <= 1) {
                    this.countView.setText(this.countView.getContext().getString(FolderAdapter.this.singleCountRes, new Object[]{size}));
                } else {
                    this.countView.setText(this.countView.getContext().getString(FolderAdapter.this.multiCountRes, new Object[]{size}));
                }

            }
        }
    }
}
