/*
 * Runs YouTube comment reads and writes off the UI thread: each public method starts its own
 * Thread, calls the API through YouTubeApiClient or YouTubeApi, maps the answer into CommentItem
 * objects and posts the callback back with ThreadUtils.runOnUiThread. The loads build the flat row
 * shape CommentAdapter renders: a type 1 comment followed by a type 2 look-up row when it has
 * replies, and type 3 replies. Each thread catches every exception and posts the failure callback
 * instead, so each call ends in either its success or its failure callback.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.comment;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.base.net.YouTubeApiClient;
import com.valravan.videorecording.screenrecorder.broadcast.BroadcastItem;
import com.valravan.videorecording.screenrecorder.broadcast.BroadcastResponse;
import com.valravan.videorecording.screenrecorder.broadcast.CommentListResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Response;

public class CommentTasks {

    /**
     * onLoaded gets one page plus the next page token; onError is used for a 403 refusal and
     * onEmpty for any other failure, as CommentsFailedRunnable decides.
     */
    public interface PagedCommentCallback {
        void onLoaded(List<CommentItem> comments, String page);

        void onEmpty(String message);

        void onError(String message);
    }

    /**
     * Loads the video's comment threads on a background thread. Each thread gives its first
     * comment (type 1) and, when it has replies, a look-up cell (type 2) that loads them; the
     * result or the failure is delivered on the UI thread.
     */
    public static void loadComments(final String videoId, final String pageToken, final PagedCommentCallback callback) {
        // The task only carries the callback; the posted runnables reach it through task.callback.
        final LoadCommentsTask task = new LoadCommentsTask(callback);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, String> parameters = new HashMap<>();
                    // A null or empty token leaves the parameter out, which asks for the first
                    // page.
                    if (!TextUtils.isEmpty(pageToken)) {
                        parameters.put("pageToken", pageToken);
                    }
                    Response<CommentListResponse<BroadcastResponse>> response = YouTubeApiClient.getApi()
                            .listCommentThreads("snippet", videoId, parameters).execute();
                    // A status other than 200 or an empty body becomes an IOException whose
                    // message carries the status code, so the failure path can recognize a 403.
                    if (response.code() != 200 || response.body() == null) {
                        throw new IOException(errorMessage(response));
                    }
                    List<CommentItem> comments = new ArrayList<>();
                    List<BroadcastResponse> threads = response.body().items;
                    // A null or empty items list still reaches onLoaded with an empty list;
                    // onEmpty comes only from failures.
                    for (int i = 0; threads != null && i < threads.size(); i++) {
                        BroadcastResponse.BroadcastWrapper thread = threads.get(i).broadcast;
                        // Threads without a wrapper or a top comment are skipped, since
                        // toCommentItem needs the top comment.
                        if (thread == null || thread.item == null) {
                            continue;
                        }
                        CommentItem comment = toCommentItem(thread.item);
                        comment.setType(1);
                        comment.setReplyCount(thread.replyCount);
                        comments.add(comment);
                        // Example: thread A with 2 replies and thread B with none give [A type 1,
                        // look-up type 2 with parent A and count 2, B type 1].
                        if (thread.replyCount > 0) {
                            CommentItem lookUp = new CommentItem();
                            lookUp.setType(2);
                            lookUp.setParentId(comment.getId());
                            lookUp.setReplyCount(thread.replyCount);
                            comment.setLookUpExist(true);
                            comments.add(lookUp);
                        }
                    }
                    Logger.info("cmmer", "loadComments videoId:" + videoId + " count:" + comments.size());
                    ThreadUtils.runOnUiThread(new CommentsLoadedRunnable(task, comments, response.body().nextPageToken));
                } catch (Exception e) {
                    Logger.info("cmmer", "loadComments error:" + e.getMessage());
                    // The message may be null, in which case CommentsFailedRunnable calls onEmpty
                    // with null.
                    ThreadUtils.runOnUiThread(new CommentsFailedRunnable(task, e.getMessage()));
                }
            }
        });
        t.start();
    }

    /**
     * onLoaded gets the replies of one comment; onError gets the failure's message.
     */
    public interface CommentListCallback {
        void onLoaded(List<CommentItem> comments);

        void onError(String message);
    }

    /**
     * Loads the replies to the comment parentId names on a background thread, as expanded replies
     * (type 3) under it; the result or the failure is delivered on the UI thread.
     */
    public static void loadCommentList(final String parentId, final CommentListCallback callback) {
        final LoadCommentListTask task = new LoadCommentListTask(callback);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // No paging parameter is passed here, so one response is loaded.
                    Response<CommentListResponse<BroadcastItem>> response = YouTubeApiClient.getApi()
                            .listComments("snippet", parentId).execute();
                    if (response.code() != 200 || response.body() == null) {
                        throw new IOException(errorMessage(response));
                    }
                    List<CommentItem> replies = new ArrayList<>();
                    List<BroadcastItem> items = response.body().items;
                    for (int i = 0; items != null && i < items.size(); i++) {
                        // Items without details are skipped because toCommentItem reads details
                        // without checking.
                        if (items.get(i).details == null) {
                            continue;
                        }
                        CommentItem reply = toCommentItem(items.get(i));
                        // The parent id comes from the argument, so every reply points back at the
                        // comment that was asked for.
                        reply.setParentId(parentId);
                        reply.setType(3);
                        reply.setExpanded(true);
                        replies.add(reply);
                    }
                    ThreadUtils.runOnUiThread(new CommentListLoadedRunnable(task, replies));
                } catch (Exception e) {
                    Logger.info("cmmer", "loadCommentList error:" + e.getMessage());
                    // Other exceptions are wrapped so CommentListFailedRunnable always gets an
                    // IOException; a wrapped one's message is the cause's toString.
                    IOException error = e instanceof IOException ? (IOException) e : new IOException(e);
                    ThreadUtils.runOnUiThread(new CommentListFailedRunnable(task, error));
                }
            }
        });
        t.start();
    }

    /**
     * The author, text and time of a comment as the API gives them.
     */
    private static CommentItem toCommentItem(BroadcastItem comment) {
        // Both loaders skip items whose details are null before calling this.
        BroadcastItem.BroadcastDetails snippet = comment.details;
        CommentItem item = new CommentItem();
        item.setId(comment.id);
        item.setAuthorName(snippet.title);
        item.setAuthorImageUrl(snippet.description);
        // The channel id stays null when the owner or its id is missing, so CommentAdapter's
        // sameChannel returns false and delete is not offered.
        if (snippet.owner != null && !TextUtils.isEmpty(snippet.owner.ownerId)) {
            item.setAuthorChannelId(snippet.owner.ownerId);
        }
        item.setText(snippet.privacy);
        item.setPublishedAt(snippet.parseScheduledStartMillis());
        return item;
    }

    /**
     * The status of a failed call with the error's code written as the API's error body writes
     * it, such as {"code" : 403}, which CommentsFailedRunnable tells a refusal by.
     */
    private static String errorMessage(Response<?> response) {
        // Example: a 403 whose reason phrase is Forbidden gives "403 Forbidden" followed by a body
        // containing "\"code\" : 403".
        return response.code() + " " + response.message() + "\n{\n  \"code\" : " + response.code() + "\n}";
    }

    /**
     * Shared by insertReply, insertComment and deleteComment; onSuccess gets the created item, or
     * for a delete the item that was passed in.
     */
    public interface CommentWriteCallback {
        void onSuccess(CommentItem commentInfo);

        void onFailure();
    }

    /**
     * Posts a reply through YouTubeApi.createStream and, on success, hands back a type 3, expanded
     * CommentItem built from the response.
     */
    public static void insertReply(final String parentId, final String text, final CommentWriteCallback callback) {
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                    try {
                        Logger.info("cmmer", "insertReply parentId:" + parentId + " text:" + text);
                        final BroadcastItem commentInfo = YouTubeApi.createStream(parentId, text);

                        // A null response or null details become an IOException, so the caller
                        // gets onFailure and never a partly built item.
                        if(commentInfo != null) {
                            final com.valravan.videorecording.screenrecorder.broadcast.BroadcastItem.BroadcastDetails commentSnippet = commentInfo.details;
                            if(commentSnippet != null) {
                                final CommentItem replyItem = new CommentItem();
                                replyItem.setId(commentInfo.id);
                                replyItem.setAuthorName(commentSnippet.title);
                                replyItem.setAuthorImageUrl(commentSnippet.description);
                                if (!TextUtils.isEmpty(commentSnippet.owner.ownerId)) {
                                    replyItem.setAuthorChannelId(String.valueOf(commentSnippet.owner.ownerId));
                                }
                                replyItem.setText(commentSnippet.privacy);
                                replyItem.setPublishedAt(commentSnippet.parseScheduledStartMillis());
                                // The reply's parent id is taken from the response's chatId field,
                                // not from the parentId argument.
                                replyItem.setParentId(commentSnippet.chatId);
                                replyItem.setType(3);
                                replyItem.setExpanded(true);
                                Logger.info("cmmer", "insertReply:" + replyItem);
                                ThreadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onSuccess(replyItem);
                                    }
                                });
                            } else throw new IOException("insertReply commentSnippet is null");
                        }else throw new IOException("insertReply, replySnippet is null");
                    } catch (Exception e) {
                        Logger.info("cmmer", "insertReply error:" + e.getMessage());
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure();
                            }
                        });
                    }
            }
        });
        t.start();
    }

    /**
     * Posts a top-level comment through YouTubeApi.createBroadcast and hands back a type 1
     * CommentItem with no parent id.
     */
    public static void insertComment(final String videoId, final String text, final CommentWriteCallback callback) {
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.info("cmmer", "insertComment videoId:" + videoId + " text:" + text);
                    final BroadcastItem commentInfo = YouTubeApi.createBroadcast(videoId, text);

                    if(commentInfo != null) {
                        final BroadcastItem.BroadcastDetails commentSnippet = commentInfo.details;
                        if(commentSnippet != null) {
                            final CommentItem entity = new CommentItem();
                            entity.setId(commentInfo.id);
                            entity.setAuthorName(commentSnippet.title);
                            entity.setAuthorImageUrl(commentSnippet.description);
                            // The channel id is set only when the owner is present and its id is
                            // not empty.
                            if (commentSnippet.owner != null && !TextUtils.isEmpty(commentSnippet.owner.ownerId)) {
                                entity.setAuthorChannelId(String.valueOf(commentSnippet.owner.ownerId));
                            }
                            entity.setText(commentSnippet.privacy);
                            entity.setPublishedAt(commentSnippet.parseScheduledStartMillis());
                            // Type 1 makes CommentAdapter show it as a normal row and reply to it
                            // by its own id.
                            entity.setType(1);
                            Logger.info("cmmer", "insertComment:" + entity);
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(entity);
                                }
                            });
                        }else throw new IOException("insertComment commentSnippet is null");
                    }else throw new IOException("insertComment comment is null");
                } catch (Exception e) {
                    Logger.info("cmmer", "insertComment error:" + e.getMessage());
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * Deletes the comment by id; success hands back the same CommentItem that was passed in so the
     * caller can remove it from its list.
     */
    public static void deleteComment(final CommentItem commentInfo, final CommentWriteCallback callback) {
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                    try {
                        Logger.info("cmmer", "deleteComment commentInfo.getId():" + commentInfo.getId());
                        // The call's result is not read; reaching the next line without an
                        // exception counts as success.
                        YouTubeApi.deleteBroadcast(commentInfo.getId());
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(commentInfo);
                            }
                        });
                    } catch (Exception e) {
                        Logger.info("cmmer", "deleteComment error:" + e.getMessage());
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure();
                            }
                        });
                    }
            }
        });
        t.start();

    }

}
