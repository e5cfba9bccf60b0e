/*
 * NanoHTTPD server that hands each request to an ordered list of plugins, giving each the headers,
 * parameters, session and URI. TransferServer adds all plugins before start, and the order they
 * were added decides which one answers.
 */
package com.valravan.videorecording.screen.recorder.main.wifitrans.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebServer extends fi.iki.elonen.NanoHTTPD {

  private List<RequestPlugin> plugins;

  public WebServer(String host, int port) {
    super(host, port);
  }

  // the first plugin returning a response answers the request
  @Override
  public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
    Map<String, String> headers = session.getHeaders();
    Map<String, String> parms = session.getParms();
    String uri = session.getUri();

    fi.iki.elonen.NanoHTTPD.Response res = null;
    for (RequestPlugin plugin : plugins) {
      res = plugin.serve(headers, parms, session, uri);
      if (res != null) {
        break;
      }
    }
    // Returns null when every plugin returned null.
    return res;
  }

  public void addPlugin(RequestPlugin plugin) {
    if (plugin == null) {
      return;
    }
    // The list is created on the first add; null plugins are skipped above.
    if (plugins == null) {
      plugins = new ArrayList<RequestPlugin>();
    }
    plugins.add(plugin);
  }
}
