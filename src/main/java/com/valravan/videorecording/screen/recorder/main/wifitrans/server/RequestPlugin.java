/*
 * Contract for handlers that turn a NanoHTTPD request into a response, or null.
 */
package com.valravan.videorecording.screen.recorder.main.wifitrans.server;

import java.util.Map;

public interface RequestPlugin {
   fi.iki.elonen.NanoHTTPD.Response serve(Map<String, String> headers, Map<String, String> parms, fi.iki.elonen.NanoHTTPD.IHTTPSession session,
                  String uri);
}
