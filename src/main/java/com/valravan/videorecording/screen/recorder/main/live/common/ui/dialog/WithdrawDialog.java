/*
 * Dialog with a message and a download button. Callers chain setData and setMessageText. A tap on
 * the button passes the stored link and file name to GooglePlayDownloader.openPlayStore, reports
 * the file name, and then closes the dialog.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.ui.dialog;

import android.content.Context;
import android.support.v4.R;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.analytics.YoutubeSettingReport;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.utils.GooglePlayDownloader;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

public class WithdrawDialog extends CustomDialog {
    private TextView messageView;
    private String url;
    private String fileName;

    public WithdrawDialog(final Context context) {
        super(context);

        View contentView = LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_withdraw_dialog_layout, null);
        messageView = (TextView) contentView.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.download_msg);
        setCustomView(contentView);
        setTitleVisible(false);
        setCanceledOnTouchOutside(true);
        // With the title hidden, the content gets a top margin of 21dp, converted to pixels for
        // this screen.
        setContentTopMargin(SystemUtils.dipToPx(getContext(),21.0f));
        setWidth(-1);
        setPositiveButton(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_common_download, (dialog, which) -> {
            // If setData was never called, url is null and the tap only dismisses the dialog.
            if (!TextUtils.isEmpty(url)){
                try {
                    GooglePlayDownloader.openPlayStore(context, url, fileName);
                    // Reached only when openPlayStore returns without throwing; a
                    // GooglePlayException skips the report and is not passed on.
                    YoutubeSettingReport.reportDownloadRushGaming(fileName);
                } catch (GooglePlayDownloader.GooglePlayException e) {
                }
            }

            // Runs whether or not the store opened.
            dialog.dismiss();
        });

    }

    /**
     * Returns this for chaining. It must run before the button is tapped, because both values are
     * read at click time.
     */
    public WithdrawDialog setData(String data,String fileName){
        this.url = data;
        this.fileName = fileName;
        return this;
    }

    public WithdrawDialog setMessageText(String message) {
        messageView.setText(message);
        return this;
    }
}
