/*
 * Downloads one URL to a file with resume support, using a sibling temp file named after the
 * target plus ".recf". Before each attempt, addRangeHeader asks for bytes from the temp file's
 * current length. downloadToFile then checks the server's range answer, appends to or rewrites the
 * temp file, and posts progress. After the network layer returns success, parseNetworkResponse
 * renames the temp file onto the target, and deliverResponse reports the final path through the
 * listener, posted via ThreadHelper.
 */
package com.valravan.videorecording.screenrecorder.base.download;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ResponseDelivery;
import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.main.picture.picker.cache.HttpHeaderUtils;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.ThreadHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class AudioDownloadRequest extends Request {

    private DownloadListener listener;
    private File targetFile;
    private File tempFile;
    private Map<String, String> headers;

    public AudioDownloadRequest(String url, File file, DownloadListener listener, Response.ErrorListener errorListener) {
        // Method 0 is Volley's GET.
        this(0, url, file, listener, errorListener);
    }

    public AudioDownloadRequest(int method, String url, File file, DownloadListener listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.targetFile = file;
        // For example, "/music/a.mp3" gives "/music/a.mp3.recf". A partial file left here is what
        // later attempts resume from.
        this.tempFile = new File(targetFile + ".recf");
        this.headers = new HashMap<>();
    }

    protected void addRangeHeader() {
        headers.remove("Range");
        // A temp file of 2048 bytes yields "bytes=2048-". With no temp file the length is 0, so
        // "bytes=0-" asks for the whole body.
        headers.put("Range", "bytes=" + tempFile.length() + "-");
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] downloadToFile(HttpResponse httpResponse, ResponseDelivery responseDelivery) throws IOException {
        Logger.info("AudioDownloadRequest", "AudioDownloadRequest handle response");
        if (httpResponse != null) {
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                long total = entity.getContentLength();
                Logger.info("AudioDownloadRequest", "AudioDownloadRequest file size:" + total);
                long downloadSize = tempFile.length();
                Logger.info("AudioDownloadRequest", "AudioDownloadRequest downloaded size:" + downloadSize);
                boolean accept = HttpHeaderUtils.acceptsByteRanges(httpResponse);
                if (accept) {
                    // With ranges, the entity holds only the remainder, so the full size is the
                    // remainder plus what is already on disk. For example, 3000 bytes kept and
                    // 7000 sent give a total of 10000, and Content-Range must contain "bytes
                    // 3000-9999".
                    total = total + downloadSize;
                    String contentRange = HttpHeaderUtils.getHeaderValue(httpResponse, "Content-Range");
                    if (!TextUtils.isEmpty(contentRange)) {
                        Logger.info("AudioDownloadRequest", "Content-Range : " + contentRange);
                        int index = TextUtils.indexOf(contentRange, "bytes " + downloadSize + "-" + (total - 1));
                        // On a mismatched range both files are removed, so the next attempt starts
                        // at 0. parseNetworkResponse then fails with "Tmp file is null!".
                        if (index == -1) {
                            FileHelper.deleteFile(targetFile);
                            FileHelper.deleteFile(tempFile);
                            return null;
                        }
                    }
                }
                // A target that already holds exactly total bytes counts as complete. It is moved
                // to the temp name so parseNetworkResponse renames it back, and the body is never
                // read.
                if (total > 0 && targetFile.length() == total) {
                    targetFile.renameTo(tempFile);
                    notifyProgress(total, downloadSize);
                    return null;
                }
                RandomAccessFile tmpRaf = new RandomAccessFile(tempFile, "rw");
                // Appends after the existing bytes when ranges are accepted; otherwise the temp
                // file is truncated and rewritten from byte 0.
                if (accept) {// support range
                    tmpRaf.seek(downloadSize);
                } else {// reset downloadSize to zero if the file dose not support range
                    downloadSize = 0;
                    tmpRaf.setLength(downloadSize);
                }
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();
                    if (inputStream != null) {
                        byte[] buffer = new byte[1024 * 5];
                        int len = 0;
                        while ((len = inputStream.read(buffer)) != -1) {
                            tmpRaf.write(buffer, 0, len);
                            downloadSize += len;
                            notifyProgress(total, downloadSize);
                            // Cancellation is checked after each 5 KB chunk. The partial temp file
                            // is kept, and parseNetworkResponse reports the cancel as an error.
                            if (isCanceled()) {
                                notifyCancel();
                                break;
                            }
                        }
                    }
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                        }
                    }
                    try {
                        entity.consumeContent();
                    } catch (Exception e) {
                    }
                    FileHelper.closeQuietly(tmpRaf);
                }
            }
        }
        return null;
    }

    @Override
    protected Response<Void> parseNetworkResponse(NetworkResponse networkResponse) {
        Response response;
        // Success needs three things in order: the request is not canceled, the temp file is
        // non-empty, and the rename onto the target succeeds.
        if (!isCanceled()) {
            if (tempFile != null && tempFile.length() > 0) {
                if (tempFile.renameTo(targetFile)) {
                    response = Response.success(null, null);
                } else {
                    response = Response.error(new VolleyError("Can't rename the download tmp file!"));
                }
            } else {
                response = Response.error(new VolleyError("Tmp file is null!"));
            }
        } else {
            response = Response.error(new VolleyError("Request is canceled!"));
        }
        return response;
    }

    @Override
    protected void deliverResponse(Object o) {
        // Runs on Volley's delivery executor after a success result. onFileReady is a protected
        // hook for subclasses.
        onFileReady((Void) o);
    }

    protected void onFileReady(Void response) {
        Logger.info("AudioDownloadRequest", "deliverResponse");
        notifySuccess();
    }

    private void notifyProgress(final long total, final long downloaded) {
        ThreadHelper.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // Percent of the full size; for example, 2500 of 10000 bytes gives 25. The
                    // values are captured when posted because the runnable runs later.
                    int progress = (int) ((downloaded * 1.0f / total) * 100);
                    listener.onProgress(progress);
                }
            }
        });
    }

    private void notifyCancel() {
        ThreadHelper.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    private void notifySuccess() {
        ThreadHelper.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(targetFile.getAbsolutePath());
                }
            }
        });
    }

    /**
     * Callbacks arrive through ThreadHelper.post. onError is invoked by FileDownloadTask, not by
     * this class.
     */
    public interface DownloadListener {
        void onProgress(int progress);
        void onSuccess(String savePath);
        void onCancel();
        void onError(String msg);
    }
}
