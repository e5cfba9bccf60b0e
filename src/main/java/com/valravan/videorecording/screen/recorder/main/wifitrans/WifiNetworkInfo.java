/*
 * Reads the current Wi-Fi address and network name from WifiManager, turning the DHCP address
 * integer into dotted text.
 */
package com.valravan.videorecording.screen.recorder.main.wifitrans;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiNetworkInfo {

  public static String getIpAddress(Context context) {
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
    return formatIpAddress(dhcpInfo.ipAddress);
  }

  private static String formatIpAddress(long n) {
    StringBuffer sb = new StringBuffer();
    sb.append(String.valueOf((int) (n & 0x000000FF)))
      .append('.')
      .append(String.valueOf((int) ((n & 0x0000FF00) >> 8)))
      .append('.')
      .append(String.valueOf((int) ((n & 0x00FF0000) >> 16)))
      .append('.')
      .append(String.valueOf((int) ((n >> 24) & 0xFF)));
    return sb.toString();
  }

  public static String getWifiSsid(Context context) {
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    // With no connection info, an empty name is returned rather than null.
    if (wifiInfo != null) {
      return wifiInfo.getSSID();
    } else {
      return "";
    }
  }
}
