/*
 * Draws a 2D texture at one opacity that changes linearly over time. The first timestamp passed to
 * onPreDraw becomes the start, and each later frame sets s_alpha from the elapsed time over the
 * duration, clamped to 0..1. With reverse true, which the no-argument constructor uses, the image
 * fades from opaque to transparent; with reverse false it fades in. The base class calls onInit
 * once after linking and onPreDraw before every draw.
 */
package com.valravan.videorecording.screen.recorder.media.gl.filter;

import android.opengl.GLES20;

import com.valravan.videorecording.screen.recorder.media.gl.GlBuffers;

public class AlphaFadeProgram extends TextureArrayProgram {

    private float alpha;
    private int alphaLocation;

    private long startTime;
    /**
     * Set on the first frame and never cleared, so one instance runs its fade only once; after the
     * duration, alpha stays at its end value.
     */
    private boolean started;
    private long duration;
    private boolean reverse;

    public AlphaFadeProgram() {
        super("uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uSTMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "  gl_Position = uMVPMatrix * aPosition;\n" +
                "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                "}\n",
                "precision mediump float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "uniform float s_alpha;\n" +
                        "void main() {\n" +
                        "    lowp vec4 textureColor = texture2D(sTexture, vTextureCoord);\n" +
                        "    gl_FragColor = vec4(textureColor.rgb, s_alpha);\n" +
                        "}\n");
        // Default length of the fade, in the same units as the timestamps passed to draw.
        duration = 2000000;
        reverse = true;
    }

    public AlphaFadeProgram(long duration, boolean reverse) {
        super("uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uSTMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "  gl_Position = uMVPMatrix * aPosition;\n" +
                "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                "}\n",
                "precision mediump float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "uniform float s_alpha;\n" +
                        "void main() {\n" +
                        "    lowp vec4 textureColor = texture2D(sTexture, vTextureCoord);\n" +
                        "    gl_FragColor = vec4(textureColor.rgb, s_alpha);\n" +
                        "}\n");
        // Zero or negative durations fall back to the default, which also keeps the division in
        // onPreDraw from dividing by zero.
        this.duration = (duration <= 0) ? 2000000 : duration;
        this.reverse = reverse;
    }


    @Override
    protected void onInit() {
        alphaLocation = GLES20.glGetUniformLocation(program, "s_alpha");
        GlBuffers.checkGlError("glGetUniformLocation s_alpha");
        GlBuffers.checkLocation(alphaLocation, "s_alpha");
    }

    @Override
    protected void onPreDraw(long timestamp) {
        if (!started) {
            started = true;
            startTime = timestamp;
        }

        // Example: start 1000000, timestamp 1500000, duration 2000000 gives ratio 0.25, so alpha
        // is 0.75 when reversed and 0.25 otherwise.
        float ratio = (float) (timestamp - startTime) / duration * 1.0f;
        // Timestamps earlier than the start give a negative ratio and later ones exceed 1, so both
        // are clamped.
        ratio = Math.max(0.0f, Math.min(1.0f, ratio));
        alpha = (reverse) ? 1.0f - ratio : ratio;

        GLES20.glUniform1f(alphaLocation, alpha);
        GlBuffers.checkGlError("glUniform1f");
    }

    @Override
    public int getTextureTarget() {
        // The fragment shader samples a sampler2D, so the base class's external texture target is
        // replaced with GL_TEXTURE_2D.
        return GLES20.GL_TEXTURE_2D;
    }
}
