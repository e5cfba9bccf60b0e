/*
 * A cursor over an ordered array of ad types. For the types DAP, INNER_RECORDER_RESULT, the cursor
 * reads DAP; advance moves to INNER_RECORDER_RESULT, then past the end, where getCurrentType
 * returns NULL and advance returns false.
 */
package com.valravan.videorecording.screen.recorder.main.ad;

public class AdTypeSequence {
    private AdType[] adTypes = null;
    protected final Placement placement;
    private int index = 0;

    public AdTypeSequence(Placement placement, AdType[] types) {
        this.placement = placement;
        adTypes = types;
    }

    public AdType getCurrentType() {
        return (adTypes == null || adTypes.length <= index)
                ? AdType.NULL : adTypes[index];
    }

    public boolean advance() {
        if (adTypes == null || index >= adTypes.length) {
            return false;
        }
        index += 1;
        return true;
    }
}
