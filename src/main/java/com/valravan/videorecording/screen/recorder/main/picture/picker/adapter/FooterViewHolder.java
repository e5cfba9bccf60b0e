/*
 * Builds the extra tile that MediaAdapter shows at position 0 when it has a header. It hides the
 * selection badge, shows a centred camera icon in the photo view, and passes any tap on the whole
 * tile to the footer click listener.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.picture.picker.adapter2.MediaAdapter;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class FooterViewHolder extends RecyclerView.ViewHolder {

    public FooterViewHolder(View itemView, final MediaAdapter.OnFooterClickListener l) {
        super(itemView);
        ImageView photo = (ImageView) itemView.findViewById(R.id.iv_photo);
        TextView selected = (TextView) itemView.findViewById(R.id.v_selected);

        selected.setVisibility(View.GONE);

        photo.setScaleType(ImageView.ScaleType.CENTER);
        photo.setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_picker_camera_icon);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null, and then a tap does nothing.
                if (l != null) {
                    l.onFooterClick();
                }
            }
        });
    }
}
