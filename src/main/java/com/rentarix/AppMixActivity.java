/*
 * Permission gate shown before HomeActivity. It loads permission names from a resource array;
 * below API 23, or when all are held, it goes straight on. Otherwise it lists icon-and-text rows
 * with a button that requests them. The result either proceeds, opens a dialog that asks again, or
 * opens one that sends the user to system settings, and onResume rechecks on return. Choosing
 * later in either dialog finishes the activity.
 */
package com.rentarix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.HomeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 权限申请页面
 *
 */

public class AppMixActivity extends Activity implements View.OnClickListener, RentaRixDialogListener {

    /**
     * True only while the settings-style dialog is up; it makes onResume recheck and makes onGrant
     * open settings instead of requesting again.
     */
    private boolean isOpenSetting = false;
    /**
     * Starts as every configured permission, but after a request result it holds only the ones
     * still denied.
     */
    private List<String> permissionList = new ArrayList<>();
    /**
     * Kept so onResume can dismiss it once everything is granted in settings.
     */
    private RentaRixDialog rentaRixOpneSettingDialog;
    private LinearLayout layoutPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isOpenSetting) {
            if (RentaRixCompat.isGrantedPermission(this, permissionList)) {
                rentaRixOpneSettingDialog.dismiss();
                nextPage();
            }
        }
    }

    /**
     * 初始化界面
     */
    private void initView() {
        permissionList.clear();
        // Resource ids are resolved by name at run time; getIdentifier returns 0 for an unknown
        // name, and getStringArray then throws.
        permissionList.addAll(Arrays.asList(getResources().getStringArray(getResources().getIdentifier("appmix_str_permissions", "array", getPackageName()))));
        if (Build.VERSION.SDK_INT < 23 || RentaRixCompat.isGrantedPermission(this, permissionList)) {
            nextPage();
        } else {
            setContentView(getResources().getIdentifier("appmix_activity", "layout", getPackageName()));
            layoutPermissions = findViewById("item_permission");
            findViewById("appmix_accept_permission").setOnClickListener(this);
            initData();
        }
    }

    private void nextPage() {
        HomeActivity.start(this,"localVideos");
        finish();
    }

    private void initData() {
        try {
            String[] permissionsContent = getResources().getStringArray(getResources().getIdentifier("appmix_str_content_permission", "array", getPackageName()));
            TypedArray permissionsIcon = getResources().obtainTypedArray(getResources().getIdentifier("appmix_permissions_drawable", "array", getPackageName()));
            for (int i = 0; i < permissionsContent.length; i++) {
                // Row i pairs icon i with text i, and inserting at index i keeps them in array
                // order; any failure is printed and leaves the rows added so far.
                layoutPermissions.addView(getItemPermission(permissionsIcon.getResourceId(i, -1), permissionsContent[i]), i);
            }
            permissionsIcon.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View getItemPermission(int icon, String content) {
        View view = LayoutInflater.from(this).inflate(getResources().getIdentifier("appmix_permission_items", "layout", getPackageName()), null, false);
        ImageView ivIcon = view.findViewById(getResources().getIdentifier("appmix_per_icon", "id", getPackageName()));
        TextView tvMessage = view.findViewById(getResources().getIdentifier("appmix_per_content", "id", getPackageName()));
        ivIcon.setImageResource(icon);
        tvMessage.setText(Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(content));
        return view;
    }

    /**
     * Looks a view up by its id name, with a generic return so callers need no cast.
     */
    private <T extends View> T findViewById(String resName) {
        return findViewById(getResources().getIdentifier(resName, "id", getPackageName()));
    }

    @Override
    public void onClick(View view) {
        openAcceptPermissions();
    }

    /**
     * 申请权限
     */
    private void openAcceptPermissions() {
        try {
            if (permissionList == null || permissionList.isEmpty()) {
                nextPage();
                return;
            }
            // Code 200 is matched in onRequestPermissionsResult; if the request throws, the user
            // is sent on without the permissions.
            RentaRixCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 200);
        } catch (Exception e) {
            e.printStackTrace();
            nextPage();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 200) {
            permissionList.clear();
            // PERMISSION_GRANTED is 0, so any other result is a denial. Example: [A, B, C] with
            // results [0, -1, 0] leaves the list as [B]. An empty result array leaves it empty,
            // which proceeds.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != 0)
                    permissionList.add(permissions[i]);
            }
            if (permissionList.isEmpty()) {
                nextPage();
            } else {
                // When every denied permission still allows a rationale, a plain dialog whose
                // grant button requests again is shown; if any does not, the dialog is reworded
                // and grant opens settings.
                if (RentaRixCompat.shouldShowRequestPermissionRationale(this, permissionList)) {
                    isOpenSetting = false;
                    new RentaRixDialog(this).setListener(AppMixActivity.this).show();
                } else {
                    isOpenSetting = true;
                    rentaRixOpneSettingDialog = new RentaRixDialog(this).setListener(AppMixActivity.this);
                    rentaRixOpneSettingDialog.show();
                    // The setters must follow show, since the dialog finds its views in onCreate,
                    // which the first show triggers.
                    rentaRixOpneSettingDialog.setTextMessage(getString(getResources().getIdentifier("appmix_dl_read_external_permission_rationale","string",getPackageName())))
                            .setGrantButtonMessage(getString(getResources().getIdentifier("appmix_dl_open_setting","string",getPackageName())));
                }
            }
        }
    }

    @Override
    public void onGrant(Dialog dialog) {
        if (isOpenSetting) {
            Intent intent = new Intent();
            // Opens this app's details page in system settings while the dialog stays up; onResume
            // dismisses it once the permissions are held.
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
        } else {
            dialog.dismiss();
            openAcceptPermissions();
        }
    }

    @Override
    public void onLater(Dialog dialog) {
        // Declining closes this screen without reaching HomeActivity.
        dialog.dismiss();
        finish();
    }

    /**
     * NEW_TASK lets a non-activity context start this screen.
     */
    public static void start(Context context, String s) {
        context.startActivity(new Intent(context, AppMixActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
