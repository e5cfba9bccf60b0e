package com.valravan.videorecording.screen.recorder.media.gl.filter;

/**
 * Draws the external texture mirrored left to right, as a front camera shows it.
 */
public class MirrorFilter extends IdentityFilter {

    public MirrorFilter() {
        super("uniform mat4 uMVPMatrix;\n" +
                        "uniform mat4 uSTMatrix;\n" +
                        "attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "  gl_Position = uMVPMatrix * aPosition;\n" +
                        "  vTextureCoord = vec2(1.0 - aTextureCoord.x, aTextureCoord.y);\n" +
                        "}\n",
                "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform samplerExternalOES sTexture;\n" +
                        "void main() {\n" +
                        "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                        "}\n");
    }
}
