/*
 * Picks a background target by the runtime type of the config's value: a Bitmap, an Integer
 * drawable resource id, or a String path. The new target receives the config before it is
 * returned. A null config or value is logged and gives null, and a value of any other type gives
 * null with no log.
 */
package com.valravan.videorecording.screen.recorder.media.background.target;

import android.graphics.Bitmap;

import com.valravan.videorecording.screen.recorder.media.encoding.timeline.TimedItem;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;

public class BackgroundTargetSelector {

    public static BackgroundTarget<?> select(TimedItem<?> config) {
        BackgroundTarget target = null;
        if (config == null || config.value == null) {
            MediaLog.logError("BackgroundTargetSelector", "selectBackground config error");
        } else {
            Object src = config.value;
            if (src instanceof Bitmap) {
                target = new BitmapBackgroundTarget();
            } else if (src instanceof Integer) {
                target = new ResourceBackgroundTarget();
            } else if (src instanceof String) {
                target = new StringBackgroundTarget();
            }

            if (target != null) {
                target.setConfig(config);
            }
        }

        return target;
    }
}
