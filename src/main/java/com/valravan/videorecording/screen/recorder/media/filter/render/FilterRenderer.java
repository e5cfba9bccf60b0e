/*
 * Draws one frame of a timed bitmap overlay through a filter program onto the current GL surface.
 * drawFrame asks the FilterSelector whether its config applies at that time, swaps the current
 * FilterBase only when the filter name calls for a different program class, takes a texture-backed
 * target from a pool keyed by the config, draws a full-screen quad with alpha blending, and puts
 * the target back. It returns 0 when drawn, -2 when nothing applies and -3 when no target is
 * available. release frees the current program and every pooled target.
 */
package com.valravan.videorecording.screen.recorder.media.filter.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.valravan.videorecording.screen.recorder.media.filter.FilterSelector;
import com.valravan.videorecording.screen.recorder.media.filter.config.FilterConfig;
import com.valravan.videorecording.screen.recorder.media.filter.render.target.BitmapRenderTarget;
import com.valravan.videorecording.screen.recorder.media.filter.render.target.RenderTarget;
import com.valravan.videorecording.screen.recorder.media.gl.GlBuffers;
import com.valravan.videorecording.screen.recorder.media.gl.filter.AlphaFadeProgram;
import com.valravan.videorecording.screen.recorder.media.gl.filter.FilterBase;
import com.valravan.videorecording.screen.recorder.media.gl.filter.HexagonMosaicProgram;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;
import com.valravan.videorecording.screen.recorder.media.util.Size;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

public class FilterRenderer {
    /**
     * Four corners of clip space from -1 to 1, each as x, y, z; the draw call passes 12 floats, 3
     * per vertex, 4 vertices.
     */
    private static final float[] VERTEX_COORDS = new float[]{-1.0f, -1.0f, 0.0f, 1.0f, -1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f};
    private static FloatBuffer vertexBuffer = GlBuffers.createFloatBuffer(VERTEX_COORDS);

    private FilterSelector config;
    private FilterBase currentEffect;

    /**
     * Both matrices are set to identity and not changed here, so the quad is drawn without any
     * transform.
     */
    private float[] transformMatrix = new float[16];
    private float[] textureMatrix = new float[16];
    private Size size = new Size(0, 0);
    private final TargetPool targetPool = new TargetPool();
    /**
     * Target used by the latest frame; it is released when no config applies.
     */
    RenderTarget target = null;
    /**
     * The t coordinate runs opposite to vertex y, so the bitmap's first row lands at the top of
     * the quad.
     */
    private static final float[] TEXTURE_COORDS = new float[]{0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};
    private static final FloatBuffer textureBuffer = GlBuffers.createFloatBuffer(TEXTURE_COORDS);

    public FilterRenderer(FilterSelector config) {
        this.config = config;
        matrixInit();
    }

    private void matrixInit() {
        Matrix.setIdentityM(this.transformMatrix, 0);
        Matrix.setIdentityM(this.textureMatrix, 0);
    }

    public void setSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width " + width + " <= 0 || height " + height + " <= 0");
        }
        this.size.setWidth(width);
        this.size.setHeight(height);
    }

    /**
     * The old program is released before the new one is created, so only one program is alive at a
     * time.
     */
    private void setEffect(FilterBase effect) {
        if (currentEffect != null) {
            currentEffect.release();
        }
        effect.create();
        currentEffect = effect;
    }

    public int drawFrame(long st) {
        FilterConfig cfg = config.selectAt(st);
        // When nothing applies, the live target's texture is freed, but the object stays in the
        // pool and bind rebuilds its texture when the config applies again.
        if(cfg == null || cfg.value == null || cfg.timeRange == null){
            if(target != null){
                target.release();
                target = null;
            }
            return -2;
        }

        // For a range of (1000, 4000), the duration is 3000, which is passed to the fade or mosaic
        // program.
        long duration = (Long) cfg.timeRange.second - (Long) cfg.timeRange.first;
        //select filter
        if("TransparencyChangeFilter".equals(cfg.filterName)){
            // The class check keeps the existing program across frames, so a config with a new
            // duration but the same filter class keeps the old program and its old duration.
            if(!(currentEffect instanceof AlphaFadeProgram)){
                setEffect(new AlphaFadeProgram(duration, true));
            }
        }else if("MosaicFilter".equals(cfg.filterName)){
            if(!(currentEffect instanceof HexagonMosaicProgram)){
                setEffect(new HexagonMosaicProgram(duration));
            }
        }else{
            // Any other name falls back to a default AlphaFadeProgram, but a fade program already
            // built for TransparencyChangeFilter also passes this check and is kept.
            if(!(currentEffect instanceof AlphaFadeProgram)){
                setEffect(new AlphaFadeProgram());
            }
        }
        //get bitmap target
        target = targetPool.acquire(cfg);
        if(target == null){
            MediaLog.logError("csd", "No BackgroundTarget found");
            return -3;
        }
        // bind creates the texture only the first time on this thread, or again after release.
        target.bind(size);

        //draw a bitmap destination
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard source-over blending, so the overlay's alpha shows the content already drawn
        // beneath it.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // The effect receives the absolute frame time st, not the time relative to the selector's
        // origin.
        currentEffect.draw(target.getTextureId(), vertexBuffer, 12, 3, 4, textureBuffer, 8, this.transformMatrix, this.textureMatrix, null, st);
        GLES20.glDisable(GLES20.GL_BLEND);

        targetPool.recycle(cfg,target);

        return 0;
    }

    public void release() {
        if (currentEffect != null) {
            currentEffect.release();
        }
        targetPool.releaseAll();
    }

    /**
     * Keys are FilterConfig objects, which do not override equals here, so each config instance
     * has its own target; the methods are synchronized so pool changes do not interleave.
     */
    private class TargetPool {
        private final Map<FilterConfig, RenderTarget> targets = new HashMap<>();

        TargetPool() {
        }

        synchronized RenderTarget acquire(FilterConfig key) {
            RenderTarget target = this.targets.remove(key);
            if (target == null) {
                // drawFrame has already rejected a null value, so setConfig's check passes here.
                target = new BitmapRenderTarget();
                target.setConfig(key);
            }
            return target;
        }

        synchronized void recycle(FilterConfig config, RenderTarget target) {
            this.targets.put(config, target);
        }

        synchronized void releaseAll() {
            for (Map.Entry<FilterConfig, RenderTarget> entry : this.targets.entrySet()) {
                RenderTarget value = entry.getValue();
                if (value != null) {
                    value.release();
                }
            }
            this.targets.clear();
        }
    }
}
