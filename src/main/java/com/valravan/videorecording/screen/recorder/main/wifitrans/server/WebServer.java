package com.valravan.videorecording.screen.recorder.main.wifitrans.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebServer extends org.b.a.a.d_2 {

  private List<RequestPlugin> plugins;

  public WebServer(String host, int port) {
    super(host, port);
  }

  // the first plugin returning a response answers the request
  @Override
  public org.b.a.a.c.c_2 a(org.b.a.a.c_2 session) {
    Map<String, String> headers = session.b();
    Map<String, String> parms = session.d();
    String uri = session.f();

    org.b.a.a.c.c_2 res = null;
    for (RequestPlugin plugin : plugins) {
      res = plugin.serve(headers, parms, session, uri);
      if (res != null) {
        break;
      }
    }
    return res;
  }

  public void addPlugin(RequestPlugin plugin) {
    if (plugin == null) {
      return;
    }
    if (plugins == null) {
      plugins = new ArrayList<RequestPlugin>();
    }
    plugins.add(plugin);
  }
}
