/*
 * Turns the video entries of the cloud pipe data into list cards. Each entry of the JSON "video"
 * array must be marked shown, have a jump action that parses and resolves, carry all required
 * fields, and be confirmed in AppPrefs under a hash of its toString. Passing entries become type 3
 * cards, and their jump target is stored with LocalVideoTracker as the card's source.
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

public class CloudVideoCardLoader {
    public ArrayList<CardItem> loadCards(Context context) {
        String data = DataPipeManager.getInstance().getPipeData(3);
        Logger.info("CloudVideoCard", "data pipe:" + data);
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        // Stays null on a parse error or when the "video" key is missing, which makes the method
        // return null.
        JSONArray videoArray = null;
        try {
            JSONObject json = new JSONObject(data);
            videoArray = json.getJSONArray("video");
        } catch (JSONException e) {

        }

        if (videoArray == null) {
            return null;
        }
        int videoCount = videoArray.length();

        // Allocated on the first accepted card, so when no card is accepted the result is null.
        ArrayList<CardItem> allCardList = null;
        if (videoCount > 0) {
            for (int i = 0; i < videoCount; i++) {
                // The try is per entry. Unlike the image loader, a missing "action" or "jump"
                // object throws here and drops only this entry.
                try {
                    JSONObject jsonObject = videoArray.getJSONObject(i);
                    boolean isShow = jsonObject.getBoolean("isShow");
                    Logger.info("CloudVideoCard", "get video card data isShow:" + isShow);
                    if (isShow) {
                        JSONObject actionObject = jsonObject.getJSONObject("action");
                        JSONObject jumpObject = actionObject.getJSONObject("jump");
                        CommonIntentFactory.ActionData jumpAction = CommonIntentFactory.parseActivityAction(jumpObject);

                        boolean isEnabled = false;
                        if (jumpAction != null) {
                            isEnabled = jumpAction.canResolve(context);
                        }

                        // isEnabled is true only when jumpAction is non-null, so cardItem.action
                        // below is never null.
                        if (isEnabled) {
                            String thumbUrl = jsonObject.getString("thumbUrl");
                            String title = jsonObject.getString("title");
                            int location = jsonObject.getInt("location");
                            boolean isCanDelete = jsonObject.getBoolean("isCanDelete");

                            CloudVideoCardItem cardItem = new CloudVideoCardItem();
                            cardItem.thumbUrl = thumbUrl;
                            cardItem.title = title;
                            cardItem.location = location;
                            cardItem.canDelete = isCanDelete;
                            cardItem.action = jumpAction;

                            // The id is the hash of toString, so editing the title, thumbnail,
                            // location, delete flag or action gives a different id to check.
                            String cardId = SignatureUtils.hashString(cardItem.toString());
                            if (AppPrefs.isVideoConfirmed(cardId)) {
                                if (allCardList == null) {
                                    allCardList = new ArrayList<>();
                                }
                                CardItem item = new CardItem();
                                item.setType(3);
                                item.setData(cardItem);
                                allCardList.add(item);

                                // The source is the action's data, falling back to its action
                                // string when the data is empty.
                                LocalVideoTracker.putCardSource(item, TextUtils.isEmpty(cardItem.action.data) ? cardItem.action.action : cardItem.action.data);
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }
        }

        return allCardList;
    }

    public static class CloudVideoCardItem {
        public String thumbUrl;
        public String title;
        public int location;
        public boolean canDelete;
        public CommonIntentFactory.ActionData action;

        @Override
        public String toString() {
            return "thumbUrl:" + thumbUrl + ", title:" + title + ", location:" + location + ", isCanDelete:" + canDelete + ", action:" + (action != null ? action.toString() : "null");
        }
    }
}
