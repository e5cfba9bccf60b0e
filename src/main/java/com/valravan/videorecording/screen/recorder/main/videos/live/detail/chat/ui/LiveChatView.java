/*
 * Shows a live chat as a scrolling list with empty, loading and slide-down states, and offers a
 * delete action on the user's own messages. showMessages hands the list to ChatAdapter and scrolls
 * to the end only while autoScroll is true. updateSlideDownButton runs on scroll state changes and
 * after each showMessages; it shows the slide-down button when the last row is off screen and sets
 * autoScroll from the button's visibility. Tapping an own, delivered message opens a bottom dialog
 * whose delete button passes the message to the OnChatItemDeleteListener.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.chat.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.videos.live.detail.chat.model.ChatMessage;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.DuEmptyView;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.List;

public class LiveChatView extends FrameLayout {
    private RecyclerView recyclerView;
    private DuEmptyView emptyView;
    /**
     * True while the slide-down button is invisible, that is while the last row is in view; new
     * messages then scroll into view.
     */
    private boolean autoScroll = true;
    private ChatAdapter adapter;
    private View slideDownButton;
    private View loadingView;
    /**
     * Previous scroll state, so a settling scroll shows the button only on its second report in a
     * row.
     */
    private int lastScrollState = RecyclerView.SCROLL_STATE_IDLE;
    private OnChatItemDeleteListener deleteListener;
    private CustomDialog actionDialog;
    /**
     * Comes from the dialog built once in showActionDialog; its click handler is replaced on each
     * show.
     */
    View deleteButton = null;

    public LiveChatView(Context context) {
        super(context);
        initViews();
    }

    public interface OnChatItemDeleteListener {
        void onChatItemDelete(ChatMessage message);
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.durec_live_detail_comment_layout,
                this);

        emptyView = (DuEmptyView) findViewById(R.id.playback_comment_empty_view);
        emptyView.setIcon(R.drawable.durec_live_no_comment_icon);
        emptyView.setMessage(R.string.durec_say_something_to_live);
        loadingView = findViewById(R.id.durec_live_chat_loading_view);

        recyclerView = (RecyclerView) findViewById(R.id.durec_live_chat_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Every scroll state change re-evaluates the button and autoScroll.
                updateSlideDownButton(newState);
            }
        });

        slideDownButton = findViewById(R.id.durec_recycle_view_slide_down_button);
        slideDownButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for position getItemCount(), one past the last index; the scroll state
                // changes this causes update the button.
                recyclerView.smoothScrollToPosition(recyclerView.getAdapter().getItemCount());
            }
        });

        adapter = new ChatAdapter();
        adapter.setOnItemClickListener(new ChatAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final ChatMessage chatMessage) {
                // Actions are offered only in the isLoggedIn() branch, and only for messages
                // whose author id equals the stored channel id.
                if (YouTubeLoginManager.getInstance(getContext()).isLoggedIn()) {
                    if (NetworkUtils.isNetworkConnected(getContext())) {
                        if (TextUtils.equals(chatMessage.authorId, LiveSettings.getInstance().getChannelId())) {
                            showActionDialog(chatMessage);
                        }
                    } else {
                        ToastUtil.showLongToastRes(R.string.durec_network_error);
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);
        this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Log.e("LiveChatView", "onLayoutChange: "
                        + bottom);
                // A change of the bottom edge, such as the view being resized, jumps straight to
                // the last row (the header is included in the count) without animation.
                if (bottom != oldBottom) {
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                }
            }
        });
    }

    /**
     * Example: 11 rows (header plus 10 messages) give last index 10; if the last visible row is 10
     * the button hides, and if it is 7 the button shows. A RecyclerView that is not shown always
     * counts as hide.
     */
    private void updateSlideDownButton(int newState) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int visibleIndex = layoutManager.findLastVisibleItemPosition();
        // Nothing laid out yet, so the button and autoScroll keep their values.
        if (visibleIndex == RecyclerView.NO_POSITION) {
            //No Comment
            return;
        }
        int itemCount = layoutManager.getItemCount() - 1;
        boolean hide = recyclerView.isShown() && itemCount != visibleIndex ? false : true;
        if (hide) {
            // Hiding waits for an idle state, so the button stays up until the scroll stops.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                slideDownButton.setVisibility(View.INVISIBLE);
            }
        } else {
            // Shown for any state except a first settling report; a settling that follows a
            // settling also shows it.
            if (!hide && (newState != RecyclerView.SCROLL_STATE_SETTLING ||
                    (newState == RecyclerView.SCROLL_STATE_SETTLING && lastScrollState == RecyclerView.SCROLL_STATE_SETTLING))) {
                slideDownButton.setVisibility(View.VISIBLE);
            }
        }
        lastScrollState = newState;
        // Derived from visibility after the update, so a hide skipped mid-scroll keeps autoScroll
        // false.
        autoScroll = slideDownButton.getVisibility() == View.INVISIBLE;
    }

    /**
     * The dialog and its views are built on first use and then reused; the reply button and its
     * divider are hidden.
     */
    private void showActionDialog(final ChatMessage message) {
        if (actionDialog == null) {
            actionDialog = new CustomDialog(getContext());
            actionDialog.setTitleVisible(false);
            actionDialog.setCloseVisible(false);
            actionDialog.setGravity(Gravity.BOTTOM);
            actionDialog.setWindowAnimations(R.style.durec_bottom_dialog_anim);
            actionDialog.setDimAmount(0.7f);
            actionDialog.setCancelable(true);
            actionDialog.setCanceledOnTouchOutside(true);


            View rootView = LayoutInflater.from(getContext()).inflate(
                    R.layout.durec_live_detail_playback_comment_dialog_layout, null);
            View replyButton = rootView.findViewById(R.id.reply_btn);
            replyButton.setVisibility(GONE);
            rootView.findViewById(R.id.divider_line).setVisibility(GONE);
            deleteButton = rootView.findViewById(R.id.delete_btn);
            View rootInfo = rootView.findViewById(R.id.root_view);
            rootInfo.setMinimumWidth(SystemUtils.getScreenWidth(getContext()));
            actionDialog.setContentView(rootView);
        }
        // Rebound on each show so delete acts on the message just tapped, not the one the dialog
        // was first built for.
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteListener != null) {
                    deleteListener.onChatItemDelete(message);
                }
                actionDialog.dismiss();
            }
        });
        actionDialog.show();
    }

    /**
     * Same as showNoComments apart from the message text: hides the list, loader and button and
     * shows the empty view.
     */
    public void showBeFirstComment() {
        loadingView.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
        slideDownButton.setVisibility(View.INVISIBLE);
        emptyView.setMessage(R.string.durec_be_the_first_comment);
        emptyView.setVisibility(View.VISIBLE);
    }

    public void showNoComments() {
        loadingView.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
        slideDownButton.setVisibility(View.INVISIBLE);
        emptyView.setMessage(R.string.durec_no_comments);
        emptyView.setVisibility(View.VISIBLE);
    }

    public void showMessages(List<ChatMessage> newMessages) {
        emptyView.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        // Posted to run after this call returns, once the adapter has the new rows; 0 equals
        // SCROLL_STATE_IDLE, so a pending hide takes effect.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                updateSlideDownButton(0);
            }
        });

        adapter.setMessages(newMessages);
        adapter.notifyDataSetChanged();
        // Uses autoScroll as left by the last button update, before the posted check above runs.
        if (autoScroll) {
            recyclerView.smoothScrollToPosition(recyclerView.getAdapter().getItemCount());
        }
    }

    public void setOnChatItemDeleteListener(OnChatItemDeleteListener listener) {
        this.deleteListener = listener;
    }
}
