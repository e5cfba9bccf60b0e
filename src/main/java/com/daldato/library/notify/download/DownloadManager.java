/*
 * Starts a download for a request. It reuses the stored task for the request's uri, or creates and
 * saves a new one keyed by that uri. It then copies the request's per-call settings onto the task
 * and runs it on a new thread. Every task started here gets the same network checker, which is
 * created on first use.
 */
package com.daldato.library.notify.download;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import com.daldato.library.dxbase.DxConfig;
import com.daldato.library.dxbase.DxLog;
import com.daldato.library.notify.AppContext;
import com.daldato.library.notify.items.NotifyItemStore;

public class DownloadManager {

    private static NetworkChecker checker;

    public static boolean startDownload(DownloadRequest request) {
        if (DxConfig.DEBUG) {
            DxLog.d("download task: " + request.toString());
        }

        DownloadTask task = null;
        task = NotifyItemStore.loadItem(request.uri);
        Context context = AppContext.getContext();
        if (task == null) {
            task = new DownloadTask(context);
            // Stored tasks are looked up by uri, so the uri is the id.
            task.id = request.uri;
            task.uri = request.uri;
            NotifyItemStore.saveItem(task);
        }
        // These assignments run for reused tasks too, so a reloaded task always takes this
        // request's notify id, extras, network types and checker rather than earlier ones.
        task.networkChecker = getChecker();
        task.notifyId = request.notifyId;
        task.extras = request.extras;
        task.allowedNetworkTypes = request.allowedNetworkTypes;
        task.status = 192;

        DownloadRunnable runnable = new DownloadRunnable(context, task);
        new Thread(runnable).start();

        // Always true, since the thread is started without waiting for the download to run or
        // finish.
        return true;
    }

    /**
     * Synchronized so that two first calls racing on different threads still create a single
     * checker.
     */
    private static synchronized NetworkChecker getChecker() {
        if (checker == null) {
            checker = new NetworkStateChecker(AppContext.getContext());
        }
        return checker;
    }

    public static final class DownloadRequest {
        public String notifyId;
        public String uri;
        public String allowedNetworkTypes;
        public String extras;
        public List<RequestItem> items = new LinkedList<RequestItem>();

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("notify id: ").append(notifyId).append(", uri: ").append(uri).append(", allowedNetworkTypes: ")
                    .append(allowedNetworkTypes).append(", extras: ").append(extras);

            return sb.toString();
        }
    }

}
