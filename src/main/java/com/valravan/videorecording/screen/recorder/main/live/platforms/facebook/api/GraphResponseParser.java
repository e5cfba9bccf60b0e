/*
 * Reads fields out of one Graph response object held for the parser's lifetime. Each accessor
 * checks for a null object and falls back to an empty string, zero, an empty result or null, and
 * uses opt lookups so absent keys give defaults instead of exceptions. The parse methods turn data
 * arrays into comment pages, page lists and group lists, copying nested picture.data.url values
 * into avatar URLs.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.ChatItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookAccount;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookNamedAudience;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphResponseParser {
    /**
     * May be null; every accessor handles that case itself.
     */
    private JSONObject json;

    public GraphResponseParser(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        if (json == null) {
            return "";
        }
        return json.optString("id");
    }

    // The stream url is split at its last '/' into the server url and the stream key
    public String getStreamBaseUrl() {
        if (json == null) {
            return "";
        }
        String url = json.optString("stream_url");
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        return url.substring(0, url.lastIndexOf('/'));
    }

    public String getStreamKey() {
        if (json == null) {
            return "";
        }
        String url = json.optString("stream_url");
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // With no '/' in the url lastIndexOf returns -1, so the whole url becomes the key.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public FacebookApi.CommentPage parseCommentPage() {
        // A null response still returns a page object, with comments and token left at their
        // defaults.
        FacebookApi.CommentPage page = new FacebookApi.CommentPage();
        if (json == null) {
            return page;
        }

        List<ChatItem> comments = new ArrayList<>();

        JSONArray items = json.optJSONArray("data");
        if (items != null) {
            // total counts every array slot, including null entries skipped below, so it can
            // exceed comments.size().
            page.total = items.length();
            for (int i = 0; i < items.length(); ++i) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }

                ChatItem chat = new ChatItem();
                // Index 2 is set on every Facebook comment; a comment without a from object keeps
                // the ChatItem default name.
                chat.index = 2;
                chat.message = item.optString("message");
                JSONObject fromObj = item.optJSONObject("from");
                if (fromObj != null) {
                    chat.name = fromObj.optString("name");
                }
                comments.add(chat);
            }
        }
        page.comments = comments;

        JSONObject pagingObj = json.optJSONObject("paging");
        if (pagingObj != null) {
            JSONObject cursorsObj = pagingObj.optJSONObject("cursors");
            if (cursorsObj != null) {
                // The after cursor becomes the token for the next page request; without paging it
                // stays at its default.
                page.nextPageToken = cursorsObj.optString("after");
            }
        }
        Logger.info("fbresponejsonparser","result.totalResults = " + page.total + "  result.nextPageToken = " + page.nextPageToken);
        for (int i = 0;i < comments.size();i++) {
            ChatItem chatItem = comments.get(i);
            Logger.info("fbresponejsonparser","userName = " + chatItem.name + "  comment = " + chatItem.message);
        }
        return page;
    }

    public int getLiveViews() {
        if (json == null) {
            return 0;
        }
        // optInt gives 0 when live_views is absent, the same value as for a null response.
        return json.optInt("live_views");
    }

    public String getPermalinkUrl() {
        if (json == null) {
            return "";
        }
        return json.optString("permalink_url");
    }

    public String getPictureUrl() {
        if (json == null) {
            return "";
        }
        return json.optString("picture");
    }

    public String getDataUrl() {
        if (json != null) {
            // Expects data to be an object here, unlike the list parsers that read data as an
            // array.
            JSONObject dataObj = json.optJSONObject("data");
            if (dataObj != null) {
                return dataObj.optString("url");
            }
        }
        return "";
    }

    public String getName() {
        if (json != null) {
            return json.optString("name");
        }
        return "";
    }

    public List<FacebookNamedAudience> parsePageList() {
        // Returns an empty list, never null, for a null response or a missing data array.
        List<FacebookNamedAudience> result = new ArrayList<>();
        if (json == null) {
            return result;
        }

        JSONArray array = json.optJSONArray("data");
        if (array != null) {
            final int length = array.length();
            for (int i = 0; i < length; ++i) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    FacebookNamedAudience pageItem = new FacebookNamedAudience();
                    pageItem.accessToken = item.optString("access_token");
                    pageItem.category = item.optString("category");
                    pageItem.name = item.optString("name");
                    pageItem.id = item.optString("id");
                    // graphPath equals the page id; jsonToTarget restores it the same way.
                    pageItem.graphPath = pageItem.id;
                    JSONObject picObject = item.optJSONObject("picture");
                    if (picObject != null) {
                        JSONObject dataObject = picObject.optJSONObject("data");
                        if (dataObject != null) {
                            pageItem.avatarUrl = dataObject.optString("url");
                        }
                    }
                    JSONArray permsArray = item.optJSONArray("perms");
                    if (permsArray != null) {
                        // Permission strings are copied in order; perms keeps its default when the
                        // array is absent.
                        List<String> perms = new ArrayList<>();
                        for (int j = 0; j < permsArray.length(); ++j) {
                            perms.add(permsArray.optString(j));
                        }
                        pageItem.perms = perms;
                    }
                    result.add(pageItem);
                }
            }
        }
        return result;
    }

    public FacebookNamedAudience getPageInfo() {
        // Only id and avatar URL are filled; every other field keeps its default value.
        if (json != null) {
            JSONObject object = json.optJSONObject("picture");
            String url = "";
            if (object != null) {
                object = object.optJSONObject("data");
                if (object != null) {
                    url = object.optString("url");
                }
            }
            FacebookNamedAudience item = new FacebookNamedAudience();
            item.id = json.optString("id");
            item.avatarUrl = url;
            return item;
        }
        return null;
    }

    public FacebookAccount getGroupInfo() {
        if (json != null) {
            // Same picture.data.url lookup as getPageInfo; a missing picture leaves the avatar as
            // an empty string.
            JSONObject object = json.optJSONObject("picture");
            String url = "";
            if (object != null) {
                object = object.optJSONObject("data");
                if (object != null) {
                    url = object.optString("url");
                }
            }
            FacebookAccount item = new FacebookAccount();
            item.id = json.optString("id");
            item.avatarUrl = url;
            return item;
        }
        return null;
    }

    // Reads at most 20 groups
    public List<FacebookAccount> parseGroupList() {

        // Unlike parsePageList, a null response gives null instead of an empty list.
        if (json == null) {
            return null;
        }

        List<FacebookAccount> result = new ArrayList<>();
        JSONArray array = json.optJSONArray("data");
        if (array != null) {
            // Example: a data array of 35 entries yields the first 20; an array of 7 yields all 7,
            // minus any null slots.
            final int length = array.length() > 20 ? 20 : array.length();
            for (int i = 0; i < length; ++i) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    FacebookAccount groupItem = new FacebookAccount();

                    groupItem.name = item.optString("name");
                    groupItem.id = item.optString("id");
                    groupItem.privacy = item.optString("privacy");
                    JSONObject picObject = item.optJSONObject("picture");
                    if (picObject != null) {
                        JSONObject dataObject = picObject.optJSONObject("data");
                        if (dataObject != null) {
                            groupItem.avatarUrl = dataObject.optString("url");
                        }
                    }
                    result.add(groupItem);
                }
            }
        }

        return result;
    }
}
