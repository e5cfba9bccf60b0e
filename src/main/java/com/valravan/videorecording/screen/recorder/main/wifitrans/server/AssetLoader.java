/*
 * Reads a whole text asset under "wifitrans/" into a string with the default charset, in
 * 1024-character chunks. It logs the name and full content on success and returns "" if the asset
 * cannot be opened or read.
 */
package com.valravan.videorecording.screen.recorder.main.wifitrans.server;

import android.content.Context;
import android.content.res.AssetManager;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class AssetLoader {

  private char[] buffer;
  private StringBuilder builder;

  public String load(String fileName) {
    Context context = DuRecorderApplication.getAppContext();
    AssetManager manager = context.getAssets();

    String content = "";
    // Both fields are replaced on every call, so text never carries over between loads.
    buffer = new char[1024];
    builder = new StringBuilder();

    try {
      InputStream in = manager.open("wifitrans/" + fileName);
      Reader reader = new InputStreamReader(in);
      int len = 0;

      while (-1 != (len = reader.read(buffer))) {
        builder.append(buffer, 0, len);
      }
      // Assigned only after the loop ends, so a read error partway through still returns "".
      content = builder.toString();
      Logger.info("AssetLoader", "FileName:" + fileName);
      Logger.info("AssetLoader", "Content:" + content);
    } catch (IOException e) {
      Logger.error("AssetLoader", "A IO exception occur when load file " + fileName);
      Logger.error("AssetLoader", "Detail" + e);
    }
    return content;
  }
}
