/*
 * Process-wide static settings for the watermark screen. The mode selects which stored set in
 * WatermarkPrefs the active flag and item list come from: RECORD uses the right set and LIVE uses
 * the left set. Orientation, the enabled toggle and an index counter are held only in memory.
 * Callers must set the mode before reading or writing the active flag or the items.
 */
package com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize;

import com.valravan.videorecording.screen.recorder.main.recorder.watermark.WatermarkPrefs;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.WatermarkItem;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.List;

public class WatermarkConfig {

    /**
     * Shared counter with no bounds or synchronization. It starts at 0 and may go negative through
     * previousIndex.
     */
    private static int index;

    private static Mode mode = Mode.RECORD;
    private static Orientation orientation = Orientation.VERTICAL;
    /**
     * Boxed Boolean. It starts false and is flipped by toggleEnabled.
     */
    private static Boolean enabled = false;

    public enum Mode {
        RECORD,
        LIVE
    }

    public enum Orientation {
        VERTICAL,
        HORIZONTAL
    }

    public static Mode getMode() {
        return mode;
    }

    public static void setMode(Mode mode) {
        WatermarkConfig.mode = mode;
    }

    public static Orientation getOrientation() {
        return orientation;
    }

    public static void setOrientation(Orientation orientation) {
        WatermarkConfig.orientation = orientation;
    }

    /**
     * Returns the opposite of the stored orientation: VERTICAL gives HORIZONTAL.
     */
    public static Orientation getDisplayOrientation() {
        return isVertical() ? Orientation.HORIZONTAL : Orientation.VERTICAL;
    }

    /**
     * Pre-increments and returns the new value. For example, index 3 returns 4, and the log line
     * shows the same 4.
     */
    public static int nextIndex() {
        Logger.info("wtrmrkcnfgmngr", "incrementAndGet  = " + (index + 1));
        return ++index;
    }

    public static int previousIndex() {
        return --index;
    }

    public static void setIndex(int index) {
        WatermarkConfig.index = index;
        Logger.info("wtrmrkcnfgmngr", "index = " + index);
    }

    public static void toggleEnabled() {
        WatermarkConfig.enabled = !WatermarkConfig.enabled;
    }

    public static boolean isEnabled() {
        return WatermarkConfig.enabled;
    }

    /**
     * Leaves mode and index unchanged.
     */
    public static void reset() {
        enabled = false;
        orientation = Orientation.VERTICAL;
    }

    public static boolean isVertical() {
        return getOrientation() == Orientation.VERTICAL;
    }

    public static boolean isLiveMode() {
        return getMode() == Mode.LIVE;
    }

    /**
     * The throw is reached only when mode is null, through setMode(null), since both enum values
     * are handled.
     */
    public static boolean isActive() {
        if (mode == Mode.RECORD) {
            return WatermarkPrefs.isRightWatermarkEnabled();
        } else if (mode == Mode.LIVE) {
            return WatermarkPrefs.isLeftWatermarkEnabled();
        }
        throw new RuntimeException("no such mode");
    }

    public static void setActive(boolean active) {
        if (mode == Mode.RECORD) {
            WatermarkPrefs.setRightWatermarkEnabled(active);
        } else if (mode == Mode.LIVE) {
            WatermarkPrefs.setLeftWatermarkEnabled(active);
        } else {
            throw new RuntimeException("no such mode");
        }
    }

    public static List<WatermarkItem> getItems() {
        if (mode == Mode.RECORD) {
            return WatermarkPrefs.getRightWatermarkItems();
        } else if (mode == Mode.LIVE) {
            return WatermarkPrefs.getLeftWatermarkItems();
        }
        throw new RuntimeException("no such mode");
    }

    public static void setItems(List<WatermarkItem> infos) {
        if (mode == Mode.RECORD) {
            WatermarkPrefs.setRightWatermarkItems(infos);
        } else if (mode == Mode.LIVE) {
            WatermarkPrefs.setLeftWatermarkItems(infos);
        } else {
            throw new RuntimeException("no such mode");
        }
    }
}
