/*
 * When the task's network checker reports roaming, run makes no request and marks the task as
 * waiting for network. Otherwise download fetches the uri, directly or through the preferred HTTP
 * proxy, under a 15-second connect and read timeout and under a size cap and a duration cap taken
 * from the same checker. Any IOException marks the task as failed. Whatever the outcome, the task
 * is stored and then the finished event is dispatched.
 */
package com.daldato.library.notify.download;

import android.content.Context;
import android.os.SystemClock;

import com.daldato.library.dxbase.DxConfig;
import com.daldato.library.dxbase.DxLog;
import com.daldato.library.notify.NotifyEvent;
import com.daldato.library.notify.items.NotifyItemStore;

import org.apache.http.HttpHost;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Downloads a task's uri into the cache file named by the uri, stores the task's end status and
 * announces it with a DOWNLOAD_FINISHED event.
 */
class DownloadRunnable implements Runnable {

    /** How long connecting, or waiting for the next bytes, may take before the download fails. */
    private static final int TIMEOUT_MS = 15 * 1000;

    private final Context context;
    private final DownloadTask task;

    DownloadRunnable(Context context, DownloadTask task) {
        this.context = context;
        this.task = task;
    }

    @Override
    public void run() {
        if (task.networkChecker.isRoaming()) {
            task.status = DownloadTask.STATUS_WAITING_FOR_NETWORK;
        } else {
            try {
                // filePath is assigned only when download returns, so on failure it keeps whatever
                // it held before.
                task.filePath = download();
                task.status = DownloadTask.STATUS_SUCCESS;
            } catch (IOException e) {
                if (DxConfig.DEBUG) {
                    DxLog.d("download failed: " + task.uri + ": " + e);
                }
                task.status = DownloadTask.STATUS_ERROR;
            }
        }
        // Storing comes before dispatching, so a handler of DOWNLOAD_FINISHED that loads the item
        // finds its new status.
        NotifyItemStore.saveItem(task);
        NotifyDispatcher.getInstance().dispatch(new NotifyEvent(NotifyEvent.DOWNLOAD_FINISHED, task.notifyId));
    }

    private String download() throws IOException {
        URL url = new URL(task.uri);
        HttpHost host = ProxyHelper.getPreferredHttpHost(context, task.uri);
        // A null host means no proxy is preferred, and the connection goes direct.
        HttpURLConnection connection = (HttpURLConnection) (host == null ? url.openConnection()
                : url.openConnection(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(host.getHostName(), host.getPort()))));
        try {
            // The clock starts before the response is awaited, so the duration cap also counts
            // connecting and waiting for headers.
            long start = SystemClock.elapsedRealtime();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode is what connects, so both timeouts must be set before it; any status
            // other than 200 fails the download.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            long maxSize = task.networkChecker.getMaxFileSize();
            // A server that sends no length gives -1 here, which passes; the running total below
            // still enforces the cap.
            if (connection.getContentLengthLong() > maxSize) {
                throw new IOException("File too large");
            }
            String path = FileNameUtils.createCacheFilePath(task.uri, context.getPackageName());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    total += n;
                    // This is checked before writing, so the file never gets the chunk that
                    // crosses the cap. With a cap of 10000 and full 8192-byte reads, the second
                    // read brings the total to 16384 and throws with 8192 bytes written.
                    if (total > maxSize) {
                        throw new IOException("File too large");
                    }
                    // This check runs only when bytes arrive; a server that stops sending is cut
                    // off by the read timeout instead.
                    if (SystemClock.elapsedRealtime() - start > task.networkChecker.getMaxDuration()) {
                        throw new IOException("Download too long");
                    }
                    out.write(buffer, 0, n);
                }
            }
            return path;
        } finally {
            connection.disconnect();
        }
    }
}
