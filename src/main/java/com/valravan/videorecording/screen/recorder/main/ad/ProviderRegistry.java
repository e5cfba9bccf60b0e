/*
 * Maps a placement to its ad type sequence. Only RECORD_RESULT_NATIVE_AD has one, so any other
 * placement gets null and its mediator builds no providers.
 */
package com.valravan.videorecording.screen.recorder.main.ad;

class ProviderRegistry {

    private static NativeAdSequence nativeAdSequence;

    private static ProviderRegistry instance;
    public static ProviderRegistry getInstance() {
        if (instance == null) {
            instance = new ProviderRegistry();
        }
        return instance;
    }

    private ProviderRegistry() {
        initProviders();
    }

    private void initProviders() {
        // Built once, and the same object is returned on every call, so its cursor position is
        // shared by every reader.
        nativeAdSequence = new NativeAdSequence();
    }

    public AdTypeSequence getSequence(Placement placement) {
        switch (placement) {
            case RECORD_RESULT_NATIVE_AD:
                return nativeAdSequence;
            default:
                return null;
        }
    }

}
