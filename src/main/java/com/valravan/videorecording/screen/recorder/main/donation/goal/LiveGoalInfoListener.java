/*
 * Callback receiving each valid goal event that LiveGoalInfoSource dispatches.
 */
package com.valravan.videorecording.screen.recorder.main.donation.goal;

public interface LiveGoalInfoListener {
    void onGoalInfo(LiveGoalInfo info);
}
