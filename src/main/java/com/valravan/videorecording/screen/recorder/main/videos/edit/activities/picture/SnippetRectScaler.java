/*
 * Re-fits each picture's normalized placement to a view of a given size. It rebuilds the picture's
 * pixel rectangle, has DecorLayoutUtils move it inside the view for its rotation, and writes the
 * adjusted centre back as fractions. Only centerX and centerY are changed; width, aspect ratio and
 * rotation are only read.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.picture;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;

import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.decor.DecorLayoutUtils;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;

import java.util.List;

public class SnippetRectScaler {

    public static void scaleRects(Context context, List<VideoEditPlayerInfo.PictureItem> pictures, int viewWidth, int viewHeight) {
        if (pictures == null || pictures.isEmpty()) {
            return;
        }

        Rect containerBounds = new Rect(0, 0, viewWidth, viewHeight);
        RectF tmpRect = new RectF();
        for (VideoEditPlayerInfo.PictureItem picture : pictures) {
            // Centre and width are stored as fractions of the view, and height follows from width
            // divided by aspect ratio: width 0.5 of 1000 px at aspect 2 gives 500 by 250 px.
            float centerX = picture.centerX * viewWidth;
            float centerY = picture.centerY * viewHeight;
            final float borderW = picture.width * viewWidth;
            final float borderH = borderW / picture.aspectRatio;

            tmpRect.set(
                    centerX - borderW / 2,
                    centerY - borderH / 2,
                    centerX + borderW / 2,
                    centerY + borderH / 2
            );
            DecorLayoutUtils.keepInsideArea(context, tmpRect, picture.rotate, containerBounds);
            picture.centerX = tmpRect.centerX() / viewWidth;
            picture.centerY = tmpRect.centerY() / viewHeight;
        }
    }
}
