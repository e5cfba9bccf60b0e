/*
 * Holds static GL helpers for the renderers. Buffers are direct and in native byte order, so GL
 * can read them. Shader and program creation return 0 on a compile or link failure, while GL
 * errors and missing locations throw RuntimeException. The texture helpers bind the texture they
 * work on and leave it bound.
 */
package com.valravan.videorecording.screen.recorder.media.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.valravan.videorecording.screen.recorder.media.util.MediaLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * GL helpers of the renderers: native-order buffers, programs, textures and error checks. All but
 * the buffer methods need a current GL context.
 */
public final class GlBuffers {

    private static final String TAG = "GlBuffers";

    /**
     * The texture coordinates each buffer was made with, so that flipping is not cumulative.
     */
    private static final Map<FloatBuffer, float[]> UNFLIPPED = new IdentityHashMap<>();

    private GlBuffers() {
    }

    public static FloatBuffer createFloatBuffer(float[] values) {
        // Each float takes 4 bytes, and the position is reset so that GL reads from the start.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public static ShortBuffer createShortBuffer(short[] values) {
        ShortBuffer buffer = ByteBuffer.allocateDirect(values.length * 2)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Rewrites the (u, v) pairs of the buffer with v mirrored when flipped, and as they were made
     * otherwise.
     */
    public static synchronized void setFlipped(FloatBuffer texCoords, boolean flipped) {
        // The first call saves the buffer's current contents as the unflipped coordinates, so the
        // buffer must not be flipped before its first call here.
        float[] original = UNFLIPPED.get(texCoords);
        if (original == null) {
            original = new float[texCoords.capacity()];
            texCoords.position(0);
            texCoords.get(original);
            UNFLIPPED.put(texCoords, original);
        }
        for (int i = 0; i < original.length; i++) {
            // Odd indices hold v, so a v of 0.25 becomes 0.75. Absolute puts leave the position
            // where it was.
            texCoords.put(i, flipped && i % 2 == 1 ? 1f - original[i] : original[i]);
        }
        texCoords.position(0);
    }

    /**
     * Returns 0 when a shader does not compile or the program does not link.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        // A GL error here throws rather than returning 0.
        checkGlError("glCreateProgram");
        if (program == 0) {
            return 0;
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // On a link failure, the log is written and the program is deleted before 0 is returned.
        if (status[0] != GLES20.GL_TRUE) {
            MediaLog.logInfo(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        // checkGlError throws on a GL error before a failed shader reaches glShaderSource.
        checkGlError("glCreateShader " + type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            MediaLog.logInfo(TAG, "shader " + type + " failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    public static void checkGlError(String op) {
        // glGetError returns one recorded error per call, so only the oldest one is reported.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            // For example, GL_INVALID_ENUM gives "glError 0x500".
            throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /**
     * glGetAttribLocation and glGetUniformLocation give -1 for a name that the program lacks.
     */
    public static void checkLocation(int location, String label) {
        // Location 0 is valid; only negative values mean the name is missing.
        if (location < 0) {
            throw new RuntimeException("Unable to locate '" + label + "' in program");
        }
    }

    /**
     * A texture of the given target with linear filtering and edges clamped.
     */
    public static int createTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        checkGlError("glBindTexture " + textures[0]);
        // Clamping to the edge is the only wrap mode that external OES textures allow, so one
        // helper serves both kinds of target.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    public static int createBitmapTexture(Bitmap bitmap) {
        // loadTexture's result is ignored, so a null or recycled bitmap leaves an empty but valid
        // texture.
        int texture = createTexture(GLES20.GL_TEXTURE_2D);
        loadTexture(texture, bitmap);
        return texture;
    }

    public static boolean loadTexture(int textureId, Bitmap bitmap) {
        return loadTexture(textureId, bitmap, false);
    }

    /**
     * Uploads the bitmap into the 2D texture; false for a missing or recycled bitmap. With recycle
     * the bitmap is recycled after the upload.
     */
    public static boolean loadTexture(int textureId, Bitmap bitmap, boolean recycle) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // GLUtils.texImage2D takes the format and size from the bitmap and uploads it to level 0
        // with no border.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        if (recycle) {
            // The pixels are already in GL after the upload, so recycling the bitmap here does not
            // affect the texture.
            bitmap.recycle();
        }
        return true;
    }

    public static int getMaxTextureSize() {
        int[] size = new int[1];
        // This is the largest width or height, in pixels, that the current context accepts for a
        // texture.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
        return size[0];
    }
}
