package com.valravan.videorecording.screen.recorder.main.wifitrans.server;

import java.util.Map;

/**
 * One handler of the Wi-Fi transfer server. It returns a response, or null if none.
 */
public interface RequestPlugin {
   org.b.a.a.c.c_2 serve(Map<String, String> parms, Map<String, String> files, org.b.a.a.c_2 session,
                  String url);
}
