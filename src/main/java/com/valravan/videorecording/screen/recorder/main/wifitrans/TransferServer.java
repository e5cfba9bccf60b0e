/*
 * Runs one shared HTTP server for Wi-Fi file transfer, built from a chain of request plugins bound
 * to a given host and port. start keeps the running server when the host is unchanged; otherwise
 * it stops that server, builds a new one and retries on shifted ports when binding fails. getHost
 * and getPort report the bound address, or "" and 0 while no server runs. The owning screen calls
 * stop when it goes away.
 */
package com.valravan.videorecording.screen.recorder.main.wifitrans;

import com.valravan.videorecording.screen.recorder.main.wifitrans.server.CssFilePlugin;
import com.valravan.videorecording.screen.recorder.main.wifitrans.server.JsFilePlugin;
import com.valravan.videorecording.screen.recorder.main.wifitrans.server.LogPlugin;
import com.valravan.videorecording.screen.recorder.main.wifitrans.server.ReportActionHandler;
import com.valravan.videorecording.screen.recorder.main.wifitrans.server.StaticAssetPlugin;
import com.valravan.videorecording.screen.recorder.main.wifitrans.server.StaticFilePlugin;
import com.valravan.videorecording.screen.recorder.main.wifitrans.server.WebPageHandler;
import com.valravan.videorecording.screen.recorder.main.wifitrans.server.WebServer;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import android.text.TextUtils;

import java.io.IOException;

public class TransferServer {

  /**
   * Created lazily under the class lock in getInstance, so concurrent first calls still share one
   * object.
   */
  private static TransferServer instance;

  /**
   * Assigned only after a successful bind and cleared by stop, so null always means nothing is
   * listening.
   */
  private WebServer server;

  public static TransferServer getInstance() {
    synchronized (TransferServer.class) {
      if (instance == null) {
        instance = new TransferServer();
      }
      return instance;
    }
  }

  public void start(String host, int port) {
    // Only the host is compared: a call with the same host and a different port keeps the old
    // server and its port.
    if (server != null) {
      if (TextUtils.equals(host, server.getHostname())) {
        return;
      }
      stop();
    }
    startWithRetry(host, port, 3);
  }

  private void startWithRetry(String host, int port, int maxRetry) {
    WebServer emptyServer = new WebServer(host, port);
    // Plugins are asked in the order added. The logging and asset-copy plugins never answer. The
    // CSS and JS plugins come before the generic file plugin so those files get their own MIME
    // type.
    emptyServer.addPlugin(new LogPlugin());
    emptyServer.addPlugin(new StaticAssetPlugin());
    emptyServer.addPlugin(new ReportActionHandler());
    String assetRootDir = AppStoragePaths.WebServicePaths.getWebServiceRootDir();
    // Without a root directory a toast is shown and server stays null, so getHost returns "" and
    // getPort returns 0.
    if (assetRootDir == null) {
      ToastUtil.showLongToastRes(R.string.durec_cut_video_no_space);
      return;
    }
    emptyServer.addPlugin(new CssFilePlugin(assetRootDir));
    emptyServer.addPlugin(new JsFilePlugin(assetRootDir));
    emptyServer.addPlugin(new StaticFilePlugin(assetRootDir));
    emptyServer.addPlugin(new WebPageHandler(host, port));
    try {
      // The argument is NanoHTTPD's socket read timeout in milliseconds. The field is published
      // only after the bind succeeds.
      emptyServer.start(10000);
      server = emptyServer;
      ReportUtils.reportKeyValue("wifi_transfer", "wifi_success", null);
    } catch (IOException e) {
      // Each retry shifts from the port just tried, so shifts add up. With 3 retries there are at
      // most four attempts, for example 18000, 18300, 18400 and 18900. If all of them fail, server
      // stays null.
      if (maxRetry > 0) {
        // retry on a port shifted by 100 to 500
        startWithRetry(host, port + 100 * (int) (Math.random() * 5 + 1), maxRetry - 1);
      } else {
        ReportUtils.logError("wifi transfer IOException", e);
      }
    }
  }

  public void stop() {
    if (server != null) {
      server.stop();
    }
    server = null;
  }

  public String getHost() {
    if (server != null) {
      return server.getHostname();
    }
    return "";
  }

  public int getPort() {
    if (server != null) {
      return server.getListeningPort();
    }
    return 0;
  }
}
