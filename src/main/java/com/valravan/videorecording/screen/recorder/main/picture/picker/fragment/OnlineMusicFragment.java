/*
 * Builds the online music page. The catalog JSON from data pipe 4 is parsed into buckets, an
 * all-music bucket first and then one per known category id, held in one categories list that two
 * adapters share. A horizontal category strip in the header picks the bucket, and the vertical
 * music list shows that bucket's items. Each pick also sends the bucket's label as a local title
 * broadcast and records its id in the static currentCategoryId. loadMusic runs in onCreate before
 * any view exists, so its empty-state choice is kept in a flag and applied in onViewCreated.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.datapipe.DataPipeManager;
import com.valravan.videorecording.screen.recorder.main.picture.picker.adapter2.BaseMediaAdapter;
import com.valravan.videorecording.screen.recorder.main.picture.picker.adapter.MusicViewHolder;
import com.valravan.videorecording.screen.recorder.main.picture.picker.cache.DescendingHeightComparator;
import com.valravan.videorecording.screen.recorder.main.picture.picker.cache.OnlineMusicFileManager;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.AudioItem;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.MusicTypeLabels;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaBucket;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.DuEmptyView;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.activity.BaseFragment;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineMusicFragment extends BaseFragment {

    private RecyclerView musicList;
    private MusicAdapter musicAdapter;
    private ViewStub emptyViewStub;
    private List<MediaBucket> categories;
    private View shadowCover;
    private MusicViewHolder.OnMusicSelectedListener listener;
    private boolean emptyShown = false;
    private CategoryAdapter categoryAdapter;
    private String title;
    /**
     * Static, so every instance shares it; this class only sets it back to false in onDestroy.
     */
    public static boolean loaded;
    /**
     * Id of the bucket last bound as selected or clicked in the category strip; being static, it
     * outlives the fragment.
     */
    public static String currentCategoryId;

    /**
     * Replaces the shared categories in place, so both adapters see the new buckets, selects the
     * first one (the all-music bucket) and broadcasts its label as the title. A null catalog, an
     * empty array or text that is not a JSON array shows the empty view instead.
     */
    public void loadMusic() {
        // Skipped while detached, because getString in the parser and getContext in the broadcast
        // need the activity.
        if (getActivity() == null)
            return;
        String json = DataPipeManager.getInstance().getPipeData(4);
                Logger.info("OnlineMusic", "online music json:" + json);
        List<MediaBucket> tempCategories = parseCategories(json);
        if (tempCategories != null && tempCategories.size() > 0) {
                    Logger.info("OnlineMusic", "online music category size:" + tempCategories
                            .size());
            showEmptyView(false);
            categories.clear();
            categories.addAll(tempCategories);
            musicAdapter.setCurrentFolder(0);
            musicAdapter.notifyDataSetChanged();
            // getPath holds the bucket's display label, set from MusicTypeLabels in
            // parseCategories.
            title = tempCategories.get(0).getPath();
            sendTitleBroadcast();
        } else {
            showEmptyView(true);
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * it; the title is the label last chosen.
     */
    public void sendTitleBroadcast() {
        Intent intent = new Intent("com.screenshot.REC.screen.recorder.free.durecorder.action.SET_TITLE");
        intent.putExtra(Intent.EXTRA_TITLE, title);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }


    /**
     * Returns null for a null catalog or an empty array, and an empty list for text that is not a
     * JSON array. Otherwise it returns the all-music bucket at index 0 followed by one bucket per
     * usable category, in JSON order. Entries without an int cId, with a cId unknown to
     * MusicTypeLabels, without a music array or with no usable tracks are skipped. For example,
     * two usable categories of 3 and 2 tracks give three buckets holding 5, 3 and 2 items. If no
     * category is usable, the list still holds the empty all-music bucket, so loadMusic does not
     * show the empty view.
     */
    private List<MediaBucket> parseCategories(String json) {
        if (json == null)
            return null;

        List<MediaBucket> cList = new ArrayList<>();
        MediaBucket<AudioItem> allMusicBucket = new MediaBucket<>();
        List<AudioItem> allMusicItems = new ArrayList<>();

        //all
        allMusicBucket.setBucketId(String.valueOf(0));
        allMusicBucket.setPath(getString(MusicTypeLabels.getLabelResId(0)));

        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(json);

        } catch (JSONException e) {
            return cList;
        }
        if (jsonArray.length() <= 0) {
            return null;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject categoryObject;
            int cId;
            try {
                categoryObject = jsonArray.getJSONObject(i);
                cId = categoryObject.getInt("cId");
            } catch (JSONException e) {
                continue;
            }

            if (MusicTypeLabels.getLabels().containsKey(cId)) {
                // A missing priority reads as 0; it is stored on the bucket, but the bucket list
                // itself is not reordered by it.
                int priority = categoryObject.optInt("priority");
                JSONArray mList;
                try {
                    mList = categoryObject.getJSONArray("music");
                } catch (JSONException e) {
                    continue;
                }

                List<AudioItem> musicItems = parseMusicItems(mList);

                if (musicItems.size() > 0) {
                    MediaBucket<AudioItem> mediaBucket = new MediaBucket<>();
                    mediaBucket.setBucketId(String.valueOf(cId));
                    mediaBucket.setPath(getString(MusicTypeLabels.getLabelResId(cId)));
                    mediaBucket.setPriority(priority);
                    // The same AudioItem objects go into both this bucket and the all-music
                    // bucket, so a change to one item shows in both lists.
                    allMusicItems.addAll(musicItems);
                    Collections.sort(musicItems, new DescendingHeightComparator());
                    mediaBucket.setItems(musicItems);
                    cList.add(mediaBucket);
                }
            }
        }

        // The all-music list is sorted on its own after every category is merged, so its order is
        // the comparator's rather than the JSON order.
        Collections.sort(allMusicItems, new DescendingHeightComparator());
        allMusicBucket.setItems(allMusicItems);
                Logger.info("OnlineMusic", "online all music category size:" + allMusicBucket
                        .getItems().size());
        cList.add(0, allMusicBucket);
        return cList;
    }

    /**
     * Turns one category's music array into items, skipping entries that are not objects, lack a
     * link string or have an empty link.
     */
    private List<AudioItem> parseMusicItems(JSONArray jsonArray) {
        List<AudioItem> musicItems = new ArrayList<>();

        for (int j = 0; j < jsonArray.length(); j++) {
            JSONObject musicObject;
            AudioItem item = new AudioItem();
            String link;
            try {
                musicObject = jsonArray.getJSONObject(j);
                link = musicObject.getString("link");
            } catch (JSONException e) {
                continue;
            }
                    Logger.info("OnlineMusic", "music link:" + link);
            if (TextUtils.isEmpty(link))
                continue;

            String displayName = musicObject.optString("name");
            // A track already saved locally is looked up by its display name.
            String musicLocalPath = OnlineMusicFileManager.getInstance().getLocalPath(displayName);
            // When a local file exists, the item is marked selected, its name becomes the local
            // path, its timestamp holds the file size and its duration is read from the file.
            // Otherwise the name is the remote link and the timestamp is 0. dateModified carries
            // the JSON size and id carries mId, each 0 when missing.
            if (musicLocalPath != null) {
                item.setSelected(true);
                item.setName(musicLocalPath);
                item.setTimestamp(OnlineMusicFileManager.getInstance().getFileSize(musicLocalPath));
                item.setDuration(FileHelper.getVideoDuration(musicLocalPath));
            } else {
                item.setSelected(false);
                item.setName(link);
                item.setTimestamp(0L);
            }
            item.setDisplayName(displayName);
            item.setDateModified(musicObject.optLong("size"));
            item.setId(musicObject.optInt("mId"));
            item.setMediaType(MediaItem.MediaType.AUDIO);
            item.setPriority(musicObject.optInt("priority"));

            musicItems.add(item);
        }

        return musicItems;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        categories = new ArrayList<>();
        // The adapter is built over the same list loadMusic fills, so data loaded here appears
        // once the view attaches the adapter.
        musicAdapter = new MusicAdapter(categories);
        // Runs before onCreateView, so at this point showEmptyView can only store its flag.
        loadMusic();
    }

    private RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.durec_music_list_layout, container, false);
        musicList = root.findViewById(R.id.rv_list);
        musicList.setLayoutManager(createLayoutManager(getContext()));
        musicList.setAdapter(musicAdapter);
        musicList.setItemAnimator(new DefaultItemAnimator());
        // This bottom padding is overwritten by the setPadding(0, 0, 0, 0) below, so the list ends
        // with no padding.
        musicList.setPadding(0, 0, 0, getResources().getDimensionPixelOffset(R
                .dimen.durec_picker_recyclerview_pb));
        FrameLayout headerView = root.findViewById(R.id.header_view);

        // The header is a vertical column holding the category strip over a 1-pixel divider line.
        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                .MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        View categoryList = createCategoryList();

        layout.addView(categoryList);

        View line = new View(getContext());
        line.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1));
        line.setBackgroundColor(Color.parseColor("#e3e2e2"));
        layout.addView(line);

        headerView.addView(layout);
        musicList.setPadding(0, 0, 0, 0);

        // setShadowVisible does nothing until this is assigned.
        shadowCover = root.findViewById(R.id.shadow_cover);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the state loadMusic chose in onCreate, inflating the empty view now that
        // getView() returns the root.
        showEmptyView(emptyShown);
    }

    /**
     * Also assigns categoryAdapter, which CategoryViewHolder.onClick uses, so category clicks
     * depend on onCreateView having run.
     */
    private View createCategoryList() {
        RecyclerView recyclerView = new RecyclerView(getContext());
        categoryAdapter = new CategoryAdapter();
        recyclerView.setAdapter(categoryAdapter);
        recyclerView.setBackgroundColor(Color.WHITE);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        return recyclerView;
    }

    /**
     * Inflates the stub on the first show with the fixed no-music icon and message, then only
     * toggles visibility; before the view exists, only the flag is kept.
     */
    protected void showEmptyView(boolean show) {
        emptyShown = show;
        if (show) {
            if (emptyViewStub == null) {
                View root = getView();
                if (root != null) {
                    emptyViewStub = root.findViewById(R.id.durec_empty_view);
                    DuEmptyView emptyView = (DuEmptyView) emptyViewStub.inflate();
                    emptyView.setIcon(R.drawable.durec_no_music);
                    emptyView.setMessage(R.string.durec_no_available_music);
                    emptyViewStub.setVisibility(View.VISIBLE);
                }
            } else {
                emptyViewStub.setVisibility(View.VISIBLE);
            }

        } else {
            if (emptyViewStub != null) {
                emptyViewStub.setVisibility(View.GONE);
            }
        }
    }

    public void setShadowVisible(boolean isVisible) {
        if (shadowCover == null)
            return;
        shadowCover.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setListener(MusicViewHolder.OnMusicSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared file manager state and resets loaded; currentCategoryId keeps its last
        // value.
        OnlineMusicFileManager.getInstance().clear();
        loaded = false;
    }

    @Override
    public String getPageName() {
        return "在线音乐选择页面";
    }

    /**
     * Shows the items of the bucket at currentFolderIndex; folders, inherited from
     * BaseMediaAdapter, is the fragment's categories list.
     */
    private class MusicAdapter extends BaseMediaAdapter<RecyclerView.ViewHolder> {

        public MusicAdapter(List<MediaBucket> folders) {
            this.folders = folders;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindMusicHolder((MusicViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createMusicHolder(parent, viewType);
        }

        public MusicViewHolder createMusicHolder(ViewGroup parent, int viewType) {

            View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_music_item_layout, parent, false);

            return new MusicViewHolder(listItem);
        }

        public void bindMusicHolder(MusicViewHolder holder, int position) {
            holder.bind((MediaItem) folders.get(currentFolderIndex).getItems().get(position), position);
            // Set on every bind, so a listener given to setListener later reaches each row as it
            // is rebound.
            holder.setListener(OnlineMusicFragment.this.listener);
        }

        @Override
        public int getItemCount() {
            // Zero while no buckets are loaded, which keeps binding from indexing an empty list.
            return folders != null && folders.size() > 0 ? folders.get
                    (currentFolderIndex).getItems().size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the item's media type code; createMusicHolder ignores it and always
            // builds a music row.
            return ((MediaItem) folders.get(currentFolderIndex).getItems().get(position)).getMediaType().code;
        }
    }

    private class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

        /**
         * Starts at 0, matching the first bucket that loadMusic selects.
         */
        private int selectedIndex;

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CategoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R
                    .layout.durec_music_category_item, null));
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, final int position) {
            holder.bind(position, selectedIndex);
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        /**
         * Rebinding every row is what moves the highlight and refreshes currentCategoryId.
         */
        public void setSelectedIndex(int index) {
            selectedIndex = index;
            notifyDataSetChanged();
        }
    }

    private class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView nameView;
        /**
         * Adapter position captured at bind time and used by onClick.
         */
        private int index;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.music_category_name);
        }

        public void bind(int position, int selectedIndex) {
            index = position;
            String category = categories.get(position).getPath();
            nameView.setText(category);

            if (position == selectedIndex) {
                // Binding the selected row also records its id, so currentCategoryId follows the
                // highlight even before any click.
                currentCategoryId = categories.get(position).getBucketId();
                nameView.setSelected(true);
            } else
                nameView.setSelected(false);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Updates the strip first, then switches the music list to the same index so both show
            // the same bucket; the title broadcast and the report follow. The report value joins
            // index and bucket id, so index 2 with id 5 gives 2_5.
            categoryAdapter.setSelectedIndex(index);
            musicAdapter.setCurrentFolder(index);
            musicAdapter.notifyDataSetChanged();
            String value = categories.get(index).getPath();
            title = value;
            sendTitleBroadcast();
            currentCategoryId = categories.get(index).getBucketId();
            ReportUtils.reportKeyValue("trim_details", "music_tab", index + "_" + currentCategoryId);
        }
    }
}
