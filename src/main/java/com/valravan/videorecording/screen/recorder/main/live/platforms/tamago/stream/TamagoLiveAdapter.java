/*
 * Polls a Tamago live's full comment list through TamagoApi on each LivePoller tick and forwards
 * only the comments past the last count seen. poll cancels any pending request tagged with TAG
 * before it sends a new one. The shared commentsCallback works out the new slice and updates
 * itemCount, then hands delivery to the target through ThreadUtils.post. itemCount is the only
 * state kept between polls, and dispose puts it back to -1 so the next live counts from zero.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.stream;

import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.ChatItem;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.LivePoller;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.PollCallback;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.TamagoApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.request.TamagoAuthRequest;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.request.TamagoRequestManager;
import com.valravan.videorecording.screen.recorder.utils.FormatUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Polls the comments of the Tamago live on a timer and pushes only those not seen yet, with the
 * running comment count, to the live screen.
 */
public class TamagoLiveAdapter extends LivePoller {
    /**
     * Used both as the log tag and as the request tag that cancelAll matches on the next poll.
     */
    private static final String TAG = "tamlcomment";

    private final TamagoAuthRequest request;
    /** Comments of this live seen so far; -1 before the first poll. */
    private int itemCount = -1;

    public TamagoLiveAdapter(TamagoAuthRequest request) {
        this.request = request;
    }

    @Override
    protected void poll() {
        // A slow answer still pending is dropped, so two answers can't both count the same
        // comments.
        TamagoRequestManager.cancelAll(TAG);
        TamagoApi.getComments(request.getProfileUrl(), TAG, commentsCallback);
    }

    @Override
    protected void onPollFinished() {
        Logger.info(TAG, "notifyResult");
    }

    private final TamagoApi.CommentsCallback commentsCallback = new TamagoApi.CommentsCallback() {
        @Override
        public void onComments(List<ChatItem> comments) {
            // Math.max turns the starting -1 into 0, so the first answer delivers every comment it
            // lists: with 5 comments, subList(0, 5) sends all 5.
            int seen = Math.max(itemCount, 0);
            // The service lists every comment of the live, so those past the count are new. A
            // shorter list means a new live began.
            if (comments.size() < seen) {
                seen = 0;
            }
            // Copied because subList is only a view of the service's list, and the posted task
            // reads this list later; with seen 3 and size 7 the copy holds comments 3 to 6, four
            // new ones.
            final List<ChatItem> newItems = new ArrayList<>(comments.subList(seen, comments.size()));
            // Captured before the update so the posted task can tell whether the total moved;
            // after a reset to a shorter list, say 7 down to 2, the two values differ and the new
            // total is sent.
            final int oldCount = itemCount;
            itemCount = comments.size();
            ThreadUtils.post(() -> {
                // If the target was cleared before this task runs, nothing is delivered, but
                // itemCount has already advanced, so those comments are not sent again.
                if (target == null) {
                    return;
                }
                if (!newItems.isEmpty()) {
                    target.onMessages(newItems);
                }
                // As for the other platforms, the comment total goes to the live screen both as
                // the platform's count and as the total.
                if (oldCount != itemCount) {
                    target.onCommentCount(itemCount, 0);
                    target.onCommentTotal(itemCount);
                }
            });
        }

        @Override
        public void onError(int code, VolleyError error) {
            Logger.info(TAG, "obtain comments error " + code);
        }
    };

    /** Comments of this live so far, or -1 before any poll answered. */
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public void dispose() {
        super.dispose();
        // Runs after super.dispose, so getItemCount reports -1 and the next answer is handled as a
        // first poll.
        itemCount = -1;
    }

    @Override
    public String getSourceUrl() {
        // Returns the comment count passed through FormatUtils.formatOneDecimal, which is -1
        // before any answer.
        return FormatUtils.formatOneDecimal(itemCount);
    }
}
