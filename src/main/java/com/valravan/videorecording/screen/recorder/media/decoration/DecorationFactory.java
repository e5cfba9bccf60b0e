/*
 * Picks the Decoration subclass that matches the runtime type of a timeline item's source, and
 * binds the item to it before returning. Callers get null when the item or its source is null, or
 * when the source type matches none of the branches.
 */
package com.valravan.videorecording.screen.recorder.media.decoration;

import android.graphics.Bitmap;

import com.valravan.videorecording.screen.recorder.media.util.MediaLog;
import com.valravan.videorecording.screen.recorder.media.timeline.item.TimelineItem;
import com.valravan.videorecording.screen.recorder.media.timeline.item.source.BitmapSource;
import com.valravan.videorecording.screen.recorder.media.timeline.item.source.TextStyle;
import com.valravan.videorecording.screen.recorder.media.bitmappool.BitmapPool;

/**
 * Select suitable decoration type by decoration config source type.
 */
public class DecorationFactory {

    /**
     * @param config for specific decoration type.
     * @return selected decoration type.
     */
    public static Decoration<?> create(TimelineItem<?> config) {
        Decoration target = null;
        if (config == null || config.src == null) {
            MediaLog.logError("DecorationTargetSelector", "selectScreenDecoration config error");
        } else {
            // The checks run in this order and the first match wins, so a source of more than one
            // listed type gets the earlier subclass.
            if (config.src instanceof Bitmap) {
                target = new BitmapDecoration();
            } else if (config.src instanceof TextStyle) {
                target = new TextDecoration();
            } else if (config.src instanceof BitmapPool) {
                target = new ProviderDecoration();
            } else if(config.src instanceof String){
                target = new FileDecoration();
            } else if(config.src instanceof BitmapSource){
                target = new ConfigDecoration();
            }
            if(target != null){
                // setConfig cannot throw here, because config and src were already checked for
                // null above.
                target.setConfig(config);
            }
        }
        return target;
    }

}
