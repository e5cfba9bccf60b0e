/*
 * Chooses a GIF frame size for a requested width and height: the shorter side is set to 320 or 240
 * and the longer side is scaled by the same ratio. The candidate list is static and rebuilt on
 * each call, and 320 is offered only when the recording resolution's shorter side is at least 320;
 * that side comes from MediaRecordParams, or is 320 when no resolution is set.
 */
package com.valravan.videorecording.screen.recorder.main.gif;

import android.util.Pair;

import com.valravan.videorecording.screen.recorder.media.MediaRecordParams;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.LinkedList;

public class GifSizeHelper {
    private static final String TAG = "GifSizeHelper";
    private static LinkedList<Integer> allowedSizes = new LinkedList<>();

    // Fits the shorter side to an allowed size and scales the other side, rounded down to a multiple of 4.
    public static Pair<Integer, Integer> computeSize(int width, int height) {
        allowedSizes.clear();
        Logger.info(TAG, "request size:" + width + "/" + height);
        int targetSize = 0;
        // A square request takes the landscape branch, which fits the height.
        boolean portrait = height > width;
        android.support.v4.util.Pair resolution = MediaRecordParams.getResolution();
        int minResolution;
        if (resolution != null) {
            minResolution = Math.min(((Integer) resolution.first).intValue(), ((Integer) resolution.second).intValue());
        } else {
            minResolution = 320;
        }
        Logger.info(TAG, "setting resolution:" + minResolution);
        if (minResolution >= 320) {
            allowedSizes.add(Integer.valueOf(320));
        }
        allowedSizes.add(Integer.valueOf(240));
        int gifWidth;
        int gifHeight;
        if (portrait) {
            // Picks the largest candidate not above the shorter side; if none fits, targetSize
            // stays 0 until the next check.
            for (int index = 0; index < allowedSizes.size(); index++) {
                int size = allowedSizes.get(index).intValue();
                if (width >= size) {
                    targetSize = size;
                    break;
                }
            }
            // A side at or below the smallest candidate is set to it, so a 200-pixel side is
            // scaled up to 240.
            if (width <= allowedSizes.getLast().intValue()) {
                targetSize = allowedSizes.getLast().intValue();
            }
            // Worked example: 720x1280 with 320 allowed gives 1280*320/720 = 568 after truncation,
            // already a multiple of 4, so the result is 320x568.
            gifHeight = height * targetSize / width / 4 * 4;
            gifWidth = targetSize;
        } else {
            for (int index = 0; index < allowedSizes.size(); index++) {
                int size = allowedSizes.get(index).intValue();
                if (height >= size) {
                    targetSize = size;
                    break;
                }
            }
            if (height <= allowedSizes.getLast().intValue()) {
                targetSize = allowedSizes.getLast().intValue();
            }
            gifWidth = width * targetSize / height / 4 * 4;
            gifHeight = targetSize;
        }
        Logger.info(TAG, "final gif size:" + gifWidth + "/" + gifHeight);
        return new Pair<>(gifWidth, gifHeight);
    }
}
