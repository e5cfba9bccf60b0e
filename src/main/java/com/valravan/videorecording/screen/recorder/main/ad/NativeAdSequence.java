/*
 * Fallback order for the record-result placement: DAP first, then the inner recorder-result ad.
 */
package com.valravan.videorecording.screen.recorder.main.ad;

public class NativeAdSequence extends AdTypeSequence {

    public NativeAdSequence() {
        super(Placement.RECORD_RESULT_NATIVE_AD, new AdType[]{AdType.DAP, AdType.INNER_RECORDER_RESULT});
    }
}
