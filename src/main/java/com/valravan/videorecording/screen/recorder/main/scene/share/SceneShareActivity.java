/*
 * Hosts a share prompt in an otherwise empty activity that exists only as long as its dialog.
 * onCreate reads the "form" extra and builds the dialog, whose dismissal finishes the activity.
 * bindDialogViews shows one icon per installed target package, or a single generic share button
 * when none is installed. Every click starts a share, either aimed at one package or through
 * MediaNavigator's filtered chooser, then reports it with the stored form as prefix and dismisses
 * the dialog.
 */
package com.valravan.videorecording.screen.recorder.main.scene.share;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.valravan.videorecording.screenrecorder.module.share.ShareDialogHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class SceneShareActivity extends BaseActivity implements View.OnClickListener {
    private Dialog dialog;
    private ImageView facebookView;
    private ImageView twitterView;
    private ImageView whatsappView;
    /**
     * Read once in onCreate and used only by reportShareApp to pick the report prefix;
     * SceneShareManager sends "dialog".
     */
    private String form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // Stays null when the extra is absent, which makes reportShareApp send an empty
            // parameter.
            form = intent.getStringExtra("form");
        }
        showShareDialog();
    }

    private void showShareDialog() {
        dialog = new Dialog(this, R.style.DurecTheme_CustomDialog);
        dialog.setContentView(R.layout.durec_scene_share_layout);
        bindDialogViews();
        dialog.setCanceledOnTouchOutside(true);
        // Ties the activity's lifetime to the dialog: closing it by button, outside tap, back
        // press or any share click finishes the activity, so no blank activity is left behind.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.show();
    }

    private void bindDialogViews() {
        ImageView close = (ImageView) dialog.findViewById(R.id.durec_scene_share_close);
        TextView msg = (TextView) dialog.findViewById(R.id.durec_scene_share_msg);
        msg.setText(getString(R.string.durec_scene_share_msg, getString(R.string.app_name)));
        View moreAppLayout = dialog.findViewById(R.id.durec_scene_share_more_app_layout);
        facebookView = (ImageView) dialog.findViewById(R.id.durec_scene_share_facebook);
        twitterView = (ImageView) dialog.findViewById(R.id.durec_scene_share_twitter);
        whatsappView = (ImageView) dialog.findViewById(R.id.durec_scene_share_whatsapp);
        View moreApp = dialog.findViewById(R.id.durec_scene_share_more_app);
        TextView shareBtn = (TextView) dialog.findViewById(R.id.durec_scene_share_btn);
        // Has to run after the three icon fields are assigned above, because
        // checkInstalledShareApps sets their visibility. Only one of the two areas is made visible
        // here: the app row if at least one package is installed, otherwise the share button.
        if (checkInstalledShareApps()) {
            moreAppLayout.setVisibility(View.VISIBLE);
        } else {
            shareBtn.setVisibility(View.VISIBLE);
        }
        close.setOnClickListener(this);
        facebookView.setOnClickListener(this);
        twitterView.setOnClickListener(this);
        whatsappView.setOnClickListener(this);
        moreApp.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // Each package icon starts a share aimed at that package and then reports the app's label
        // from PackageUtils. An empty label skips the report, but the share has already been
        // attempted.
        if (view.getId() == R.id.durec_scene_share_facebook) {
            shareViaPackage(this, "com.facebook.katana");
            String appLabel = PackageUtils.getAppLabel(this, "com.facebook.katana");
            if (!TextUtils.isEmpty(appLabel)) {
                reportShareApp(appLabel);
            }
        } else if (view.getId() == R.id.durec_scene_share_twitter) {
            shareViaPackage(this, "com.twitter.android");
            String appLabel = PackageUtils.getAppLabel(this, "com.twitter.android");
            if (!TextUtils.isEmpty(appLabel)) {
                reportShareApp(appLabel);
            }
        } else if (view.getId() == R.id.durec_scene_share_whatsapp) {
            shareViaPackage(this, "com.whatsapp");
            String appLabel = PackageUtils.getAppLabel(this, "com.whatsapp");
            if (!TextUtils.isEmpty(appLabel)) {
                reportShareApp(appLabel);
            }
        } else if (view.getId() == R.id.durec_scene_share_more_app) {
            // Opens the generic chooser, whose listener reports the chosen type later, and records
            // the more-apps tap right away.
            shareApp();
            reportMoreApps();
        } else if (view.getId() == R.id.durec_scene_share_btn) {
            // This button only appears when no package icon is shown, and its share is reported
            // only through shareApp's listener.
            shareApp();
        }
        // Runs for every handled click, including close, so each click ends with the dismiss
        // listener finishing the activity.
        dismissDialog();
    }

    private void shareApp() {
        // Builds the same text that shareViaPackage sends. The application context is passed
        // instead of this activity, which the following dismissDialog finishes.
        String text = getString(R.string.durec_share_app_content, getString(R.string.app_name),
                "https://play.google.com/store/apps/details?id=com.screenshot.REC.screen.recorder.free.durecorder");
        MediaNavigator.shareFilteredText(getApplicationContext(), text, new ShareDialogHelper.ShareListener() {
            @Override
            public void onShared(String type, String message, String link) {
                // Reports the type passed back by the share helper; onCancel reports nothing.
                reportShareApp(type);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Tests all three packages instead of stopping at the first match, so every installed app gets
     * a visible icon. Returns true when at least one is installed.
     */
    private boolean checkInstalledShareApps() {
        boolean facebook = PackageUtils.isPackageInstalled(this, "com.facebook.katana");
        boolean twitter = PackageUtils.isPackageInstalled(this, "com.twitter.android");
        boolean whatsapp = PackageUtils.isPackageInstalled(this, "com.whatsapp");
        boolean installed = false;
        if (facebook) {
            facebookView.setVisibility(View.VISIBLE);
            installed = true;
        }
        if (twitter) {
            twitterView.setVisibility(View.VISIBLE);
            installed = true;
        }
        if (whatsapp) {
            whatsappView.setVisibility(View.VISIBLE);
            installed = true;
        }
        return installed;
    }

    /**
     * setPackage limits the plain-text ACTION_SEND to the one app. Any exception from
     * startActivity, for example when that app has no matching activity, is swallowed so that
     * onClick still dismisses the dialog.
     */
    private void shareViaPackage(Context context, String packageName) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.durec_share_app_content,
                getString(R.string.app_name),
                "https://play.google.com/store/apps/details?id=com.screenshot.REC.screen.recorder.free.durecorder"));
        shareIntent.setPackage(packageName);
        try {
            context.startActivity(shareIntent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        // Dismisses before the default back handling; the dismiss listener also calls finish.
        dismissDialog();
        super.onBackPressed();
    }

    /**
     * Prefix comes from form: "dialog" with label "Foo" gives "dialog_Foo", and "setting" gives
     * "settings_Foo". Any other form, including null, sends an empty string.
     */
    private void reportShareApp(String appName) {
        String param = "";
        if (TextUtils.equals(form, "dialog")) {
            param = "dialog" + "_" + appName;
        } else if (TextUtils.equals(form, "setting")) {
            param = "settings" + "_" + appName;
        }
        ReportUtils.reportKeyValue("settings_details", "share_app", param);
    }

    private void reportMoreApps() {
        // Sends a null value; only the key matters for this event.
        ReportUtils.reportKeyValue("settings_details", "share_moreapps", null);
    }

    @Override
    public String getActivityAlias() {
        return "应用分享弹窗";
    }
}
