/*
 * Keeps the liked flag in the view's selected state instead of a field. setLiked, isLiked and any
 * setSelected call made elsewhere therefore always agree, and the state-list image redraws with
 * them.
 */
package com.valravan.videorecording.screenrecorder.module.rate.like;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A star that is either lit or not; the lit state is the view's selected state, so a state-list
 * image shows it.
 */
public class LikeButton extends ImageView {

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLiked(boolean liked) {
        setSelected(liked);
    }

    public boolean isLiked() {
        return isSelected();
    }
}
