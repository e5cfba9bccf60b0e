/*
 * Maps an AdType to a concrete AdProvider: DAP gives DuNativeAdProvider and INNER_RECORDER_RESULT
 * gives InnerRecorderResultProvider.
 */
package com.valravan.videorecording.screen.recorder.main.ad.provider;

import android.content.Context;

import com.valravan.videorecording.screen.recorder.main.ad.AdType;
import com.valravan.videorecording.screen.recorder.main.ad.Placement;

public class AdProviderFactory {

    public static AdProvider create(Context context, Placement placement, AdType adType) {
        switch (adType) {
            case DAP:
                return new DuNativeAdProvider(context, adType, placement);
            case INNER_RECORDER_RESULT:
                return new InnerRecorderResultProvider(context, adType, placement);
            // Any other type yields null, so callers must check the result.
            default:
                return null;
        }
    }

}
