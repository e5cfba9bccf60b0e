/*
 * Never answers a request. On every request it asks its AssetCopier to put the page's stylesheet,
 * scripts and images into the web service asset directory, then returns null. Because the copier
 * remembers names, only the first request after this plugin is created overwrites the files. Later
 * requests copy a file again only if it has disappeared.
 */
package com.valravan.videorecording.screen.recorder.main.wifitrans.server;

import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;

import java.util.Map;

public class StaticAssetPlugin implements RequestPlugin {

  /**
   * One copier per plugin, and TransferServer builds new plugins for each server it starts, so
   * each server start rewrites the files once.
   */
  private AssetCopier copier = new AssetCopier();

  @Override
  public fi.iki.elonen.NanoHTTPD.Response serve(Map<String, String> headers, Map<String, String> parms,
      fi.iki.elonen.NanoHTTPD.IHTTPSession session, String uri) {
    copyAssets();
    return null;
  }

  private void copyAssets() {
    copier.copyAsset("style.css", assetDirs());
    copier.copyAsset("jquery-3.1.1.js", assetDirs());
    copier.copyAsset("script.js", assetDirs());
    copier.copyAsset("durec_wifi_label.png", assetDirs());
    copier.copyAsset("durec_wifi_video_normal.png", assetDirs());
    copier.copyAsset("durec_wifi_video_selected.png", assetDirs());
    copier.copyAsset("durec_wifi_image_normal.png", assetDirs());
    copier.copyAsset("durec_wifi_image_selected.png", assetDirs());
    copier.copyAsset("durec_wifi_button1.png", assetDirs());
    copier.copyAsset("durec_wifi_button2.png", assetDirs());
  }

  /**
   * Looked up on every call, not cached.
   */
  private String assetDirs() {
    return AppStoragePaths.WebServicePaths.getWebServiceAssetDir();
  }
}
