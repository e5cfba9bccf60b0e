/*
 * Holds a chosen typeface and its font name; equality compares only the typeface, so entries with
 * different names but equal typefaces are equal.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption.font;

import android.graphics.Typeface;

public class TypefaceEntry {
    public Typeface typeface;
    public String fontName;

    @Override
    public boolean equals(Object o) {
        if (o instanceof TypefaceEntry) {
            TypefaceEntry that = (TypefaceEntry) o;
            if (that == null) {
                return false;
            }
            // 避免equals()方法空指针
            if (typeface == null) {
                return that.typeface == null;
            } else {
                return typeface.equals(that.typeface);
            }
        }
        // Any object that is not a TypefaceEntry falls back to Object's identity comparison, which
        // is false for any other object.
        return super.equals(o);
    }
}
