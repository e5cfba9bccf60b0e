/*
 * Describes one positioned, styled text item inside a template layout: a name, a font, a frame
 * (width, top, left), a text style (gravity, size, color, line spacing), a sort order, a content
 * string and a deleted flag. The copy constructor builds new Frame and TextStyle objects, so
 * changing a copy's geometry or style leaves the source untouched. compareTo orders elements by
 * order for TemplateParser's sorting. equals compares every field except deleted and delegates to
 * the nested classes' own equals.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro.model;

import android.text.TextUtils;

public class TemplateElement implements Comparable {
    public String name;
    public String fontName;
    public Frame frame;
    public TextStyle text;
    public int order;
    /**
     * Starts as an empty string rather than null; TemplateParser never sets it, so parsed elements
     * carry "" until other code assigns text.
     */
    public String content = "";
    /**
     * Not read by equals, so two elements that differ only in this flag count as equal.
     */
    public boolean deleted = false;

    public TemplateElement() {
    }

    /**
     * A null argument yields an element with the default empty content and deleted false; frame
     * and text are copied only when present and are otherwise left null.
     */
    public TemplateElement(TemplateElement other) {
        if (other != null) {
            name = other.name;
            fontName = other.fontName;
            order = other.order;
            content = other.content;
            deleted = other.deleted;
            if (other.frame != null) {
                frame = new Frame();
                frame.width = other.frame.width;
                frame.top = other.frame.top;
                frame.left = other.frame.left;
            }
            if (other.text != null) {
                text = new TextStyle();
                text.gravity = other.text.gravity;
                text.size = other.text.size;
                text.color = other.text.color;
                text.lineSpacing = other.text.lineSpacing;
            }
        }
    }

    @Override
    public int compareTo(Object another) {
        return compareOrder((TemplateElement) another);
    }

    /**
     * Same -1/0/1 scheme as Template.compareOrder; for example order 4 against 1 returns 1.
     */
    public int compareOrder(TemplateElement anotherEle) {
        if (this.order == anotherEle.order)
            return 0;
        else if (this.order > anotherEle.order) {
            return 1;
        } else {
            return -1;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof TemplateElement)) {
            return false;
        }

        TemplateElement other = (TemplateElement) obj;
        // TextUtils.equals treats two null strings as equal; frame and text are compared through
        // their own equals methods.
        return TextUtils.equals(name, other.name) && TextUtils.equals(fontName, other.fontName) && frame.equals(other.frame)
                && text.equals(other.text) && order == other.order && TextUtils.equals(content, other.content);
    }

    @Override
    public String toString() {
        return "name:" + name
                + " fontName:" + fontName
                + " frame:" + frame.toString()
                + " text:" + text.toString()
                + " order:" + order
                + " content:" + content
                + " isDeleted:" + deleted;
    }

    public static class Frame {
        public float width;
        public float top;
        public float left;

        @Override
        public String toString() {
            return "width:" + width
                    + " top:" + top
                    + " left:" + left;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof Frame)) {
                return false;
            }
            Frame other = (Frame) obj;
            // Floats are compared exactly, so values that differ only in their last bit are
            // unequal.
            return width == other.width
                    && top == other.top
                    && left == other.left;
        }
    }

    public static class TextStyle {
        public int gravity;
        public float size;
        public String color;
        public float lineSpacing;

        @Override
        public String toString() {
            return "gravity:" + gravity
                    + " size:" + size
                    + " color:" + color
                    + " lineSpacing:" + lineSpacing;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof TextStyle)) {
                return false;
            }
            TextStyle other = (TextStyle) obj;
            // color is compared with TextUtils.equals, so two null colors match.
            return gravity == other.gravity
                    && size == other.size
                    && lineSpacing == other.lineSpacing
                    && TextUtils.equals(color, other.color);
        }
    }
}
