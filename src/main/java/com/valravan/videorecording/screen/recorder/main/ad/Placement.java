/*
 * Ad slots, each tied to the fully qualified class name of the activity whose lifecycle events
 * reach its mediator. AppStateMonitor compares getActivityName with Activity class names.
 */
package com.valravan.videorecording.screen.recorder.main.ad;

public enum Placement {
    NULL("NULL", "com.valravan.videorecording.screen.recorder.main.scene.result.RecordResultActivity"),
    RECORD_RESULT_NATIVE_AD("RECORD_RESULT_NATIVE_AD", "com.valravan.videorecording.screen.recorder.main.scene.result.RecordResultActivity");

    private final String name;
    private final String activityName;

    Placement(String name, String activityName) {
        this.name = name;
        this.activityName = activityName;
    }

    public String getName() {
        return name;
    }

    public String getActivityName() {
        return activityName;
    }

    @Override
    public String toString() {
        // Logs that concatenate a placement print this name.
        return getName();
    }
}
