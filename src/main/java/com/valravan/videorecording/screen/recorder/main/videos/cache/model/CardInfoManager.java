/*
 * Builds the full card list for the videos screen on a background thread and hands it to the
 * caller on the UI thread. Storage permission is checked first; without it, and with a callback
 * present, onFailure is posted and nothing is loaded. Otherwise local videos, repairable videos,
 * the feed entrance card, cloud video cards and cloud image cards are gathered in that order into
 * one list, each later group placed relative to what is already there, and onSuccess receives that
 * list.
 */
package com.valravan.videorecording.screen.recorder.main.videos.cache.model;

import android.content.Context;

import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.base.andpermission.PermissionConstants;
import com.valravan.videorecording.screenrecorder.module.permission.PermissionChecker;

import java.util.ArrayList;

public class CardInfoManager {
    public static void loadCards(Context context, CardLoadCallback callback) {
        ThreadUtils.runInBackground(() -> {
            boolean hasPermission = PermissionChecker.hasPermissions(context, PermissionConstants.STORAGE);
            Logger.info("CardInfoManager", "hasPermission:" + hasPermission);
            // without a callback the lists are still loaded
            if (!hasPermission && callback != null) {
                ThreadUtils.runOnUiThread(CallbackFailureRunnable.create(callback));
                return;
            }

            Logger.info("CardInfoManager", "start get video list");
            final ArrayList<CardItem> cards = new ArrayList<>();
            //加载本地视频item
            LocalVideoLoader loader = new LocalVideoLoader();
            ArrayList<CardItem> localCardList = loader.loadLocalVideos(context);
            Logger.info("CardInfoManager", "get local video list success size:" + localCardList.size());
            cards.addAll(localCardList);

            //加载可修复的视频item
            VideoFileScanner fileScanner = new VideoFileScanner();
            ArrayList<CardItem> list = fileScanner.findVideos(context);
            Logger.info("CardInfoManager", "get repair video list success size:" + list.size());
            // Repairable videos go ahead of the local videos, so they show first; an empty scan
            // leaves the order unchanged.
            cards.addAll(0, list);

            // location 0 puts a card at the head of the list, any other location at the tail

            //加载入口item
            FeedEntranceCardLoader feedEntranceCardLoader = new FeedEntranceCardLoader();
            ArrayList<CardItem> feedEntranceCards = feedEntranceCardLoader.loadCards(context);
            Logger.info("CardInfoManager", "get feed card success =" + (feedEntranceCards != null));
            // Each of the three remaining loaders returns null rather than an empty list when it
            // has nothing to show, hence the null checks.
            if (feedEntranceCards != null) {
                for (CardItem item : feedEntranceCards) {
                    FeedEntranceCardLoader.FeedEntranceCardItem data = (FeedEntranceCardLoader.FeedEntranceCardItem) item.getData();
                    if (data.location == 0) {
                        cards.add(0, item);
                    } else if (data.location == 1) {
                        cards.add(cards.size(), item);
                    } else {
                        cards.add(cards.size(), item);
                    }
                }
            }

            //加载远程视频信息卡片
            CloudVideoCardLoader videoCardLoader = new CloudVideoCardLoader();
            ArrayList<CardItem> videoCards = videoCardLoader.loadCards(context);
            Logger.info("CardInfoManager", "get video card success =" + (videoCards != null));
            if (videoCards != null) {
                for (CardItem item : videoCards) {
                    CloudVideoCardLoader.CloudVideoCardItem data = (CloudVideoCardLoader.CloudVideoCardItem) item.getData();
                    if (data.location == 0) {
                        cards.add(0, item);
                    } else if (data.location == 1) {
                        cards.add(cards.size(), item);
                    } else {
                        cards.add(cards.size(), item);
                    }
                }
            }

            //加载远程图文卡片
            CloudImageCardLoader imageCardLoader = new CloudImageCardLoader();
            ArrayList<CardItem> imageCards = imageCardLoader.loadCards(context);
            Logger.info("CardInfoManager", "get image card success =" + (imageCards != null));
            if (imageCards != null) {
                for (CardItem item : imageCards) {
                    CloudImageCardLoader.CloudImageCardItem data = (CloudImageCardLoader.CloudImageCardItem) item.getData();
                    if (data.location == 0) {
                        cards.add(0, item);
                    } else if (data.location == 1) {
                        cards.add(cards.size(), item);
                    } else {
                        cards.add(cards.size(), item);
                    }
                }
            }

            // The cards list is captured by the UI-thread runnable and is not touched again on
            // this thread after it is posted.
            if (callback != null) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(cards);
                    }
                });
            }
        });
    }

    /**
     * Results of loadCards, both delivered on the UI thread; onSuccess gets the list even when it
     * is empty.
     */
    public interface CardLoadCallback {
        void onSuccess(ArrayList<CardItem> cards);

        void onFailure();
    }
}
