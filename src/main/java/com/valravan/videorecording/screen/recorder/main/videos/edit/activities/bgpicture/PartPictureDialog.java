/*
 * Dialog that lets the user choose part of an image in a CropPartView and hands the cropped bitmap
 * to a CropResultCallback. loadSource passes the path to the crop view on a background thread
 * while a progress bar is shown. Confirm reports an event, passes getPartBitmap to the callback if
 * one is set, and dismisses the dialog. Cancel, or a touch outside the dialog, dismisses it
 * without calling the callback. BackgroundPictureView sets the callback before showing the dialog,
 * so a confirm always reaches it there.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.bgpicture;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.videos.edit.TrimDetailsReporter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.ui.CropPartView;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class PartPictureDialog extends CustomDialog {

    private Context context;
    private CropPartView cropView;
    private ProgressBar progressBar;
    private TextView partMessageView;
    private String srcPath;

    /**
     * This sets the text of the part message view in the custom layout.
     */
    @Override
    public void setMessage(String message) {
        partMessageView.setText(message);
    }

    public PartPictureDialog(Context context) {
        super(context);
        this.context = context;
        View contentView = LayoutInflater.from(context).inflate(R.layout.durec_select_part_picture_dialog_layout, null);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The views are bound before the layout is set as the custom view, so setMessage works
        // right after construction.
        bindViews(contentView);
        setCustomView(contentView);
        setTitle(R.string.durec_select_part_image);
        setCloseVisible(false);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Closing the dialog this way does not call the callback.
        setCanceledOnTouchOutside(true);
        setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TrimDetailsReporter.reportImageAdjustOk();
                if (callback != null) {
                    // The bitmap may be null; BackgroundPictureView then shows a failure toast.
                    callback.onResult(cropView.getPartBitmap());
                }
                PartPictureDialog.this.dismiss();
            }
        });
        setNegativeButton(R.string.durec_common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses without calling the callback, so the caller gets no result.
                PartPictureDialog.this.dismiss();
            }
        });
    }

    private void bindViews(View contentView) {
        cropView = (CropPartView) contentView.findViewById(R.id.durec_part_picture);
        progressBar = (ProgressBar) contentView.findViewById(R.id.durec_part_loading);
        partMessageView = (TextView) contentView.findViewById(R.id.durec_part_msg);
    }

    public void loadSource(String path) {
        srcPath = path;
        progressBar.setVisibility(View.VISIBLE);
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                // setSrcPath runs on the background thread, and the spinner stays visible until it
                // returns.
                cropView.setSrcPath(srcPath);
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The spinner is hidden again on the UI thread.
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * When no callback is set, confirm only reports the event and dismisses.
     */
    private CropResultCallback callback;

    public interface CropResultCallback {
        void onResult(Bitmap bm);
    }

    public void setCallback(CropResultCallback callback) {
        this.callback = callback;
    }

}
