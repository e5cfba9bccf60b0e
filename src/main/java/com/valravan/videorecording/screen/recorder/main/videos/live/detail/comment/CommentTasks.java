package com.valravan.videorecording.screen.recorder.main.videos.live.detail.comment;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.broadcast.BroadcastItem;

import java.io.IOException;
import java.util.List;

public class CommentTasks {

    public interface PagedCommentCallback {
        void onLoaded(List<CommentItem> comments, String page);

        void onEmpty(String message);

        void onError(String message);
    }

    /**
     * The thread body is empty, so no callback is ever invoked.
     */
    public static void loadComments(final String videoId, final String pageToken, final PagedCommentCallback callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
            }
        });
        t.start();
    }

    public interface CommentListCallback {
        void onLoaded(List<CommentItem> comments);

        void onError(String message);
    }

    /**
     * The thread body is empty, so the callback never fires.
     */
    public static void loadCommentList(final String videoId, final CommentListCallback callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
            }
        });
        t.start();
    }

    public interface CommentWriteCallback {
        void onSuccess(CommentItem commentInfo);

        void onFailure();
    }

    /**
     * Posts a reply on a background thread and maps the returned item into a CommentItem; the
     * callback runs on the UI thread.
     */
    public static void insertReply(final String parentId, final String text, final CommentWriteCallback callback) {
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                    try {
                        Logger.info("cmmer", "insertReply parentId:" + parentId + " text:" + text);
                        final BroadcastItem commentInfo = YouTubeApi.createStream(parentId, text);

                        if(commentInfo != null) {
                            final com.valravan.videorecording.screenrecorder.broadcast.BroadcastItem.BroadcastDetails commentSnippet = commentInfo.details;
                            if(commentSnippet != null) {
                                final CommentItem replyItem = new CommentItem();
                                replyItem.setId(commentInfo.id);
                                replyItem.setAuthorName(commentSnippet.title);
                                replyItem.setAuthorImageUrl(commentSnippet.description);
                                // Unlike insertComment, owner is not null-checked here; a null
                                // owner throws, which the catch below turns into onFailure.
                                if (!TextUtils.isEmpty(commentSnippet.owner.ownerId)) {
                                    replyItem.setAuthorChannelId(String.valueOf(commentSnippet.owner.ownerId));
                                }
                                replyItem.setText(commentSnippet.privacy);
                                replyItem.setPublishedAt(commentSnippet.parseScheduledStartMillis());
                                replyItem.setParentId(commentSnippet.chatId);
                                // Type 3 makes CommentAdapter render this as a reply row and makes
                                // the reply button answer to the parent id.
                                replyItem.setType(3);
                                // A freshly posted reply is marked expanded so it shows under its
                                // parent without another look-up.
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
     * Posts a top-level comment on a background thread; success or failure is delivered on the UI
     * thread.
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
                            if (commentSnippet.owner != null && !TextUtils.isEmpty(commentSnippet.owner.ownerId)) {
                                entity.setAuthorChannelId(String.valueOf(commentSnippet.owner.ownerId));
                            }
                            entity.setText(commentSnippet.privacy);
                            entity.setPublishedAt(commentSnippet.parseScheduledStartMillis());
                            // Type 1 marks a top-level comment; its reply button replies to its
                            // own id.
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
     * Deletes by id on a background thread and hands the same item back on success so the caller
     * can remove it from its list.
     */
    public static void deleteComment(final CommentItem commentInfo, final CommentWriteCallback callback) {
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                    try {
                        Logger.info("cmmer", "deleteComment commentInfo.getId():" + commentInfo.getId());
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
