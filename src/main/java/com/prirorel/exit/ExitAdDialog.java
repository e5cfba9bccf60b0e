/*
 * Exit prompt for an activity. loadAd reads the ad-network priority from RxConfigApp and, when a
 * network connection exists, branches to the FAN or AdMob loader. show inflates the layout named
 * "xoxo_dl_ext_style_2" into a full-screen Dialog that cannot be dismissed with back or an outside
 * tap. Its cancel_action view closes the dialog, and its quit_action view closes it and finishes
 * the activity. Views are found by resource name at runtime, so the layout and both ids must exist
 * in the app package.
 */
package com.prirorel.exit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.rxconfig.app.RxConfigApp;

public class ExitAdDialog {


    /**
     * The network chosen by the last loadAd call; it is "fan" until loadAd first runs.
     */
    static String netPriority = "fan";


    /**
     * Any first entry other than "fan" goes to the AdMob path, and nothing is loaded while
     * offline.
     */
    public static void loadAd(Context context) {
        // The first entry of the configured priority list decides which network is tried
        netPriority = RxConfigApp.get().getNode1().getString("netPriority", "fan,adx").split(",")[0];

        // The priority is read and stored before the connectivity check, so it changes even while
        // the device is offline.
        if (isOnline(context)) {

            // Matching is exact. The default "fan,adx" gives "fan", while "FAN" or " fan" take the
            // AdMob branch.
            if (netPriority.equals("fan")) {
                loadFan(context);
            } else {
                loadAdmob(context);
            }
        }
    }



    /**
     * Any exception while querying connectivity counts as offline.
     */
    private static boolean isOnline(Context context) {
        boolean connected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network the result is null, which counts as offline.
            NetworkInfo nwInfo = cm.getActiveNetworkInfo();
            // A network that is still connecting already counts as online.
            connected = nwInfo != null
                    && nwInfo.isConnectedOrConnecting();
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return connected;
    }

    private static void initAd(Context context, View dialogView) {
    }


    static boolean isADXLoaded = false;


    /**
     * Returns 0 when no id with this name exists in the app package.
     */
    private static int getId(Context context, String idName) {
        return context.getResources().getIdentifier(idName, "id", context.getPackageName());
    }

    private static void loadAdmob(final Context context) {

    }


    static void loadFan(final Context context) {

    }

    public static void show(Context context) {


        // Only an Activity can host the dialog, and a finishing or destroyed one is skipped.
        if (!(context instanceof Activity)) return;

        try {

            Activity activity = (Activity) context;

            // A dialog on a finishing or destroyed activity fails when its window is added, so
            // both cases return early.
            if (activity.isFinishing() || activity.isDestroyed()) {
                Log.i("RateMaker", "Activity Die!");
                return;
            }

            final String packageName = context.getPackageName();
            // The dialog takes its theme from the activity context, and only the button listeners
            // keep a reference to it.
            final Dialog dialog = new Dialog(context);
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // The layout is looked up by name at runtime, so it must exist in the app package or
            // inflation throws into the catch below.
            View dialogView = layoutInflater.inflate(context.getResources().getIdentifier("xoxo_dl_ext_style_2", "layout", packageName), null, false);

            initAd(context, dialogView);


            // A missing id makes findViewById return null. The call on it then throws into the
            // outer catch, and no dialog is shown.
            View btnCancel = dialogView.findViewById(context.getResources().getIdentifier("cancel_action", "id", packageName));

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // cancel closes the dialog even though it is not cancelable, because that
                    // setting only blocks back presses and outside taps.
                    dialog.cancel();
                }
            });

            View btnExit = dialogView.findViewById(context.getResources().getIdentifier("quit_action", "id", packageName));

            btnExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The dialog is dismissed before the activity finishes.
                    dialog.cancel();
                    // The activity variable comes from show, so this finishes the activity the
                    // dialog was shown for.
                    activity.finish();
                }
            });

            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(0));
            }
            // This must come before setContentView, or it throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogView);
            // Back and outside taps do not close the dialog, so only the two buttons can.
            dialog.setCancelable(false);
            // create builds the dialog's content ahead of show, which would otherwise do it
            // itself.
            dialog.create();
            dialog.show();
            // The size is set after show so the dialog fills the screen, and the transparent
            // background lets the layout's own background show.
            window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            // Any failure is only logged, and no dialog appears.
            e.printStackTrace();
            Log.i("RateMaker", "Show rate dialog error!");
        }

    }


}
