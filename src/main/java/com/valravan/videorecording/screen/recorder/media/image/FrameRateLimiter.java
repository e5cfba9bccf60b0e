package com.valravan.videorecording.screen.recorder.media.image;

/**
 * A limiter to limit frame rate.
 */
public class FrameRateLimiter {
  private long frameCount = 0;
  private long firstTime = -1;
  private int maxFps;

  public FrameRateLimiter(int maxFps) {
    this.maxFps = maxFps;
  }

  /**
   * If current frame will break fps limit if send this frame encode.
   * @param presentationTimeUS time of the frame.
   * @return If exceed fps limit.
   */
  public boolean isOverFpsLimit(long presentationTimeUS) {
    // Predicts the average fps since the first frame if one more frame were recorded now. Before
    // the first frame this is 0, so it is never over the limit.
    return computeFps(frameCount + 1, presentationTimeUS) > maxFps;
  }

  /**
   * Record a frame with presentation time.
   * @param presentationTimeUs time of the frame.
   */
  public void recordFrame(long presentationTimeUs) {
    if (firstTime == -1) {
      firstTime = presentationTimeUs;
    }
    frameCount++;
  }

  private int computeFps(long frameCount, long nowUs) {
    // For example 31 frames over 1,000,000 us gives 31 fps.
    return (firstTime != -1 && nowUs > firstTime)
      ? (int) (1000000L * frameCount / (nowUs - firstTime))
      : 0;
  }
}
