/*
 * Checks TrimHelper's arithmetic on the music positions of a VideoEditPlayerInfo, and that
 * EditInfoStore hands out copies; no screen is opened. withMusic builds an info with one music
 * item at the given video positions, and tearDown resets the store that the copy test fills.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.trim;

import static org.junit.Assert.assertEquals;

import com.valravan.videorecording.screen.recorder.main.videos.edit.model.EditInfoStore;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Trimming and removing the middle keep the background music on the same moments of the video.
 */
@RunWith(RobolectricTestRunner.class)
public class TrimHelperTest {

    @After
    public void tearDown() {
        EditInfoStore.reset();
    }

    @Test
    public void trimShiftsMusicByTheCutStart() {
        // Music at 5000 to 7000 ms under a 2000 to 8000 trim loses the cut start: 5000 - 2000 =
        // 3000 and 7000 - 2000 = 5000.
        VideoEditPlayerInfo info = withMusic(5000, 7000);
        TrimHelper.applyTrimRange(info, 2000, 8000);
        assertEquals(3000, info.music.musics.get(0).positionLeft);
        assertEquals(5000, info.music.musics.get(0).positionRight);

        // A later, wider trim maps the positions back out of the old range before into the new.
        info.trim.startTime = 2000;
        info.trim.endTime = 8000;
        TrimHelper.applyTrimRange(info, 1000, 9000);
        assertEquals(4000, info.music.musics.get(0).positionLeft);
        assertEquals(6000, info.music.musics.get(0).positionRight);
    }

    @Test
    public void removedMiddlePullsLaterMusicForwardAndClampsInsideIt() {
        VideoEditPlayerInfo info = withMusic(6000, 7000);
        VideoEditPlayerInfo.MusicItem inside = new VideoEditPlayerInfo.MusicItem();
        inside.positionLeft = 4000;
        inside.positionRight = 4500;
        info.music.musics.add(inside);

        // Removes 2000 ms of video, from 3000 to 5000 ms.
        TrimHelper.applyRemoveMidRange(info, 3000, 5000);

        // Music after the removed part moves forward by its length: 6000 - 2000 = 4000 and 7000 -
        // 2000 = 5000.
        assertEquals(4000, info.music.musics.get(0).positionLeft);
        assertEquals(5000, info.music.musics.get(0).positionRight);
        // Music inside the removed part lands on the cut point.
        assertEquals(3000, inside.positionLeft);
        assertEquals(3000, inside.positionRight);
    }

    @Test
    public void editsStoredAreCopiesNotShared() {
        VideoEditPlayerInfo info = withMusic(1000, 2000);
        EditInfoStore.replace(info);
        VideoEditPlayerInfo copy = EditInfoStore.copy();
        copy.music.musics.get(0).positionLeft = 1500;
        // A fresh copy still holds 1000, so the change made to the earlier copy reached neither
        // the store nor the item it holds.
        assertEquals(1000, EditInfoStore.copy().music.musics.get(0).positionLeft);
    }

    private static VideoEditPlayerInfo withMusic(long left, long right) {
        VideoEditPlayerInfo info = new VideoEditPlayerInfo();
        info.music = new VideoEditPlayerInfo.MusicInfo();
        info.music.musics = new ArrayList<>();
        VideoEditPlayerInfo.MusicItem item = new VideoEditPlayerInfo.MusicItem();
        item.positionLeft = left;
        item.positionRight = right;
        info.music.musics.add(item);
        return info;
    }
}
