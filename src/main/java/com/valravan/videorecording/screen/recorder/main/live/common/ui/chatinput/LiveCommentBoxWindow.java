/*
 * Shows live chat messages in a floating window that holds two lists: a live feed that keeps the
 * newest five messages and fades each one out, and a history list that keeps every message and can
 * be opened and scrolled. addMessage tags each ChatItem with a view type from the per-platform
 * switches and then appends it to both lists. The platform setters retag the existing items and
 * rebind both adapters. The window starts with flags that let touches and focus pass through it;
 * these are cleared only while history is shown and its rows fill enough of the window, and they
 * are set again when history is hidden. bottomAligned decides the window position, the list
 * direction and where the empty prompt sits.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.ui.chatinput;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.ChatItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.CenteredImageSpan;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.ui.FloatingWindow;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

public class LiveCommentBoxWindow extends FloatingWindow {
    /**
     * Every message ever added, in arrival order; nothing in this class removes from it, and it
     * holds the same ChatItem objects as liveMessages.
     */
    private List<ChatItem> historyMessages;
    /**
     * Live feed items, trimmed by addToLive so there are never more than five.
     */
    private List<ChatItem> liveMessages;
    private LinearLayoutManager liveLayoutManager;
    private LinearLayoutManager historyLayoutManager;
    private LiveAdapter liveAdapter;
    private HistoryAdapter historyAdapter;
    private RecyclerView liveRecycler;
    private RecyclerView historyRecycler;
    private TextView emptyPrompt;
    /**
     * Per-platform switches matched against ChatItem.index 1, 2 and 3; a message from a disabled
     * platform gets type 2 and binds to an empty hidden row.
     */
    private boolean youtubeEnabled = true;
    private boolean facebookEnabled = true;
    private boolean twitchEnabled = true;
    private ObjectAnimator scaleAnimator;
    /**
     * True while the history list replaces the live list; both the history item animator and the
     * scale animator's end listener check it before clearing the pass-through flags.
     */
    private boolean historyVisible = false;
    private int windowX;
    private int windowY;
    /**
     * Holds the status bar height, which is the top inset used when the window is not
     * bottom-aligned.
     */
    private int screenHeight;
    private int badgeOffset;
    private int rightIconOffset;
    private int rightSideOffset;
    /**
     * Whether new history items pull the list to its last row; the scroll listener turns this off
     * when the user leaves the end, and setHistoryVisible turns it back on.
     */
    private boolean autoScroll = true;
    /**
     * Set at construction when the screen is taller than it is wide, or later by setBottomAligned;
     * when true, the window sits near the bottom and both lists grow toward that edge.
     */
    private boolean bottomAligned;
    /**
     * Latched result of isHistoryOverflowing: once it is true, nothing here recomputes or resets
     * it.
     */
    private boolean overflowing = false;

    /**
     * Attached only to the history list. When a scroll state changes, auto-scroll turns on only if
     * the last item is at least partly visible and children are laid out, so someone reading older
     * messages is not pulled down by new ones.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int lastCompletelyVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
            int itemCount = recyclerView.getAdapter().getItemCount();
            int childCount = linearLayoutManager.getChildCount();
            // For example, with 10 items a last visible position of 9 turns auto-scroll on, while
            // a position of 6 turns it off.
            if (lastCompletelyVisibleItemPosition == itemCount - 1 && childCount > 0) {
                autoScroll = true;
            } else {
                autoScroll = false;
            }
        }

    };

    /**
     * The order of steps matters: the message lists must exist before the adapters read them,
     * createCommentLayout must build the layout managers before applyLayoutDirection sets their
     * direction, and markPending then sets the pass-through flags.
     */
    public LiveCommentBoxWindow(Context context) {
        super(context);
        int width = this.context.getResources().getDimensionPixelOffset(R.dimen.durec_live_comment_box_width);
        int height = this.context.getResources().getDimensionPixelOffset(R.dimen.durec_live_comment_box_height);
        setWidth(width);
        setHeight(height);
        bottomAligned = SystemUtils.getScreenWidth(this.context) < SystemUtils.getScreenHeight(this.context);
        initDimensions();
        initMessageLists();
        RelativeLayout commentLayout = createCommentLayout();
        setContentView(commentLayout);
        applyLayoutDirection();
        updateLayoutOffsets();
        markPending();
    }

    /**
     * Initialize window location related parameters
     */
    private void initDimensions() {
        windowY = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_comment_window_y);
        screenHeight = SystemUtils.getStatusBarHeight(context);
        // Uses the same dimension that LivePanelWindow takes as its height, so the box is placed
        // clear of that panel.
        badgeOffset = context.getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_panel_height);
        windowX = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_comment_window_x);
        rightSideOffset = context.getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_chat_panel_distance);
    }

    /**
     * Adds or removes the extra offset for the right icon and moves the message box accordingly.
     */
    public void setRightIconVisible(boolean visible) {
        if (visible) {
            rightIconOffset = context.getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_chat_right_icon_width);
        } else {
            rightIconOffset = 0;
        }
        // The position is recomputed first, and refresh then pushes the changed layout params to
        // the window.
        updateLayoutOffsets();
        refresh();
    }

    /**
     * Adjust window location
     */
    private void updateLayoutOffsets() {
        // When bottom-aligned, x is fixed and y is measured up from the screen bottom by the
        // window height plus every offset; for example, screen 1920, height 600, windowY 40, badge
        // 100, icon 0 and side 20 give y = 1160. Otherwise the window hugs the right edge, and y
        // grows downward from the status bar by the same offsets.
        if (bottomAligned) {
            setPositionX(windowX);
            setPositionY(SystemUtils.getScreenHeight(context) - getHeight() - windowY - badgeOffset - rightIconOffset - rightSideOffset);
        } else {
            setPositionX(SystemUtils.getScreenWidth(context) - getWidth() - windowX);
            setPositionY(screenHeight + badgeOffset + rightIconOffset + rightSideOffset);
        }


    }

    private RelativeLayout createCommentLayout() {
        RelativeLayout commentLayout = (RelativeLayout) LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_live_comment_box_window, null);
        liveRecycler = (RecyclerView) commentLayout.findViewById(R.id.live_display_comment_recycler_view);
        liveLayoutManager = createLiveLayoutManager(context);
        liveRecycler.setLayoutManager(liveLayoutManager);
        // Both lists stack from the end, so new rows appear next to the edge the window is
        // anchored to.
        liveLayoutManager.setStackFromEnd(true);
        // The live list has no item animator, so the trims and appends in addToLive show at once.
        liveRecycler.setItemAnimator(null);
        liveAdapter = new LiveAdapter();
        liveRecycler.setAdapter(liveAdapter);
        historyRecycler = (RecyclerView) commentLayout.findViewById(R.id.live_historical_comment_recycler_view);
        historyLayoutManager = new LinearLayoutManager(context);

        historyLayoutManager.setStackFromEnd(true);
        historyRecycler.setLayoutManager(historyLayoutManager);
        // The add-finished hook marks a moment when new history rows have been laid out. While
        // history is shown and those rows fill enough height, the pass-through flags are dropped
        // so the list can receive touches.
        historyRecycler.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public void onAddFinished(RecyclerView.ViewHolder viewHolder) {
                /**
                 * Updated when history view is displayed
                 */
                if (historyVisible) {
                    if (hasPendingFlags() && isHistoryOverflowing()) {
                        clearPendingFlags();
                    }
                }
            }
        });
        historyAdapter = new HistoryAdapter();
        historyRecycler.setAdapter(historyAdapter);
        // Only the history list tracks scroll state; the live list cannot be scrolled by the user.
        historyRecycler.addOnScrollListener(scrollListener);
        emptyPrompt = (TextView) commentLayout.findViewById(R.id.live_comment_first_prompt);
        return commentLayout;
    }

    private LinearLayoutManager createLiveLayoutManager(Context context) {
        // Returning false from canScrollVertically stops drag scrolling of the live feed; it is
        // positioned only by scrollLiveToBottom.
        return new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
    }

    /**
     * Show the prompt shown while there are no messages
     */
    public void showPrompt() {
        // The prompt shows only while history is empty, so any message, even a hidden type 2 one,
        // suppresses it.
        if (historyMessages.size() > 0) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) emptyPrompt.getLayoutParams();
        // The prompt is pinned to the same edge the lists stack toward.
        if (bottomAligned) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        emptyPrompt.setLayoutParams(layoutParams);
        emptyPrompt.setVisibility(View.VISIBLE);
    }

    private void hidePrompt() {
        if (emptyPrompt.getVisibility() == View.VISIBLE) {
            emptyPrompt.setVisibility(View.GONE);
        }
    }

    private void initMessageLists() {
        liveMessages = new ArrayList<>();
        historyMessages = new ArrayList<>();
    }

    /**
     * Set flags on the window so that it passes input through
     * <p>
     * FLAG_NOT_FOCUSABLE :The window does not take key input focus.
     * FLAG_NOT_TOUCHABLE :The window receives no touch events.
     * FLAG_NOT_TOUCH_MODAL :Touches outside the window go to the windows behind it.
     */
    private void markPending() {
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // refresh pushes the updated flags in layoutParams to the window.
        refresh();
    }

    /**
     * Check if the window is marked
     */
    private boolean hasPendingFlags() {
        // Any one of the three flags counts as marked, including FLAG_FORCE_NOT_FULLSCREEN, which
        // markPending never sets.
        return (layoutParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0
                || (layoutParams.flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0
                || (layoutParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0;
    }

    /**
     * Unmark the window
     */
    private void clearPendingFlags() {
        // The guard means refresh runs only when at least one of the flags was present.
        if (hasPendingFlags()) {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            refresh();
        }
    }

    private void scrollLiveToBottom() {
        // An empty list scrolls to position 0 rather than -1.
        int scrollPosition = liveMessages.size() > 0 ? liveMessages.size() - 1 : 0;
        liveLayoutManager.scrollToPositionWithOffset(scrollPosition, 0);
    }

    private void scrollHistoryToBottom() {
        int scrollPosition = historyMessages.size() > 0 ? historyMessages.size() - 1 : 0;
        historyLayoutManager.scrollToPositionWithOffset(scrollPosition, 0);
    }

    private void addToLive(ChatItem message) {
        // At most five live entries are kept. The oldest entry at index 0 is removed and notified
        // before the append, so adapter positions stay in step; with five items, a sixth removes
        // item 0 and is inserted at position 4.
        if (liveMessages.size() >= 5) {
            liveMessages.remove(0);
            liveAdapter.notifyItemRemoved(0);
        }
        liveMessages.add(message);
        liveAdapter.notifyItemInserted(liveMessages.size() - 1);
        scrollLiveToBottom();
    }

    private void addToHistory(ChatItem message) {
        /*
         * Messages in historyMessages are never removed.
         */
        historyMessages.add(message);
        historyAdapter.notifyItemInserted(historyMessages.size() - 1);
        // The history list follows new messages only while autoScroll is set.
        if (autoScroll) {
            scrollHistoryToBottom();
        }
    }

    public void addMessage(ChatItem message) {
        // The type is set before either list sees the message, because both adapters choose the
        // row layout from it.
        assignMessageType(message);
        addToLive(message);
        addToHistory(message);
        hidePrompt();
    }

    private void assignMessageType(ChatItem message) {
        // A null message is still added to both lists; the adapters treat it as type 1 and bind
        // nothing to it.
        if (message == null) {
            return;
        }
        // Outside multicast the item keeps whatever type it arrived with.
        if (!LiveManager.isSelected(LiveManager.Platform.MULTICAST)) {
            return;
        }
        // Indices 1, 2 and 3 follow the YouTube, Facebook and Twitch switches in turn; any other
        // index is always type 1, which means shown.
        if (message.index == 1) {
            message.type = isYoutubeEnabled() ? 1 : 2;
        } else if (message.index == 2) {
            message.type = isFacebookEnabled() ? 1 : 2;
        } else if (message.index == 3) {
            message.type = isTwitchEnabled() ? 1 : 2;
        } else {
            message.type = 1;
        }
    }


    public void addMessages(List<ChatItem> messages) {
        // Null or empty input is ignored, and each element goes through addMessage in order.
        if (messages == null || messages.size() == 0) {
            return;
        }
        int i = 0;
        while (i < messages.size()) {
            addMessage(messages.get(i));
            i = i + 1;
        }
    }

    public void refreshLists() {
        // A full rebind is needed because retagging changes view types in place, which per-item
        // notifications would not reflect.
        liveAdapter.notifyDataSetChanged();
        historyAdapter.notifyDataSetChanged();
    }

    private void applyTypeState(List<ChatItem> msgs, int index, boolean enabled) {
        // Rewrites the type of every item with the given platform index and skips null items. It
        // notifies no adapter, so callers follow it with refreshLists.
        if (msgs == null || msgs.isEmpty()) {
            return;
        }
        for (int i = 0; i < msgs.size(); ++i) {
            ChatItem m = msgs.get(i);
            if (m != null && m.index == index) {
                m.type = (enabled ? 1 : 2);
            }
        }
    }

    public boolean isYoutubeEnabled() {
        return youtubeEnabled;
    }

    public void setYoutubeEnabled(boolean enabled) {
        // Only a real change retags both lists and rebinds them, so repeated calls with the same
        // value do nothing; the Facebook and Twitch setters follow the same pattern for indices 2
        // and 3.
        if (youtubeEnabled != enabled) {
            youtubeEnabled = enabled;
            applyTypeState(liveMessages, 1, enabled);
            applyTypeState(historyMessages, 1, enabled);
            refreshLists();
        }
    }

    public boolean isFacebookEnabled() {
        return facebookEnabled;
    }

    public void setFacebookEnabled(boolean enabled) {
        if (facebookEnabled != enabled) {
            facebookEnabled = enabled;
            applyTypeState(liveMessages, 2, enabled);
            applyTypeState(historyMessages, 2, enabled);
            refreshLists();
        }
    }

    public boolean isTwitchEnabled() {
        return twitchEnabled;
    }

    public void setTwitchEnabled(boolean enabled) {
        if (twitchEnabled != enabled) {
            twitchEnabled = enabled;
            applyTypeState(liveMessages, 3, enabled);
            applyTypeState(historyMessages, 3, enabled);
            refreshLists();
        }
    }

    private void applyLayoutDirection() {
        // Bottom-aligned lists run top to bottom, so with stack-from-end the newest row sits at
        // the bottom. Otherwise both lists are reversed, so the newest row sits at the top, next
        // to the window's anchored edge.
        if (bottomAligned) {
            liveLayoutManager.setReverseLayout(false);
            historyLayoutManager.setReverseLayout(false);
        } else {
            liveLayoutManager.setReverseLayout(true);
            historyLayoutManager.setReverseLayout(true);
        }
    }

    public void setHistoryVisible(boolean visible, final OnShownCallback callback) {
        // Showing history swaps the lists, jumps to the latest message, re-enables auto-scroll and
        // unfolds the list with a 500 ms scaleY animation. Hiding it swaps back and restores the
        // pass-through flags so touches reach the windows behind.
        historyVisible = visible;
        hidePrompt();
        if (historyVisible) {
            historyRecycler.setVisibility(View.VISIBLE);
            liveRecycler.setVisibility(View.INVISIBLE);
            scrollHistoryToBottom();
            autoScroll = true;
            if (scaleAnimator == null) {
                // The scale animator is created once and reused on every later show.
                scaleAnimator = ObjectAnimator.ofFloat(historyRecycler, "scaleY", 0.0f, 1.0f);
                scaleAnimator.setDuration(500);
                historyRecycler.setPivotX(0);
            }
            // The pivot is at the bottom edge when bottom-aligned, so the list unfolds upward;
            // otherwise it is at the top.
            if (bottomAligned) {
                historyRecycler.setPivotY(historyRecycler.getMeasuredHeight());
            } else {
                historyRecycler.setPivotY(0);
            }
            scaleAnimator.start();
            scaleAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Flags are cleared at the end of the animation only if history is still
                    // visible and fills enough space; otherwise the history animator's
                    // onAddFinished can clear them later, once more rows arrive.
                    if (historyVisible && hasPendingFlags() && isHistoryOverflowing()) {
                        clearPendingFlags();
                    }
                }
            });
            if (callback != null) {
                // The callback runs right after the animation starts, not when it ends.
                callback.onReady();
            }
        } else {
            scrollLiveToBottom();
            liveRecycler.setVisibility(View.VISIBLE);
            historyRecycler.setVisibility(View.INVISIBLE);
            markPending();
        }
    }

    /**
     * Determine whether there are historical messages to fill the screen
     */
    private boolean isHistoryOverflowing() {
        // Once overflow has been detected, the cached true is returned and the walk over children
        // is skipped.
        if (!overflowing) {
            if (historyRecycler != null) {
                // Sums the heights of laid-out children only, not of all items. History overflows
                // if the sum exceeds the window height, or exceeds two thirds of it with at least
                // two items. For a 600 px window, 450 px from three items counts, but 450 px from
                // one item does not.
                int totalHeight = 0;
                int childCount = historyLayoutManager.getChildCount();
                int itemCount = historyLayoutManager.getItemCount();
                for (int i = 0; i < childCount; i++) {
                    View child = historyLayoutManager.getChildAt(i);
                    if (child != null) {
                        totalHeight = totalHeight + child.getMeasuredHeight();
                    }
                }
                if (totalHeight > getHeight()) {
                    overflowing = true;
                } else {
                    overflowing = totalHeight > getHeight() * 2 / 3 && itemCount > 1;
                }
            }
        }
        return overflowing;
    }

    private SpannableStringBuilder buildMessageText(ChatItem item) {
        // Builds the row text from an optional platform icon, an optional robot icon, the coloured
        // name, " : " and the message text; a null item yields empty text.
        SpannableStringBuilder desc = new SpannableStringBuilder();
        if (item != null) {
            String name = item.name;
            String content = item.message;
            String url = item.avatarUrl;
            int iconFrom = item.index;
            // Add icon for multicasting
            int offset = 0;
            if (LiveManager.isSelected(LiveManager.Platform.MULTICAST)) {
                String multicastIcon = "mul ";
                desc.append(multicastIcon);
                CenteredImageSpan multicastCenteredImageSpan = new CenteredImageSpan(DuRecorderApplication.getAppContext(), getIconForType(iconFrom), CenteredImageSpan.ALIGN_BASELINE);
                // The span covers the placeholder word but not its trailing space, so each icon is
                // followed by a gap.
                desc.setSpan(multicastCenteredImageSpan, offset, offset + multicastIcon.length() - 1, 1);
                // The offset moves past the whole placeholder so that the robot icon starts after
                // it.
                offset = offset + multicastIcon.length();
            }
            // Add icons for robot messages
            if (isRobotMessage(url)) {
                String robotIcon = "icon ";
                desc.append(robotIcon);
                CenteredImageSpan centeredImageSpan = new CenteredImageSpan(DuRecorderApplication.getAppContext(), R.drawable.durec_robot_message_icon, CenteredImageSpan.ALIGN_BASELINE);
                desc.setSpan(centeredImageSpan, offset, offset + robotIcon.length() - 1, 1);
            }

            /*
            Set name color
             */
            String nickName = name;
            SpannableString userSpanText = new SpannableString(nickName);
            userSpanText.setSpan(new ForegroundColorSpan(context.getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_live_comment_user_name_color))
                    , 0
                    , userSpanText.length()
                    , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            desc.append(userSpanText).append(" : ").append(content);
        }
        return desc;
    }


    /**
     * Determine if it is a message from the robot. Robot messages get a special icon.
     *
     * @param url channel number
     * @return true : The message was sent from the robot <br />
     * false: The message was sent from another user
     */
    private boolean isRobotMessage(String url) {
        // Compares the item's avatarUrl field with the stored robot channel id; TextUtils.equals
        // also treats two nulls as equal.
        if (TextUtils.equals(url, LiveToolsPrefs.getRobotChannelId(true))) {
            return true;
        }
        return false;
    }

    public void setBottomAligned(boolean bottomAligned) {
        // Reapplies the list direction and the window position; the prompt's alignment rule
        // changes only the next time showPrompt runs.
        this.bottomAligned = bottomAligned;
        applyLayoutDirection();
        updateLayoutOffsets();
        refresh();
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * According to the type to get the corresponding icon
     *
     * @param iconFrom: The message may come from YTB, FB, etc.The type is in accordance with {@link ChatItem#index}
     */
    private int getIconForType(int iconFrom) {
        // Unknown indices fall back to the index 1 icon.
        if (iconFrom == 1) {
            return R.drawable.durec_multi_live_chat_icon_ytb;
        } else if (iconFrom == 2) {
            return R.drawable.durec_multi_live_chat_icon_fb;
        } else if (iconFrom == 3) {
            return R.drawable.durec_multi_live_chat_icon_twitch;
        }
        return R.drawable.durec_multi_live_chat_icon_ytb;
    }

    @Override
    protected String getTag() {
        return "LiveCommentBoxFloatingWindow";
    }

    /**
     * Run by setHistoryVisible right after the history animation starts.
     */
    @FunctionalInterface
    public interface OnShownCallback {
        void onReady();
    }

    /**
     * Binds liveMessages. Type 2 rows inflate the hide-item layout with a holder that binds
     * nothing, and all other types get a text row.
     */
    class LiveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) {
                View itemView = LayoutInflater.from(context).inflate(R.layout.durec_live_hide_item, parent, false);
                return new HiddenViewHolder(itemView);
            } else {
                View itemView = LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_live_comment_item, parent, false);
                return new LiveViewHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ChatItem item = liveMessages.get(position);
            // Only type 1 rows get text.
            if (item != null && item.type == 1) {
                if (viewHolder instanceof LiveViewHolder) {
                    LiveViewHolder holder = (LiveViewHolder) viewHolder;
                    SpannableStringBuilder desc = buildMessageText(item);
                    holder.textView.setText(desc);
                    // item.visible marks a message whose fade has not run yet. Clearing it here
                    // means that rebinding the same item, for example after refreshLists, does not
                    // restart its fade.
                    if (item.visible) {
                        item.visible = false;
                        holder.startFade();
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return liveMessages.size();
        }

        @Override
        public int getItemViewType(int position) {
            ChatItem item = liveMessages.get(position);
            if (item != null) {
                return item.type;
            } else {
                return 1;
            }
        }

        class LiveViewHolder extends RecyclerView.ViewHolder {

            TextView textView;
            ValueAnimator fadeAnimator;

            public LiveViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.live_recycler_item);
                // Counts from 0 to 700 over 7 s with the default interpolator. The text stays
                // opaque below 600, and alpha then falls linearly from 1 to 0 across 600 to 700;
                // for example, a value of 650 gives alpha 0.5.
                fadeAnimator = ValueAnimator.ofInt(0, 700).setDuration(7000);
                fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int alpha = (int) animation.getAnimatedValue();
                        if (alpha > 600) {
                            textView.setAlpha(1.0f - (alpha - 600) / 100.f);
                        }
                    }
                });

            }

            void startFade() {
                if (fadeAnimator != null) {
                    // Alpha is reset first because a recycled holder may come from a row that had
                    // already faded.
                    textView.setAlpha(1);
                    fadeAnimator.start();
                }
            }
        }

    }

    /**
     * Uses the same view-type rules as LiveAdapter, but over historyMessages and without fading.
     */
    class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) {
                View itemView = LayoutInflater.from(context).inflate(R.layout.durec_live_hide_item, parent, false);
                return new HiddenViewHolder(itemView);
            } else {
                View itemView = LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_live_comment_item, parent, false);
                return new HistoryViewHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ChatItem item = historyMessages.get(position);
            if (item != null && item.type == 1) {
                if (viewHolder instanceof HistoryViewHolder) {
                    HistoryViewHolder holder = (HistoryViewHolder) viewHolder;
                    SpannableStringBuilder desc = buildMessageText(item);
                    holder.textView.setText(desc, TextView.BufferType.SPANNABLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return historyMessages.size();
        }

        @Override
        public int getItemViewType(int position) {
            ChatItem item = historyMessages.get(position);
            if (item != null) {
                return item.type;
            } else {
                return 1;
            }
        }

        class HistoryViewHolder extends RecyclerView.ViewHolder {
            TextView textView;

            public HistoryViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.live_recycler_item);
            }
        }
    }

    /**
     * Holder for type 2 rows; nothing is bound to it.
     */
    private static class HiddenViewHolder extends RecyclerView.ViewHolder {

        public HiddenViewHolder(View itemView) {
            super(itemView);
        }
    }
}
