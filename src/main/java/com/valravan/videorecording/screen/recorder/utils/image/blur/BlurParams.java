/*
 * Plain holder the caller fills before BlurUtils.blur. Width and height are the output size before
 * sampling, and a sampling below 1 or a radius below 0 is raised to 1 or 0.
 */
package com.valravan.videorecording.screen.recorder.utils.image.blur;

/**
 * How to blur a bitmap: its size, how far to scale it down first, and the blur radius.
 */
public class BlurParams {
    public int width;
    public int height;
    /** The bitmap is scaled down by this factor before the blur; 1 keeps it whole. */
    public int sampling = 1;
    public int radius;
}
