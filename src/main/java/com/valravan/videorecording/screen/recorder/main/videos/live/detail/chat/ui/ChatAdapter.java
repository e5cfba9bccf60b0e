/*
 * Adapts the presenter's message list to a RecyclerView with one header row at position 0 followed
 * by one row per message, so message i appears at adapter position i + 1. setMessages rebuilds the
 * rows and the caller then notifies the adapter; message rows take clicks only when the message
 * already has a server id.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.chat.ui;

import android.support.v4.R;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valravan.videorecording.screen.recorder.main.videos.live.detail.chat.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One shared header wrapper with null data; the constructor and each setMessages put it back
     * as the first row.
     */
    private static final ChatItemWrapper HEADER_ITEM = new ChatItemWrapper(ChatItemWrapper.TYPE_TIME, null);

    private List<ChatItemWrapper> items = new ArrayList<>();
    private OnItemClickListener itemListener;

    public ChatAdapter() {
        items.add(HEADER_ITEM);
    }

    public interface OnItemClickListener {
        void onItemClick(ChatMessage chatMessage);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == ChatItemWrapper.TYPE_TIME) {
            final View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_chat_time_item, viewGroup, false);
            return new TimeViewHolder(view);
        } else {
            final View messageView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_chat_message_item, viewGroup, false);
            return new MessageViewHolder(messageView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        ChatItemWrapper item = items.get(position);
        // Null for the header row; it is only used in the message branch below.
        final ChatMessage message = ((ChatMessage) item.data);
        if (item.viewType == ChatItemWrapper.TYPE_MESSAGE) {
            ((MessageViewHolder) viewHolder).bind((ChatMessage) item.data);

            if (itemListener != null) {
                if (TextUtils.isEmpty(message.id)) {
                    // this is not a delivered message
                    viewHolder.itemView.setOnClickListener(null);
                } else {
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the row at the position captured when the view was bound, not
                            // the holder's current position.
                            itemListener.onItemClick((ChatMessage) items.get(position).data);
                        }
                    });
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Copies the message references into fresh wrappers, so later changes to the caller's list
     * leave the row count alone until the next call; it does not notify, and LiveChatView calls
     * notifyDataSetChanged after it.
     */
    public void setMessages(List<ChatMessage> messages) {
        items.clear();
        items.add(HEADER_ITEM);
        for (ChatMessage m : messages) {
            ChatItemWrapper chatItemWrapper = new ChatItemWrapper(ChatItemWrapper.TYPE_MESSAGE, m);
            items.add(chatItemWrapper);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemListener = listener;
    }
}
