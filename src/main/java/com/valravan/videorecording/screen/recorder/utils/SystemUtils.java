/*
 * Answers questions about the device and opens system settings screens. Detection methods read
 * system properties through BuildProp or Build fields, and two model checks cache their answer in
 * static Boolean fields. getRomVersion and the intent builders test ROMs in a fixed order, so the
 * first check that passes picks the branch. Each builder returns a settings intent for the
 * detected ROM, and the open methods ask PackageUtils whether an exported activity answers it
 * before starting it. Display helpers compare the default and real display sizes, and the app-op
 * check calls the "appops" service by reflection.
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class SystemUtils {
    private static final String TAG = "h";
    /**
     * Cached answer of isRedmi3: null until the first call, then fixed for the life of the
     * process.
     */
    private static Boolean sIsRedmi3 = null;
    private static Boolean sIsMix2 = null;

    public static boolean isRedmi3() {
        if (sIsRedmi3 != null) {
            return sIsRedmi3.booleanValue();
        }
        // Lowercases the model and tests both substrings anywhere in it, so the digit may sit in
        // any position, even inside an unrelated number.
        String model = Build.MODEL.toLowerCase();
        if (model.contains("redmi") && model.contains("3")) {
            sIsRedmi3 = Boolean.valueOf(true);
        } else {
            sIsRedmi3 = Boolean.valueOf(false);
        }
        return sIsRedmi3.booleanValue();
    }

    public static boolean isMix2() {
        if (sIsMix2 != null) {
            return sIsMix2.booleanValue();
        }
        // Exact match after lowercasing, so a model string with any extra text does not match.
        if (Build.MODEL.toLowerCase().equals("mix 2")) {
            sIsMix2 = Boolean.valueOf(true);
        } else {
            sIsMix2 = Boolean.valueOf(false);
        }
        return sIsMix2.booleanValue();
    }

    public static boolean isMiui() {
        try {
            BuildProp instance = BuildProp.getInstance();
            // True when any one of the three properties is present; an IOException while reading
            // the properties counts as false.
            if (instance.getProperty("ro.miui.ui.version.code", null) == null && instance.getProperty("ro.miui.ui.version.name", null) == null && instance.getProperty("ro.miui.internal.storage", null) == null) {
                return false;
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isColorOs() {
        try {
            BuildProp instance = BuildProp.getInstance();
            boolean result = true;
            // The result is true whenever ro.build.version.opporom is present, whatever its value,
            // and false when it is absent or the properties cannot be read.
            if (instance.getProperty("ro.build.version.opporom", null) == null) {
                if (instance.getProperty("ro.build.version.opporom", null) == null) {
                    return false;
                }
                if (!instance.getProperty("ro.build.version.opporom", null).contains("ColorOS")) {
                    result = false;
                }
            }
            return result;
        } catch (IOException e) {
            return false;
        }
    }

    public static String getColorOsVersion() {
        try {
            // Returns null only when reading the properties throws; otherwise it returns whatever
            // BuildProp holds for the key.
            return BuildProp.getInstance().getProperty("ro.build.version.opporom");
        } catch (IOException e) {
            return null;
        }
    }

    public static String getMiuiVersionName() {
        try {
            String property = BuildProp.getInstance().getProperty("ro.miui.ui.version.name");
            Log.e(TAG, "get miui version code error, version : " + property);
            return property;
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    public static boolean isFlyme() {
        try {
            // The empty default makes a missing key read as empty, which yields false.
            String property = BuildProp.getInstance().getProperty("ro.build.display.id", "");
            if (TextUtils.isEmpty(property)) {
                return false;
            }
            // Matches the substring in any letter case, because the second test lowercases the id.
            if (!property.contains("flyme") && !property.toLowerCase().contains("flyme")) {
                return false;
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Alias for isColorOs, so both give the same answer on every device.
     */
    public static boolean isOppoRom() {
        return isColorOs();
    }

    public static boolean isVivoRom() {
        return isVivo();
    }

    public static String getFlymeVersion() {
        try {
            return BuildProp.getInstance().getProperty("ro.build.display.id", "");
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean isHuawei() {
        boolean result = true;
        try {
            BuildProp instance = BuildProp.getInstance();
            String manufacturer = Build.MANUFACTURER;
            // True when either the property or Build.MANUFACTURER equals the string exactly; the
            // comparison is case-sensitive, and any exception gives false.
            if (!TextUtils.equals(instance.getProperty("ro.product.manufacturer"), "HUAWEI") && !TextUtils.equals(manufacturer, "HUAWEI")) {
                result = false;
            }
            return result;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isVivo() {
        try {
            // True only when the version property is present and non-empty.
            return !TextUtils.isEmpty(BuildProp.getInstance().getProperty("ro.vivo.os.version"));
        } catch (IOException e) {
            return false;
        }
    }

    public static String getVivoOsVersion() {
        try {
            return BuildProp.getInstance().getProperty("ro.vivo.os.version");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The checks run in a fixed order and the first that passes decides, so a device matching two
     * ROM checks gets the earlier ROM's version. Returns null when none matches.
     */
    public static String getRomVersion() {
        if (isColorOs()) {
            return getColorOsVersion();
        }
        if (isFlyme()) {
            return getFlymeVersion();
        }
        if (isVivo()) {
            return getVivoOsVersion();
        }
        if (isMiui()) {
            return getMiuiVersionName();
        }
        return null;
    }

    public static boolean isOnePlus() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String brand = Build.BRAND;
            // Case-insensitive match on either the manufacturer or the brand field.
            if ("ONEPLUS".equalsIgnoreCase(manufacturer) || "ONEPLUS".equalsIgnoreCase(brand)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static long getTotalMemory() {
        // Takes the system service from the application context, so no caller context is needed;
        // totalMem is in bytes.
        ActivityManager activityManager = (ActivityManager) DuRecorderApplication.getAppContext().getSystemService("activity");
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    public static int getStatusBarHeight(Context context) {
        try {
            // Loads the internal dimen class, creates an instance and reads the status_bar_height
            // field, then parses its string form as a resource id. Any failure, such as a missing
            // class or hidden field, prints the trace and returns 0, so callers get no offset.
            Class<?> cls = Class.forName("com.android.internal.R$dimen");
            Object newInstance = cls.newInstance();
            int resId = Integer.parseInt(cls.getField("status_bar_height").get(newInstance).toString());
            return context.getResources().getDimensionPixelSize(resId);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int getScreenWidth(Context context) {
        // getMetrics gives the area available to the app, which can leave out system bars, unlike
        // the real metrics used by getRealScreenWidth.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getApplicationContext().getSystemService("window")).getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getApplicationContext().getSystemService("window")).getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static int getRealScreenWidth(Context context) {
        // On a device matched by isMix2 in landscape the width is forced to 2160: real metrics of
        // 2100 by 1080 return 2160, while a portrait 1080 by 2100 returns 1080.
        int width = 2160;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getApplicationContext().getSystemService("window")).getDefaultDisplay().getRealMetrics(displayMetrics);
        if (displayMetrics.widthPixels <= displayMetrics.heightPixels || !isMix2()) {
            width = displayMetrics.widthPixels;
        }
        return width;
    }

    public static int getRealScreenHeight(Context context) {
        // Mirror of getRealScreenWidth: on a device matched by isMix2 in portrait the height is
        // forced to 2160, otherwise the measured height is returned.
        int height = 2160;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getApplicationContext().getSystemService("window")).getDefaultDisplay().getRealMetrics(displayMetrics);
        if (displayMetrics.heightPixels <= displayMetrics.widthPixels || !isMix2()) {
            height = displayMetrics.heightPixels;
        }
        return height;
    }

    public static int dipToPx(Context context, float dp) {
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, and the result is rounded: 10 dp at density 2.75
        // gives 27.5, which rounds to 28 px.
        return Math.round(TypedValue.applyDimension(1, dp, context.getResources().getDisplayMetrics()));
    }

    public static Point getDisplaySize(Context context) {
        // Uses the given context rather than its application context, unlike the screen width and
        // height methods.
        Display defaultDisplay = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        return point;
    }

    public static Point getRealDisplaySize(Context context) {
        Display defaultDisplay = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
        Point point = new Point();
        // API 17 and up uses getRealSize; API 14 to 16 reads the raw size through reflection. When
        // reflection fails, or the API is below 14, the point keeps whatever was set, starting at
        // 0 by 0.
        if (Build.VERSION.SDK_INT >= 17) {
            defaultDisplay.getRealSize(point);
        } else if (Build.VERSION.SDK_INT >= 14) {
            try {
                point.x = ((Integer) Display.class.getMethod("getRawWidth", new Class[0]).invoke(defaultDisplay, new Object[0])).intValue();
                point.y = ((Integer) Display.class.getMethod("getRawHeight", new Class[0]).invoke(defaultDisplay, new Object[0])).intValue();
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            }
        }
        // On the Mi MIX 2 the long side is reported as 2160 pixels.
        if (isMix2()) {
            // The longer side is overwritten with 2160; when x equals y, y is the one set.
            if (point.x > point.y) {
                point.x = 2160;
            } else {
                point.y = 2160;
            }
        }
        return point;
    }

    public static boolean hasNavigationBar(Context context) {
        Point realSize = getRealDisplaySize(context);
        Point displaySize = getDisplaySize(context);
        // Compares heights only, so a bar on the side in landscape leaves the heights equal and
        // returns false.
        return displaySize.y < realSize.y;
    }

    public static Point getNavigationBarSize(Context context) {
        Point displaySize = getDisplaySize(context);
        Point realSize = getRealDisplaySize(context);
        // A side bar is checked first. Display 2040 by 1080 against real 2160 by 1080 gives
        // Point(1080, 120); display 1080 by 2040 against real 1080 by 2160 also gives Point(1080,
        // 120). Equal sizes give 0 by 0.
        if (displaySize.x < realSize.x) {
            return new Point(displaySize.y, realSize.x - displaySize.x);
        }
        if (displaySize.y < realSize.y) {
            return new Point(displaySize.x, realSize.y - displaySize.y);
        }
        return new Point();
    }

    public static boolean isFullScreen(Activity activity) {
        Window window = activity.getWindow();
        if (window == null) {
            return false;
        }
        // 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN; only that window flag is tested.
        return (window.getAttributes().flags & 1024) == 1024;
    }

    public static boolean checkOp(Context context, int op) {
        // Below API 19 every op counts as allowed without asking the system.
        if (Build.VERSION.SDK_INT < 19) {
            return true;
        }
        Object systemService = context.getSystemService("appops");
        try {
            // Calls checkOp(int, int, String) on the app-ops service; only mode 0 means allowed.
            // Binder.getCallingUid returns this process's uid when no binder call is in progress.
            if (((Integer) systemService.getClass().getMethod("checkOp", new Class[]{Integer.TYPE, Integer.TYPE, String.class}).invoke(systemService, new Object[]{Integer.valueOf(op), Integer.valueOf(Binder.getCallingUid()), context.getPackageName()})).intValue() != 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            // sneakyThrow rethrows the reflection exception as it is, without wrapping it, so
            // callers of this undeclared method can still receive checked exceptions.
            throw sneakyThrow(e);
        }
    }

    /**
     * checkOp with its reflection failures declared, for callers that handle them.
     */
    public static boolean checkAppOp(Context context, int op) throws ReflectiveOperationException {
        // Behaves exactly like checkOp; only the throws clause differs.
        return checkOp(context, op);
    }

    public static boolean canDrawOverlays(Context context) {
        // API 23 and up asks the platform directly; API 21 and 22 check app-op 24; below 21 the
        // answer is always true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.canDrawOverlays(context);
        }
        if (Build.VERSION.SDK_INT < 21) {
            return true;
        }
        return checkOp(context, 24);
    }

    public static boolean isToastWindowAllowed(Context context) {
        return checkOp(context, 45);
    }

    public static Intent getOverlayPermissionIntent(Context context, String packageName) {
        // The platform overlay screen for the package is the default. The isMiui, isColorOs and
        // isVivo branches replace it only when their builder returns non-null; the isFlyme branch
        // always replaces it.
        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + packageName));
        Intent miuiPermissionIntent;
        if (isMiui()) {
            miuiPermissionIntent = getMiuiPermissionIntent(packageName, context);
            if (miuiPermissionIntent != null) {
                intent = miuiPermissionIntent;
            }
        } else if (isFlyme()) {
            intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.setClassName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
            intent.putExtra("packageName", packageName);
        } else if (isColorOs()) {
            miuiPermissionIntent = getColorOsOverlayIntent(context, packageName);
            if (miuiPermissionIntent != null) {
                intent = miuiPermissionIntent;
            }
        } else if (isVivo()) {
            miuiPermissionIntent = getVivoPermissionIntent();
            if (miuiPermissionIntent != null) {
                intent = miuiPermissionIntent;
            }
        }
        return intent;
    }

    private static Intent getColorOsOverlayIntent(Context context, String packageName) {
        Intent intent = new Intent();
        intent.putExtra("packageName", packageName);
        // One Intent is reused for every attempt: each setAction and setClassName overwrites the
        // last, while the packageName extra stays. The final candidate is returned without a
        // check, so the result is never null.
        if (PackageUtils.hasExportedActivity(context, intent.setAction("com.oppo.safe").setClassName("com.oppo.safe", "com.oppo.safe.permission.PermissionTopActivity"))) {
            return intent;
        }
        if (PackageUtils.hasExportedActivity(context, intent.setAction("com.oppo.safe").setClassName("com.oppo.safe", "com.oppo.safe.permission.floatwindow.FloatWindowListActivity"))) {
            return intent;
        }
        if (PackageUtils.hasExportedActivity(context, intent.setAction("com.color.safecenter").setClassName("com.color.safecenter", "com.color.safecenter.permission.floatwindow.FloatWindowListActivity"))) {
            return intent;
        }
        intent.setAction("com.coloros.safecenter").setClassName("com.coloros.safecenter", "com.coloros.safecenter.sysfloatwindow.FloatWindowListActivity");
        return intent;
    }

    public static boolean canOpenOverlayPermission(Context context, String packageName) {
        Intent intent = getOverlayPermissionIntent(context, packageName);
        if (intent != null) {
            // True only when some exported activity answers the intent that openOverlayPermission
            // would start.
            return PackageUtils.hasExportedActivity(context.getApplicationContext(), intent);
        }
        return false;
    }

    public static boolean openOverlayPermission(Context context, String packageName) {
        Intent intent = getOverlayPermissionIntent(context, packageName);
        if (intent != null) {
            // 134217728 is Intent.FLAG_ACTIVITY_MULTIPLE_TASK. Exceptions from startActivity are
            // not caught here.
            intent.addFlags(134217728);
            if (PackageUtils.hasExportedActivity(context.getApplicationContext(), intent)) {
                context.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    public static boolean openOverlayPermissionForResult(Activity activity, int requestCode, String packageName) {
        Intent intent = getOverlayPermissionIntent(activity, packageName);
        // Checks the default-category resolution, which startActivityForResult relies on, before
        // starting.
        if (intent == null || !PackageUtils.hasExportedLauncher(activity.getApplicationContext(), intent)) {
            return false;
        }
        activity.startActivityForResult(intent, requestCode);
        return true;
    }

    private static Intent getVivoPermissionIntent() {
        Intent intent = new Intent();
        String version = getVivoOsVersion();
        // Returns null for a missing or blank version. A version starting with "2." or "3." picks
        // a class; any other version returns an intent with no component, which the caller then
        // uses as it is.
        if (version == null || version.trim().length() <= 0) {
            return null;
        }
        if (version.trim().indexOf("2.") == 0) {
            intent.setClassName("com.iqoo.secure", "com.iqoo.secure.MainActivity");
        } else if (version.trim().indexOf("3.") == 0) {
            intent.setClassName("com.iqoo.secure", "com.iqoo.secure.safeguard.PurviewTabActivity");
        }
        return intent;
    }

    private static Intent getMiuiPermissionIntent(String packageName, Context context) {
        // Candidates are tried in order and the first that resolves wins; null lets the caller
        // keep its default intent.
        Intent intent = getMiuiPermEditorIntent(packageName);
        if (isIntentAvailable(intent, context)) {
            return intent;
        }
        intent = getMiuiAppPermEditorIntent(packageName);
        if (isIntentAvailable(intent, context)) {
            return intent;
        }
        intent = getMiuiAppPermEditorAltIntent(packageName);
        if (isIntentAvailable(intent, context)) {
            return intent;
        }
        intent = getAppDetailsIntent(packageName);
        if (isIntentAvailable(intent, context)) {
            return intent;
        }
        return null;
    }

    private static Intent getMiuiPermissionIntentFallback(String packageName, Context context) {
        // Same chain as getMiuiPermissionIntent, except the first candidate does not depend on the
        // device model.
        Intent intent = getMiuiPermissionsEditorIntent(packageName);
        if (isIntentAvailable(intent, context)) {
            return intent;
        }
        intent = getMiuiAppPermEditorIntent(packageName);
        if (isIntentAvailable(intent, context)) {
            return intent;
        }
        intent = getMiuiAppPermEditorAltIntent(packageName);
        if (isIntentAvailable(intent, context)) {
            return intent;
        }
        intent = getAppDetailsIntent(packageName);
        if (isIntentAvailable(intent, context)) {
            return intent;
        }
        return null;
    }

    public static String getMiuiVersionIncremental() {
        try {
            // Returns the property, or null when it is absent or reading throws; exceptions are
            // only logged.
            String property = BuildProp.getInstance().getProperty("ro.build.version.incremental");
            Log.e(TAG, "get miui version incremental : " + property);
            if (property != null) {
                return property;
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return null;
    }

    private static Intent getMiuiPermEditorIntent(String packageName) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        String model = Build.MODEL;
        // The "Redmi" test is case-sensitive and runs on the trimmed model; a null model takes the
        // first class.
        if (model == null || !model.trim().contains("Redmi")) {
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        } else {
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.MainAcitivty");
        }
        intent.putExtra("extra_pkgname", packageName);
        return intent;
    }

    private static Intent getMiuiPermissionsEditorIntent(String packageName) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        intent.putExtra("extra_pkgname", packageName);
        return intent;
    }

    private static Intent getMiuiAppPermEditorIntent(String packageName) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        intent.putExtra("extra_pkgname", packageName);
        return intent;
    }

    private static Intent getMiuiAppPermEditorAltIntent(String packageName) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        intent.putExtra("extra_pkgname", packageName);
        return intent;
    }

    private static Intent getAppDetailsIntent(String packageName) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", packageName, null));
        return intent;
    }

    private static boolean isIntentAvailable(Intent intent, Context context) {
        if (intent == null) {
            return false;
        }
        // 65536 is PackageManager.MATCH_DEFAULT_ONLY, so only activities that take the default
        // category count.
        return context.getPackageManager().queryIntentActivities(intent, 65536).size() > 0;
    }

    public static void collapseStatusBar(Context context) {
        try {
            Object systemService = context.getSystemService("statusbar");
            Method method;
            // API 16 and below use a differently named method. Any failure, including a missing
            // service or method, is printed and ignored.
            if (Build.VERSION.SDK_INT <= 16) {
                method = systemService.getClass().getMethod("collapse", new Class[0]);
            } else {
                method = systemService.getClass().getMethod("collapsePanels", new Class[0]);
            }
            method.invoke(systemService, new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Makes the window full screen and puts a view of the given color where the status bar is.
    public static void addStatusBarBackground(Activity activity, int colorRes) {
        Window window = activity.getWindow();
        if (window != null) {
            ViewGroup decorView = (ViewGroup) window.getDecorView();
            if (decorView != null) {
                window.addFlags(1024);
                window.addFlags(2048);
                // Assumes the content view's first child has FrameLayout layout params, since the
                // cast at the margin step depends on it.
                ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
                int statusBarHeight = getStatusBarHeight(activity);
                View childAt = contentView.getChildAt(0);
                if (childAt != null) {
                    android.support.v4.view.ViewCompat.setFitsSystemWindows(childAt, false);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) childAt.getLayoutParams();
                    // The margin grows by the status bar height on every call, so calling twice
                    // pushes the content down twice and adds a second colored view.
                    layoutParams.topMargin += statusBarHeight;
                    childAt.setLayoutParams(layoutParams);
                }
                View view = new View(activity);
                // -1 is MATCH_PARENT and gravity 48 is Gravity.TOP; a status bar height of 0 gives
                // a view with no height.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, statusBarHeight);
                params.gravity = 48;
                view.setLayoutParams(params);
                view.setBackgroundColor(activity.getResources().getColor(colorRes));
                // Inserted at index 0, so the colored view is drawn beneath the decor view's other
                // children.
                decorView.addView(view, 0);
            }
        }
    }

    public static Intent getNotificationSettingsIntent(Context context, String packageName, String appName) {
        Intent intent = new Intent();
        // The isMiui branch opens app permission or detail screens rather than a notification
        // page; when none resolves, the intent stays empty with no action.
        if (isMiui()) {
            Intent miuiIntent = getMiuiPermissionIntentFallback(packageName, context);
            if (miuiIntent != null) {
                intent = miuiIntent;
            }
        } else if (isFlyme()) {
            intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.setClassName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
            intent.putExtra("packageName", packageName);
        } else if (isColorOs()) {
            intent = getColorOsNotificationIntent();
            intent.putExtra("pkg_name", packageName);
            intent.putExtra("app_name", appName);
        } else {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            // The platform extras differ by API: 21 to 25 take app_package and app_uid, 26 and up
            // take the package only, and below 21 only the action is set.
            if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 26) {
                intent.putExtra("app_package", packageName);
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            } else if (Build.VERSION.SDK_INT >= 26) {
                intent.putExtra("android.provider.extra.APP_PACKAGE", packageName);
            } else {
                Logger.info(TAG, "Ignore,app surpport 21+");
            }
        }
        return intent;
    }

    public static boolean openNotificationSettingsForResult(Activity activity, int requestCode, String packageName, String appName) {
        Intent notificationSettingsIntent = getNotificationSettingsIntent(activity, packageName, appName);
        // An intent that no exported default activity answers, such as the empty one above, makes
        // this return false without starting anything.
        if (!PackageUtils.hasExportedLauncher(activity.getApplicationContext(), notificationSettingsIntent)) {
            return false;
        }
        activity.startActivityForResult(notificationSettingsIntent, requestCode);
        return true;
    }

    public static boolean openNotificationSettings(Context context, String packageName, String appName) {
        Intent notificationSettingsIntent = getNotificationSettingsIntent(context, packageName, appName);
        // Unlike the result variant, this accepts any exported match rather than only the default
        // resolution, and starts it with the caller's context.
        if (!PackageUtils.hasExportedActivity(context.getApplicationContext(), notificationSettingsIntent)) {
            return false;
        }
        context.startActivity(notificationSettingsIntent);
        return true;
    }

    private static Intent getColorOsNotificationIntent() {
        Intent intent = new Intent();
        intent.setClassName("com.coloros.notificationmanager", "com.coloros.notificationmanager.AppDetailPreferenceActivity");
        String version = getColorOsVersion();
        // The notificationmanager class is used unless the lowercased version contains "v2.",
        // which switches to the other package.
        if (version == null || version.trim().length() <= 0 || !version.trim().toLowerCase().contains("v2.")) {
            return intent;
        }
        return intent.setClassName("com.oppo.notification.center", "com.oppo.notification.center.AppDetailActivity");
    }

    public static boolean openNotificationListenerSettings(Context context) {
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        // FLAG_ACTIVITY_NEW_TASK (268435456) is added only for a non-Activity context; 8388608 and
        // 1073741824 are EXCLUDE_FROM_RECENTS and NO_HISTORY.
        if (!(context instanceof Activity)) {
            intent.addFlags(268435456);
        }
        intent.addFlags(8388608);
        intent.addFlags(1073741824);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(intent, 0);
        if (queryIntentActivities != null && queryIntentActivities.size() > 0) {
            // With one match, the activity starts only if it is exported. With several, the intent
            // is pinned to the settings class when an exported match's package name is a substring
            // of "com.android.settings", and the activity starts either way.
            if (queryIntentActivities.size() == 1) {
                ResolveInfo resolveInfo = queryIntentActivities.get(0);
                if (!(resolveInfo == null || resolveInfo.activityInfo == null || !resolveInfo.activityInfo.exported)) {
                    context.startActivity(intent);
                    return true;
                }
            } else {
                boolean found = false;
                for (ResolveInfo info : queryIntentActivities) {
                    if (info.activityInfo != null && "com.android.settings".contains(info.activityInfo.packageName) && info.activityInfo.exported) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    intent.setClassName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity");
                }
                context.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    // Rethrows a checked exception without wrapping or declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
