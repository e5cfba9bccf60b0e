/*
 * Writes the URI, every header and every parameter of a request to the log, then returns null.
 * Because it never answers and TransferServer adds it first, it sees every request before any
 * other plugin.
 */
package com.valravan.videorecording.screen.recorder.main.wifitrans.server;

import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.Map;
import java.util.Set;

public class LogPlugin implements RequestPlugin {

  @Override
  public fi.iki.elonen.NanoHTTPD.Response serve(Map<String, String> headers, Map<String, String> parms,
      fi.iki.elonen.NanoHTTPD.IHTTPSession session, String uri) {
    if (uri != null) {
      Logger.info("LogPlugin", "uri:" + uri);
    }
    if (headers != null) {
      Set<String> keys = headers.keySet();
      Logger.info("LogPlugin", "====headers====");
      // Each header goes on its own log line under a separator line, followed in the same way by
      // the parameters.
      for (String key : keys) {
        String value = headers.get(key);
        Logger.info("LogPlugin", key + ":" + value);
      }
    }
    if (parms != null) {
      Set<String> keys = parms.keySet();
      Logger.info("LogPlugin", "====parms====");
      for (String key : keys) {
        String value = parms.get(key);
        Logger.info("LogPlugin", key + ":" + value);
      }
    }
    return null;
  }
}
