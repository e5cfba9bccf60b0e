/*
 * Maps source time to playback time under per-range speed factors. The configs are copied and
 * sorted by start, getSpeedAt returns the speed of the first range that matches, and times outside
 * every range use speed 1. advance accumulates scaled elapsed time across calls.
 */
package com.valravan.videorecording.screen.recorder.media.speed;

import com.valravan.videorecording.screen.recorder.media.util.MediaLog;
import com.valravan.videorecording.screen.recorder.media.util.RangeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * TimeLine with speed(control the video speed)
 */
public class SpeedHelper {
    private final List<SpeedConfig> configs;
    private long lastTime;
    private long accumulated;

    public SpeedHelper(List<SpeedConfig> configs) {
      if (configs == null || configs.isEmpty()) {
        this.configs = null;
      } else {
        this.configs = new ArrayList<>(configs.size());
        this.configs.addAll(configs);
          // The start time of SpeedConfig may not in natural sequence.
        Collections.sort(this.configs, new Comparator<SpeedConfig>() {
            @Override
            public int compare(SpeedConfig o1, SpeedConfig o2) {
                return compareStart(o1, o2);
            }

            public int compareStart(SpeedConfig o1, SpeedConfig o2) {
                // The long difference is clamped to -1, 0 or 1 before the cast, so large gaps
                // cannot overflow the int result.
                return (int)Math.max(Math.min(RangeUtils.getStart(o1.range) - RangeUtils.getStart(o2.range), 1), -1);
            }
        });
      }
    }

  public float getSpeedAt(long time) {
      if (configs == null) return 1;
      for(SpeedConfig config : configs) {
          if (RangeUtils.isInRange(time, config.range)) {
              return config.speed;
          }
      }
      return 1;
  }

  public long advance(long time) {
      float speed = getSpeedAt(time);
      // With lastTime 0, time 1,000,000 and speed 2, accumulated becomes 500,000. The speed at the
      // new time applies to the whole step, and the fraction is truncated to long.
      accumulated += Math.abs(time - lastTime) / speed;
      lastTime = time;
      return accumulated;
  }

  public long getScaledDuration(long start, long end) {
      if (start >= end) {
          return 0;
      } else if (configs == null || configs.isEmpty()) {
          return end - start;
      }
      long speedDur = 0;
      for (SpeedConfig config : configs) {
          // A config with a null range takes all remaining time at its speed and ends the walk.
          if (config.range == null) {
              speedDur += (long) ((end - start) / config.speed);
              start = end;
              break;
          }
          final long s = config.range.first;
          final long e = config.range.second;
          final long pieceEnd = Math.min(e, end);
          // Start inside a range: for range 2 to 6 s at speed 2, with start 3 s and end 10 s, this
          // adds 1.5 s and moves start to 6 s.
          if (RangeUtils.isInRange(start, config.range)) {
              speedDur += (long) ((pieceEnd - start) / config.speed);
              start = pieceEnd;
          } else if (s >= start && s < end) {
              speedDur += (s - start) + (long) ((pieceEnd - s) / config.speed);
              start = pieceEnd;
          } else if (s >= end) {
              speedDur += (end - start);
              start = pieceEnd;
          }
          if (pieceEnd >= end) {
              break;
          }
      }
      // Any time after the last config counts at normal speed.
      if (start < end) {
          speedDur += (end - start);
      }
      return speedDur;
  }

  /**
   * 是否有显著的加速
   */
  public boolean isSignificantlySped(long start, long end) {
      if (start >= end) {
          return false;
      }
      long oriDur = end - start;
      long speedDur = getScaledDuration(start, end);
      MediaLog.logInfo("SpeedHelper", "oriDur:" + oriDur + " speedDur:" + speedDur);
      // For an original 3,000 the limit is 2,000, so a span played entirely at speed 2 (1,500)
      // counts as significantly sped.
      if (speedDur < oriDur * 2 / 3) {
          return true;
      }
      return false;
  }
}
