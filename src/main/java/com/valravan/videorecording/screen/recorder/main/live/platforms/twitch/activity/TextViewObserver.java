/*
 * Adapts a TextView to a LiveData Observer: each changed value is cast to String and set as the
 * view's text, so a non-String value throws ClassCastException.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.activity;

import android.arch.lifecycle.Observer;
import android.widget.TextView;

final class TextViewObserver implements Observer {

  static Observer of(TextView tv) {
    return new TextViewObserver(tv);
  }

  private final TextView textView;

  private TextViewObserver(TextView textView) {
    this.textView = textView;
  }

  @Override
  public void onChanged(Object o) {
    textView.setText((String) o);
  }
}
