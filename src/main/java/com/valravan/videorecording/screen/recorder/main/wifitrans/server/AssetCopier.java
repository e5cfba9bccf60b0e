/*
 * Copies bundled files from the "wifitrans/" asset folder into a storage directory. copiedNames
 * records which names this instance has handled. The first call for a name overwrites any existing
 * file. Later calls return early if the file is still there. Errors are logged, never thrown.
 */
package com.valravan.videorecording.screen.recorder.main.wifitrans.server;

import android.content.res.AssetManager;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AssetCopier {

  /**
   * Kept per instance, so each new copier rewrites every file once.
   */
  private List<String> copiedNames = new ArrayList<String>();

  public void copyAsset(String name, String targetDir) {
    if (name == null || targetDir == null) {
      return;
    }
    // the first request for a name overwrites an existing file, later ones keep it
    boolean needCopy = false;
    if (!copiedNames.contains(name)) {
      copiedNames.add(name);
      needCopy = true;
    }
    // A missing directory is created. A regular file at that path is deleted and replaced by a
    // directory.
    File targetRoot = new File(targetDir);
    if (!targetRoot.exists()) {
      targetRoot.mkdirs();
    } else if (!targetRoot.isDirectory()) {
      targetRoot.delete();
      targetRoot.mkdirs();
    }
    File targetFile = new File(targetDir, name);
    // A missing file is copied even if its name is already recorded, so a deleted file comes back
    // on the next call.
    if (targetFile.exists()) {
      if (needCopy) {
        targetFile.delete();
      } else {
        return;
      }
    }
    BufferedOutputStream buffOut = null;
    BufferedInputStream buffIn = null;
    AssetManager manager = DuRecorderApplication.getAppContext().getAssets();
    try {
      FileOutputStream out = new FileOutputStream(targetFile);
      buffOut = new BufferedOutputStream(out);
      InputStream in = manager.open("wifitrans/" + name);
      buffIn = new BufferedInputStream(in);
      int read = -1;
      // Reads one byte per call; the buffered streams group the actual disk and asset I/O.
      while ((read = buffIn.read()) != -1) {
        buffOut.write(read);
      }
    } catch (IOException e) {
      Logger.error("AssetCopyer", "IOException" + e);
    } finally {
      // The two streams are closed in separate try blocks, so a failure closing one still lets the
      // other close.
      if (buffOut != null) {
        try {
          buffOut.close();
        } catch (IOException e) {
          Logger.error("AssetCopyer", "IOException" + e);
        }
      }
      if (buffIn != null) {
        try {
          buffIn.close();
        } catch (IOException e) {
          Logger.error("AssetCopyer", "IOException" + e);
        }
      }
    }
    Logger.info("AssetCopyer", "Copy file from assets/" + " to " + targetFile.getAbsolutePath());
  }
}
