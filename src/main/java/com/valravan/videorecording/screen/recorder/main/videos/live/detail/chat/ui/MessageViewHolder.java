/*
 * Renders one live-chat message into a single TextView as the author name, a colon and the message
 * text, coloring only the name. An author whose id matches the stored robot channel id gets an
 * icon before the name and a fixed resource color. Any other author gets the color NameColorHelper
 * picks for the author name. The text is rebuilt in a new SpannableStringBuilder on every bind, so
 * no span from an earlier message carries over to a recycled row.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.chat.ui;

import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.CenteredImageSpan;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.videos.live.detail.chat.model.ChatMessage;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

class MessageViewHolder extends RecyclerView.ViewHolder {

    private final TextView messageText;

    public MessageViewHolder(View itemView) {
        super(itemView);
        messageText = (TextView) itemView.findViewById(R.id.message);
    }

    public void bind(ChatMessage message) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        int color;
        // TextUtils.equals also counts two nulls as equal, so a message with no author id matches
        // when the robot channel id is also null.
        if(TextUtils.equals(message.authorId, LiveToolsPrefs.getRobotChannelId(true))) {
            stringBuilder.append("icon ");
            CenteredImageSpan span = new CenteredImageSpan(DuRecorderApplication.getAppContext(), R.drawable.durec_robot_message_icon, 1);
            // The span covers characters 0 to 4 ("icon".length() is 4 once the space is dropped),
            // so the image replaces the word and the trailing space stays as a gap before the
            // name.
            stringBuilder.setSpan(span, 0, "icon ".length() - 1, 1);
            color = DuRecorderApplication.getAppContext().getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_live_chat_message_color);
        }else {
            color = NameColorHelper.colorFor(message.authorName);
        }
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        // Because the span excludes its end, the ": " and the text appended after the name fall
        // outside it and keep the default color.
        stringBuilder.append(
                message.authorName,
                colorSpan,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        stringBuilder.append(": ");
        stringBuilder.append(message.text);
        messageText.setText(stringBuilder);
    }
}
