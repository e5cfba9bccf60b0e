/*
 * Shows a searchable picker of Facebook groups and joins the group the user taps. A query goes to
 * FacebookApi.searchGroups, and a non-empty result replaces the shared groups list that the
 * RecyclerView adapter reads. Tapping a row marks that group selected, which shows a spinner, and
 * starts a join request. A successful join hands the group to the picker's listener and closes the
 * dialog, while a refusal, failure or cancel clears the selection again. Outstanding search and
 * join requests are both cancelled before each new search and when the dialog is dismissed.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.target;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.dialog.LiveItemPicker;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookAccount;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request.ShareCallback;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.List;

public class GroupSearchDialog extends LiveItemPicker {
    /**
     * Handles kept only so that cancelRequests can stop the latest search and the latest join.
     */
    private ShareCallback searchRequest;
    private ShareCallback joinRequest;
    /**
     * Stays null until the first non-empty search result arrives, and is then replaced whole by
     * each later non-empty result.
     */
    private List<FacebookAccount> groups;
    private GroupAdapter adapter;
    /**
     * True from a row tap until the join finishes, so that only one join runs at a time.
     */
    private boolean joining;

    public GroupSearchDialog(Context context) {
        super(context);
    }

    @Override
    protected void createContent(Context context) {
        // Resource ids that the base picker uses for its title, its empty-state prompt and icon,
        // and its input hint.
        this.titleRes = R.string.durec_add_group;
        this.emptyPromptRes = R.string.durec_no_group;
        this.hintRes = R.string.durec_enter_group_name;
        this.emptyIconRes = R.drawable.durec_live_no_group_icon;
    }

    @Override
    protected void onDismissed(DialogInterface dialog) {
        this.cancelRequests();
    }

    @Override
    protected void onBeforeSearch() {
        Logger.info("fbagdialog", "facebook prepareSearch");
        LiveEventReporter.reportGroupSearch();
        // Drops any outstanding search and join before the new query is sent.
        this.cancelRequests();
    }

    @Override
    protected void onSearch(String query) {
        Logger.info("fbagdialog", "facebook startSearch:" + query);
        this.searchRequest = FacebookApi.searchGroups(query, new FacebookApi.GroupSearchCallback() {
            @Override
            public void onGroupsLoaded(List<FacebookAccount> groupList) {
                // The request may finish after the dialog was closed, so views are left alone
                // then.
                if (GroupSearchDialog.this.dialog.isShowing() == false) {
                    return;
                }
                // A null or empty result only switches to the EMPTY state; the previous groups
                // list is kept.
                if (groupList != null && groupList.size() > 0) {
                    GroupSearchDialog.this.groups = groupList;
                    // The adapter is built on the first result and attached once; it reads the
                    // groups field on every call, so later results only need a full notify.
                    if (GroupSearchDialog.this.adapter == null) {
                        GroupSearchDialog.this.adapter = new GroupAdapter();
                        GroupSearchDialog.this.resultList.setAdapter(GroupSearchDialog.this.adapter);
                    } else {
                        GroupSearchDialog.this.adapter.notifyDataSetChanged();
                    }
                    GroupSearchDialog.this.updateState(SearchState.NORMAL);
                } else {
                    GroupSearchDialog.this.updateState(SearchState.EMPTY);
                    LiveEventReporter.reportGroupSearchNoResult();
                }
                // Runs on both outcomes, so the keyboard goes away once results or the empty state
                // are shown.
                GroupSearchDialog.this.hideKeyboard();
            }

            @Override
            public void onFailed() {
                if (GroupSearchDialog.this.dialog.isShowing() == false) {
                    return;
                }
                GroupSearchDialog.this.updateState(SearchState.EMPTY);
                GroupSearchDialog.this.hideKeyboard();
            }

            // Nothing to do here: cancellation comes from onBeforeSearch or dismissal, and each of
            // those already moves on.
            @Override
            public void onCancelled() {

            }
        });
    }

    @Override
    protected void onContentChanged() {
        Logger.info("fbagdialog", "facebook onSearchContentChanged");
        LiveEventReporter.reportGroupNameEnter();
    }

    private void cancelRequests() {
        // Search and join are always cancelled together.
        FacebookApi.cancelRequest(this.searchRequest);
        FacebookApi.cancelRequest(this.joinRequest);
    }

    /**
     * Undoes a tap: clears joining and the selected flag on every group, so bind shows the add
     * icon again. A full notify is used because the selected row is not tracked.
     */
    private void clearJoinedState() {
        this.joining = false;
        for (FacebookAccount group : this.groups) {
            group.selected = false;
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Linear search by id with TextUtils.equals; it returns null when the id is no longer in the
     * current list, and that null then goes to the listener.
     */
    private FacebookAccount findGroup(String groupId) {
        for (FacebookAccount group : this.groups) {
            if (TextUtils.equals(groupId, group.id)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Position of the group in the current list, or -1 when it is absent; the value is passed
     * straight to notifyItemChanged.
     */
    private int indexOfGroup(String groupId) {
        for (int i = 0; i < this.groups.size(); i++) {
            if (TextUtils.equals(groupId, this.groups.get(i).id)) {
                return i;
            }
        }
        return -1;
    }

    private class GroupAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(GroupSearchDialog.this.context).inflate(
                    com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_group_search_item, parent, false);
            return new GroupViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            ((GroupViewHolder) holder).bind(GroupSearchDialog.this.groups.get(pos));
        }

        @Override
        public int getItemCount() {
            return GroupSearchDialog.this.groups.size();
        }
    }

    /**
     * Remembers the group it last bound so that the click handler knows which group to join.
     */
    private class GroupViewHolder extends RecyclerView.ViewHolder {
        private View rowView;
        private ImageView avatarView;
        private TextView nameView;
        private ImageView addIconView;
        private ProgressBar loadingView;
        private FacebookAccount group;

        public GroupViewHolder(View itemView) {
            super(itemView);
            this.rowView = itemView.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_row_view);
            this.avatarView = (ImageView) itemView.findViewById(R.id.group_avatar);
            this.nameView = (TextView) itemView.findViewById(R.id.group_name);
            this.addIconView = (ImageView) itemView.findViewById(R.id.group_add_icon);
            this.loadingView = (ProgressBar) itemView.findViewById(R.id.group_loading);
            this.rowView.setOnClickListener(v->{
                // Taps are ignored while a join is in flight.
                if (GroupSearchDialog.this.joining) {
                    return;
                }
                if (this.group != null) {
                    // The earlier join is cancelled first: its onCancelled clears the join state,
                    // which must not undo the join that starts here.
                    FacebookApi.cancelRequest(GroupSearchDialog.this.joinRequest);
                    GroupSearchDialog.this.joining = true;
                    // bind reads selected to swap the add icon for the spinner; notifying just
                    // this row rebinds it.
                    this.group.selected = true;
                    GroupSearchDialog.this.adapter.notifyItemChanged(GroupSearchDialog.this.indexOfGroup(this.group.id));
                    GroupSearchDialog.this.joinRequest = FacebookApi.joinGroup(this.group.id,
                            new FacebookApi.JoinGroupCallback() {
                                @Override
                                public void onJoinResult(boolean joined, String groupId) {
                                    if (GroupSearchDialog.this.dialog.isShowing() == false) {
                                        return;
                                    }
                                    // joining is cleared before dismissal; the listener receives
                                    // the group looked up by the id that the callback reports.
                                    if (joined == true) {
                                        GroupSearchDialog.this.joining = false;
                                        if (GroupSearchDialog.this.listener != null) {
                                            GroupSearchDialog.this.listener.onItemSelected(GroupSearchDialog.this.findGroup(groupId));
                                        }
                                        GroupSearchDialog.this.dialog.dismiss();
                                        LiveEventReporter.reportGroupResultClick("suc");
                                    } else {
                                        // The join was refused, so the selection is cleared, a
                                        // no-permission toast is shown and a "fail" result is
                                        // reported.
                                        GroupSearchDialog.this.clearJoinedState();
                                        ToastUtil.showLongToastRes(R.string.durec_no_permission_to_live_in_group);
                                        LiveEventReporter.reportGroupResultClick("fail");
                                    }
                                }

                                @Override
                                public void onFailed() {
                                    if (GroupSearchDialog.this.dialog.isShowing() == false) {
                                        return;
                                    }
                                    GroupSearchDialog.this.clearJoinedState();
                                    ToastUtil.showLongToastRes(R.string.durec_failed_add_group);
                                }

                                @Override
                                public void onNotAvailable() {
                                    if (GroupSearchDialog.this.dialog.isShowing() == false) {
                                        return;
                                    }
                                    GroupSearchDialog.this.clearJoinedState();
                                    ToastUtil.showLongToastRes(R.string.durec_fb_live_search_group_not_available);
                                }

                                @Override
                                public void onCancelled() {
                                    // No isShowing check here, so a join cancelled by a new search
                                    // or by dismissal still resets the joining flag and the
                                    // spinners.
                                    GroupSearchDialog.this.clearJoinedState();
                                }
                            });
                }
            });
        }

        public void bind(FacebookAccount group) {
            // When the dialog is closed, binding is skipped and the holder keeps its previous
            // group.
            if (GroupSearchDialog.this.dialog.isShowing() == false) {
                return;
            }
            this.group = group;
            RecorderGlide.with((Context) GroupSearchDialog.this.context).load(group.avatarUrl)
                    .placeholder(R.drawable.durec_live_default_icon_small)
                    .error(R.drawable.durec_live_default_icon_small)
                    .into(this.avatarView);
            this.nameView.setText(group.name);
            // A selected group shows the loading spinner in place of the add icon.
            if (group.selected) {
                this.addIconView.setVisibility(View.GONE);
                this.loadingView.setVisibility(View.VISIBLE);
            } else {
                this.addIconView.setVisibility(View.VISIBLE);
                this.loadingView.setVisibility(View.GONE);
            }
        }

    }
}
