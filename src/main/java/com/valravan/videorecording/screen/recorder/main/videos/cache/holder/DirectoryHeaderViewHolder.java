/*
 * Shows a header row above a video list with the item count for the adapter's current tab, and
 * opens a drop-down list of every page with its own count when the row is tapped. Picking a page
 * passes that page's offset to the tab listener, closes the drop-down and logs the choice. The
 * holder's pages list is shared by bind, the click handler and the inner adapter, so replacing it
 * in bind changes what the drop-down shows on its next refresh. The divider's alpha tracks the
 * drop-down: it is set to 1 when the drop-down opens and reset to 0 by the dismiss listener.
 */
package com.valravan.videorecording.screen.recorder.main.videos.cache.holder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.videos.adapter.LocalVideoTracker;
import com.valravan.videorecording.screen.recorder.main.videos.adapter.VideoListAdapter;
import com.valravan.videorecording.screen.recorder.main.videos.cache.model.PageInfo;
import com.valravan.videorecording.screen.recorder.utils.TimeUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;

public class DirectoryHeaderViewHolder extends RecyclerView.ViewHolder {

    private Context context;
    private Resources resources;
    private LayoutInflater inflater;
    private VideoListAdapter adapter;
    private VideoListAdapter.TabListener tabListener;

    /**
     * Replaced on every bind; the inner adapter reads this field on each call rather than keeping
     * its own copy.
     */
    private ArrayList<PageInfo> pages;

    private TextView dirName;
    private View divider;
    private ListPopupWindow popup;
    private DirectoryAdapter popupAdapter;

    public DirectoryHeaderViewHolder(View itemView, VideoListAdapter adapter,
            ArrayList<PageInfo> pages) {
        super(itemView);
        context = itemView.getContext();
        resources = context.getResources();
        inflater = LayoutInflater.from(context);

        this.adapter = adapter;
        this.pages = pages;

        View container = itemView.findViewById(R.id.durec_list_select_dir);
        dirName = (TextView) itemView.findViewById(R.id.durec_list_select_dir_name);
        divider = itemView.findViewById(R.id.durec_list_divider);
        // Hidden until the drop-down opens, so the line only appears while the list is showing.
        divider.setAlpha(0f);

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the drop-down on the first tap, or refreshes its rows later, before
                // deciding whether to open or close it.
                showPopup();
                if (popup.isShowing()) {
                    popup.dismiss();
                } else {
                    popup.show();
                    divider.setAlpha(1f);
                }
            }
        });
    }

    public void bind(ArrayList<PageInfo> pages) {
        this.pages = pages;
        int currentsectionCount = 0;
        for (PageInfo pageInfo : this.pages) {
            // The page whose offset equals the current tab supplies the count; with no match the
            // label shows 0. Example: offsets 0, 1, 2 with rowStart 5, 3, 2 and current tab 1 give
            // a count of 3 and the plural string.
            if (pageInfo.offset == adapter.getCurrentTab()) {
                currentsectionCount = pageInfo.rowStart;
                break;
            }
        }

        this.dirName.setText(formatCount(adapter.getCurrentTab(), currentsectionCount));
    }

    /**
     * Offsets 0, 1 and 2 each choose their own pair of strings, and any other offset returns an
     * empty string.
     */
    private String formatCount(int offset, int rowStart) {
        String formatStr = "";
        String countStr = TimeUtils.formatNumber(rowStart, R.string.durec_current_language);
        if (offset == 0) {
            // Counts of 0 and 1 use the singular string; 2 and above use the plural one.
            if (rowStart <= 1) {
                formatStr = resources.getString(R.string.durec_video_list_count, countStr);
            } else {
                formatStr = resources.getString(R.string.durec_video_list_counts, countStr);
            }
        } else if (offset == 1) {
            if (rowStart <= 1) {
                formatStr = resources.getString(R.string.durec_video_list_origin_count, countStr);
            } else {
                formatStr = resources.getString(R.string.durec_video_list_origin_counts, countStr);
            }
        } else if (offset == 2) {
            if (rowStart <= 1) {
                formatStr = resources.getString(R.string.durec_video_list_edit_count, countStr);
            } else {
                formatStr = resources.getString(R.string.durec_video_list_edit_counts, countStr);
            }
        }
        return formatStr;
    }

    private void showPopup() {
        if (pages == null) {
            return;
        }
        if (popup == null) {
            popupAdapter = new DirectoryAdapter();

            popup = new ListPopupWindow(context);
            // A width of -1 is MATCH_PARENT, so the list spans the anchor's width.
            popup.setWidth(-1);
            // Anchored to the divider, so the list drops down just below the header line.
            popup.setAnchorView(divider);
            popup.setAdapter(popupAdapter);
            popup.setModal(true);
            popup.setBackgroundDrawable(new BitmapDrawable());
            popup.setDropDownGravity(Gravity.BOTTOM);
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position,
                        long id) {
                    if (pages == null) {
                        return;
                    }
                    // The row position indexes the same pages list the inner adapter draws from,
                    // so row and page line up.
                    int tabOffset = pages.get(position).offset;
                    if (tabListener != null) {
                        tabListener.onTabSelected(tabOffset);
                    }
                    // Dismissing also fires the dismiss listener, which hides the divider again.
                    popup.dismiss();
                    logTabClick(tabOffset);
                }
            });
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    divider.setAlpha(0f);
                }
            });
        } else {
            // On later taps the existing window is reused and only its rows are redrawn from the
            // current pages list.
            popupAdapter.notifyDataSetChanged();
        }
    }

    public void setTabListener(VideoListAdapter.TabListener listener) {
        this.tabListener = listener;
    }

    /**
     * Offsets outside 0 to 2 log nothing.
     */
    private void logTabClick(int tabOffset) {
        if (tabOffset == 0) {
            LocalVideoTracker.logLocalDetail("allvid_click");
        } else if (tabOffset == 1) {
            LocalVideoTracker.logLocalDetail("originalvid_click");
        } else if (tabOffset == 2) {
            LocalVideoTracker.logLocalDetail("editedvid_click");
        }
    }

    /**
     * One row per page in the holder's current list, each labelled through the same count
     * formatter as the header.
     */
    private class DirectoryAdapter extends BaseAdapter {

        private class TitleHolder {
            TextView countView;

            TitleHolder(View view) {
                countView = (TextView) view.findViewById(R.id.durec_head_item_count);
            }

            void bind(PageInfo info) {
                this.countView.setText(formatCount(info.offset, info.rowStart));
            }
        }

        @Override
        public Object getItem(int position) {
            return getPage(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        public PageInfo getPage(int position) {
            return pages.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TitleHolder titleHolder;
            // A recycled row already carries its TitleHolder in its tag, so the child view is
            // looked up only once per inflated row.
            if (convertView == null) {
                convertView = inflater
                        .inflate(R.layout.durec_picture_list_title_list_item, parent, false);
                titleHolder = new TitleHolder(convertView);
                convertView.setTag(titleHolder);
            } else {
                titleHolder = (TitleHolder) convertView.getTag();
            }
            titleHolder.bind(pages.get(position));

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they are not stable across changes to the list.
            return position;
        }
    }
}
