/*
 * Singleton that reads an app-update description from a data-pipe entry, keeps the parsed fields,
 * and later decides whether to show an update dialog. checkUpdate must run first, because
 * tryShowUpdate returns false while versionCode is still 0. Showing the dialog records the show
 * time in AppPrefs, reports events tagged with the source, and forwards button choices to an
 * optional UpdateListener. The download button opens the Play Store for store links and opens any
 * other URL directly.
 */
package com.valravan.videorecording.screen.recorder.main.update;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.appcompat.R;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.datapipe.DataPipeManager;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.DialogActivity;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.utils.GooglePlayDownloader;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screen.recorder.utils.TimeUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersionUpdateManager {
    private String versionName;
    private int versionCode;
    private String updateText;
    private boolean forceUpdate;
    private String downloadUrl;
    private int showSource;
    private String updateSource;
    private boolean fromUser;
    private boolean shouldShow = true;
    private UpdateListener listener;
    private static AppVersionUpdateManager sInstance;
    /**
     * Set before the background task starts and cleared after parsing. Repeated checkUpdate calls
     * are ignored while a parse is pending.
     */
    private boolean isChecking = false;

    private AppVersionUpdateManager() {
    }

    /**
     * Double-checked lazy creation; the lock only comes into play on first access.
     */
    public static AppVersionUpdateManager getInstance() {
        if (sInstance == null) {
            synchronized (AppVersionUpdateManager.class) {
                if (sInstance == null) {
                    sInstance = new AppVersionUpdateManager();
                }
            }
        }
        return sInstance;
    }

    public void checkUpdate() {
        if (isChecking) return;
        isChecking = true;
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                parseUpdateInfo();
                isChecking = false;
            }
        });
    }

    /**
     * All five fields must be present and of the right type. Fields are assigned only after every
     * read succeeds, so a failure leaves the earlier values untouched and sets shouldShow to
     * false, which makes later tryShowUpdate calls show nothing. An empty pipe entry changes
     * nothing.
     */
    private void parseUpdateInfo() {
        String json = DataPipeManager.getInstance().getPipeData(2);
        if (TextUtils.isEmpty(json)) {
            Logger.info("AppVersionUpdateManager", "app update is empty.");
            return;
        }
        // Being offline is only logged; parsing continues either way.
        if (!NetworkUtils.isNetworkConnected(DuRecorderApplication.getAppContext())) {
            Logger.info("AppVersionUpdateManager", "network is not available.");
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            int vc = jsonObject.getInt("version_code");
            String vn = jsonObject.getString("version");
            String ut = jsonObject.getString("update_text");
            boolean fu = jsonObject.getBoolean("update_forced");
            String du = jsonObject.getString("download_url");

            versionName = vn;
            updateText = ut;
            forceUpdate = fu;
            downloadUrl = du;
            versionCode = vc;

            Logger.info("AppVersionUpdateManager", "version:" + versionName + "\n version code:" + versionCode + "\n update text:" + updateText + "\n force update:" + forceUpdate + "\n download_url:" + downloadUrl);
        } catch (JSONException e) {
            shouldShow = false;
            return;
        }
    }

    /**
     * Returns true only when a dialog was shown. This requires shouldShow and a parsed versionCode
     * above the installed one; for example, parsed 120 against installed 118 qualifies. A forced
     * update always shows. Otherwise, when fromUser is true it shows only if the last display was
     * on a different day, and when false it shows every time.
     */
    public boolean tryShowUpdate(Context context, int source, boolean fromUser) {
        if (versionCode == 0) {
            Logger.info("AppVersionUpdateManager", "The parse is not finish");
            return false;
        }
        showSource = source;
        // Sources 0 and 1 are automatic prompts, 2 comes from the settings screen
        if (showSource == 1 || showSource == 0) {
            updateSource = "auto";
        } else if (showSource == 2) {
            updateSource = "settings";
        }
        this.fromUser = fromUser;
        Logger.info("AppVersionUpdateManager", "mShow:" + shouldShow + "  mVersionCode:" + versionCode);
        if (shouldShow && versionCode > PackageUtils.getVersionCode(DuRecorderApplication.getAppContext())) {
            // Every call rewrites the new-user flag: true when a newer version exists, false
            // otherwise.
            AppPrefs.setNewUser(true);
            if (forceUpdate) {
                showUpdateDialog(context, versionName, updateText, forceUpdate);
                return true;
            }
            // The last-shown time is written by showUpdateDialog right after each display.
            long lastShow = AppPrefs.getUpdateDialogLastShown();
            long now = System.currentTimeMillis();
            if (fromUser) {
                if (!TimeUtils.isSameDay(lastShow, now)) {
                    showUpdateDialog(context, versionName, updateText, forceUpdate);
                    return true;
                }
            } else {
                showUpdateDialog(context, versionName, updateText, forceUpdate);
                return true;
            }
        } else {
            AppPrefs.setNewUser(false);
            return false;
        }
        // Reached only for a non-forced, user-initiated call made on the same day as the last
        // display.
        return false;
    }

    /**
     * Fills the shared emoji dialog layout with the version in the title and the update text in
     * the body, then shows it through DialogActivity. Both buttons report an event and pass the
     * forced flag to the listener. Cancelling calls onUpdateLater without reporting an event.
     */
    private void showUpdateDialog(final Context context, String version, String text, final boolean forceUpdate) {
        View view = LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        TextView textTitle = (TextView) view.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.emoji_title);
        textTitle.setTextColor(context.getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_colorPrimary));

        TextView textContent = (TextView) view.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.emoji_message);
        ImageView icon = (ImageView) view.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.emoji_icon);

        textTitle.setText(context.getString(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_update_title, version));
        textContent.setText(text);
        icon.setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_emoji_smile);
        CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(context)
                .setTitle((String) null)
                .setCustomView(view).setCancelable(true)
                .setPositiveButton(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reportEvent("update_click");
                        openDownloadPage(context);
                        if (listener != null) {
                            listener.onUpdateConfirmed(forceUpdate);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_update_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reportEvent("later_click");
                        if (listener != null) {
                            listener.onUpdateLater(forceUpdate);
                        }
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onUpdateLater(forceUpdate);
                        }
                    }
                });


        DialogActivity.show(context, builder, true, false, null, "应用升级");
        // The time is stamped when the dialog is shown, not when the user responds. This is the
        // value that the same-day check in tryShowUpdate compares against.
        AppPrefs.setUpdateDialogLastShown(System.currentTimeMillis());
        reportEvent("update_visit");
    }

    /**
     * For a Play Store host, the package name comes from the id query parameter, and failures to
     * open the store are swallowed. Any other host is opened as a plain URL.
     */
    private void openDownloadPage(Context context) {
        if (downloadUrl == null || TextUtils.isEmpty(downloadUrl)) {
            Logger.info("AppVersionUpdateManager", "download url is empty!");
            return;
        }
        Uri uri = Uri.parse(downloadUrl);
        if (TextUtils.equals(uri.getHost(), "play.google.com")) {
            String packageName = uri.getQueryParameter("id");
            if (!TextUtils.isEmpty(packageName)) {
                try {
                    GooglePlayDownloader.openPlayStore(context, packageName, "update");
                } catch (GooglePlayDownloader.GooglePlayException ignore) {
                }
            } else {
                Logger.info("AppVersionUpdateManager", "GP package name is empty!");
            }
        } else {
            PackageUtils.openUrlQuietly(context, downloadUrl);
        }
    }

    public void setUpdateListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Every event goes under settings_details with updateSource as its value. updateSource is null
     * before the first tryShowUpdate and keeps its previous value for sources other than 0, 1 or
     * 2.
     */
    private void reportEvent(String event) {
        ReportUtils.reportKeyValue("settings_details", event, updateSource);
    }

    public interface UpdateListener {
        void onUpdateConfirmed(boolean isForce);

        void onUpdateLater(boolean isForce);
    }
}
