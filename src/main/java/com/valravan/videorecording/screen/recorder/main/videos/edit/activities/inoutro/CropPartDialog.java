/*
 * Lets the user pick part of a source image for an intro or outro. The dialog holds two layouts,
 * one for horizontal and one for vertical sources, and the `horizontal` flag set in showSource
 * picks which layout's picture, spinner and tip text the helper getters return. The image is
 * loaded off the main thread, and the spinner is then hidden on the UI thread. When the user
 * confirms, the part bitmap from the visible picture view goes to the listener, so setListener and
 * showSource should both be called before the dialog is confirmed.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.videos.edit.ui.CropPartView;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class CropPartDialog extends CustomDialog {
    /**
     * Views of the horizontal layout. The matching vertical fields below are chosen instead when
     * `horizontal` is false.
     */
    private View horizontalLayout;
    private CropPartView horizontalPicture;
    private ProgressBar horizontalLoading;
    private TextView horizontalDesc;
    private View verticalLayout;
    private CropPartView verticalPicture;
    private ProgressBar verticalLoading;
    private TextView verticalDesc;

    private String sourcePath;
    /**
     * Set only by showSource. Until then it is false, so the current* helpers return the vertical
     * views.
     */
    private boolean horizontal;
    private PartSelectListener listener;
    private Context context;
    public CropPartDialog(Context context) {
        super(context);
        this.context = context;
        // The layout is inflated with no parent, so it gets no layout params from a parent; they
        // are set explicitly on the next line.
        View custom = LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_crop_part_dialog, null);
        custom.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bindViews(custom);
        setCustomView(custom);
        setTitle(R.string.durec_select_part_image);
        setCloseVisible(false);
        setCanceledOnTouchOutside(true);
        setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the bitmap from whichever picture view the current orientation selects. If
                // no listener is set, nothing is delivered, but the dialog is still dismissed.
                CropPartView picture = currentPicture();
                if (listener != null && picture != null) {
                    listener.onPartSelected(picture.getPartBitmap());
                }
                dismiss();
            }
        });
        setNegativeButton(R.string.durec_common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
    }

    private void bindViews(View custom) {
        horizontalLayout = custom.findViewById(R.id.horizontal_layout);
        horizontalPicture = (CropPartView) custom.findViewById(R.id.h_part_picture);
        horizontalLoading = (ProgressBar) custom.findViewById(R.id.h_part_loading);
        horizontalDesc = (TextView) custom.findViewById(R.id.h_desc);
        verticalLayout = custom.findViewById(R.id.vertical_layout);
        verticalPicture = (CropPartView) custom.findViewById(R.id.v_part_picture);
        verticalLoading = (ProgressBar) custom.findViewById(R.id.v_part_loading);
        verticalDesc = (TextView) custom.findViewById(R.id.v_desc);
    }

    /**
     * A horizontal source wraps its width, while a vertical one uses a fixed width from dimens.
     * The width and height arguments are only passed to loadSource in vertical mode; in horizontal
     * mode setSrcPath receives just the path.
     */
    public void showSource(String path, final boolean horizontal, boolean isIntro, final int width, final int height) {
        sourcePath = path;
        this.horizontal = horizontal;
        if (this.horizontal) {
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            setWidth(context.getResources().getDimensionPixelSize(R.dimen.durec_edit_video_intro_outro_select_picture_width));
        }
        showOrientationLayout();
        // The tip text differs for intro and outro, and it goes into the description view of the
        // chosen orientation.
        currentDesc().setText(isIntro ? R.string.durec_edit_intro_tips : R.string.durec_edit_outro_tips);
        currentLoading().setVisibility(View.VISIBLE);

        // The source is loaded on a background thread so the dialog isn't blocked. Hiding the
        // spinner is posted back to the UI thread because views may only be changed there.
        ThreadUtils.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                CropPartView picture = currentPicture();
                if (picture != null) {
                    if (horizontal) {
                        picture.setSrcPath(sourcePath);
                    } else {
                        picture.loadSource(sourcePath, width, height);
                    }
                }
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBar loading = currentLoading();
                        if (loading != null) {
                            loading.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Exactly one of the two layouts is visible, matching the `horizontal` flag.
     */
    private void showOrientationLayout() {
        if (horizontal) {
            horizontalLayout.setVisibility(View.VISIBLE);
            verticalLayout.setVisibility(View.GONE);
        } else {
            horizontalLayout.setVisibility(View.GONE);
            verticalLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This getter and the two below choose between the horizontal and vertical view, keyed on the
     * same flag, so all three always refer to the same layout.
     */
    private ProgressBar currentLoading() {
        return horizontal ? horizontalLoading : verticalLoading;
    }

    private CropPartView currentPicture() {
        return horizontal ? horizontalPicture : verticalPicture;
    }

    private TextView currentDesc() {
        return horizontal ? horizontalDesc : verticalDesc;
    }

    public void setListener(PartSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the cropped part chosen when the user presses confirm.
     */
    public interface PartSelectListener {
        void onPartSelected(Bitmap bitmap);
    }
}
