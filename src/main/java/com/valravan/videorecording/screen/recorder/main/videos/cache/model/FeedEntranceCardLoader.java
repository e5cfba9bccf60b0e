/*
 * Reads the feed entrance settings from its pipe as a single JSON object. When that object is
 * marked shown, returns a one-card list of type 4; on empty data, on any JSON error, or when the
 * card is not shown, returns null.
 */
package com.valravan.videorecording.screen.recorder.main.videos.cache.model;

import android.content.Context;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.datapipe.DataPipeManager;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedEntranceCardLoader {
    public ArrayList<CardItem> loadCards(Context context) {
        String data = DataPipeManager.getInstance().getPipeData(12);
        Logger.info("FeedEntranceCard", "data pipe:" + data);
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(data);
            boolean isShow = json.getBoolean("isShow");
            if (isShow) {
                String thumbUrl = json.getString("thumbUrl");
                // location is optional and defaults to 0, which CardInfoManager treats as the head
                // of the list; isShow and thumbUrl are required and a missing one ends in null.
                int location = json.optInt("location");
                FeedEntranceCardItem entranceCardItem = new FeedEntranceCardItem();
                entranceCardItem.thumbUrl = thumbUrl;
                entranceCardItem.location = location;
                ArrayList<CardItem> cardList = new ArrayList<>();
                CardItem item = new CardItem();
                item.setType(4);
                item.setData(entranceCardItem);
                cardList.add(item);
                return cardList;
            }
        } catch (JSONException e) {

        }

        return null;
    }

    public static class FeedEntranceCardItem {
        public String thumbUrl;
        public int location;

        @Override
        public String toString() {
            return "thumbUrl:" + thumbUrl + ", location:" + location;
        }
    }
}
