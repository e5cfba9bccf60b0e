/*
 * Keeps the notify library's configuration in static fields set by init, which must run first
 * because the other methods read the config or its context. fetchItems pulls a JSON list from the
 * configured url, stores unseen items as JSON text in a lazily opened key-value section and queues
 * a DownloadManager request for each item's image. getNotifyItem and getCachedPath later read
 * those items and finished downloads back, and getActionHandler turns an item's action into a view
 * intent.
 */
package com.daldato.library.notify;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.daldato.library.dxbase.DxConfig;
import com.daldato.library.dxbase.DxLog;
import com.daldato.library.notify.config.AppInfo;
import com.daldato.library.notify.download.DownloadManager;
import com.daldato.library.notify.download.DownloadTask;
import com.daldato.library.notify.items.NotifyItemStore;
import com.daldato.library.notify.items.NotifyTracker;
import com.daldato.library.notify.keys.NotifyKeys;
import com.daldato.library.notify.storage.StorageDirs;
import com.daldato.library.store.prefs.KeyValueSection;
import com.daldato.library.store.prefs.KeyValueStore;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The notify library's state: its configuration, the pushed items fetched from the notify server,
 * and the downloads of their images.
 */
public class AppContext {

    /**
     * Passed once to init and kept by reference, so later changes to its fields are seen by every
     * method.
     */
    public static class Config {
        /** The notify server's address for fetching items. */
        public String url;
        public Context context;
        public boolean debug;
        public String packageName;
        public String env;
    }

    public interface NotifyListener {
        void dispatch(NotifyEvent e);
    }

    /**
     * Runs an item's action; returns whether it was handled.
     */
    public interface ActionHandler {
        boolean handle(String notifyId, Bundle extras);
    }

    private static Config config;
    /**
     * Made anew on every init and handed out only for the configured package.
     */
    private static AppInfo appInfo;
    /**
     * Opened on first use by items() and reset by init.
     */
    private static KeyValueSection items;

    /**
     * Must run before any other method, since getContext, getAppInfo and fetchItems read config
     * directly.
     */
    public static synchronized void init(Config cfg) {
        config = cfg;
        // Also switches the library-wide debug logging to match the config.
        DxConfig.DEBUG = cfg.debug;
        appInfo = new AppInfo();
        // Items are kept under the configured context, so a new one reopens them.
        items = null;
    }

    public static Context getContext() {
        return config.context;
    }

    /**
     * Null for a package that this library doesn't serve.
     */
    public static AppInfo getAppInfo(String pkg) {
        // Compares with equals on the configured name, so a null pkg returns null.
        return config.packageName.equals(pkg) ? appInfo : null;
    }

    /**
     * A file name in the given directory, or in the download directory when none is given.
     */
    public static String getSaveFilePath(String fileName, String location) {
        // TextUtils.isEmpty treats null and "" alike, so either one falls back to the download
        // directory.
        File dir = TextUtils.isEmpty(location) ? StorageDirs.getDownloadDir(false, null) : new File(location);
        return new File(dir, fileName).getAbsolutePath();
    }

    /**
     * Synchronized so that two threads can't both open the store; the result is reused until the
     * next init.
     */
    private static synchronized KeyValueSection items() {
        if (items == null) {
            // The section lives in the "notify_items" store, which is opened with the key from
            // NotifyKeys.
            items = KeyValueStore.open(getContext(), "notify_items", NotifyKeys.getItemsKey()).getSection("items");
        }
        return items;
    }

    /**
     * The stored item with this id, or null.
     */
    public static com.daldato.library.notify.model.AppInfo getNotifyItem(String notifyId) {
        String data = items().get(notifyId, null);
        if (data == null) {
            return null;
        }
        try {
            // Text that no longer parses as a JSON object is treated like a missing item.
            return com.daldato.library.notify.model.AppInfo.fromJson(new JSONObject(data));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The downloaded file of the url, or null while it isn't downloaded.
     */
    public static String getCachedPath(String url, String notifyId) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // The lookup goes by url. The task must have finished with STATUS_SUCCESS and its file
        // must still exist, so a file deleted after the download gives null.
        DownloadTask task = NotifyItemStore.loadItem(url);
        if (task == null || task.status != DownloadTask.STATUS_SUCCESS || task.filePath == null
                || !new File(task.filePath).isFile()) {
            return null;
        }
        return task.filePath;
    }

    /**
     * An item's action is a uri that is opened; null when the item has none.
     */
    public static ActionHandler getActionHandler(final String action) {
        if (TextUtils.isEmpty(action)) {
            return null;
        }
        // Each call makes a new handler that closes over action, and the uri is parsed only when
        // the handler runs.
        return new ActionHandler() {
            @Override
            public boolean handle(String notifyId, Bundle extras) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                // The configured context need not be an activity, and starting an activity from a
                // non-activity context requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (extras != null) {
                    intent.putExtras(extras);
                }
                try {
                    getContext().startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }
        };
    }

    /**
     * Fetches the items offered to this app from the notify server, stores the new ones that
     * were never shown and starts downloading their images; a DOWNLOAD_FINISHED event follows
     * each download. Returns how many downloads were started, or -1 when the fetch failed.
     */
    public static int fetchItems() {
        JSONArray list;
        try {
            // Adds pkg and env to any query already on the url, and Uri.Builder encodes them.
            Uri uri = Uri.parse(config.url).buildUpon()
                    .appendQueryParameter("pkg", config.packageName)
                    .appendQueryParameter("env", config.env)
                    .build();
            // The response must be an object with an "items" array; any other shape throws
            // JSONException and the call returns -1.
            list = new JSONObject(get(uri.toString())).getJSONArray("items");
        } catch (IOException | JSONException e) {
            if (DxConfig.DEBUG) {
                DxLog.d("fetch notify items failed: " + e);
            }
            return -1;
        }
        int started = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.optJSONObject(i);
            com.daldato.library.notify.model.AppInfo item =
                    json == null ? null : com.daldato.library.notify.model.AppInfo.fromJson(json);
            // For example, of three items where one was already shown and one is already stored,
            // only the third is saved and downloaded, and the method returns 1.
            if (item == null || item.id == null || TextUtils.isEmpty(item.image.getUrl())
                    || NotifyTracker.isShown(item.id) || items().get(item.id, null) != null) {
                continue;
            }
            // Saving before the download starts means a later fetch finds the id and won't start
            // the same download again.
            items().put(item.id, json.toString());
            DownloadManager.DownloadRequest request = new DownloadManager.DownloadRequest();
            request.notifyId = item.id;
            request.uri = item.image.getUrl();
            DownloadManager.startDownload(request);
            started++;
        }
        return started;
    }

    /**
     * The body of a GET that answers 200; anything else throws.
     */
    static String get(String url) throws IOException {
        // The url passes through BackendHost.rewrite before connecting, as the feedback post does.
        HttpURLConnection connection = (HttpURLConnection) new URL(BackendHost.rewrite(url)).openConnection();
        try {
            // Reading the status sends the request, and any code but 200, 204 included, becomes an
            // IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on every throw, so the connection is always released.
            connection.disconnect();
        }
    }
}
