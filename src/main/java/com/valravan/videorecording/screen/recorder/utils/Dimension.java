/*
 * Mutable pair of integer width and height; toString prints them as, for example, "<1920x1080>".
 */
package com.valravan.videorecording.screen.recorder.utils;

public class Dimension {

    private int width;
    private int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return "<" + width + "x" + height + ">";
    }
}
