/*
 * Encoder-picking strategy for a config map; the default delegates to CodecSelector only when the
 * frame rate may be adjusted, and returns null otherwise.
 */
package com.valravan.videorecording.screen.recorder.media.util;

import java.util.Map;

public interface EncoderSelector {
    CodecInfo selectEncoder(Map<String, Object> config, boolean frameRateAdjustable);

    EncoderSelector DEFAULT = new EncoderSelector() {
        @Override
        public CodecInfo selectEncoder(Map<String, Object> config, boolean frameRateAdjustable) {
            if (frameRateAdjustable) {
                return CodecSelector.chooseEncoder(config);
            } else {
                return null;
            }
        }
    };
}
