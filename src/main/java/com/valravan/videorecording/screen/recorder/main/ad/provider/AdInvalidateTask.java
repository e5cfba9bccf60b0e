/*
 * Runnable that, when run, logs a message and sets adExpired to false on the DuNativeAdProvider
 * passed to its constructor, which it holds strongly.
 */
package com.valravan.videorecording.screen.recorder.main.ad.provider;

import com.valravan.videorecording.screen.recorder.utils.Logger;

class AdInvalidateTask implements Runnable {

  final DuNativeAdProvider owner;

  AdInvalidateTask(DuNativeAdProvider duNativeAdProvider) {
    this.owner = duNativeAdProvider;
  }

  @Override
  public void run() {
    Logger.info("DuNativeAdProvider", "NativeDuAdListener.onAdLoaded invalid after 1h");
    owner.adExpired = false;
  }
}
