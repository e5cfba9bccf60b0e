package com.valravan.videorecording.screen.recorder.media;

/**
 * Raw resource IDs for the mosaic shaders
 */

public final class MosaicResources {

    /**
     * Fixed raw resource IDs. They must be kept equal to the generated IDs of the mosaic shader
     * files.
     */
    public static final class MosaicIds {
        public static final int hexagon_mosaic_vert = 2131558407;
        public static final int hexagon_mosaic_frag = 2131558406;
    }

}
