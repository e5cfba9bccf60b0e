/*
 * Shows a flat list of CommentItem rows in a RecyclerView, choosing each row's layout from the
 * item's type, and turns taps into calls on the CommentMenuListener set through setMenuListener,
 * which every tap path calls. A tap on a comment or reply first ensures a YouTube login, then gets
 * the user's channel id from LiveSettings or by fetching it, and opens a bottom dialog offering
 * reply and, only on the user's own comments, delete. Look-up taps go straight to onLookUp with
 * the row position. One lazily built dialog is reused and its buttons are rebound on each opening;
 * setNoMore switches the menu off for good.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.comment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.StateListener;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.YoutubeChannelFetcher;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.YoutubeChannelFetcher.ChannelIdCallback;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.YoutubeChannelFetcher.ChannelIdResult;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.videos.live.stats.LiveEvents;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter{

    private List<CommentItem> comments;
    private LayoutInflater inflater;
    /**
     * Shared by every look-up row holder; forwards the row's comment and adapter position to the
     * menu listener, then records the event.
     */
    private LookUpClickListener lookUpClickListener = new LookUpClickListener() {
        @Override
        public void onClick(CommentItem comment, int position) {
            lookUpListener.onLookUp(comment, position);
            LiveEvents.trackCommentMore();
        }
    };

    /**
     * Null until setMenuListener is called; every tap path dereferences it, so it must be set
     * before the list takes input.
     */
    CommentMenuListener lookUpListener;
    Context context;
    /**
     * Read only by onAction, so once set it stops all menus from opening while look-up taps still
     * work.
     */
    boolean noMore;

    /**
     * Built on the first showCommentMenu call; replyButton, dividerLine and deleteButton point
     * into its content view and are reused by each later call.
     */
    private CustomDialog optionsDialog;
    private View replyButton;
    private View dividerLine;
    private View deleteButton;
    /**
     * Shared by normal and reply rows, so both open the same menu.
     */
    private CommentActionListener actionListener = new CommentActionListener() {
        @Override
        public void onAction(CommentItem comment) {
            if(!noMore) {
                final YouTubeLoginManager loginManager = YouTubeLoginManager.getInstance(context);
                if (!loginManager.isLoggedIn()) {
                    // When not logged in, the menu opens from the login listener's onStart rather
                    // than at once.
                    loginManager.login(new StateListener() {
                        @Override
                        public void onStart() {
                            showMenu(comment);
                        }

                        @Override
                        public void onProgress(int progress) {
                            // Only progress values 1001 and 1005 produce the log-in-needed toast
                            // and the tracked failure reason; other values are ignored here.
                            if (progress == 1001 || progress == 1005) {
                                ToastUtil.showLongToastRes(R.string.durec_need_log_in_to_comment);
                                LiveEvents.trackCommentSendFailReason("page", " Not login");
                            }
                        }
                    });
                } else {
                    showMenu(comment);
                }
            }
        }

        void showMenu(CommentItem comment) {
            // An empty cached channel id means the user's channel is unknown, so it is fetched
            // before the menu can decide whether to offer delete.
            String channelId = LiveSettings.getInstance().getChannelId();
            if (TextUtils.isEmpty(channelId)) {
                fetchChannelAndShow(comment);
            } else {
                boolean flag = sameChannel(comment.getAuthorChannelId(), channelId);
                CommentAdapter.this.showCommentMenu(comment, flag);
            }
        }

        private void fetchChannelAndShow(final CommentItem comment) {
            // onLoginRequired is called before the fetch and onReplyLoaded on each of the three
            // outcomes, so every onLoginRequired is followed by one onReplyLoaded once the fetch
            // answers.
            lookUpListener.onLoginRequired();
            YoutubeChannelFetcher.fetchChannelId(new ChannelIdCallback() {
                @Override
                public void onChannelIdResult(final ChannelIdResult idResult) {
                     CommentAdapter.this.lookUpListener.onReplyLoaded();
                     CommentAdapter.this.showCommentMenu(comment, sameChannel(comment.getAuthorChannelId(), idResult.getChannelId()));
                }

                @Override
                public void onAuthFailed() {
                     CommentAdapter.this.lookUpListener.onReplyLoaded();
                     CommentAdapter.this.showCommentMenu(comment, false);
                }

                @Override
                public void onError(Exception e) {
                     CommentAdapter.this.lookUpListener.onReplyLoaded();
                     CommentAdapter.this.showCommentMenu(comment, false);
                }
            });
        }

        // True only when both ids are non-null and equal: ("A", "A") gives true, while (null,
        // null) gives false even though TextUtils.equals alone would treat two nulls as equal.
        final boolean sameChannel(String channelId1, String channelId2) {
            return (channelId1 == null || channelId2 == null || !TextUtils.equals(channelId1, channelId2)) ? false : true;
        }
    };

    public CommentAdapter(Context context, List<CommentItem> filteredComments) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The adapter keeps the caller's list itself, so changes the caller makes to it show up
        // here once the adapter is notified.
        comments = filteredComments;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 gets the header layout, 2 the look-up layout, 3 the reply layout, and any other
        // value, including type 1 comments, the normal comment layout.
        if(viewType == 0) {
            View view = inflater.inflate(R.layout.durec_live_detail_playback_comment_head_item, parent, false);
            return new HeaderViewHolder(view);
        }else if(viewType == 2){
            View view = inflater.inflate(R.layout.durec_live_detail_playback_comment_lookup_item, parent, false);
            LookUpViewHolder holder = new LookUpViewHolder(view);
            holder.setListener(lookUpClickListener);
            return holder;
        }else if(viewType == 3){
            View view = inflater.inflate(R.layout.durec_live_detail_playback_comment_reply_item, parent, false);
            CommentItemViewHolder holder = new CommentItemViewHolder(view);
            holder.setClickListener(actionListener);
            return holder;
        }else {
            View view = inflater.inflate(R.layout.durec_live_detail_playback_comment_normal_item, parent, false);
            CommentViewHolder holder = new CommentViewHolder(view);
            holder.setListener(actionListener);
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is read again from the item so the cast matches the holder built for that type;
        // an item must not change type unless the adapter is notified, or the cast fails.
        int type = getItemViewType(position);
        if(type == 0) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // Header rows take nothing from the list item.
            headerViewHolder.bind();
        }else if(type == 2){
            LookUpViewHolder lookUpViewHolder = (LookUpViewHolder) holder;
            lookUpViewHolder.bind(comments.get(position));
        }else if(type == 3){
            CommentItemViewHolder commentViewHolder = (CommentItemViewHolder) holder;
            commentViewHolder.bind(comments.get(position));
        }else {
            CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
            commentViewHolder.bind(comments.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        CommentItem comment = comments.get(position);
        // CommentTasks sets 1 for top-level comments, 2 for look-up rows and 3 for replies.
        return comment.getType();
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    public void setMenuListener(CommentMenuListener listener) {
        lookUpListener = listener;
    }

    /**
     * One-way switch; nothing in the adapter clears it.
     */
    public void setNoMore() {
        noMore = true;

    }

    /**
     * flag is true when the comment belongs to the user's own channel and decides whether delete
     * is offered.
     */
    final void showCommentMenu(final CommentItem comment, boolean flag) {
        if (this.optionsDialog == null) {
            this.optionsDialog = new CustomDialog(this.context);
            this.optionsDialog.setTitleVisible(false);
            this.optionsDialog.setCloseVisible(false);
            this.optionsDialog.setGravity(Gravity.BOTTOM);
            this.optionsDialog.setWindowAnimations(R.style.durec_bottom_dialog_anim);
            this.optionsDialog.setDimAmount(0.7f);
            this.optionsDialog.setCancelable(true);
            this.optionsDialog.setCanceledOnTouchOutside(true);
            View contentView = LayoutInflater.from(this.context).inflate(R.layout.durec_live_detail_playback_comment_dialog_layout, null);
            this.replyButton = contentView.findViewById(R.id.reply_btn);
            this.dividerLine = contentView.findViewById(R.id.divider_line);
            this.deleteButton = contentView.findViewById(R.id.delete_btn);
            // Giving the root the screen width as its minimum width makes the bottom dialog span
            // the full width.
            contentView.findViewById(R.id.root_view).setMinimumWidth(SystemUtils.getScreenWidth(this.context));
            this.optionsDialog.setContentView(contentView);
        }
        // Both click listeners are replaced on every call so they act on the comment just tapped
        // rather than on one captured by an earlier opening of the reused dialog.
        this.replyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A type 1 comment is replied to by its own id, and a type 3 reply by its parent's
                // id, so a reply to a reply joins the same thread; for any other type the dialog
                // still closes and the event is tracked.
                if (comment.getType() == 1) {
                    lookUpListener.onReply(comment.getId(), comment.getAuthorName());
                } else if (comment.getType() == 3) {
                    lookUpListener.onReply(comment.getParentId(), comment.getAuthorName());
                }
                optionsDialog.dismiss();
                LiveEvents.trackCommentReply();
            }
        });
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                lookUpListener.onDelete(comment);
                optionsDialog.dismiss();

                LiveEvents.trackCommentDelete();
            }
        });
        // The divider sits between reply and delete, so it is hidden together with delete on other
        // people's comments.
        this.dividerLine.setVisibility(flag ? View.VISIBLE : View.GONE);
        this.deleteButton.setVisibility(flag ? View.VISIBLE : View.GONE);
        this.optionsDialog.show();
    }



    /**
     * Called with the look-up row's comment and its adapter position at tap time.
     */
    public interface LookUpClickListener{
        void onClick(CommentItem comment, int position);
    }

    /**
     * Called with the comment or reply whose row was tapped.
     */
    public interface CommentActionListener{
        void onAction(CommentItem comment);
    }

    /**
     * Implemented by the screen that owns the list: onReply gets the thread id to answer and the
     * author name, and onLoginRequired and onReplyLoaded bracket a channel id fetch.
     */
    public interface CommentMenuListener {
        void onReply(String id, String authorName);

        void onDelete(CommentItem comment);

        void onLookUp(CommentItem comment, int position);

        void onLoginRequired();

        void onReplyLoaded();
    }

}
