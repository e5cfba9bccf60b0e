/*
 * Static wrappers over the Retrofit service from YouTubeApiClient.getApi() that read and change
 * live broadcasts, chat messages, videos, subscriptions and channels. Nearly every method builds a
 * request object or a query map, runs it synchronously with execute(), and returns part of the
 * parsed body only when the status is 200 (204 for unsubscribe) and the body is non-null. Any
 * other response becomes a YouTubeJsonResponseException built by parseError from the code and
 * error body. The calls block the calling thread, and @SneakyThrows lets IOException from
 * execute() escape without being declared. getLiveBroadcastId returns null on failure instead of
 * throwing, and the two delete methods ignore the response.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonResponseException;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.net.YouTubeApiClient;
import com.valravan.videorecording.screenrecorder.broadcast.BroadcastItem;
import com.valravan.videorecording.screenrecorder.broadcast.BroadcastResponse;
import com.valravan.videorecording.screenrecorder.broadcast.CategoryListResponse;
import com.valravan.videorecording.screenrecorder.broadcast.ChannelInfo;
import com.valravan.videorecording.screenrecorder.broadcast.ChannelListResponse;
import com.valravan.videorecording.screenrecorder.broadcast.LiveBroadcast;
import com.valravan.videorecording.screenrecorder.broadcast.LiveBroadcastListResponse;
import com.valravan.videorecording.screenrecorder.broadcast.LiveStream;
import com.valravan.videorecording.screenrecorder.broadcast.LiveStreamInfoResponse;
import com.valravan.videorecording.screenrecorder.broadcast.LiveStreamListResponse;
import com.valravan.videorecording.screenrecorder.broadcast.PlaylistItem;
import com.valravan.videorecording.screenrecorder.broadcast.PlaylistItemListResponse;
import com.valravan.videorecording.screenrecorder.broadcast.StreamListResponse;

import retrofit2.Response;

import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Every member is static and no state is kept between calls beyond the log tag, so calls do not
 * depend on one another except where stopStreaming chains two of them.
 */
@SuppressWarnings("all")
public class YouTubeApi {

    /**
     * Tag passed to Logger.info by updateBroadcast, setVideoTags, stopStreaming and unsubscribe.
     */
    private final static String TAG = "YouTubeApi";

    /**
     * The response is discarded, so an error status goes unreported; only an IOException from
     * execute() reaches the caller.
     */
    @SneakyThrows
    public static void deleteChatMessage(String id) {
        YouTubeApiClient.getApi().deleteLiveChatMessage(id).execute();
    }

    /**
     * Joins up to three optional parts, skipping any that are null or empty. For example,
     * streamStatus "active", description "Bob", isReusable and isDefault true, and title "Hi" give
     * "activeSUPERCHAT RECEIVED FROM Bob (OWNER, SPONSOR): Hi". With all three absent the result
     * is "".
     */
    public static String buildSuperChatText(String broadcastTitle, LiveStream.LiveStreamSettings item, LiveStream.LiveStreamCdn.LiveStreamStatus status) {
        StringBuilder builder = new StringBuilder();
        if (status != null) {
            builder.append(status.streamStatus);
            builder.append("SUPERCHAT RECEIVED FROM ");
        }
        if (item != null) {
            builder.append(item.description);
            // Labels are appended in a fixed order: isReusable gives OWNER, isLowLatency gives
            // MODERATOR, isDefault gives SPONSOR.
            List<String> labels = new ArrayList<String>();
            if (item.isReusable) {
                labels.add("OWNER");
            }
            if (item.isLowLatency) {
                labels.add("MODERATOR");
            }
            if (item.isDefault) {
                labels.add("SPONSOR");
            }
            if (labels.size() > 0) {
                builder.append(" (");
                // The separator starts empty so the first label has no leading comma, and every
                // later label is preceded by ", ".
                String sep = "";
                for (String curText : labels) {
                    builder.append(sep);
                    builder.append(curText);
                    sep = ", ";
                }
                builder.append(")");
            }
        }
        // When status and item are both null the result starts with ": ", because the title is
        // appended on its own.
        if (broadcastTitle != null && !broadcastTitle.isEmpty()) {
            builder.append(": ");
            builder.append(broadcastTitle);
        }
        return builder.toString();
    }

    @SneakyThrows
    public static LiveBroadcast getActiveBroadcast() {
        Response<LiveBroadcastListResponse> broadcastHL = YouTubeApiClient.getApi().
                listLiveBroadcasts("id,snippet,contentDetails,status",
                        null, "persistent", true).execute();
        LiveBroadcastListResponse list = broadcastHL.body();
        // Unlike most methods here, a 200 with a null body or no items returns null rather than
        // throwing.
        if (broadcastHL.code() == 200) {
            // the last broadcast in the list wins
            LiveBroadcast item = null;
            if (list != null && list.items != null) {
                for (LiveBroadcast curItem : list.items) {
                    item = curItem;
                }
            }
            return item;
        }
        throw new YouTubeJsonResponseException(
                YouTubeJsonResponseException.parseError(broadcastHL.code(), broadcastHL.errorBody()));

    }

    @SneakyThrows
    public static LiveBroadcast updateBroadcast(LiveBroadcast item) {
        // The whole item is sent, and the server's copy is logged and returned; a 200 with an
        // empty body still throws.
        Response<LiveBroadcast> broadcastHL = YouTubeApiClient.getApi().updateLiveBroadcast("id,snippet,contentDetails,status",
                null, item).execute();
        LiveBroadcast list = broadcastHL.body();
        if (broadcastHL.code() == 200 && list != null) {
            Logger.info(TAG, "After update live : " + list.toString());
            return list;
        }
        throw new YouTubeJsonResponseException(
                YouTubeJsonResponseException.parseError(broadcastHL.code(), broadcastHL.errorBody()));

    }

    @SneakyThrows
    public static BigInteger getConcurrentViewers(String channelId) {
        // The fields filter trims the response to liveStreamingDetails.concurrentViewers, which is
        // mapped onto the item's channel field.
        Response<CategoryListResponse> broadcastHL = YouTubeApiClient.getApi().
                getVideo(channelId, "liveStreamingDetails",
                        "items(liveStreamingDetails(concurrentViewers))").execute();
        CategoryListResponse list = broadcastHL.body();
        if (broadcastHL.code() == 200 && list != null) {
            // Only the first item is read. An empty items list makes get(0) throw
            // IndexOutOfBoundsException, and a missing count makes the BigInteger constructor
            // throw NullPointerException instead of a YouTubeJsonResponseException.
            String viewCount = list.items.get(0).channel.concurrentViewers;
            return new BigInteger(viewCount);
        }
        throw new YouTubeJsonResponseException(
                YouTubeJsonResponseException.parseError(broadcastHL.code(), broadcastHL.errorBody()));

    }

    /**
     * Reads the video, then writes only when needed. It returns false for an item with empty id,
     * title and categoryId, returns true without writing when the current tags already contain
     * every requested tag, and otherwise replaces the tags and sends an update.
     */
    @SneakyThrows
    public static boolean setVideoTags(String channelId, List<String> tags) {
        Response<CategoryListResponse> broadcastHL = YouTubeApiClient.getApi().getVideo(channelId,
                "id,snippet",
                "items(id,snippet(title,categoryId,tags))").execute();
        CategoryListResponse list = broadcastHL.body();

        if (broadcastHL.code() == 200 && list != null) {
            CategoryListResponse.CategoryItem item = list.items.get(0);
            // All three fields must be empty to give false; a null snippet throws
            // NullPointerException here.
            if (TextUtils.isEmpty(item.id) && TextUtils.isEmpty(item.snippet.title)
                    && TextUtils.isEmpty(item.snippet.categoryId)) {
                return false;
            }
            String[] array = item.snippet.tags;
            // Example: with current tags {a,b,c}, a request for [a,b] returns true with no update.
            // A request for [a,d] goes on to the update. An empty request list also returns true
            // when tags exist, while a null tag array always leads to the update.
            if (array != null && Arrays.asList(array).containsAll(tags)) {
                return true;
            }
            // The requested list replaces the old tags rather than merging with them, so in the
            // [a,d] example tag c is dropped.
            item.snippet.tags = tags.toArray(new String[0]);
            Response<CategoryListResponse> responseHL = YouTubeApiClient.getApi().
                    updateVideo("snippet", "id,snippet(tags)", item).execute();
            // Only the status code of the update is checked; its body is never read.
            if (responseHL.code() == 200) {
                Logger.info(TAG, "success to tags in video.");
                return true;
            }
            throw new YouTubeJsonResponseException(
                    YouTubeJsonResponseException.parseError(responseHL.code(), responseHL.errorBody()));
        }
        throw new YouTubeJsonResponseException(
                YouTubeJsonResponseException.parseError(broadcastHL.code(), broadcastHL.errorBody()));

    }

    public static void stopStreaming(String id) {
        // The status is fetched only for the log line, yet it runs outside the try. A failure
        // there propagates before the transition to "complete" is attempted.
        String status = getBroadcastStatus(id);
        Logger.info(TAG, "stop streaming,broadcast id:" + id + " \n status:" + status);
        try {
            // Exceptions from the transition are swallowed, so the caller cannot tell whether the
            // broadcast actually reached the complete state.
            transitionBroadcast(id, "complete");
        } catch (Exception e) {
            // a failed transition is ignored
        }
    }

    @SneakyThrows
    public static String[] getIngestionInfo(String id) {
        Response<LiveStreamListResponse> responseHL = YouTubeApiClient.getApi().getLiveStream(id,
                "cdn", "items(cdn(ingestionInfo(streamName,ingestionAddress)))").execute();
        LiveStreamListResponse list = responseHL.body();
        // The first item is read only for a 200 response with a body; otherwise the error is
        // reported as a YouTubeJsonResponseException below.
        LiveStreamInfoResponse item = responseHL.code() == 200 && list != null ? list.items.get(0) : null;
        // A 200 whose item lacks ingestionInfo also reaches the throw below, with code 200 passed
        // to parseError. A null cdn throws NullPointerException instead.
        if (item != null && item.cdn.ingestionInfo != null) {
            // The ingest address first and the stream key second, as CreateBroadcastTask reads them.
            return new String[]{item.cdn.ingestionInfo.ingestionAddress,
                    item.cdn.ingestionInfo.streamName};
        }
        throw new YouTubeJsonResponseException(
                YouTubeJsonResponseException.parseError(responseHL.code(), responseHL.errorBody()));

    }

    @SneakyThrows
    public static String getLiveChatId() {
        // Takes the first broadcast of the same persistent listing, whereas getActiveBroadcast
        // keeps the last one, so with several broadcasts the two can point at different ones.
        Response<LiveBroadcastListResponse> responseHL = YouTubeApiClient.getApi().
                listLiveBroadcasts("id,snippet", "items(id, snippet(liveChatId))",
                        "persistent", true).execute();
        LiveBroadcastListResponse list = responseHL.body();
        if (responseHL.code() == 200 && list != null) {
            // An empty items list throws IndexOutOfBoundsException rather than a
            // YouTubeJsonResponseException.
            LiveBroadcast item = list.items.get(0);
            return item.snippet.liveChatId;
        }
        throw new YouTubeJsonResponseException(
                YouTubeJsonResponseException.parseError(responseHL.code(), responseHL.errorBody()));

    }

    @SneakyThrows
    public static StreamListResponse listLiveChatMessages(String liveChatId, String pageToken) {
        HashMap<String, String> parameters = new HashMap<>();
        // A null or empty token leaves pageToken out of the query, so the first page is fetched.
        if (!TextUtils.isEmpty(pageToken)) {
            parameters.put("pageToken", pageToken);
        }
        parameters.put("liveChatId", liveChatId);


        // The fields filter keeps nextPageToken, pageInfo and pollingIntervalMillis beside the
        // messages, so the returned object carries what a follow-up call needs.
        Response<StreamListResponse> responseHL = YouTubeApiClient.getApi().
                listLiveChatMessages("snippet,authorDetails", "items(id,authorDetails" +
                                "(channelId,displayName,isChatModerator,isChatOwner,isChatSponsor,profileImageUrl),snippet(" +
                                "displayMessage,superChatDetails,publishedAt)),nextPageToken,pageInfo(totalResults," +
                                "resultsPerPage),pollingIntervalMillis",
                        parameters).execute();
        StreamListResponse list = responseHL.body();
        if (responseHL.code() == 200 && list != null) {
            return list;
        }
        throw new YouTubeJsonResponseException(
                YouTubeJsonResponseException.parseError(responseHL.code(), responseHL.errorBody()));

    }

    @SneakyThrows
    public static LiveStream insertChatMessage(String type, String address) {
        // The caller's type goes into cdn.ingestionType and address into
        // cdn.ingestionInfo.ingestionAddress, with format fixed to "textMessageEvent". The object
        // is sent through insertLiveChatMessage with part "snippet" and the server's copy is
        // returned.
        LiveStream item = new LiveStream();
        item.cdn = new LiveStream.LiveStreamCdn();
        item.cdn.ingestionType = type;
        item.cdn.format = "textMessageEvent";
        item.cdn.ingestionInfo = new LiveStream.LiveStreamCdn.LiveStreamIngestion();
        item.cdn.ingestionInfo.ingestionAddress = address;
        Response<LiveStream> responseHL = YouTubeApiClient.getApi().insertLiveChatMessage("snippet", item).execute();
        LiveStream streamList = responseHL.body();
        if (responseHL.code() == 200 && streamList != null) {
            return streamList;
        }
        throw new YouTubeJsonResponseException(
                YouTubeJsonResponseException.parseError(responseHL.code(), responseHL.errorBody()));

    }

    @SneakyThrows
    public static void deleteBroadcast(String broadcastId) {
        // Passes the id to deleteComment and ignores the response, so only an IOException is
        // reported.
        YouTubeApiClient.getApi().deleteComment(broadcastId).execute();
    }

    @SneakyThrows
    public static BroadcastItem createBroadcast(String chanelId, String privacy) {
        // The channel id and the privacy value, stored in lifeCycle, are nested as
        // BroadcastDetails in BroadcastItem in BroadcastWrapper in BroadcastResponse. That outer
        // object is the body sent to insertCommentThread.
        BroadcastItem.BroadcastDetails bsItem = new BroadcastItem.BroadcastDetails();
        bsItem.channelId = chanelId;
        bsItem.lifeCycle = privacy;
        BroadcastItem bITem = new BroadcastItem();
        bITem.details = bsItem;
        BroadcastResponse.BroadcastWrapper wrapper = new BroadcastResponse.BroadcastWrapper();
        wrapper.item = bITem;
        BroadcastResponse response = new BroadcastResponse();
        response.broadcast = wrapper;

        Response<BroadcastResponse> responseHL = YouTubeApiClient.getApi().insertCommentThread(
                "snippet", response).execute();
        BroadcastResponse list = responseHL.body();
        if (responseHL.code() == 200 && list != null) {
            // A response whose broadcast wrapper is null throws NullPointerException here.
            return list.broadcast.item;
        }
        throw new YouTubeJsonResponseException(
                YouTubeJsonResponseException.parseError(responseHL.code(), responseHL.errorBody()));

    }

    @SneakyThrows
    public static BroadcastItem createStream(String chanel, String desc) {
        BroadcastItem.BroadcastDetails bsItem = new BroadcastItem.BroadcastDetails();
        // desc is stored in lifeCycle and chanel in chatId before the item is sent through
        // insertComment.
        bsItem.lifeCycle = desc;
        bsItem.chatId = chanel;
        BroadcastItem item = new BroadcastItem();
        item.details = bsItem;

        Response<BroadcastItem> responseHL = YouTubeApiClient.getApi().insertComment("snippet", item).execute();
        BroadcastItem list = responseHL.body();
        if (responseHL.code() == 200 && list != null) {
            return list;
        }
        throw new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError(responseHL.code(), responseHL.errorBody()));

    }

    @SneakyThrows
    public static PlaylistItem createChannel(String channelId) {
        PlaylistItem item = new PlaylistItem();
        PlaylistItem.PlaylistSnippet snippet = new PlaylistItem.PlaylistSnippet();
        snippet.thumbnails = new PlaylistItem.PlaylistSnippet.PlaylistThumbnail();
        // The thumbnail's url field carries the fixed string "youtube#channel" and its size field
        // carries channelId, and this snippet is the body given to insertSubscription.
        snippet.thumbnails.url = "youtube#channel";
        snippet.thumbnails.size = channelId;
        item.snippet = snippet;

        Response<PlaylistItem> responseHL = YouTubeApiClient.getApi().insertSubscription("snippet", null, item).execute();
        PlaylistItem list = responseHL.body();
        if (responseHL.code() == 200 && list != null) {
            return list;
        }
        throw new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError(responseHL.code(), responseHL.errorBody()));
    }

    @SneakyThrows
    public static void unsubscribe(String id) {
        Response<?> responseHL = YouTubeApiClient.getApi().deleteSubscription(id).execute();
        // Only 204 counts as success; any other code, 200 included, throws.
        if (responseHL.code() == 204) {
            Logger.info(TAG, "Success to delete subscription.");
            return;
        }
        throw new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError(responseHL.code(), responseHL.errorBody()));

    }

    @SneakyThrows
    public static List<PlaylistItem> listChannels(String channelId) {
        HashMap<String, String> parameters = new HashMap<>();
        // mine=true with forChannelId restricts the listing to the given channel. The items are
        // returned as they are, so an empty or null list means no match.
        parameters.put("mine", "true");
        parameters.put("forChannelId", channelId);
        Response<PlaylistItemListResponse> responseHL = YouTubeApiClient.getApi()
                .listSubscriptions("snippet", null, parameters).execute();
        PlaylistItemListResponse list = responseHL.body();
        if (responseHL.code() == 200 && list != null) {
            return list.items;
        }
        throw new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError(
                responseHL.code(), responseHL.errorBody()));

    }

    @SneakyThrows
    public static ChannelListResponse.ChannelItem getMyChannel() {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("mine", "true");
        Response<ChannelListResponse> responseHL = YouTubeApiClient.getApi()
                .listChannels("snippet", parameters).execute();
        ChannelListResponse list = responseHL.body();
        if (responseHL.code() == 200 && list != null) {
            // The first channel of the signed-in account; an empty items list throws
            // IndexOutOfBoundsException.
            return list.items.get(0);
        }
        throw new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError(
                responseHL.code(), responseHL.errorBody()));

    }

    /**
     * source goes into details.title and content into the thumbnail url for
     * insertLiveChatModerator. Both an IOException and a non-200 response end in null rather than
     * an exception, though runtime exceptions still propagate.
     */
    public static String getLiveBroadcastId(String source, String content) {
        ChannelInfo item = new ChannelInfo();
        item.details = new ChannelInfo.ChannelDetails();
        item.details.title = source;
        item.details.thumbnail = new ChannelInfo.ChannelDetails.ChannelThumbnail();
        item.details.thumbnail.url = content;
        try {
            Response<ChannelInfo> responseHL = YouTubeApiClient.getApi().insertLiveChatModerator("id, snippet", item).execute();
            ChannelInfo listInfo = responseHL.body();
            if (responseHL.code() == 200 && listInfo != null) {
                return listInfo.id;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets the image at outputPath, of the MIME type targetPath, as the thumbnail of the video
     * source (a broadcast's id); a refused upload throws, so the cover is tried again later.
     */
    @SneakyThrows
    public static void prepareFile(String source, String targetPath, String outputPath) {
        File file = new File(outputPath);
        // If MediaType.parse cannot parse targetPath it yields null, and the file is then uploaded
        // without a content type.
        Response<Object> responseHL = YouTubeApiClient.getApi()
                .setThumbnail(source, okhttp3.RequestBody.create(okhttp3.MediaType.parse(targetPath), file)).execute();
        // Any status other than 200 throws; a successful body is not read.
        if (responseHL.code() != 200) {
            throw new YouTubeJsonResponseException(
                    YouTubeJsonResponseException.parseError(responseHL.code(), responseHL.errorBody()));
        }
    }

    @SneakyThrows
    public static int getSubscriberCount() {
        HashMap<String, String> parameters = new HashMap<>();
        // maxResults is 1 because only pageInfo.totalResults is read, which counts all subscribers
        // rather than the page. A null pageInfo throws NullPointerException.
        parameters.put("maxResults", "1");
        parameters.put("mySubscribers", "true");
        Response<PlaylistItemListResponse> responseHL = YouTubeApiClient.getApi()
                .listSubscriptions("id", null, parameters).execute();
        PlaylistItemListResponse list = responseHL.body();
        if (responseHL.code() == 200 && list != null) {
            return list.pageInfo.totalResults;
        }
        throw new YouTubeJsonResponseException(YouTubeJsonResponseException.parseError(
                responseHL.code(), responseHL.errorBody()));

    }

    @SneakyThrows
    public static boolean isEmbedEnabled() {
        // Uses the same persistent listing as getLiveChatId and likewise reads the first
        // broadcast, so an empty list throws IndexOutOfBoundsException.
        Response<LiveBroadcastListResponse> responseHL = YouTubeApiClient.getApi()
                .listLiveBroadcasts("contentDetails", "items(contentDetails" +
                                "(enableEmbed))",
                        "persistent", true).execute();
        LiveBroadcastListResponse list = responseHL.body();
        if (responseHL.code() == 200 && list != null) {
            return list.items.get(0).contentDetails.enableEmbed;
        }
        throw new YouTubeJsonResponseException(
                YouTubeJsonResponseException.parseError(responseHL.code(), responseHL.errorBody()));

    }

    @SneakyThrows
    public static PlaylistItemListResponse listSubscribers(String callback, long subs) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("myRecentSubscribers", "true");
        // callback is the page token and is sent only when non-empty. subs becomes the maxResults
        // text, for example 50 becomes "50".
        if (!TextUtils.isEmpty(callback)) {
            parameters.put("pageToken", callback);
        }
        parameters.put("maxResults", String.valueOf(subs));
        Response<PlaylistItemListResponse> responseHL = YouTubeApiClient.getApi()
                .listSubscriptions("subscriberSnippet", null, parameters).execute();
        PlaylistItemListResponse list = responseHL.body();
        if (responseHL.code() == 200 && list != null) {
            // The whole response is returned so the caller can read both the subscribers and the
            // token for the next page.
            return list;
        }
        throw new YouTubeJsonResponseException(YouTubeJsonResponseException
                .parseError(responseHL.code(), responseHL.errorBody()));

    }

    @SneakyThrows
    public static String getBroadcastStatus(String broadcastId) {
        // The body is parsed directly as a BroadcastStatus, and its lifeCycleStatus string is the
        // result.
        Response<LiveBroadcast.BroadcastStatus> responseHL
                = YouTubeApiClient.getApi().getLiveBroadcast("id,status",
                null, broadcastId).execute();
        LiveBroadcast.BroadcastStatus list = responseHL.body();
        if (responseHL.code() == 200 && list != null) {
            return list.lifeCycleStatus;
        }
        throw new YouTubeJsonResponseException(
                YouTubeJsonResponseException.parseError(responseHL.code(), responseHL.errorBody()));
    }

    @SneakyThrows
    public static String transitionBroadcast(String broadcastId, String status) {
        // status is the target state sent with the transition, such as "complete" from
        // stopStreaming, and the returned value is the lifeCycleStatus the server reports
        // afterwards.
        Response<LiveBroadcast.BroadcastStatus> responseHL
                = YouTubeApiClient.getApi().transitionLiveBroadcast(broadcastId,
                status, "status", null).execute();
        LiveBroadcast.BroadcastStatus list = responseHL.body();
        if (responseHL.code() == 200 && list != null) {
            return list.lifeCycleStatus;
        }
        throw new YouTubeJsonResponseException(
                YouTubeJsonResponseException.parseError(responseHL.code(), responseHL.errorBody()));
    }

}
