/*
 * Renders a 2D texture through a fragment shader read from a raw resource, animating two uniforms
 * over time. The first timestamp seen by onPreDraw becomes the start. From the elapsed time, len
 * grows from 0.0001 to 0.08 and s_alpha falls from 1 to 0 over the duration. Both values are
 * uploaded before each draw that the base class issues.
 */
package com.valravan.videorecording.screen.recorder.media.gl.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.valravan.videorecording.screen.recorder.media.MediaInitializer;
import com.valravan.videorecording.screen.recorder.media.MosaicResources;
import com.valravan.videorecording.screen.recorder.media.gl.GlBuffers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class HexagonMosaicProgram extends TextureArrayProgram {

    /**
     * Read once, when the class initializes, so the application context must already be available
     * from MediaInitializer; the result is null if reading fails.
     */
    public static final String fragmentShaderSource = loadRawResource(MediaInitializer.getAppContext(), MosaicResources.MosaicIds.hexagon_mosaic_frag);

    private float len;
    private float alpha;
    private int lenLocation;
    private int alphaLocation;

    private long startTime;
    private boolean started;
    private long duration;

    public HexagonMosaicProgram() {
        super("uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uSTMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "  gl_Position = uMVPMatrix * aPosition;\n" +
                "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                "}\n", fragmentShaderSource);
        duration = 2000000;
    }

    public HexagonMosaicProgram(long duration) {
        super("uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uSTMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "  gl_Position = uMVPMatrix * aPosition;\n" +
                "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                "}\n", fragmentShaderSource);
        // Zero or negative durations fall back to the default, so both ratios never divide by
        // zero.
        this.duration = (duration <= 0) ? 2000000 : duration;
    }


    @Override
    protected void onInit() {
        lenLocation = GLES20.glGetUniformLocation(program, "len");
        GlBuffers.checkGlError("glGetUniformLocation len");
        GlBuffers.checkLocation(lenLocation, "len");

        alphaLocation = GLES20.glGetUniformLocation(program, "s_alpha");
        GlBuffers.checkGlError("glGetUniformLocation s_alpha");
        GlBuffers.checkLocation(alphaLocation, "s_alpha");
    }

    @Override
    protected void onPreDraw(long timestamp) {
        // Latched once; nothing resets it, so both animations run a single time for each instance.
        if (!started) {
            started = true;
            startTime = timestamp;
        }

        // Both updates compute their values from the same startTime.
        updateAlpha(timestamp);
        updateLength(timestamp);

        GLES20.glUniform1f(lenLocation, len);
        GlBuffers.checkGlError("glUniform1f");

        GLES20.glUniform1f(alphaLocation, alpha);
        GlBuffers.checkGlError("glUniform1f");
    }


    private void updateAlpha(long timestamp) {
        float ratio = (float) (timestamp - startTime) / duration * 1.0f;
        ratio = Math.max(0.0f, Math.min(1.0f, ratio));
        // Fades from 1 to 0 across the duration and then stays at 0.
        alpha = 1.0f - ratio;
    }

    private void updateLength(long timestamp) {
        float ratio = (float) (timestamp - startTime) / duration;
        // Scales elapsed progress onto 0..0.08, and then offsets it by 0.0001 so that len is never
        // zero. Example: halfway through gives 0.04 + 0.0001 = 0.0401; at the end, 0.0801 is
        // clamped to 0.08; before the start it is held at 0.0001.
        ratio = 0.08f * ratio;
        ratio = Math.max(0.0001f, Math.min(0.08f, ratio + 0.0001f));
        len = ratio;
    }

    /**
     * Reads the resource line by line and appends '\n' after each line, so the text always ends
     * with a newline; returns null on an IOException.
     */
    private static String loadRawResource(Context context, int rawResId) {
        StringBuilder result = new StringBuilder();
        BufferedReader reader = null;
        try {
            InputStreamReader is = new InputStreamReader(context.getResources().openRawResource(rawResId));
            reader = new BufferedReader(is);

            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line).append('\n');
            }
            return result.toString();
        } catch (IOException exception) {
            return null;
        } finally {
            // Closing the BufferedReader also closes the wrapped reader and the resource stream.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int getTextureTarget() {
        // Binds the input as an ordinary 2D texture instead of the external target the base class
        // uses.
        return GLES20.GL_TEXTURE_2D;
    }
}
