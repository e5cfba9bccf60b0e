/*
 * Builds the card list for recording temp files, leaves out the file the record service is writing
 * now, and sorts the rest newest first. findVideos asks getCurrentRecordingBaseName for the active
 * file's name without .mp4. It wraps every other file in a VideoItem through buildVideoItem and
 * stores it in a card of type 5.
 */
package com.valravan.videorecording.screen.recorder.main.videos.cache.model;

import android.content.Context;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.common.FileManager;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoFileScanner {
    public VideoFileScanner() {
    }

    public ArrayList<CardItem> findVideos(Context context) {
        List<File> allFiles = FileManager.listRecordingTempFiles();
        ArrayList<CardItem> cards = new ArrayList<>();
        String recordingFileName = getCurrentRecordingBaseName(context);
        for (File f : allFiles) {
            // skip the file that is currently being recorded
            if (TextUtils.isEmpty(recordingFileName) || !f.getName().contains(recordingFileName)) {
                CardItem card = new CardItem();
                card.setType(5);
                card.setData(buildVideoItem(f));
                cards.add(card);
            }
        }
        // newest first
        Collections.sort(cards, new Comparator<CardItem>() {
            @Override
            public int compare(CardItem lhs, CardItem rhs) {
                // Clamping the long difference to -1..1 before the int cast keeps large time gaps
                // from overflowing the sign. With rhs at 5000 and lhs at 2000 the result is 1, so
                // lhs goes after the newer rhs.
                return (int) Math.max(Math.min(((VideoItem) rhs.getData()).lastModified
                        - ((VideoItem) lhs.getData()).lastModified, 1L), -1L);
            }
        });
        return cards;
    }

    private static VideoItem buildVideoItem(File f) {
        VideoItem info = new VideoItem();
        info.path = f.getAbsolutePath();
        info.name = f.getName();
        info.size = f.length();
        info.lastModified = f.lastModified();
        info.isRecorded = info.path.contains("_vi_");
        info.repairState = 0;
        return info;
    }

    /**
     * For a recording path ending in clip.mp4 this returns clip. It returns null when nothing is
     * recording or the name has no .mp4.
     */
    private static String getCurrentRecordingBaseName(Context context) {
        String current = RecordService.getInstance(context).getRecordingPath();
        if (TextUtils.isEmpty(current)) {
            return null;
        }
        String currentName = new File(current).getName();
        int index = currentName.lastIndexOf(".mp4");
        if (index < 0) {
            return null;
        }
        return currentName.substring(0, index);
    }

    public static class VideoItem {
        public long size;
        public long lastModified;
        public String name;
        public String path;
        public boolean isRecorded;
        public int repairState;
        public int repairPercent;
        public boolean selected = false;

        @Override
        public boolean equals(Object obj) {
            // Equality depends on path alone, so list lookups match items for the same file
            // whatever their size or state.
            if (obj instanceof VideoItem) {
                VideoItem info = (VideoItem) obj;
                return TextUtils.equals(path, info.path);
            }
            return false;
        }
    }

}
