/*
 * Pulls values out of Twitch JSON responses into app models: a profile, an ingest URL template, a
 * viewer count, chat messages and a game list. Fields are read with opt calls, so a missing field
 * becomes an empty string, zero or null instead of an exception. The list methods skip entries
 * that lack required parts. Every method except parseViewerCount returns null for a null response;
 * parseViewerCount returns 0.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.chat.ChatMessage;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.model.StreamCredentials;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.model.TwitchProfile;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitchResponseParser {
    public static TwitchProfile parseProfile(JSONObject json) {
        if (json == null) return null;
        String id = json.optString("_id");
        String displayName = json.optString("display_name");
        String name = json.optString("name");
        String email = json.optString("email");
        String logo = json.optString("logo");
        // The "url" field is passed as the bio argument, and any absent field arrives as an empty
        // string.
        String bio = json.optString("url");
        String key = json.optString("stream_key");
        return new TwitchProfile(id, displayName, name, email, logo, bio, key);
    }

    /**
     * Returns the url_template of the first ingest whose availability is 1, or null when none
     * qualifies. An entry without availability counts as 0 and is skipped.
     */
    public static String parseIngestUrl(JSONObject json) {
        if (json == null) return null;
        String url = null;
        JSONArray ingests = json.optJSONArray("ingests");
        if (ingests != null && ingests.length() > 0) {
            int size = ingests.length();
            for (int i = 0; i < size; i++) {
                JSONObject obj = ingests.optJSONObject(i);
                if (obj != null && obj.optInt("availability") == 1) {
                    url = obj.optString("url_template");
                    break;
                }
            }
        }
        return url;
    }

    public static int parseViewerCount(JSONObject json) {
        int count = 0;
        if (json != null) {
            JSONObject stream = json.optJSONObject("stream");
            if (stream != null) {
                count = stream.optInt("viewers");
            }
        }
        return count;
    }

    /**
     * Returns an empty list, not null, when "messages" is absent. A raw string yields a message
     * only if it has a display-name tag, a sent-ts tag and text after a colon; otherwise it is
     * dropped.
     */
    public static List<ChatMessage> parseChatMessages(JSONObject json) {
        if (json == null) return null;
        JSONArray messages = json.optJSONArray("messages");
        List<ChatMessage> chatMessages = new ArrayList<>();
        if (messages != null) {
            int size = messages.length();
            for (int i = 0; i < size; i++) {
                String msg = messages.optString(i);
                if (!TextUtils.isEmpty(msg)) {
                    // Tags end with ';'; the message text follows the last ':'
                    int start = "display-name=".length();
                    int nameStart = msg.indexOf("display-name=");
                    String name = null;
                    // A tag at index 0 counts as missing, because an indexOf result of 0 fails
                    // this test just as -1 does.
                    if (nameStart > 0) {
                        int nameEnd = msg.indexOf(";", nameStart);
                        if (nameEnd > nameStart && nameEnd < msg.length()) {
                            name = msg.substring(nameStart + start, nameEnd);
                        }
                    }

                    // The same variables are reused for the sent-ts tag. For
                    // "@display-name=Bob;sent-ts=42;x :host PRIVMSG #c :hi" this yields name
                    // "Bob", time "42" and text "hi".
                    nameStart = msg.indexOf("sent-ts=");
                    start = "sent-ts=".length();
                    String time = null;
                    if (nameStart > 0) {
                        int nameEnd = msg.indexOf(";", nameStart);
                        if (nameEnd > nameStart && nameEnd < msg.length()) {
                            time = msg.substring(nameStart + start, nameEnd);
                        }
                    }

                    // The message text is whatever follows the last colon anywhere in the line.
                    int pos = msg.lastIndexOf(":");
                    String pureMsg = null;
                    if (pos > 0) {
                        pureMsg = msg.substring(pos + 1);
                    }

                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(time)
                            && !TextUtils.isEmpty(pureMsg)) {
                        Logger.info("twiresponejsonparser", "name = " + name
                                + "  msg = " + pureMsg + " time = " + time);
                        ChatMessage chatMessage = new ChatMessage();
                        chatMessage.userName = name;
                        chatMessage.message = pureMsg;
                        // A sent-ts value that is not a plain long makes Long.parseLong throw
                        // NumberFormatException out of this method.
                        chatMessage.timestamp = Long.parseLong(time);
                        chatMessages.add(chatMessage);
                    }
                }
            }
        }
        return chatMessages;
    }

    /**
     * Each game becomes a StreamCredentials built from its name and its box.medium image. Games
     * missing either one are left out, and an absent "games" array gives an empty list.
     */
    public static List<StreamCredentials> parseGames(JSONObject json) {
        if (json == null) return null;
        List<StreamCredentials> categories = new ArrayList<>();
        JSONArray games = json.optJSONArray("games");
        if (games != null) {
            int size = games.length();
            for (int i = 0; i < size; i++) {
                JSONObject game = games.optJSONObject(i);
                if (game != null) {
                    String gameName = game.optString("name");
                    String icon = "";
                    JSONObject images = game.optJSONObject("box");
                    if (images != null) {
                        icon = images.optString("medium");
                    }
                    if (!TextUtils.isEmpty(gameName) && !TextUtils.isEmpty(icon)) {
                        categories.add(new StreamCredentials(gameName, icon));
                    }
                }
            }
        }

        return categories;
    }
}
