/*
 * Places a video frame on an output surface, with optional crop, rotation, a 16:9 background box,
 * decorations and an effect filter, and sets the GL viewport and scissor for each drawing stage.
 * Every layout setter except setScaleMode and setEffect ends in updateLayout, which derives three
 * top-left-origin rects from the current fields: drawRect for the whole video, cropRect for the
 * visible crop on screen, and backgroundRect for the background box. render uses these to draw the
 * background and leave GL aimed at the video area. drawFrame then draws decorations and the effect
 * filter. releaseFilters frees the three helpers, and the setters can create them again.
 */
package com.valravan.videorecording.screen.recorder.media.image;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.valravan.videorecording.screen.recorder.media.encoding.timeline.TimedItemList;
import com.valravan.videorecording.screen.recorder.media.encoding.timeline.background.BackgroundRenderer;
import com.valravan.videorecording.screen.recorder.media.filter.FilterSelector;
import com.valravan.videorecording.screen.recorder.media.filter.render.FilterRenderer;
import com.valravan.videorecording.screen.recorder.media.timeline.TimelineIndex;
import com.valravan.videorecording.screen.recorder.media.overlay.DecorationDrawer;
import com.valravan.videorecording.screen.recorder.media.gles.BaseSurface;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;
import com.valravan.videorecording.screen.recorder.media.util.ScaleTypeUtils;

import java.nio.ByteBuffer;

class EditSurface extends BaseSurface {
  private ScaleTypeUtils.ScaleType scaleMode = ScaleTypeUtils.ScaleType.FIT_XY;
  private RectF cropArea = null;
  private boolean relativeCrop;

  private int videoWidth;
  private int videoHeight;

  private Rect drawRect = new Rect();
  private Rect cropRect;

  private Rect backgroundRect;

  private int surfaceWidth;
  private int surfaceHeight;

  /**
   * Boxed so that null means setMirrored was never called; helpers created before that call are
   * left unflipped.
   */
  private Boolean mirrored;

  private DecorationDrawer decorationDrawer;
  private BackgroundRenderer backgroundRenderer;
  private FilterRenderer effectFilter;


  /**
   * Surface and video sizes are stored before updateLayout runs, because the layout reads only
   * these fields.
   */
  EditSurface(int surfaceWidth, int surfaceHeight, int videoWidth, int videoHeight) {
    this.surfaceWidth = surfaceWidth;
    this.surfaceHeight = surfaceHeight;
    this.videoWidth = videoWidth;
    this.videoHeight = videoHeight;

    updateLayout();
    setSurfaceSize(surfaceWidth, surfaceHeight);
    setVideoSize(videoWidth, videoHeight);
  }

  /**
   * Any previous drawer is released before it is replaced, and the stored mirror flag is passed to
   * the new one.
   */
  public void setDecorations(TimelineIndex timeline) {
    if (decorationDrawer != null) {
      decorationDrawer.release();
      decorationDrawer = null;
    }
    if (timeline != null) {
        decorationDrawer = new DecorationDrawer(timeline);
        if (mirrored != null) {
            decorationDrawer.setFlipped(mirrored);
        }
    }
    // With no background items present, the background size comes from the crop rect or from the full
    // surface.
    updateLayout();
  }

  public void setBackgroundItems(TimedItemList backgroundList) {
    if (backgroundRenderer != null) {
      backgroundRenderer.release();
      backgroundRenderer = null;
    }
    if (backgroundList != null) {
      backgroundRenderer = new BackgroundRenderer(backgroundList);
      if (mirrored != null) {
          backgroundRenderer.setFlipped(mirrored);
      }
    }
    updateLayout();
  }

  /**
   * The filter always covers the full surface, so changing it does not need a new layout.
   */
  public void setEffect(FilterSelector filter) {
    if (effectFilter != null) {
      effectFilter.release();
      effectFilter = null;
    }
    if (filter != null) {
      effectFilter = new FilterRenderer(filter);
      effectFilter.setSize(surfaceWidth, surfaceHeight);
    }
  }

  /**
   * No relayout is done here, so a new mode takes effect only when a later call runs updateLayout.
   */
  public void setScaleMode(ScaleTypeUtils.ScaleType scaleMode) {
    this.scaleMode = scaleMode;
  }

  /**
   *
   * @param crop crop area, or null to disable cropping.
   * @param relativeCrop true if the crop area is given as fractions of the video size, false if in video pixels.
   */
  public void setCrop(RectF crop, boolean relativeCrop) {
    // An empty or inverted crop disables cropping. relativeCrop is then left unchanged.
    if (crop == null || crop.width() <= 0 || crop.height() <= 0) {
      cropArea = null;
    } else {
      this.relativeCrop = relativeCrop;
      cropArea = crop;
    }
    updateLayout();
  }

  @Override
  public void setRotation(int degree) {
      super.setRotation(degree);
      updateLayout();
  }

  @Override
  public void setMirrored(boolean mirror) {
      super.setMirrored(mirror);
      this.mirrored = mirror;
      if (backgroundRenderer != null) {
          backgroundRenderer.setFlipped(mirror);
      }
      if (decorationDrawer != null) {
          decorationDrawer.setFlipped(mirrored);
      }
  }

  private void updateLayout() {
    // A rotation of 90 or 270 swaps width and height, so a 1920x1080 video rotated by 90 is laid
    // out as 1080x1920.
    boolean swap = (getRotation() / 90) % 2 != 0;

    int videoWidth = swap ? this.videoHeight : this.videoWidth;
    int videoHeight = swap ? this.videoWidth : this.videoHeight;

    int rangeWidth = surfaceWidth;
    int rangeHeight = surfaceHeight;

    RectF crop;
    if (this.cropArea == null || this.cropArea.width() <= 0 || this.cropArea.height() <= 0) {
        crop = null;
    } else if (!this.relativeCrop) {
        crop = this.cropArea;
    } else {
        // Relative crop fractions are scaled by the rotated size: left 0.25 and right 0.75 of a
        // 1080 width give 270 to 810.
        crop = new RectF(this.cropArea.left * videoWidth,
            this.cropArea.top * videoHeight,
            this.cropArea.right * videoWidth,
            this.cropArea.bottom * videoHeight);
    }

    if (backgroundRenderer != null) {
      // The background area is a 16:9 box whose height is the crop or video height. The rest of the
      // layout happens inside it.
      int height = crop != null ? (int)crop.height() : this.videoHeight;
      // The box width is 16/9 of its height, so a height of 1080 gives a 1920x1080 box that
      // scaleMode then fits into the surface. Without a crop, the unrotated video height is used.
      backgroundRect = ScaleTypeUtils.scaleRect(
          surfaceWidth, surfaceHeight, 16 * height/9, height, scaleMode);

      rangeWidth = backgroundRect.width();
      rangeHeight = backgroundRect.height();
    } else {
      backgroundRect = null;
    }

    // Update the crop rect on screen.
    if (this.cropArea != null && this.cropArea.width() > 0
        && this.cropArea.height() > 0) {
      // The crop size is fitted inside the background box, or else inside the surface. Only the
      // box's vertical offset is added afterwards.
      Rect screenCrop = ScaleTypeUtils.scaleRect(
          rangeWidth, rangeHeight, (int)crop.width(), (int)crop.height(), scaleMode);

      if (backgroundRect != null) {
        screenCrop.top += backgroundRect.top;
        screenCrop.bottom += backgroundRect.top;
      }
      cropRect = screenCrop;
      MediaLog.logInfo("EditSurface", "video crop rect:"+cropRect.toString());

      // Update the video draw rect, scale factor based on the crop area on screen, and video rendered size.
      float xScale = 1.f * screenCrop.width() / crop.width();
      float yScale = 1.f * screenCrop.height() / crop.height();

      drawRect.left = (int)(screenCrop.left - crop.left * xScale);
      drawRect.right = (int)(drawRect.left + videoWidth * xScale);
      drawRect.top = (int)(screenCrop.top - crop.top * yScale);
      drawRect.bottom = (int)(drawRect.top + videoHeight * yScale);
    } else {
      cropRect = null;
      // Without a crop, the whole rotated video is fitted into the available range.
      drawRect = ScaleTypeUtils.scaleRect(rangeWidth, rangeHeight, videoWidth, videoHeight, scaleMode);
      if (backgroundRect != null) {
          drawRect.top += backgroundRect.top;
          drawRect.bottom += backgroundRect.top;
      }
    }
    MediaLog.logInfo("EditSurface", "video draw rect:"+drawRect.toString());
    MediaLog.logInfo("EditSurface", "video background rect:" + (backgroundRect != null ? backgroundRect.toString() : null));

    // The background drawers are sized to the background box, or to the crop, or else to the full
    // surface.
    if (backgroundRect != null) {
      rangeWidth = backgroundRect.width();
      rangeHeight = backgroundRect.height();
    } else if (cropRect != null) {
      rangeWidth = cropRect.width();
      rangeHeight = cropRect.height();
    }

    if (backgroundRenderer != null) {
      backgroundRenderer.setSize(rangeWidth, rangeHeight);
    }
    if (decorationDrawer != null) {
        decorationDrawer.setSize(rangeWidth, rangeHeight);
    }
  }

  @Override
  public void render(long timeUS) {
    // The background is drawn first in its own viewport. Afterwards the viewport is left on
    // drawRect, with the scissor enabled on the crop when there is one.
    if (backgroundRenderer != null) {
      applyViewport(backgroundRect);
      backgroundRenderer.render(timeUS);
    }

    applyViewport(drawRect);

    if (this.cropRect != null) {
      GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
      // GL's scissor origin is at the bottom left, so the y value is measured up from the bottom
      // edge of the surface.
      GLES20.glScissor(
        cropRect.left, surfaceHeight - cropRect.top - cropRect.height(),
        cropRect.width(), cropRect.height());
    }
  }

  @Override
  public void drawFrame(long timeUS) {
    // Disable scissor test and reset viewport to full size.
    GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);

    if (backgroundRect != null) {
      applyViewport(backgroundRect);
    } else if (this.cropRect != null){
      applyViewport(this.cropRect);
    }

    if (decorationDrawer != null) {
        decorationDrawer.draw(timeUS);
    }

    // The full viewport is restored so the effect filter covers the whole surface.
    GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
    if (effectFilter != null) {
        effectFilter.drawFrame(timeUS);
    }
  }

  private void applyViewport(Rect rect) {
    if (rect != null) {
      // Converts a top-left rect to GL's bottom-left origin: with surfaceHeight 1920, top 420 and
      // height 1080, y becomes 420.
      GLES20.glViewport(rect.left, surfaceHeight- rect.top - rect.height(), rect.width(), rect.height());
    }
  }

  @Override
  public ByteBuffer readPixels() {
    return readPixelBuffer(false);
  }

    @Override
    public void releaseSurface() {
        super.releaseSurface();
    }

  @Override
  public void releaseFilters() {
    // Each helper is released and set to null, so render and drawFrame skip it until a setter
    // supplies a new one.
    if (decorationDrawer != null) {
        decorationDrawer.release();
        decorationDrawer = null;
    }
    if (backgroundRenderer != null) {
      backgroundRenderer.release();
      backgroundRenderer = null;
    }

    if (effectFilter != null) {
        effectFilter.release();
        effectFilter = null;
    }
  }
}
