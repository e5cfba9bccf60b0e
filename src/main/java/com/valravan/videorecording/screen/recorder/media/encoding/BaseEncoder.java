/*
 * Base for video encoders that take input through a codec Surface rather than through buffers. The
 * constructor rounds the requested size up to multiples of 16 and replaces a non-positive frame
 * rate with 20. configureSurface asks the default encoder selector for a codec that matches those
 * values plus a separate encode size. It then adopts the codec and format it returns, reloads
 * width, height, frame rate and bit rate from that format, and creates the input surface.
 * Subclasses call configureSurface while preparing and read the final values through the getters.
 */
package com.valravan.videorecording.screen.recorder.media.encoding;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.valravan.videorecording.screen.recorder.media.codec.encoder.AbstractEncoder;
import com.valravan.videorecording.screen.recorder.media.util.CodecInfo;
import com.valravan.videorecording.screen.recorder.media.util.CodecSelector;
import com.valravan.videorecording.screen.recorder.media.util.EncoderSelector;

import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class BaseEncoder extends AbstractEncoder {

    private static int[] surfaceColorFormats = new int[]{
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
    };

    protected int width;
    protected int height;

    protected int frameRate = -1;
    protected int bitRate = -1;

    public BaseEncoder(int width, int height, int bitRate, int frameRate) {
        // round the size up to a multiple of 16
        this.width = (width + 15) & ~15;
        // For example a height of 1080 becomes 1095 & ~15 = 1088, while 1280 is already a multiple
        // of 16 and stays 1280.
        this.height = (height + 15) & ~15;
        logMessage("resize from [" + width + ", " + height + "] to [" + this.width + ", " + this.height + "]");
        this.bitRate = bitRate;
        // A frame rate of zero or below falls back to 20; the bit rate is stored exactly as given.
        this.frameRate = frameRate <= 0 ? 20 : frameRate;
    }

    /**
     * Overwrites the requested values with those in the selected format, so the getters report
     * what the codec was set up with rather than what was asked for.
     */
    protected void readFormat(MediaFormat format) {
        this.width = format.getInteger(MediaFormat.KEY_WIDTH);
        this.height = format.getInteger(MediaFormat.KEY_HEIGHT);
        this.frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        this.bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
    }

    protected Surface configureSurface(String mimeType, int encodeWidth, int encodeHeight) {
        // Clearing both end-of-stream flags lets a new stream start after an earlier one ended.
        inputEos = false;
        outputEos = false;

        final EncoderSelector selector = EncoderSelector.DEFAULT;
        // Asks for COLOR_FormatSurface, the single entry in surfaceColorFormats, because frames
        // arrive through a Surface and not through buffers.
        final CodecInfo ci = selector.selectEncoder(buildParams(mimeType,
                encodeWidth, encodeHeight, surfaceColorFormats[0]), true);
        // When no encoder matches, this returns null before codec or format is touched.
        if (ci == null) {
            return null;
        }
        this.codec = ci.codec;
        format = ci.format;
        readFormat(format);
        logMessage("format: " + format);
        try {
            // An exception from createInputSurface also yields null, so callers cannot tell the
            // two failure cases apart.
            return this.codec.createInputSurface();
        } catch (Exception e) {
            return null;
        }
    }

    private Map<String, Object> buildParams(String mime, int encWidth, int encHeight, int colorFormat) {
        // The rounded width and height fields go in as the main size, and the encode size is
        // passed alongside them.
        final Map<String, Object> videoProps = CodecSelector.buildVideoConfig(
                mime,
                width,
                height,
                frameRate,
                bitRate,
                3,
                colorFormat,
                encWidth,
                encHeight);
        return videoProps;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getFrameRate() {
        return frameRate;
    }

    @Override
    public boolean isAudio() {
        return false;
    }
}
