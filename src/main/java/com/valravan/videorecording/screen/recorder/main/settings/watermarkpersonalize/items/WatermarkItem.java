/*
 * Plain mutable data with no checks. Nothing here keeps the fractions between 0 and 1 or ties the
 * horizontal and vertical centers together, and only getType is left to subclasses.
 */
package com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items;

/**
 * One personalised watermark: its id, its size and where its center sits, once for the
 * horizontal (landscape) and once for the vertical (portrait) screen. Sizes are stored for
 * portrait, as fractions of the screen's short (width) and long (height) side; centers as
 * fractions of the frame. The subclasses say what is drawn and name their type for storage.
 */
public abstract class WatermarkItem {
    /**
     * No uniqueness is enforced here.
     */
    public int id;
    public float width;
    public float height;
    public float hCenterX;
    public float hCenterY;
    public float vCenterX;
    public float vCenterY;
    /** Whether the item is the one being edited, the only one that can be dragged; not stored. */
    public boolean active;

    public abstract String getType();
}
