/*
 * Ad sources a mediator can fall back through; NULL marks an exhausted sequence.
 */
package com.valravan.videorecording.screen.recorder.main.ad;

public enum AdType {
    NULL,
    INNER_RECORDER_RESULT,
    DAP
}
