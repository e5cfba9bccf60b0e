/*
 * Shows the comment list of one video with paging, posting and replying, plus loading, empty,
 * retry and forbidden states. loadComments sets the video id and requests the first page, and the
 * scroll listener requests later pages while a cursor remains. Fetched items accumulate in
 * comments, which rebuildDisplayList filters into displayItems for the adapter, dropping
 * unexpanded replies and prepending a type-0 header. PlaybackCommentListener edits the same
 * comments list and adapter. replyTo posts either a new comment or a reply, depending on the
 * pendingReplyId that listener sets.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.comment;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.valravan.videorecording.screen.recorder.main.videos.live.stats.LiveEvents;
import com.valravan.videorecording.screen.recorder.ui.DuEmptyView;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

public class PlaybackCommentView extends FrameLayout {

    private Context context;

    private RecyclerView commentList;
    private View loadMoreView;

    View loadingView;
    private DuEmptyView emptyView;
    private View retryView;
    private View refreshView;
    CommentAdapter adapter;

    /**
     * Full model of loaded comments, look-up cells and replies. PlaybackCommentListener and
     * RepliesLoadListener mutate it directly.
     */
    List<CommentItem> comments = new ArrayList<>();
    /**
     * The adapter holds this list by reference, so it is cleared and refilled in place rather than
     * replaced.
     */
    private List<CommentItem> displayItems = new ArrayList<>();
    private String currentId;

    /**
     * Set once any load finishes, whether it succeeds or fails; replyTo refuses to send before
     * that.
     */
    private boolean loaded = false;
    private boolean loadingMore;
    /**
     * Paging token from the last loaded page. An empty or null value stops the scroll listener
     * from requesting more.
     */
    private String cursor;

    /**
     * Id of the comment being replied to. When it is empty or null, replyTo posts a new top-level
     * comment instead.
     */
    String pendingReplyId;
    private boolean canDelete;

    PlaybackCommentCallback callback;
    private CommentAdapter.CommentMenuListener listener = new PlaybackCommentListener(this);

    public PlaybackCommentView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews() {
        inflate(context, R.layout.durec_live_detail_playback_comment_layout, this);
        commentList = (RecyclerView) findViewById(R.id.playback_comment_recycle_view);
        commentList.setLayoutManager(new LinearLayoutManager(context));
        commentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();
                int lastCompletelyVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
                // Load more if we are at the end.
                if (lastVisibleItem >= totalItemCount - 2 && dy > 0) {
                    if (!loadingMore && !TextUtils.isEmpty(cursor) && NetworkUtils.isNetworkConnected(context)) {
                        requestComments(currentId);
                    }
                }
                // Display loading more view if we are at end and loading more.
                if (lastCompletelyVisibleItem >= totalItemCount - 1 && loadingMore && !TextUtils.isEmpty(cursor) && NetworkUtils
                        .isNetworkConnected(context)) {
                    setLoadMoreViewVisibility(VISIBLE);
                } else {
                    setLoadMoreViewVisibility(GONE);
                }
            }
        });
        loadMoreView = findViewById(R.id.playback_comment_loading_more_view);
        loadingView = findViewById(R.id.playback_comment_loading_view);
        emptyView = (DuEmptyView) findViewById(R.id.playback_comment_empty_view);
        emptyView.setIcon(R.drawable.durec_live_no_comment_icon);
        emptyView.setMessage(R.string.durec_be_the_first_comment);
        retryView = findViewById(R.id.playback_comment_retry_view);
        refreshView = findViewById(R.id.refresh);
        refreshView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadComments(currentId);
            }
        });
    }

    public void loadComments(String videoId) {
        currentId = videoId;
        setViewState(ViewState.LOADING);

        requestComments(videoId);
    }

    private void requestComments(final String videoId) {
        // Set before the request so the scroll listener does not start another page; each of the
        // three callbacks clears it.
        loadingMore = true;
        CommentTasks.loadComments(videoId, cursor, new CommentTasks.PagedCommentCallback() {
            @Override
            public void onLoaded(List<CommentItem> data, String nextCursor) {
                loaded = true;
                loadingMore = false;
                cursor = nextCursor;
                // New pages are appended, so the list grows across pages.
                comments.addAll(data);
                refreshList();

                if (comments.isEmpty()) {
                    setViewState(ViewState.HALF_EMPTY);
                } else {
                    setViewState(ViewState.NORMAL);
                }
                LiveEvents.trackPageLoadSuccess();
            }

            @Override
            public void onError(String error) {
                loaded = true;
                loadingMore = false;

                if (callback != null) {
                    callback.onLoadForbidden();
                }

                // An error tells the callback that loading is forbidden, then clears everything
                // and switches to FORBID.
                comments.clear();
                refreshList();
                setViewState(ViewState.FORBID);
                LiveEvents.trackPageLoadFail(error);
            }

            @Override
            public void onEmpty(String error) {
                loadingMore = false;

                // An empty response shows the retry view only when nothing has been loaded yet, so
                // existing comments stay visible; loaded is left unchanged here.
                if (comments.isEmpty()) {
                    setViewState(ViewState.RETRY);
                }
                LiveEvents.trackPageLoadFail(error);
            }
        });
    }

    private void refreshList() {
        // The adapter is created on the first refresh with displayItems, and the no-more setting
        // is applied if enableDelete ran earlier.
        if (adapter == null) {
            adapter = new CommentAdapter(context, displayItems);
            adapter.setMenuListener(listener);
            if (canDelete) {
                adapter.setNoMore();
            }
            commentList.setAdapter(adapter);
        }
        rebuildDisplayList();
        adapter.notifyDataSetChanged();
    }

    final void rebuildDisplayList() {
        displayItems.clear();
        for (CommentItem item : comments) {
            // replies (type 3) are only shown once expanded
            if (item.getType() == 3 && !item.isExpanded()) {
                continue;
            }
            displayItems.add(item);
        }
        // The header is inserted at index 0 after filtering, so each display position is one more
        // than the item's index among the filtered comments.
        addHeaderItem();
    }

    private void addHeaderItem() {
        CommentItem header = new CommentItem();
        header.setType(0);
        displayItems.add(0, header);
    }

    private void setLoadMoreViewVisibility(int visibility) {
        // Skips redundant setVisibility calls, since the scroll listener calls this on every
        // scroll event.
        if (loadMoreView == null || loadMoreView.getVisibility() == visibility) {
            return;
        }
        loadMoreView.setVisibility(visibility);
    }

    void setViewState(ViewState state) {
        // LOADING shows the spinner, NORMAL the list, HALF_EMPTY the list plus the empty view,
        // FORBID only the empty view, and RETRY only the retry view.
        loadingView.setVisibility(state == ViewState.LOADING ? VISIBLE : GONE);
        commentList.setVisibility(state == ViewState.NORMAL || state == ViewState.HALF_EMPTY ? VISIBLE : GONE);
        emptyView.setVisibility(state == ViewState.HALF_EMPTY || state == ViewState.FORBID ? VISIBLE : GONE);
        retryView.setVisibility(state == ViewState.RETRY ? VISIBLE : GONE);

        // In HALF_EMPTY the empty message depends on canDelete, while FORBID always says there are
        // no comments.
        if (state == ViewState.HALF_EMPTY) {
            if (canDelete) {
                emptyView.setMessage(R.string.durec_no_comments);
            } else {
                emptyView.setMessage(R.string.durec_be_the_first_comment);
            }
        } else if (state == ViewState.FORBID) {
            emptyView.setMessage(R.string.durec_no_comments);
        }
    }

    private void sendReply(String commentId, String reply) {
        CommentTasks.insertReply(commentId, reply, new CommentTasks.CommentWriteCallback() {
            @Override
            public void onSuccess(CommentItem item) {
                // The pending id is cleared only on success, so after a failure the next replyTo
                // targets the same comment again.
                pendingReplyId = "";

                addComment(item);
                if (callback != null) {
                    callback.onReplySucceeded();
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onReplyFailed();
                }
            }
        });
    }

    private void postComment(String videoId, String text) {
        CommentTasks.insertComment(videoId, text, new CommentTasks.CommentWriteCallback() {
            @Override
            public void onSuccess(CommentItem item) {
                addComment(item);
                if (callback != null) {
                    callback.onReplySucceeded();
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onReplyFailed();
                }
            }
        });
    }

    public void addComment(CommentItem item) {
        if (item == null) {
            return;
        }

        // The first comment moves the view out of an empty or retry state before it is inserted.
        if (comments.isEmpty()) {
            setViewState(ViewState.NORMAL);
        }

        // On an empty list the item goes first, whatever its type. A result of -1 from
        // findInsertIndex means a reply whose parent is not in the list, and then nothing is added
        // or scrolled.
        int index = comments.isEmpty() ? 0 : findInsertIndex(item);
        if (index != -1) {
            comments.add(index, item);
            refreshList();
            commentList.scrollToPosition(index);
        }
    }

    // Top-level comments go first; a reply (type 3) goes next to its siblings or below its parent comment (type 1).
    private int findInsertIndex(CommentItem item) {
        // Items that are not replies get index 0. For a reply, the first reply already listed with
        // the same parent wins, so the new reply goes above its siblings. Otherwise, with the
        // parent at index 4, the reply goes to 5, or to 6 when a look-up cell follows the parent.
        int index = 0;
        if (item.getType() == 3) {
            index = -1;
            for (int i = 0; i < comments.size(); ++i) {
                CommentItem old = comments.get(i);
                if (old.getType() == 3) {
                    if (TextUtils.equals(old.getParentId(), item.getParentId())) {
                        index = i;
                        break;
                    }
                } else if (old.getType() == 1) {
                    if (TextUtils.equals(old.getId(), item.getParentId())) {
                        if (old.isLookUpExist()) {
                            // we also have cell 'Look up ... replies'
                            index = i + 2;
                        } else {
                            index = i + 1;
                        }
                        break;
                    }
                }
            }
        }
        return index;
    }

    public void replyTo(String reply) {
        // Before any load finishes, the attempt is reported as failed without sending a request.
        if (!loaded) {
            if (callback != null) {
                callback.onReplyFailed();
            }
            return;
        }

        if (TextUtils.isEmpty(pendingReplyId)) {
            postComment(currentId, reply);
        } else {
            sendReply(pendingReplyId, reply);
        }
    }

    public boolean clearPendingReply() {
        // Returns whether a pending reply was cleared, so the caller can tell a cancelled reply
        // from having nothing to cancel.
        if (!TextUtils.isEmpty(pendingReplyId)) {
            pendingReplyId = "";
            return true;
        }
        return false;
    }

    public void enableDelete() {
        // refreshList also applies this when it creates the adapter later, so it does not matter
        // whether this call comes before or after the first load.
        canDelete = true;
        if (adapter != null) {
            adapter.setNoMore();
        }
    }

    public void setOnPlaybackCommentCallback(PlaybackCommentCallback callback) {
        this.callback = callback;
    }

    /**
     * Callbacks to the hosting screen: the outcome of both posting and replying, the cached text
     * of a pending reply from PlaybackCommentListener, and forbidden loads.
     */
    public interface PlaybackCommentCallback {

        void onReplySucceeded();

        void onReplyPending(String cachedText);

        void onReplyFailed();

        void onLoadForbidden();
    }

    /**
     * HALF_EMPTY keeps the list visible next to the empty view, so the header row stays shown;
     * FORBID hides the list.
     */
    enum ViewState {
        LOADING,
        NORMAL,
        FORBID,
        HALF_EMPTY,
        RETRY
    }

}
