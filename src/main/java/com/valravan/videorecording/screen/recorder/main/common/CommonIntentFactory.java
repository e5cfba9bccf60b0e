/*
 * Turns JSON action descriptions into ActionData objects, and from those into Intents that start
 * an activity, send a local or global broadcast, or pass the data string to GooglePlayDownloader.
 * ActionParser reads the fields for each form and turns the typed extras array into a Bundle.
 * ActionData rebuilds its Intent from its public fields on every call, so fields edited after
 * parsing take effect at launch.
 */
package com.valravan.videorecording.screen.recorder.main.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.utils.GooglePlayDownloader;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonIntentFactory {
    private static class ActionParser {
        /**
         * optString returns an empty string for a missing key, so absent fields end up empty
         * rather than null. The intent builders treat empty and null the same through
         * TextUtils.isEmpty.
         */
        private ActionData parseActivity(JSONObject json) {
            if (json == null) return null;
            ActionData action = new ActionData();
            action.action = json.optString("action");
            action.packageName = json.optString("package");
            action.className = json.optString("className");
            action.data = json.optString("data");
            action.extras = parseExtras(json.optJSONArray("extras"));
            return action;
        }

        private ActionData parseBroadcast(JSONObject json) {
            if (json == null) return null;
            ActionData action = new ActionData();
            action.action = json.optString("action");
            // Defaults to true when the key is absent, matching the field default, so a broadcast
            // stays local unless the JSON sets it to false.
            action.isLocal = json.optBoolean("isLocal", true);
            action.extras = parseExtras(json.optJSONArray("extras"));
            return action;
        }

        /**
         * Each element needs a key, a type and a value matching that type. For example,
         * {"key":"n","type":"Integer","value":3} stores int 3 under n, because the type is
         * lower-cased first. Non-object elements and unknown types are skipped. A missing field or
         * a mistyped value raises JSONException, which aborts the whole parse. A null or empty
         * array gives null, not an empty Bundle.
         */
        private Bundle parseExtras(JSONArray array) {
            try {
                if (array == null || array.length() <= 0) return null;
                int count = array.length();
                Bundle bundle = new Bundle(count);
                for (int i = 0; i < count; ++i) {
                    JSONObject extra = array.optJSONObject(i);
                    if (extra == null) continue;
                    String key = extra.getString("key");
                    String type = extra.getString("type").toLowerCase();
                    if (TextUtils.equals(type, "string")) {
                        bundle.putString(key, extra.getString("value"));
                    } else if (TextUtils.equals(type, "integer")) {
                        bundle.putInt(key, extra.getInt("value"));
                    } else if (TextUtils.equals(type, "boolean")) {
                        bundle.putBoolean(key, extra.getBoolean("value"));
                    } else if (TextUtils.equals(type, "long")) {
                        bundle.putLong(key, extra.getLong("value"));
                    } else if (TextUtils.equals(type, "float")) {
                        bundle.putFloat(key, (float) extra.getDouble("value"));
                    } else if (TextUtils.equals(type, "double")) {
                        bundle.putDouble(key, extra.getDouble("value"));
                    }
                }
                return bundle;
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The unchecked cast lets the original JSONException propagate unchanged. The
            // RuntimeException return type only lets callers write throw.
            throw (T) thrown;
        }
    }

    public static ActionData parseActivityAction(JSONObject json) {
        return new ActionParser().parseActivity(json);
    }

    public static ActionData parseBroadcastAction(JSONObject json) {
        return new ActionParser().parseBroadcast(json);
    }

    public static class ActionData {
        public String action;
        public String packageName;
        public String className;
        public String data;
        public boolean isLocal = true;
        public Bundle extras;

        /**
         * The intent carries FLAG_ACTIVITY_NEW_TASK, so a non-activity context can launch it. Any
         * launch exception, such as no matching activity, is swallowed and reported as false.
         */
        public boolean startActivity(Context context) {
            if (context == null) return false;
            Context appContext = context.getApplicationContext();
            Intent intent = buildActivityIntent(appContext, this);
            Logger.info("cif", "intent:" + intent);
            try {
                context.startActivity(intent);
                return true;
            } catch (Exception ignored) {
            }
            return false;
        }

        public boolean sendBroadcast(Context context) {
            if (context == null) return false;
            Intent intent = buildBroadcastIntent(context, this);
            Logger.info("cif", "intent:" + intent);

            // A local send is reported as successful without checking for receivers, so only the
            // global path can return false.
            if (isLocal) {
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                lbm.sendBroadcast(intent);
                return true;
            } else {
                try {
                    context.sendBroadcast(intent);
                    return true;
                } catch (Exception ignored) {
                }
                return false;
            }
        }

        public boolean openDataWith(String referer) {
            if (data == null) return false;
            GooglePlayDownloader.downloadApp(data, referer);
            return true;
        }

        /**
         * Queries the PackageManager with the same Intent that startActivity would use. True means
         * at least one activity matched.
         */
        public boolean canResolve(Context context) {
            Context appContext = context.getApplicationContext();
            Intent intent = buildActivityIntent(appContext, this);
            if (intent == null) return false;
            List<ResolveInfo> results = appContext.getPackageManager().queryIntentActivities(intent, 0);
            if (results == null || results.size() == 0) {
                Logger.info("CommonIntentFactory", "Can not find a activity to start.");
                return false;
            }
            return true;
        }

        private static Intent buildActivityIntent(Context context, ActionData action) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (action != null) {
                String act = action.action;
                if (!TextUtils.isEmpty(act)) {
                    intent.setAction(act);
                }

                String data = action.data;
                String pkg = action.packageName;
                if (!TextUtils.isEmpty(pkg)) {
                    // The package, and the class name if given, are pinned only when that package
                    // is installed and exports an activity for this intent. Otherwise the intent
                    // stays implicit and className is ignored. The probe uses a copy so that its
                    // setPackage does not change the intent being built.
                    if (PackageUtils.isPackageInstalled(context, pkg) && PackageUtils.hasExportedActivity(context, new Intent(intent).setPackage(pkg))) {
                        intent.setPackage(pkg);
                        // For this one package, the data is rewritten into that package's own URI
                        // scheme by prefixing the original string. The data field itself is not
                        // changed.
                        if (pkg.contains("com.facebook.katana") && !TextUtils.isEmpty(action.data)) {
                            data = "fb://facewebmodal/f?href=" + action.data;
                        }
                        String cls = action.className;
                        if (!TextUtils.isEmpty(cls)) intent.setClassName(pkg, cls);
                    }
                }
                // Uses the local data variable, so the rewritten form applies only when the
                // package branch above rewrote it.
                if (!TextUtils.isEmpty(data)) {
                    intent.setData(Uri.parse(data));
                }

                Bundle extras = action.extras;
                if (extras != null) {
                    intent.putExtras(extras);
                }
            }
            return intent;
        }

        /**
         * A broadcast intent carries only the action and extras. The package, class and data
         * fields are ignored and no flags are set.
         */
        private static Intent buildBroadcastIntent(Context context, ActionData action) {
            Intent intent = new Intent();
            if (action != null) {
                String act = action.action;
                if (!TextUtils.isEmpty(act)) {
                    intent.setAction(act);
                }

                Bundle extras = action.extras;
                if (extras != null) {
                    intent.putExtras(extras);
                }
            }
            return intent;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Action data:").append(data)
                    .append(", pkg:").append(packageName)
                    .append(", cls:").append(className)
                    .append(", action:").append(action)
                    .append(", extras:<").append(extras != null ? extras.toString() : null)
                    .append(">");
            return builder.toString();
        }
    }
}
