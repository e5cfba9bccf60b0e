/*
 * Raw-typed LiveData Observer that writes each new value into one TextView by casting it to
 * String, so it fits only String-valued holders such as status and category.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.activity;

import android.arch.lifecycle.Observer;
import android.widget.TextView;

final class TextViewObserver implements Observer {
    private final TextView textView;

    private TextViewObserver(TextView textView) {
        this.textView = textView;
    }

    static Observer forView(TextView textView) {
        return new TextViewObserver(textView);
    }

    @Override
    public void onChanged(Object value) {
        this.textView.setText((String) value);
    }
}
