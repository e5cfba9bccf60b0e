/*
 * A WarningDialog with the no-space message resource and a fixed title string set after the base
 * constructor.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.popup;

import android.content.Context;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * Tells the user that the storage is too full to record.
 */
public class NoSpaceDialog extends WarningDialog {

    public NoSpaceDialog(Context context) {
        super(context, R.string.durec_cut_video_no_space);
        setTitle("存储空间不足");
    }
}
