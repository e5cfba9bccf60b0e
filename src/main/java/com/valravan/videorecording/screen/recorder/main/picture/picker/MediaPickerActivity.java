/*
 * Lets the user pick videos (DATA_TYPE 0) or images (any other non-negative DATA_TYPE, with 2
 * getting a result list) from folder buckets, and hands the choice back as an activity result.
 * onCreate reads the launch extras, builds the folder adapter and its drop-down popup, sets up the
 * toolbar, then attaches a MediaPickerFragment that shows the grid. The fragment calls back into
 * onCategoriesLoaded to fill the folder list, and into canSelect, onItemClick and onItemLongClick
 * as the user works. The done button and long click end the activity through returnSelectedMedia.
 * The two static listeners are set by the caller before launch and are cleared in onDestroy.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.picture.picker.adapter2.FolderAdapter;
import com.valravan.videorecording.screen.recorder.main.picture.picker.adapter2.MediaAdapter;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaBucket;
import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;
import com.valravan.videorecording.screen.recorder.main.picture.picker.fragment.MediaFragmentFactory;
import com.valravan.videorecording.screen.recorder.main.picture.picker.fragment.MediaPickerFragment;
import com.valravan.videorecording.screen.recorder.main.picture.picker.fragment.MediaPreviewFragment;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.ImageItem;
import com.valravan.videorecording.screen.recorder.main.picture.picker.loader.VideoItem;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

public class MediaPickerActivity extends BaseActivity implements View.OnClickListener, MediaAdapter.OnSelectListener,
        MediaAdapter.OnItemLongClickListener, MediaAdapter.OnItemClickListener,
        MediaPickerFragment.CategoriesLoadedListener<MediaItem> {

    /**
     * Handed to the FolderAdapter in onCreate; onCategoriesLoaded clears and refills this same
     * list object instead of replacing it, so popup positions index straight into it.
     */
    private List<MediaBucket> folders = new ArrayList<>();

    private FolderAdapter adapter;
    private ListPopupWindow folderPopup;

    private TextView doneButton;
    private TextView titleView;
    private TextView folderNameView;
    private View folderButton;

    /**
     * Overwritten from MAX_COUNT. A value above 1 turns on the multi-select done button; 1 makes a
     * tap or long click return a single item.
     */
    private int maxCount = 9;
    /**
     * Read from DATA_TYPE, where -1 (missing) throws in onCreate. 0 selects the video strings,
     * theme and result type; 2 selects the image result type.
     */
    private int dataType;
    /**
     * Chooses whether the done-button format string gets (count, maxCount) or only (count).
     */
    private boolean restrictMax;
    /**
     * The launch request code, default 1; it only picks which report keys are sent, e.g. 3 for
     * trim and 4 for merge.
     */
    private int requestCode;
    private int doneTextRes;

    /**
     * Static, so it is shared by every instance and must be set before the activity starts;
     * onDestroy resets it and editListener to null.
     */
    private static OnItemSelectListener selectListener;
    private static OnMediaEditListener editListener;
    /**
     * Assigned only when onCreate builds a fresh fragment; the folder click handler checks it for
     * null before forwarding.
     */
    private MediaPickerFragment.CategoryClickListener fragmentCallback;

    /**
     * Only its size is used, to seed the done-button count in initToolbar.
     */
    private List<String> originalMedias;
    /**
     * Caps how many folder rows the popup height makes room for; see updatePopupHeight.
     */
    public static int maxSelectCount = 5;
    private String toolbarTitle;

    private MediaPickerFragment mediaFragment;
    private MediaPreviewFragment previewFragment;

    public static void setSelectListener(OnItemSelectListener listener) {
        selectListener = listener;
    }

    /**
     * select true reports "checkbox_cancel", matching canSelect, which subtracts one from the
     * count in that case.
     */
    private void reportCheckboxClick(String value1, String value2, boolean select) {
        String key = select ? "checkbox_cancel" : "checkbox_click";
        ReportUtils.reportKeyValue(value1, key,value2);
    }

    public static void setEditListener(OnMediaEditListener listener) {
        editListener = listener;
    }

    public interface OnItemSelectListener {
        boolean onItemSelected(int position, MediaItem item);
    }

    public interface OnMediaEditListener {
        boolean onSelectionChanged(String path, boolean select, List<MediaItem> selectedList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a launching intent there are no extras to configure from, so the activity closes
        // right away.
        if (getIntent() == null) {
            finish();
            return;
        }
        dataType = getIntent().getIntExtra("DATA_TYPE", -1);
        if (dataType == -1) {
            throw new IllegalArgumentException("Invalid data type when enter MediaPickerActivity");
        }
        // Every remaining extra has a default, so only DATA_TYPE is required.
        maxCount = getIntent().getIntExtra("MAX_COUNT", 9);
        doneTextRes = getIntent().getIntExtra("DONE_TEXT", R.string.__picker_done_with_count);
        restrictMax = getIntent().getBooleanExtra("MAX_RESTRICT", true);
        originalMedias = getIntent().getStringArrayListExtra("ORIGINAL_MEDIAS");
        toolbarTitle = getIntent().getStringExtra("TOOL_BAR_STRING");
        requestCode = getIntent().getIntExtra("REQUEST_CODE", 1);

        setContentView(R.layout.__picker_activity_media_picker);

        int countRes = R.string.__picker_image_count;
        int countOne = R.string.__picker_image_one_count;
        int theme = R.style.DuMediaPickerActivityTheme;

        // Image strings and theme are the defaults; only type 0 swaps to the video versions before
        // the adapter is built with them.
        if (dataType == 0) {
            countRes = R.string.__picker_video_count;
            countOne = R.string.__picker_video_one_count;
            theme = R.style.DuMediaPickerActivityTheme_Video;
        }
        // The adapter must exist before initFolderPopup, which passes it to the popup.
        adapter = new FolderAdapter(this, folders, countOne, countRes, theme);

        initFolderPopup();
        initToolbar();
        String tag = MediaFragmentFactory.getFragmentTag(dataType);
        Logger.info("mpay", "no audio type");
        // Looks up an existing fragment by its type tag so a re-created activity does not add a
        // second one. Listeners and fragmentCallback are wired only in the branch that creates a
        // new fragment.
        mediaFragment = (MediaPickerFragment) getSupportFragmentManager().findFragmentByTag(tag);
        Logger.info("mpay", "picker fragment:" + mediaFragment);
        if (mediaFragment == null) {
            mediaFragment = MediaFragmentFactory.newFragment(getIntent().getExtras());
            Logger.info("mpay", "picker fragment2:" + mediaFragment);
            mediaFragment.setCategoriesListener(this);
            mediaFragment.setItemClickListener(this);
            mediaFragment.setPreviewListener(this);
            mediaFragment.setSelectionListener(this);
            fragmentCallback = (MediaPickerFragment.CategoryClickListener) mediaFragment;
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, mediaFragment, tag)
                    .commit();
            // Runs the committed replace immediately, not later on the main loop, so the fragment
            // is attached by the time onCreate returns.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != outState) {
            // Drops the support library's saved fragment state, so fragments are not restored from
            // the bundle and onCreate takes the branch that builds and wires a new fragment.
            outState.remove("android:support:fragments");
        }
    }

    private int getAllMediaLabel() {
        return dataType == 0 ? R.string.durec_all_videos : R.string.__picker_all_image;
    }

    /**
     * Needs adapter set first; it fills folderButton, folderNameView and folderPopup, which
     * onClick and onCategoriesLoaded use later.
     */
    private void initFolderPopup() {
        folderButton = findViewById(R.id.dir_select_btn);
        folderNameView = (TextView) folderButton.findViewById(R.id.file_dir);
        folderNameView.setText(getAllMediaLabel());

        folderPopup = new ListPopupWindow(getActivity());
        folderPopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        folderPopup.setAnchorView(folderButton);
        folderPopup.setAdapter(adapter);
        folderPopup.setModal(true);

        // An empty drawable gives the popup no visible background of its own.
        BitmapDrawable drawable = new BitmapDrawable();
        folderPopup.setBackgroundDrawable(drawable);
        folderPopup.setDropDownGravity(Gravity.BOTTOM);
        folderPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup is closed first; its dismiss listener then hides the mask.
                folderPopup.dismiss();

                MediaBucket<MediaItem> bucket = folders.get(position);
                folderNameView.setText(bucket.getPath());
                // A caller-supplied toolbar title takes priority over the folder name, here and in
                // onCategoriesLoaded.
                if (TextUtils.isEmpty(toolbarTitle))
                    titleView.setText(bucket.getPath());

                if(fragmentCallback != null)
                    fragmentCallback.onCategoryClick(position, bucket);

                ReportUtils.reportKeyValue("trim_details", "video_select", null);
            }
        });
        folderButton.setOnClickListener(this);
        // Pairs with setMaskVisible(true) in onClick, so the mask goes away however the popup
        // closes.
        folderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setMaskVisible(false);
            }
        });
    }

    public void setMaskVisible(boolean visible) {
        findViewById(R.id.mask).setVisibility(visible ? View.VISIBLE : View.GONE);
    }




    @Override
    public String getActivityAlias() {
        if(dataType == 0) {
            return "视频选择页面(单选)";
        } else {
            return "图片选择页面";
        }
    }

    @Override
    public void onBackPressed() {
        // While the preview is showing, back first runs its close action and then pops the back
        // stack only if it has entries; otherwise back behaves normally.
        if (previewFragment != null && previewFragment.isVisible()) {
            previewFragment.close(new Runnable() {
                @Override
                public void run() {
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                        getSupportFragmentManager().popBackStack();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView = (TextView) toolbar.findViewById(R.id.title);
        if (TextUtils.isEmpty(toolbarTitle)) {
            titleView.setText(getAllMediaLabel());
        } else {
            titleView.setText(toolbarTitle);
        }

        doneButton = (TextView) toolbar.findViewById(R.id.done_button);
        // The done button exists only for multi-select; with maxCount 1 the choice is returned by
        // tap or long click instead.
        if (maxCount > 1) {
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<MediaItem> selectedMedias = new ArrayList<>(getSelectionAdapter().getSelectedItems());
                    // At least two items are needed to return. With one or none selected, a
                    // type-specific toast is shown and the activity stays open, even though the
                    // button may be enabled.
                    if (selectedMedias.size() > 1) {
                        returnSelectedMedia(selectedMedias);
                        finish();
                    } else {
                        if(dataType == 0){
                            ToastUtil.showToastRes(R.string.durec_video_merge_enable);
                        }else{
                            ToastUtil.showToastRes(R.string.durec_picture_stitch_enable);
                        }

                    }

                    if(requestCode == 4){
                        ReportUtils.reportKeyValue("merge_details", "done_click", null);
                    }else{
                        ReportUtils.reportKeyValue("image_edit", "done_click", null);
                    }
                }
            });
            doneButton.setVisibility(View.VISIBLE);

            // The initial count comes from ORIGINAL_MEDIAS; e.g. 2 paths with maxCount 9 gives the
            // format arguments (2, 9) and an enabled button. onCategoriesLoaded later resets this
            // from the adapter's actual selection.
            int count = originalMedias != null ? originalMedias.size() : 0;
            if (count > 0) {
                doneButton.setEnabled(true);
            } else {
                doneButton.setEnabled(false);
            }
            if (restrictMax) {
                doneButton.setText(getString(doneTextRes, count, maxCount));
            } else {
                doneButton.setText(getString(doneTextRes, count));
            }
        } else {
            doneButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only data types 0 and 2 add SELECTED_MEDIAS; any other type still sets RESULT_OK, but with
     * an empty intent.
     */
    private void returnSelectedMedia(List<MediaItem> medias) {
        Intent data = new Intent();
        if (dataType == 0) {
            data.putParcelableArrayListExtra("SELECTED_MEDIAS",
                    new ArrayList<>(filterMediaByType(VideoItem.class, medias)));
        } else if (dataType == 2) {
            data.putParcelableArrayListExtra("SELECTED_MEDIAS",
                    new ArrayList<>(filterMediaByType(ImageItem.class, medias)));
        }
        setResult(RESULT_OK, data);
    }

    /**
     * Keeps every item and casts it; type.cast throws ClassCastException for any item that is not
     * of the given class.
     */
    private List filterMediaByType(Class<?> type, List<MediaItem> medias) {
        ArrayList<Object> typeMedias = new ArrayList<>();
        for (MediaItem media : medias) {
            typeMedias.add(type.cast(media));
        }
        return typeMedias;
    }

    /**
     * The height is row count times one row height, capped at maxSelectCount rows: 8 folders gives
     * 5 rows, 3 folders gives 3.
     */
    public void updatePopupHeight() {
        if(adapter == null){
            return;
        }
        int count = adapter.getCount();
        count = count >= maxSelectCount ? maxSelectCount : count;
        if(folderPopup != null){
            folderPopup.setHeight(count * getResources().getDimensionPixelOffset(R.dimen.abc_alert_dialog_button_bar_height));
        }
    }

    @Override
    public void onClick(View v) {
        // The folder button toggles the popup. Showing is skipped while the activity is finishing,
        // and the height is recomputed before each show because the folder count can change.
        if (v == folderButton) {
            if (folderPopup.isShowing()) {
                folderPopup.dismiss();
            } else if(getActivity() != null && !getActivity().isFinishing()) {
                updatePopupHeight();
                setMaskVisible(true);
                folderPopup.show();
            }

            // For video this reports only for request codes 3 and 4; images always report.
            if(dataType == 0){
                if(requestCode == 3){
                    ReportUtils.reportKeyValue("trim_details","folder_click","trim");
                } else if (requestCode == 4) {
                    ReportUtils.reportKeyValue("merge_details","folder_click","merge");
                }
            }else{
                ReportUtils.reportKeyValue("image_edit","folder_click", null);
            }
        }
    }

    @Override
    public void onCategoriesLoaded(List<MediaBucket<MediaItem>> categories) {
        // A null list hides the folder button entirely, while an empty list keeps it and falls
        // back to the "all" label.
        if (null != categories) {
            if (maxCount > 1) {
                // The done state is taken from the adapter's real selection, enabled only for two
                // or more, the same rule as updateDoneButton.
                int count = getSelectionAdapter().getSelectedCount();
                doneButton.setEnabled(count > 1);
                if (restrictMax) {
                    doneButton.setText(getString(doneTextRes, count, maxCount));
                } else {
                    doneButton.setText(getString(doneTextRes, count));
                }
            }
            folders.clear();
            folders.addAll(categories);
            adapter.notifyDataSetChanged();
            if (categories.size() > 0) {
                // The first bucket is shown as the current folder name, matching what the fragment
                // displays first.
                MediaBucket<MediaItem> bucket = categories.get(0);
                folderNameView.setText(bucket.getPath());
                if (TextUtils.isEmpty(toolbarTitle))
                    titleView.setText(bucket.getPath());
            } else {
                folderNameView.setText(getAllMediaLabel());
                if (TextUtils.isEmpty(toolbarTitle))
                    titleView.setText(getAllMediaLabel());
            }
            // Rerun after the refill so the popup is sized for the new folder count.
            updatePopupHeight();
        } else {
            folderButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean canSelect(String uri, boolean select, List<MediaItem> selectedList) {
        // selectedList holds the selection before this change: with 2 selected, select false leads
        // to updateDoneButton(3) and select true to updateDoneButton(1).
        int count = selectedList.size();
        if(requestCode == 4){
            reportCheckboxClick("merge_details", null, select);
        } else{
            reportCheckboxClick("image_edit", "edit", select);
        }
        // The edit listener can veto the change by returning true; canSelect then returns false
        // and the done button is left untouched.
        boolean abort = editListener != null && editListener.onSelectionChanged(uri, select, selectedList);
        if (abort) {
            return false;
        } else {
            updateDoneButton(count + (select ? -1 : 1));
            return true;
        }
    }

    private void updateDoneButton(int count) {
        // Enabled only for two or more items, because the done handler refuses fewer.
        doneButton.setEnabled(count > 1);
        if (restrictMax) {
            doneButton.setText(getString(doneTextRes, count, maxCount));
        } else {
            doneButton.setText(getString(doneTextRes, count));
        }
    }

    @Override
    public boolean onItemLongClick(int position, MediaItem item) {
        // Returns the single item. A null item leads to an empty SELECTED_MEDIAS list rather than
        // a failure.
        ArrayList<MediaItem> selectedMedias = new ArrayList<>();
        boolean handled = false;
        if (item != null)
            selectedMedias.add(item);
        if (selectListener != null) {
            handled = selectListener.onItemSelected(position, item);
        }

        // If the select listener consumes the item, this returns false and the activity stays open
        // without setting a result.
        if(handled){
            return false;
        }

        // The result is set before finish so it reaches the caller; the report keys are then
        // chosen by request code.
        returnSelectedMedia(selectedMedias);
        finish();
        if(requestCode == 3){
            ReportUtils.reportKeyValue("trim_details","video_select",null);
        } else if (requestCode == 1) {
            ReportUtils.reportKeyValue("image_edit","image_click","image");
        } else if (requestCode == 342) {
            ReportUtils.reportKeyValue("trim_details","image_click","picture");
        }
        return true;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Images: single choice opens a plain preview of every current path, while multi choice
        // opens mode 1 with the selected names and maxCount and waits for result 927.
        if(dataType == 2){
            if(maxCount == 1){
                ArrayList<String> currentPaths = new ArrayList<>(getSelectionAdapter().getCurrentPaths());
                MediaPreview.create().setPaths(currentPaths).setCurrentItem(position).start(getActivity());
            }else{
                ArrayList<String> pathList = new ArrayList<>(getSelectionAdapter().getCurrentPaths());
                ArrayList<String> selectedPathList  = new ArrayList<>();
                for(MediaItem item : getSelectionAdapter().getSelectedItems()){
                    selectedPathList.add(item.getName());
                }
                MediaPreview.create().setPaths(pathList).setCurrentItem(position).setMode(1).setSelectedPaths(selectedPathList).setMaxCount(maxCount).start(getActivity(),927);
                ReportUtils.reportKeyValue("image_edit","image_preview",null);
            }
        } else if (dataType == 0 && maxCount == 1) {
            // Videos have no preview here: a tap in a single-choice picker hands the video back.
            onItemLongClick(position, getSelectionAdapter().getCurrentItems().get(position));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The requestCode parameter shadows the field; 927 is the multi-select preview started in
        // onItemClick. A null result leaves the selection unchanged.
        if(requestCode == 927){
            if(data == null){
                return;
            }
            ArrayList<String> pathList = data.getStringArrayListExtra("pathList");
            MediaAdapter adapter = getSelectionAdapter();
            // The selection is rebuilt from the returned list: it is cleared, then each path found
            // in the adapter is toggled on, and unknown paths are skipped.
            adapter.clearSelection();
            for(String path : pathList){
                MediaItem item = adapter.findItemByPath(path);
                if(item != null){
                    adapter.toggleSelection(item);
                }
            }
            adapter.notifyDataSetChanged();
            // Brings the done button back in line with the rebuilt selection count.
            updateDoneButton(adapter.getSelectedCount());

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static listeners so they do not keep references to callers after this
        // activity is gone.
        selectListener = null;
        editListener = null;
    }

    /**
     * Depends on mediaFragment, which onCreate always sets, so it must not be called before
     * onCreate.
     */
    private MediaAdapter getSelectionAdapter() {
        return mediaFragment.getAdapter();
    }

    /**
     * Lets the anonymous listeners and callers reach this activity by name.
     */
    public MediaPickerActivity getActivity() {
        return this;
    }

}
