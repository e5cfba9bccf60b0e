/*
 * Lists the device's audio files, grouped into folder buckets, and lets the user switch folders
 * from a drop-down or fall back to the system file picker. onCreate starts the load once, and its
 * callback fills a single bucket list that both the song adapter and the folder adapter read, so
 * one notify refreshes each. The load and view creation may finish in either order, so the
 * dataLoaded and viewCreated flags let whichever comes second apply the folders and the
 * end-of-list check. A file chosen in the system picker is checked, resolved to a MediaStore row
 * and handed back to the hosting activity, which is then finished.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.picture.picker.adapter2.BaseMediaAdapter;
import com.valravan.videorecording.screen.recorder.main.picture.picker.adapter2.FolderAdapter;
import com.valravan.videorecording.screen.recorder.main.picture.picker.adapter.MusicViewHolder;
import com.valravan.videorecording.screen.recorder.main.picture.picker.cache.DescendingHeightComparator;
import com.valravan.videorecording.screen.recorder.main.picture.picker.cache.FileLoaderHelper;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.AudioItem;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaBucket;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem.MediaType;
import com.valravan.videorecording.screen.recorder.main.videos.edit.EditMediaReporter;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.DuEmptyView;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.activity.BaseFragment;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class LocalMusicFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The same list object is passed to MusicListAdapter and FolderAdapter in onCreate, so it is
     * only ever cleared and refilled, never reassigned; a new list would leave both adapters
     * showing stale data.
     */
    protected List<MediaBucket> folders;
    private RecyclerView recyclerView;
    private LocalMusicFragment.MusicListAdapter adapter;
    private FolderAdapter folderAdapter;
    private ListPopupWindow folderPopup;
    private View folderSelectButton;
    private TextView folderNameView;
    private String currentFolderName;
    private View shadowView;
    private ViewStub emptyViewStub;
    /**
     * Remembers the last requested empty state so onViewCreated can reapply it to a freshly built
     * view, and so onCreateView knows whether to hide the folder button.
     */
    private boolean emptyShown = false;
    private MusicViewHolder.OnMusicSelectedListener selectListener;
    /**
     * Set by updateBottomState; while true, the scroll listener skips its end-of-list report
     * because one was already sent when the data or view became ready.
     */
    private boolean atBottom = false;
    /**
     * dataLoaded and viewCreated together order the work between the load callback and
     * onCreateView: each side checks the other's flag and runs the view-dependent steps only if
     * the other has already happened.
     */
    private boolean dataLoaded = false;
    private boolean viewCreated = false;

    public static LocalMusicFragment newInstance(Bundle args) {
        LocalMusicFragment fragment = new LocalMusicFragment();
        if (args != null) {
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance survives configuration changes, so onCreate and the load run once
        // while views are rebuilt; this is why view references are re-bound in onCreateView and
        // onViewCreated.
        this.setRetainInstance(true);
        this.folders = new ArrayList();
        this.adapter = new LocalMusicFragment.MusicListAdapter(this.folders);
        this.folderAdapter = new FolderAdapter(this.getContext(), this.folders, R.string.__picker_video_one_count, R.string.__picker_video_count, android.support.v7.appcompat.R.style.Widget_AppCompat_Light_ActionBar_TabText_Inverse);
        // Started only after both adapters exist, because the callback notifies them.
        this.loadLocalMusic();
    }

    private void loadLocalMusic() {
        if (this.getActivity() != null) {
            // The callback may run before or after onCreateView; updateFolders returns early when
            // the folder button does not exist yet, and onCreateView repeats that call later.
            FileLoaderHelper.loadAudio(this.getActivity(), (buckets) -> {
                if (buckets != null && buckets.size() > 0) {
                    this.setEmptyVisible(false);
                    // Items are sorted before the buckets are published to the shared list, so the
                    // adapters never see an unsorted order.
                    this.sortSongs(buckets);
                    this.folders.clear();
                    this.folders.addAll(buckets);
                    // Resets the selection to the first bucket, since an index chosen before a
                    // reload may point past the new list.
                    this.adapter.setCurrentFolder(0);
                    this.adapter.notifyDataSetChanged();
                    this.updateFolders(this.folders);
                } else {
                    this.setEmptyVisible(true);
                    this.updateFolders((List)null);
                }

                // Reports the bucket count, not the song count; a null result reports "0".
                ReportUtils.reportKeyValue("trim_details", "music_number", buckets == null ? String.valueOf(0) : String.valueOf(buckets.size()));
                this.dataLoaded = true;
                if (this.viewCreated) {
                    this.updateBottomState();
                }

            });
        }
    }

    /**
     * Sorts each bucket's item list in place with DescendingHeightComparator and stores it back on
     * the bucket; an empty or null input is left untouched.
     */
    private void sortSongs(List<MediaBucket> buckets) {
        if (buckets != null && buckets.size() > 0) {
            Iterator iterator = buckets.iterator();

            while(iterator.hasNext()) {
                MediaBucket bucket = (MediaBucket)iterator.next();
                List items = bucket.getItems();
                Collections.sort(items, new DescendingHeightComparator());
                bucket.setItems(items);
            }
        }

    }

    /**
     * True when the last row is visible; because the footer is always the last row, this means the
     * "no music found" footer is on screen. With no songs the list has only the footer at position
     * 0, so the check is 0 == 1 - 1 and returns true.
     */
    private boolean isAtBottom() {
        if (this.recyclerView == null) {
            return false;
        } else {
            LinearLayoutManager layoutManager = (LinearLayoutManager)this.recyclerView.getLayoutManager();
            // When no row has been laid out, findLastVisibleItemPosition returns
            // RecyclerView.NO_POSITION (-1), which never matches because the count is at least
            // one.
            return layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1;
        }
    }

    private RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_music_list_layout, container, false);
        this.recyclerView = (RecyclerView)view.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.rv_list);
        this.shadowView = view.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.shadow_cover);
        this.recyclerView.setLayoutManager(this.createLayoutManager(this.getContext()));
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setPadding(0, 0, 0, this.getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_picker_recyclerview_pb));
        this.initFolderPopup(view);
        // Registered per view and removed in onDestroyView, so a retained fragment does not keep
        // listening to a discarded list.
        this.recyclerView.addOnScrollListener(this.scrollListener);
        this.viewCreated = true;
        if (this.dataLoaded) {
            // The load finished before the view existed, so its folder and bottom updates were
            // skipped; they are applied now. An empty result passes null, which hides the folder
            // button.
            this.updateFolders(this.emptyShown ? null : this.folders);
            this.updateBottomState();
        }

        return view;
    }

    /**
     * Records whether the footer is already visible and, if so, reports it once here so the scroll
     * listener does not have to.
     */
    private void updateBottomState() {
        if (this.isAtBottom()) {
            this.atBottom = true;
            EditMediaReporter.reportMusicNotFoundShow();
        } else {
            this.atBottom = false;
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reapplies the empty state chosen before the view existed; setEmptyVisible can only
        // inflate the stub once getView() is non-null. The retained instance's stub belongs to the
        // old view, so the new view's stub is looked up again.
        this.emptyViewStub = null;
        this.setEmptyVisible(this.emptyShown);
    }

    @Override
    public void onDestroyView() {
        // Assumes onCreateView ran, since recyclerView is assigned only there.
        this.recyclerView.removeOnScrollListener(this.scrollListener);
        super.onDestroyView();
    }

    /**
     * The state is stored before any view work so it survives a call made while getView() is null.
     * The stub is inflated only once per view: after inflation, ViewStub.setVisibility forwards to
     * the inflated view, so later calls just toggle it. Hiding before the first inflation does
     * nothing because there is nothing to hide.
     */
    private void setEmptyVisible(boolean visible) {
        this.emptyShown = visible;
        if (visible) {
            if (this.emptyViewStub == null) {
                View root = this.getView();
                if (root != null) {
                    this.emptyViewStub = (ViewStub)root.findViewById(R.id.durec_empty_view);
                    DuEmptyView emptyView = (DuEmptyView)this.emptyViewStub.inflate();
                    emptyView.setIcon(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_no_music);
                    emptyView.setMessage(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_no_available_music);
                    // The extra row is added only at first inflation, so reshowing the empty view
                    // does not add a second copy.
                    this.addNoMusicView(emptyView);
                    this.emptyViewStub.setVisibility(View.VISIBLE);
                }
            } else {
                this.emptyViewStub.setVisibility(View.VISIBLE);
            }
        } else if (this.emptyViewStub != null) {
            this.emptyViewStub.setVisibility(View.GONE);
        }

    }

    private void addNoMusicView(View emptyView) {
        // Inserts the clickable row beside the empty message by adding it to that message's
        // LinearLayout parent; it opens the system picker just as the list footer does.
        LinearLayout parent = (LinearLayout)emptyView.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_empty_message).getParent();
        View noMusicView = LayoutInflater.from(this.getActivity()).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_no_find_music_layout, (ViewGroup)null, false);
        noMusicView.setBackgroundResource(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_background);
        noMusicView.setOnClickListener((clicked) -> {
            this.openSystemFilePicker();
            EditMediaReporter.reportMusicNotFoundClick();
        });
        parent.addView(noMusicView);
    }

    /**
     * Only the first bucket's path is read from the argument; the folder adapter already reads the
     * shared list and only needs a notify. A non-empty list names the first bucket, an empty one
     * shows the "all music" string, and null hides the selector. Either naming branch also
     * broadcasts the title and resizes the popup.
     */
    public void updateFolders(List<MediaBucket> buckets) {
        if (this.folderSelectButton == null) {
            return;
        }
        if (buckets != null) {
            // Requires initFolderPopup to have run; folderSelectButton and folderNameView are null
            // before onCreateView, and onCreateView reapplies the loaded folders.
            this.folderSelectButton.setVisibility(View.VISIBLE);
            this.folderAdapter.notifyDataSetChanged();
            if (buckets.size() > 0) {
                MediaBucket first = buckets.get(0);
                this.folderNameView.setText(first.getPath());
                this.currentFolderName = first.getPath();
                this.broadcastTitle();
            } else {
                this.folderNameView.setText(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_all_music);
                this.currentFolderName = this.getString(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_all_music);
                this.broadcastTitle();
            }

            this.updatePopupHeight();
        } else {
            this.folderSelectButton.setVisibility(View.GONE);
        }

    }

    private void initFolderPopup(View root) {
        this.folderSelectButton = root.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.dir_select_btn);
        this.folderSelectButton.setVisibility(View.VISIBLE);
        this.folderNameView = (TextView)this.folderSelectButton.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.file_dir);
        this.folderNameView.setText(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_all_music);
        // Width -1 is ListPopupWindow.MATCH_PARENT and drop-down gravity 80 is Gravity.BOTTOM. The
        // popup is modal, so a touch outside dismisses it, and the dismiss listener then hides the
        // shadow that onClick shows.
        this.folderPopup = new ListPopupWindow(this.getActivity());
        this.folderPopup.setWidth(-1);
        this.folderPopup.setAnchorView(this.folderSelectButton);
        this.folderPopup.setAdapter(this.folderAdapter);
        this.folderPopup.setModal(true);
        this.folderPopup.setBackgroundDrawable(new BitmapDrawable());
        this.folderPopup.setDropDownGravity(80);
        this.folderPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LocalMusicFragment.this.folderPopup.dismiss();
                // position indexes the shared folders list directly, because the popup's
                // FolderAdapter was built over that same list.
                MediaBucket bucket = LocalMusicFragment.this.folders.get(position);
                LocalMusicFragment.this.folderNameView.setText(bucket.getPath());
                LocalMusicFragment.this.currentFolderName = bucket.getPath();
                LocalMusicFragment.this.broadcastTitle();
                // The song list is switched to the chosen bucket, and notifyDataSetChanged rebinds
                // every row, including the footer at the new end.
                adapter.setCurrentFolder(position);
                adapter.notifyDataSetChanged();
                ReportUtils.reportKeyValue("trim_details", "video_select", null);
            }
        });
        this.folderSelectButton.setOnClickListener(this);
        this.folderPopup.setOnDismissListener(() -> {
            this.setShadowVisible(false);
        });
    }

    /**
     * Sends the current folder name as a local broadcast under the standard title extra; it is
     * called whenever the shown folder changes, on load and on selection.
     */
    public void broadcastTitle() {
        Intent intent = new Intent("com.screenshot.REC.screen.recorder.free.durecorder.action.SET_TITLE");
        intent.putExtra("android.intent.extra.TITLE", this.currentFolderName);
        LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
    }

    /**
     * shadowView is bound in onCreateView, so this must not run before the view exists.
     */
    public void setShadowVisible(boolean visible) {
        this.shadowView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Caps the popup to five rows, multiplying the row count by the AppCompat button-bar height
     * used as the row height: 8 folders give 5 × height, 3 folders give 3 × height, and none give
     * a height of 0.
     */
    public void updatePopupHeight() {
        if (this.folderAdapter != null) {
            int count = this.folderAdapter.getCount();
            if (count >= 5) {
                count = 5;
            }

            if (this.folderPopup != null) {
                int itemHeight = this.getResources().getDimensionPixelOffset(android.support.v7.appcompat.R.dimen.abc_alert_dialog_button_bar_height);
                this.folderPopup.setHeight(count * itemHeight);
            }

        }
    }

    @Override
    public void onClick(View view) {
        // Toggles the folder popup. It is not shown once the activity is finishing, and its height
        // is recomputed first in case the folder count changed. The click is reported on every
        // tap, whether it opens or closes the popup.
        if (view == this.folderSelectButton) {
            if (this.folderPopup.isShowing()) {
                this.folderPopup.dismiss();
            } else if (this.getActivity() != null && !this.getActivity().isFinishing()) {
                this.updatePopupHeight();
                this.setShadowVisible(true);
                this.folderPopup.show();
            }

            ReportUtils.reportKeyValue("trim_details", "folder_click", "music");
        }

    }

    /**
     * Opens a chooser over any app that can return an openable audio file. Request code 153 is not
     * checked in onActivityResult, so any result delivered to this fragment takes that path. If
     * starting the chooser throws, the user gets a toast and nothing else changes.
     */
    private void openSystemFilePicker() {
        try {
            Intent intent = new Intent("android.intent.action.GET_CONTENT");
            intent.setType("audio/*");
            intent.addCategory("android.intent.category.OPENABLE");
            this.startActivityForResult(Intent.createChooser(intent, ""), 153);
        } catch (Exception e) {
            ToastUtil.showToastRes(R.string.durec_fail_to_open_system_file_system);
        }

    }

    public void setListener(MusicViewHolder.OnMusicSelectedListener listener) {
        this.selectListener = listener;
    }

    /**
     * Turns the picked file into an AudioItem. The early returns for an empty path, a missing dot
     * or an unsupported extension show a toast and leave the activity open. Every other path
     * reaches the end and finishes the activity if it is not destroyed, setting RESULT_OK only
     * when an AudioItem was found.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent resultIntent = null;
        // Any result but RESULT_OK just closes the activity without a result.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            Logger.info("LocalMusicFragment", "uri=" + uri);
            String path = FileHelper.getPathFromUri(this.getActivity(), uri);
            Logger.info("LocalMusicFragment", "path=" + path);
            if (TextUtils.isEmpty(path)) {
                ToastUtil.showToastRes(R.string.durec_nonsupport_music);
                return;
            }

            if (path.lastIndexOf(".") == -1) {
                ToastUtil.showToastRes(R.string.durec_nonsupport_music);
                return;
            }

            // The text after the last dot of the whole path is taken as the extension:
            // "/music/song.mp3" gives "mp3", but "/music/a.b/song" gives "b/song", which is
            // rejected.
            String extension = path.substring(path.lastIndexOf(".") + 1);
            if (this.isUnsupportedExtension(extension)) {
                ToastUtil.showToastRes(R.string.durec_nonsupport_music);
                return;
            }

            // MediaStore is searched by path first. If the file has no row,
            // FileHelper.insertAudio's returned URI is queried instead, and a failure at either
            // step leaves audio null.
            AudioItem audio = this.queryAudioByPath(path);
            if (audio == null) {
                Uri audioUri = FileHelper.insertAudio(path);
                Logger.info("LocalMusicFragment", "audio uri=" + audioUri);
                audio = this.queryAudioByUri(audioUri);
            }

            if (audio != null) {
                EditMediaReporter.reportUserSelectedMusic(path);
                resultIntent = this.buildResultIntent(audio);
            }
        } else {
            Logger.info("LocalMusicFragment", "result code=" + resultCode);
        }

        // Runs for both success and cancel, so the activity closes either way; the result is
        // attached only when resultIntent was built.
        if (this.getActivity() != null && !this.getActivity().isDestroyed()) {
            if (resultIntent != null) {
                this.getActivity().setResult(Activity.RESULT_OK, resultIntent);
            }

            this.getActivity().finish();
        }

    }

    /**
     * Matching is exact and case-sensitive against these ten lowercase extensions.
     */
    private boolean isUnsupportedExtension(String extension) {
        return !Arrays.asList("aac", "mp3", "mp4", "m4a", "3gp", "wav", "ogg", "wma", "webm", "mkv").contains(extension);
    }

    /**
     * The caller reads a one-element parcelable list under "SELECTED_MEDIAS", the same shape used
     * for a selection made from the list.
     */
    private Intent buildResultIntent(AudioItem audio) {
        ArrayList list = new ArrayList();
        list.add(audio);
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("SELECTED_MEDIAS", list);
        return intent;
    }

    /**
     * Matches the "_data" column exactly against the path and returns the first row as an
     * AudioItem. Any exception returns null, including the NullPointerException raised in
     * readAudioFromCursor when the resolver returns a null cursor. The finally block closes the
     * cursor on every path.
     */
    private AudioItem queryAudioByPath(String path) {
        Cursor cursor = null;

        try {
            cursor = DuRecorderApplication.getAppContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, (String[])null, "_data=?", new String[]{path}, (String)null);
            return this.readAudioFromCursor(cursor);
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    /**
     * Reads the row at a specific content URI, with the same null-on-failure and cursor-closing
     * rules as queryAudioByPath.
     */
    private AudioItem queryAudioByUri(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = DuRecorderApplication.getAppContext().getContentResolver().query(uri, (String[])null, (String)null, (String[])null, (String)null);
            return this.readAudioFromCursor(cursor);
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Only the first row is read. getColumnIndexOrThrow throws IllegalArgumentException when a
     * column is missing, and both callers catch it as null. The item is marked selected because it
     * is returned as the user's choice.
     */
    private AudioItem readAudioFromCursor(Cursor cursor) {
        if (cursor.moveToFirst()) {
            String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            String displayName = cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
            long duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
            int albumId = cursor.getInt(cursor.getColumnIndexOrThrow("album_id"));
            int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow("date_added"));
            long size = cursor.getLong(cursor.getColumnIndexOrThrow("_size"));
            Logger.info("LocalMusicFragment", "audio info ,duration=" + duration + ",size=" + size + ",path=" + path);
            AudioItem item = new AudioItem();
            item.setId(id);
            // The item's name is the file path taken from the "_data" column.
            item.setName(path);
            item.setTimestamp(dateAdded);
            item.setMediaType(MediaType.AUDIO);
            item.setDateModified(size);
            item.setDisplayName(displayName);
            item.setDuration(duration);
            item.setAlbumId(albumId);
            item.setSelected(true);
            return item;
        } else {
            return null;
        }
    }

    // Reports when the list is scrolled to its end, unless that was already reported on load.
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            // Reports only when scrolling comes to rest (state 0, SCROLL_STATE_IDLE) at the footer
            // and no report was made at load time. atBottom is not changed here, so each idle stop
            // at the end reports again.
            if (!LocalMusicFragment.this.atBottom) {
                if (newState == 0) {
                    if (LocalMusicFragment.this.isAtBottom()) {
                        EditMediaReporter.reportMusicNotFoundShow();
                    }

                }
            }
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
        }
    };

    @Override
    public String getPageName() {
        return "本地音乐选择页面";
    }

    /**
     * Shows the items of one bucket, chosen by the base class's currentFolderIndex, followed by
     * one footer row of view type 153 that opens the system file picker.
     */
    private class MusicListAdapter extends BaseMediaAdapter<RecyclerView.ViewHolder> {
        public MusicListAdapter(List<MediaBucket> buckets) {
            // Keeps a reference to the fragment's shared list rather than a copy, so the loader's
            // clear and addAll are seen after a notify.
            this.folders = buckets;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 153) {
                return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_no_find_music_layout, parent, false));
            } else {
                return new MusicViewHolder(LayoutInflater.from(parent.getContext()).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_music_item_layout, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            int viewType = this.getItemViewType(position);
            if (viewType != 153) {
                MusicViewHolder holder = (MusicViewHolder)viewHolder;
                MediaItem item = (MediaItem)this.folders.get(this.currentFolderIndex).getItems().get(position);
                holder.bind(item, position);
                // The listener is set on every bind, so rows pick up whatever setListener stored
                // most recently.
                holder.setListener(LocalMusicFragment.this.selectListener);
            }

        }

        @Override
        public int getItemCount() {
            // With no buckets the count stays 0 and the list holds only the footer.
            int count = 0;
            if (this.folders != null && this.folders.size() > 0) {
                count = this.folders.get(this.currentFolderIndex).getItems().size();
            }

            // One extra row for the "no music found" footer.
            return count + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // The last position is always the footer; every other position takes its type from the
            // item's media type code. A bucket of 3 songs gives positions 0–2 as songs and
            // position 3 as the footer.
            return position == this.getItemCount() - 1 ? 153 : ((MediaItem)this.folders.get(this.currentFolderIndex).getItems().get(position)).getMediaType().code;
        }

        private class FooterViewHolder extends RecyclerView.ViewHolder {
            public FooterViewHolder(View itemView) {
                super(itemView);
                // The footer needs no binding because its only behaviour is set here: a tap opens
                // the system picker and reports the click, as the empty view's extra row does.
                itemView.setOnClickListener((clicked) -> {
                    LocalMusicFragment.this.openSystemFilePicker();
                    EditMediaReporter.reportMusicNotFoundClick();
                });
            }
        }
    }
}
