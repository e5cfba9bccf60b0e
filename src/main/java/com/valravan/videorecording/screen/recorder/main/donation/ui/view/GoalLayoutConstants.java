/*
 * Holds a static type check and package-visible static integer offset tables, so it is used
 * without creating an instance.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.view;

public class GoalLayoutConstants {
    /**
     * Only the value 2 counts as a subscribe type here.
     */
    public static boolean isSubscribeType(int widgetType) {
        return widgetType == 2;
    }

    protected static final int[] nameOffsets = new int[]{174, 75, 9, 174, 33};
    protected static final int[] textOffsets = new int[]{176, 97, 16, 80, 97};
    protected static final int[] degreeOffsets = new int[]{212, 144, 14, 90, 45, 65};
    protected static final int[] extensibleOffsets = new int[]{212, 48, 8, 212, 20};
    protected static final int[] arrowOffsets = new int[]{212, 44, 8, 212, 18};
}
