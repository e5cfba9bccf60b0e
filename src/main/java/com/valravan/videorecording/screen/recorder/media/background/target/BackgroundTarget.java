/*
 * Holds a timed background source and turns it into a GL texture in two stages for each thread:
 * draw first gets a texture id from createTexture, then has the subclass fill it through render.
 * Each stage runs until it succeeds once, and its flag stays set until reset or a reload clears
 * it. The progress flags and the texture id are thread-local, so each GL thread keeps its own
 * texture, while config is shared by every thread. setConfig must come before draw or
 * getTextureId, which throw otherwise.
 */
package com.valravan.videorecording.screen.recorder.media.background.target;

import android.opengl.GLES20;

import com.valravan.videorecording.screen.recorder.media.encoding.timeline.TimedItem;
import com.valravan.videorecording.screen.recorder.media.gl.GlBuffers;
import com.valravan.videorecording.screen.recorder.media.util.BooleanThreadLocal;
import com.valravan.videorecording.screen.recorder.media.util.RangeUtils;
import com.valravan.videorecording.screen.recorder.media.util.Size;

public abstract class BackgroundTarget<T> {
    private final ThreadLocal<Boolean> textureLoaded = new BooleanThreadLocal();
    private final ThreadLocal<Boolean> rendered = new BooleanThreadLocal();
    private final ThreadLocal<Boolean> setupDone = new BooleanThreadLocal();

    protected TimedItem<T> config;
    /**
     * -12345 marks that this thread has no texture; deleteTexture compares against it before
     * freeing.
     */
    private final ThreadLocal<Integer> threadTextureId = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return -12345;
        }
    };

    BackgroundTarget() {
    }


    public void setConfig(TimedItem<T> config) {
        if (config == null || config.value == null) {
            throw new IllegalArgumentException("config or config.src is null");
        }
        this.config = config;
    }


    public final boolean draw(Size size) {
        if (config == null) {
            throw new IllegalArgumentException("You should init first");
        }

        //if resource not loaded ,create it
        if (needsLoad()) {
            // Frees any earlier texture before a new id replaces this thread's, so a retry after a
            // failed load does not leak the old one.
            deleteTexture();

            // Only the first id is used; an id of 0 or less is still stored but leaves the thread
            // unloaded, so the next draw runs this branch again.
            int newTextureId = createTexture()[0];
            threadTextureId.set(newTextureId);
            if (newTextureId > 0) {
                markLoaded();
            }
        }
        //if resource has be loaded ,but not yet render it
        if (textureLoaded.get() && needsRender()) {
            // A failed render leaves rendered unset, so the next draw retries the upload into the
            // same texture without creating a new one.
            if (render(threadTextureId.get(), size)) {
                markRendered();
            }
        }

        // Records that draw has run on this thread, which checkReady tests before getTextureId
        // answers; reset clears it.
        setupDone.set(true);

        //if resource has be loaded and render successful ,return true;
        return textureLoaded.get() && rendered.get();
    }

    private void markLoaded() {
        textureLoaded.set(true);
    }

    private void markRendered() {
        rendered.set(true);
    }


    boolean needsLoad() {
        return !textureLoaded.get();
    }

    boolean needsRender() {
        return !rendered.get();
    }


    /**
     * create a new texture
     */
    int[] createTexture() {
        return new int[]{GlBuffers.createTexture(GLES20.GL_TEXTURE_2D)};
    }

    /**
     * Subclasses fill textureId with their source for the given target size and return whether the
     * upload worked.
     */
    abstract boolean render(int textureId, Size size);


    public void reset() {
        setupDone.set(false);
        deleteTexture();
    }

    /**
     * Both flags are cleared even when no texture exists, so the next draw on this thread loads
     * and renders from scratch.
     */
    private void deleteTexture() {
        textureLoaded.set(false);
        rendered.set(false);

        int currentTextureId = threadTextureId.get();
        if (currentTextureId != -12345) {
            GLES20.glDeleteTextures(1, new int[]{currentTextureId}, 0);
            threadTextureId.set(-12345);
        }
    }


    /**
     * Returns this thread's id, which is -12345 if no texture has been created on this thread.
     */
    public int getTextureId() {
        checkReady();

        return threadTextureId.get();
    }

    private void checkReady() {
        if (config == null) {
            throw new IllegalStateException("You should init BackgroundTarget first");
        } else if (setupDone.get() == null) {
            throw new IllegalStateException("You should call elgSetup first");
        }
    }



    /**
     * With no config this reports the target as finished; otherwise RangeUtils decides from the
     * config's time range.
     */
    public boolean isPastEnd(long time) {
        return config == null || RangeUtils.isAfterEnd(time, config.timeRange);
    }

}
