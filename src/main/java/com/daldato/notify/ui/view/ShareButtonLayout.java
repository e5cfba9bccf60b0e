/*
 * A linear layout for share buttons that hides its inner share list when the bound item has no
 * share URLs. The list view is found after inflation, so bind and hide only work once
 * onFinishInflate has run.
 */
package com.daldato.notify.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.daldato.library.notify.model.AppInfo;
import com.daldato.notify.ui.R;

import java.util.List;

public class ShareButtonLayout extends LinearLayout implements View.OnClickListener {
    private View shareList;
    private AppInfo notifyItem;

    public ShareButtonLayout(Context context) {
        super(context);
    }

    public ShareButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public ShareButtonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onFinishInflate() {
        shareList = findViewById(R.id.share_list);
    }

    /**
     * The item must have non-null display and share objects; a non-empty URL list leaves the
     * visibility unchanged.
     */
    public void bind(AppInfo appInfo) {
        this.notifyItem = appInfo;

        List<String> urls = notifyItem.display.share.urls;
        if (urls == null || urls.isEmpty()) {
            shareList.setVisibility(View.GONE);
        }
    }

    /**
     * Package-private so that activities in this package can collapse the list.
     */
    void hide() {
        shareList.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
    }

}
