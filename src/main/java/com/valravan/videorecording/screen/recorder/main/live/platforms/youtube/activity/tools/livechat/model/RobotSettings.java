/*
 * Robot reply settings: a top-level enabled flag plus three nested parts for the robot, custom
 * replies and the send interval. The is/set accessors reach into those parts and tolerate a null
 * part, so reads give false (or a default interval) and writes do nothing. The copy constructor
 * builds new nested objects, so changing a copy leaves the original alone. equals compares the
 * flag and each part by value.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.model;

/**
 * 机器人消息回复的内容
 */
public class RobotSettings {
    public boolean enabled;
    public RobotSettings.RobotFlag robotFlag;
    public RobotSettings.CustomReplyFlag customReplyFlag;
    public RobotSettings.IntervalConfig intervalConfig;

    /**
     * Creates all three nested parts, so an object built here never has a null part.
     */
    public RobotSettings(boolean enabled, boolean robotEnabled, boolean customEnabled, boolean intervalEnabled, long intervalMillis) {
        this.enabled = enabled;
        robotFlag = new RobotFlag(robotEnabled);
        customReplyFlag = new CustomReplyFlag(customEnabled);
        intervalConfig = new IntervalConfig(intervalEnabled, intervalMillis);
    }

    /**
     * Each nested copy constructor accepts null and then keeps its defaults, false and 0. A null
     * part in settings therefore becomes a non-null part in the copy.
     */
    public RobotSettings(RobotSettings settings) {
        this.enabled = settings.enabled;
        this.robotFlag = new RobotFlag(settings.robotFlag);
        this.customReplyFlag = new CustomReplyFlag(settings.customReplyFlag);
        this.intervalConfig = new IntervalConfig(settings.intervalConfig);
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * These checks read false when the part is null, so callers need no null test of their own.
     */
    public boolean isRobotEnabled() {
        return robotFlag != null && robotFlag.enabled;
    }

    /**
     * When the part is null the call does nothing and the value is lost.
     */
    public void setRobotEnabled(boolean enabled) {
        if (robotFlag != null) {
            robotFlag.enabled = enabled;
        }
    }

    public boolean isCustomReplyEnabled() {
        return customReplyFlag != null && customReplyFlag.enabled;
    }

    public void setCustomReplyEnabled(boolean enabled) {
        if (customReplyFlag != null) {
            customReplyFlag.enabled = enabled;
        }
    }

    public boolean isIntervalEnabled() {
        return intervalConfig != null && intervalConfig.enabled;
    }

    public void setIntervalEnabled(boolean enabled) {
        if (intervalConfig != null) {
            intervalConfig.enabled = enabled;
        }
    }

    public long getIntervalMillis() {
        if (intervalConfig != null) {
            return intervalConfig.intervalMillis;
        }
        // Fallback interval when intervalConfig is null: 600 * 1000 = 600,000 ms.
        return 600 * 1000L;
    }

    public void setIntervalMillis(long millis) {
        if (intervalConfig != null) {
            intervalConfig.intervalMillis = millis;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RobotSettings)) {
            return false;
        }
        RobotSettings other = (RobotSettings) obj;

        // && binds tighter than ||, so this reads as identity OR (the enabled flag and all three
        // parts equal).
        return (this == obj)
                || this.enabled == other.enabled
                && this.objectsEqual(this.customReplyFlag, other.customReplyFlag)
                && this.objectsEqual(this.robotFlag, other.robotFlag)
                && this.objectsEqual(this.intervalConfig, other.intervalConfig);
    }

    /**
     * Treats two nulls as equal; otherwise it uses the first object's equals.
     */
    private boolean objectsEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static class RobotFlag {
        public boolean enabled;

        public RobotFlag(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * A null source leaves enabled false.
         */
        public RobotFlag(RobotSettings.RobotFlag settings) {
            if (settings != null) {
                this.enabled = settings.enabled;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof RobotSettings.RobotFlag)) {
                return false;
            }
            RobotSettings.RobotFlag that = (RobotSettings.RobotFlag) obj;
            return this.enabled == that.enabled;
        }
    }

    public static class CustomReplyFlag {
        public boolean enabled;

        public CustomReplyFlag(boolean enabled) {
            this.enabled = enabled;
        }

        public CustomReplyFlag(RobotSettings.CustomReplyFlag flag) {
            if (flag != null) {
                this.enabled = flag.enabled;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof RobotSettings.CustomReplyFlag)) {
                return false;
            }
            RobotSettings.CustomReplyFlag that = (RobotSettings.CustomReplyFlag) obj;
            return this.enabled == that.enabled;
        }
    }

    public static class IntervalConfig {
        public boolean enabled;
        public long intervalMillis;

        public IntervalConfig(boolean enabled, long milliseconds) {
            this.enabled = enabled;
            this.intervalMillis = milliseconds;
        }

        /**
         * A null source leaves enabled false and intervalMillis 0.
         */
        public IntervalConfig(RobotSettings.IntervalConfig config) {
            if (config != null) {
                this.enabled = config.enabled;
                this.intervalMillis = config.intervalMillis;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof RobotSettings.IntervalConfig)) {
                return false;
            }
            RobotSettings.IntervalConfig that = (RobotSettings.IntervalConfig) obj;
            // Both the flag and the interval must match; the same interval with a different flag
            // is not equal.
            return this.enabled == that.enabled && this.intervalMillis == that.intervalMillis;
        }
    }
}
