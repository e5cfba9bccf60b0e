/*
 * Answers only URIs ending in ".css", serving the file under the root as text/css through the
 * inherited serveFile. Any other URI, including "style.css?v=1", gets null so later plugins can
 * try.
 */
package com.valravan.videorecording.screen.recorder.main.wifitrans.server;

import java.io.File;
import java.util.Map;

public class CssFilePlugin extends StaticFilePlugin {

  public CssFilePlugin(String rootDir) {
    super(rootDir);
  }

  @Override
  public fi.iki.elonen.NanoHTTPD.Response serve(Map<String, String> headers, Map<String, String> parms,
      fi.iki.elonen.NanoHTTPD.IHTTPSession session, String uri) {
    if (!uri.endsWith(".css")) {
      return null;
    }
    // There is no existence check here: a missing file fails to open, and serveFile answers 403
    // instead of passing the request on.
    File file = new File(rootDir, uri);
    return serveFile(uri, headers, file, "text/css");
  }
}
