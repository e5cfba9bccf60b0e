/*
 * Holds a FilterConfig and one GL texture id that a subclass creates from it. bind creates the
 * texture the first time it is called on a thread, and release deletes it. The ready flag is
 * thread-local, but the id is a single field shared by every thread.
 */
package com.valravan.videorecording.screen.recorder.media.filter.render.target;

import android.opengl.GLES20;

import com.valravan.videorecording.screen.recorder.media.filter.config.FilterConfig;
import com.valravan.videorecording.screen.recorder.media.util.Size;

public abstract class RenderTarget<T> {

    private final ThreadLocal<Boolean> ready = new ThreadLocal<>();
    protected FilterConfig<T> target;
    /**
     * -12345 means no texture is held.
     */
    private int textureId = -12345;

    RenderTarget() {
    }

    public void setConfig(FilterConfig<T> config) {
        if (config == null || config.value == null) {
            throw new IllegalArgumentException("config or config.src is null");
        }
        this.target = config;
    }

    public final void bind(Size size) {
        if (this.target == null) {
            throw new IllegalArgumentException("You should init first");
        } else if (this.ready.get() == null || !this.ready.get()) {
            deleteTexture();
            this.textureId = createTextureIds(size)[0];
            this.ready.set(true);
        }
    }

    abstract int[] createTextureIds(Size size);

    public void release() {
        this.ready.set(false);
        deleteTexture();
    }

    private void deleteTexture() {
        // Negative ids are skipped as well as the sentinel, so glDeleteTextures only receives ids
        // of zero or more.
        if (this.textureId != -12345 && this.textureId >= 0) {
            GLES20.glDeleteTextures(1, new int[]{this.textureId}, 0);
            this.textureId = -12345;
        }
    }

    public int getTextureId() {
        checkReady();
        return this.textureId;
    }

    /**
     * Only a null flag throws, so after release sets it to false, getTextureId returns -12345
     * instead of throwing.
     */
    private void checkReady() {
        if (this.target == null) {
            throw new IllegalStateException("You should init BackgroundTarget first");
        } else if (this.ready.get() == null) {
            throw new IllegalStateException("You should call elgSetup first");
        }
    }
}
