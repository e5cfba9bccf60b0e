/*
 * A TextView whose typeface comes from an XML attribute. All constructors funnel into
 * applyCustomFont, which reads the font type from the FontTextView styleable (default 2) and
 * passes it to FontLoader.
 */
package com.valravan.videorecording.screen.recorder.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.valravan.videorecording.screen.recorder.AppResourceIds.Styleable;
import com.valravan.videorecording.screen.recorder.ui.font.FontLoader;

public class FontTextView extends AppCompatTextView {
    public FontTextView(Context context) {
        this(context, null, 0);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomFont(context, attrs);
    }

    private void applyCustomFont(final Context context, final AttributeSet attrs) {
        // A view created from code with no attributes keeps the default TextView typeface, and
        // FontLoader is not consulted.
        if (attrs == null) return;
        final TypedArray array = context.obtainStyledAttributes(attrs, Styleable.FontTextView);
        final int count = array.getIndexCount();
        int fontType = 2;
        // getIndexCount covers only attributes present in the XML. Index 0 is the font type, so if
        // that attribute is absent the type stays 2.
        for (int i = 0; i < count; i++) {
            final int attr = array.getIndex(i);
            if (attr == 0) {
                fontType = array.getInteger(attr, 2);
            }
        }
        array.recycle();
        setTypeface(FontLoader.getTypeface(context, fontType));
    }

}
