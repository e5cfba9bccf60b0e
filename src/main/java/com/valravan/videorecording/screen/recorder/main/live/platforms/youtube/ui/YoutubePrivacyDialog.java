/*
 * Shows a list dialog for choosing a YouTube privacy value: public, private or unlisted. The
 * chained setters store a title, a preselected value and a click listener, and show builds the
 * dialog on first use. Values, labels and subheads are kept in three lists in the same order, so a
 * clicked position maps straight to its raw value, and the listener gets both the value and the
 * label. Dismissal drops the dialog and the context, so a later show has no context to build from.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.ui;

import android.content.Context;
import android.view.View;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.util.YoutubeStatusText;
import com.valravan.videorecording.screen.recorder.main.settings.holder.SettingListController;
import com.valravan.videorecording.screen.recorder.main.settings.holder.SettingsListDialog;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

public class YoutubePrivacyDialog {

    private Context context;
    private int titleResId;
    /**
     * Holds the displayed label, not the raw value, because the list matches its selection against
     * item names.
     */
    private String selectedPrivacy;
    private String[] privacyValues;
    private List<String> privacyLabels;
    private List<String[]> statusItems;
    private SettingListController dialog;
    private OnItemClickListener itemListener;

    public YoutubePrivacyDialog(Context c) {
        context = c;
    }

    /**
     * This must be set before show, since the default of 0 is not a valid string resource.
     */
    public YoutubePrivacyDialog setTitleResId(int titleResId) {
        this.titleResId = titleResId;
        return this;
    }

    public YoutubePrivacyDialog setSelectedPrivacy(String privacy) {
        // Converts the raw value to its label so it matches one of the item names.
        selectedPrivacy = YoutubeStatusText.getStatusText(context, privacy);
        return this;
    }

    public YoutubePrivacyDialog setItemListener(OnItemClickListener l) {
        itemListener = l;
        return this;
    }

    /**
     * Loads the labels and subheads into their fields first, because the builder reads those
     * fields.
     */
    private SettingListController buildDialog() {
        loadPrivacyLabels();
        loadStatusItems();

        // position indexes privacyValues, and which.title is that row's label, so the listener
        // gets both forms.
        SettingsListDialog.ItemClickListener<SettingListController.ListItem> mItemClickListener = (view, position, which) -> {
            if (itemListener != null) {
                SelectedPrivacy privacy = new SelectedPrivacy();
                privacy.value = privacyValues[position];
                privacy.label = which.title;
                itemListener.onItemClick(view, position, privacy);
            }
        };

        return new SettingListController.SettingsListBuilder()
                .setItemClickListener(mItemClickListener)
                .setItemNames(privacyLabels)
                .setSubheads(statusItems)
                .setSelectedValue(selectedPrivacy)
                .setTitle(context.getString(titleResId))
                .build(context);
    }

    /**
     * The array order sets the list order and the mapping from position to value; the labels are
     * built once, in the same order.
     */
    private List<String> loadPrivacyLabels() {
        if (privacyValues == null) {
            privacyValues = new String[3];
            privacyValues[0] = "public";
            privacyValues[1] = "private";
            privacyValues[2] = "unlisted";
        }

        if (privacyLabels == null) {
            privacyLabels = new ArrayList<>();
            for (int i = 0; i < privacyValues.length; i++) {
                privacyLabels.add(YoutubeStatusText.getStatusText(context, privacyValues[i]));
            }
        }

        return privacyLabels;
    }

    private List<String[]> loadStatusItems() {
        if (statusItems == null) {
            statusItems = new ArrayList<>();
            // The public row has no subhead; the null keeps index 0 lined up with its value.
            statusItems.add(null);
            String[] subheads = new String[1];
            subheads[0] = context.getString(R.string.durec_detail_private_status);
            statusItems.add(subheads);
            String[] unlisted = new String[1];
            unlisted[0] = context.getString(R.string.durec_detail_unlisted_status);
            statusItems.add(unlisted);
        }
        return statusItems;
    }

    public void show() {
        // Reuses the dialog while it is still open instead of building a second one.
        if (dialog == null) {
            dialog = buildDialog();
            dialog.setOnDismissListener(dialogInterface -> {
                dialog = null;
                context = null;
            });
        }
        dialog.show();
    }

    /**
     * Receives the clicked row's position with both its raw value and its label.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position, SelectedPrivacy which);
    }

    public static class SelectedPrivacy {
        public String value;
        public String label;
    }
}
