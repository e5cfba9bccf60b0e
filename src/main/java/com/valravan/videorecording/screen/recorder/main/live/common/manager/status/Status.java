/*
 * Three status values: GOOD, BAD and NODATA.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.manager.status;

public enum Status {
    GOOD,
    BAD,
    NODATA
}
