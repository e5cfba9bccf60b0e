/*
 * Starts one download: it checks the save path, builds an AudioDownloadRequest for the URL after
 * BackendHost.rewrite, tags it, and adds it to the shared request queue. Success, progress and
 * cancel reach the caller's listener from the request itself, while any Volley error is reduced
 * here to the code "2".
 */
package com.valravan.videorecording.screenrecorder.base.download;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;

import java.io.File;

public class FileDownloadTask {

    private String savePath;
    private String url;
    private String tag;
    private AudioDownloadRequest request;
    private AudioDownloadRequest.DownloadListener listener;

    public FileDownloadTask(String savePath, String url, String tag, AudioDownloadRequest.DownloadListener listener) {
        this.savePath = savePath;
        this.url = url;
        this.tag = tag;
        this.listener = listener;
    }

    public void start() {
        // A null or empty path fails at once, and no request is created.
        if (TextUtils.isEmpty(savePath)) {
            listener.onError("getSavedFilePath failed savePath:" + savePath);
            return ;
        }
        File file = new File(savePath);
        request = new AudioDownloadRequest(BackendHost.rewrite(url), file, listener, errorListener);
        // The tag lets callers find the request in the queue, though an auth retry in
        // AudioDownloadNetwork overwrites it.
        request.setTag(tag);
        RequestQueueProvider.getRequestQueue(DuRecorderApplication.getAppContext()).add(request);
    }

    /**
     * 下载出错
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.info("FileDownloadTask", "error:" + error.getMessage());
            if (listener != null) {
                // Every error maps to "2"; the Volley message is only logged.
                listener.onError(String.valueOf(2));
            }
        }
    };

}
