/*
 * Lists recorded videos through FileManager, imports them once into VideoDatabase, and wraps each
 * as a type 1 card holding a LocalVideoInfo. The one-time import is guarded by an AppPrefs flag,
 * and the cards are sorted with larger duration values first.
 */
package com.valravan.videorecording.screen.recorder.main.videos.cache.model;

import android.content.Context;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.common.FileManager;
import com.valravan.videorecording.screen.recorder.main.video.LocalVideo;
import com.valravan.videorecording.screen.recorder.main.video.VideoDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalVideoLoader {
    public ArrayList<CardItem> loadLocalVideos(Context context) {
        List<LocalVideo> list = FileManager.listVideoRecords(context);
        // The flag is set even when the list is empty, so the import runs on the first load only.
        if (!AppPrefs.isLocalVideoImportDone()) {
            if (list.size() > 0) {
                VideoDatabase.insertAll(list);
            }

            AppPrefs.setLocalVideoImportDone(true);
        }

        ArrayList<CardItem> cards = new ArrayList<>();
        for (LocalVideo localVideo : list) {
            CardItem videoItem = new CardItem();
            videoItem.setType(1);
            videoItem.setData(toVideoInfo(localVideo));
            cards.add(videoItem);
        }

        // The raw Comparator's compare(Object, Object) forwards to the typed overload. The long
        // difference is clamped to -1..1 before the int cast so a large gap cannot wrap the sign;
        // for durations 5000 and 2000 the difference 3000 becomes 1, which puts the 5000 card
        // first.
        Collections.sort(cards, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compare((CardItem) o1, (CardItem) o2);
            }

            public int compare(CardItem o1, CardItem o2) {
                return (int) Math.max(Math.min(((LocalVideoInfo) o2.getData()).duration - ((LocalVideoInfo) o1.getData()).duration, 1L), -1L);
            }
        });
        return cards;
    }

    public static LocalVideoInfo toVideoInfo(LocalVideo video) {
        LocalVideoInfo info = new LocalVideoInfo();
        info.path = video.getLocalPath();
        info.title = video.getTitle();
        info.date = video.getSimpleTitle();
        info.size = video.getDurationMs();
        info.createdTime = video.getSize();
        info.duration = video.getDate();
        info.hasWatermark = video.hasWatermark();
        info.fromRepair = video.isRepaired();

        // The folder is matched by its name alone. A video in any other folder keeps folderType 0,
        // and one in Repaired is marked as repaired whatever its own flag says.
        File parentFile = new File(video.getLocalPath()).getParentFile();
        String folderName = parentFile == null ? "" : parentFile.getName();
        if (TextUtils.equals(File.separator + folderName, "/ScreenRecoderMaster")) {
            info.folderType = 1;
        } else if (TextUtils.equals(File.separator + folderName, "/ScreenRecoder")) {
            info.folderType = 2;
        } else if (TextUtils.equals(File.separator + folderName, "/Repaired")) {
            info.folderType = 1;
            info.fromRepair = true;
        }
        return info;
    }

    public static class LocalVideoInfo {
        public int repairPercent;
        public int folderType;

        public boolean selected;
        public boolean fromRepair;
        public boolean hasWatermark;
        public int repairState = 0;
        public String title;
        public String date;
        public String path;

        public long createdTime;
        public long duration;
        public long size;

        /**
         * Equality is by path alone, so an info matches another for the same video even when their
         * selection or repair state differs.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof LocalVideoInfo) {
                LocalVideoInfo videoInfo = (LocalVideoInfo) obj;
                return TextUtils.equals(path, videoInfo.path);
            }
            return false;
        }
    }
}
