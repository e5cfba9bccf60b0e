/*
 * Loads Roboto typefaces from the app assets and keeps them in static fields. After the first
 * load, each style returns the same cached Typeface.
 */
package com.valravan.videorecording.screen.recorder.ui.font;

import android.content.Context;
import android.graphics.Typeface;

public class FontLoader {

    private static Typeface lightTypeface;
    private static Typeface regularTypeface;

    /**
     * @param style 1 light, other regular
     */
    public static Typeface getTypeface(Context context, int style) {
        Typeface typeface;
        // Style 1 selects light; 2 and every other value fall through to regular.
        switch (style) {
            case 1:
                if (lightTypeface == null) {
                    lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
                }
                typeface = lightTypeface;
                break;
            case 2:
            default:
                if (regularTypeface == null) {
                    regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
                }
                typeface = regularTypeface;
                break;
        }
        return typeface;
    }

}
