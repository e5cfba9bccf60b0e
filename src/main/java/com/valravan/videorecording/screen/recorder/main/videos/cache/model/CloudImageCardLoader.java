/*
 * Turns the image entries of the cloud pipe data into list cards. The pipe text is parsed as JSON,
 * and each entry of its "image" array is checked on its own: it must be marked shown, carry a
 * usable jump or send action, have all required fields, and be confirmed in AppPrefs under a hash
 * of its description. Each card that passes is registered with LocalVideoTracker, with its jump
 * target as the source for later reporting.
 */
package com.valravan.videorecording.screen.recorder.main.videos.cache.model;

import android.content.Context;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.common.CommonIntentFactory;
import com.valravan.videorecording.screen.recorder.main.datapipe.DataPipeManager;
import com.valravan.videorecording.screen.recorder.main.videos.adapter.LocalVideoTracker;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SignatureUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudImageCardLoader {
    public ArrayList<CardItem> loadCards(Context context) {
        // Reads the same pipe data as CloudVideoCardLoader, which takes the "video" array from it
        // instead.
        String data = DataPipeManager.getInstance().getPipeData(3);
        Logger.info("CloudImageCard", "data pipe:" + data);
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        // A parse error or a missing "image" array leaves this null, and the method then returns
        // null.
        JSONArray imageArray = null;
        try {
            JSONObject json = new JSONObject(data);
            imageArray = json.getJSONArray("image");
        } catch (JSONException e) {

        }

        if (imageArray == null) {
            return null;
        }
        int imageCount = imageArray.length();

        // Created only when the first card passes, so the method returns null, never an empty
        // list, when no entry qualifies.
        ArrayList<CardItem> allCardList = null;
        if (imageCount > 0) {
            for (int i = 0; i < imageCount; i++) {
                // The try is per entry: a missing or mistyped required field skips just that
                // entry, and the loop goes on.
                try {
                    JSONObject jsonObject = imageArray.getJSONObject(i);
                    boolean isShow = jsonObject.getBoolean("isShow");
                    Logger.info("CloudImageCard", "get image card data isShow:" + isShow);
                    if (isShow) {
                        JSONObject actionObject = jsonObject.getJSONObject("action");

                        CommonIntentFactory.ActionData jumpAction = null;
                        boolean jumpEnabled = false;
                        // Both actions are optional. The jump counts only if canResolve returns
                        // true for this context, while a send counts as soon as it parses.
                        JSONObject jumpObject = actionObject.optJSONObject("jump");
                        if (jumpObject != null) {
                            jumpAction = CommonIntentFactory.parseActivityAction(jumpObject);
                            if (jumpAction != null) {
                                jumpEnabled = jumpAction.canResolve(context);
                            }
                        }

                        CommonIntentFactory.ActionData sendAction = null;
                        boolean sendEnabled = false;
                        JSONObject sendObject = actionObject.optJSONObject("send");
                        if (sendObject != null) {
                            sendAction = CommonIntentFactory.parseBroadcastAction(sendObject);
                            if (sendAction != null) {
                                sendEnabled = true;
                            }
                        }

                        if (!jumpEnabled && !sendEnabled) {
                            Logger.info("CloudImageCard", "jump and send are both invalid.");
                        } else {
                            // These fields are read only after the action check, so an entry with
                            // no usable action is dropped even when these fields are malformed.
                            String thumbUrl = jsonObject.getString("thumbUrl");
                            int location = jsonObject.getInt("location");
                            boolean isCanDelete = jsonObject.getBoolean("isCanDelete");

                            CloudImageCardItem cardItem = new CloudImageCardItem();
                            cardItem.thumbUrl = thumbUrl;
                            cardItem.location = location;
                            cardItem.canDelete = isCanDelete;
                            cardItem.jumpAction = jumpAction;
                            cardItem.sendAction = sendAction;

                            // The id hashes describe(), so a change to any field or to either
                            // action's text makes a different id to look up.
                            String cardId = SignatureUtils.hashString(cardItem.describe());
                            if (AppPrefs.isVideoConfirmed(cardId)) {
                                if (allCardList == null) {
                                    allCardList = new ArrayList<>();
                                }
                                CardItem item = new CardItem();
                                item.setType(2);
                                item.setData(cardItem);
                                allCardList.add(item);

                                // The source is the jump action's data, or its action string when
                                // the data is empty. It stays an empty string for a send-only
                                // card, which logStoredCardSource then skips.
                                StringBuilder builder = new StringBuilder();
                                if (cardItem.jumpAction != null) {
                                    builder.append(TextUtils.isEmpty(cardItem.jumpAction.data) ? cardItem.jumpAction.action : cardItem.jumpAction.data);
                                }
                                LocalVideoTracker.putCardSource(item, builder.toString());
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }
        }

        return allCardList;
    }

    public static class CloudImageCardItem {
        public String thumbUrl;
        public int location;
        public boolean canDelete;
        public CommonIntentFactory.ActionData jumpAction;
        public CommonIntentFactory.ActionData sendAction;

        /**
         * When there is no send action, its part is left out entirely rather than written as null
         * the way the jump action is.
         */
        public String describe() {
            return "thumbUrl:" + thumbUrl + ", location:" + location + ", isCanDelete:" + canDelete + ", action:" +
                    (jumpAction != null ? jumpAction.toString() : "null") + ((sendAction == null) ? "" : (", sendAction:" + sendAction.toString()));
        }

        @Override
        public String toString() {
            return describe();
        }
    }
}
