/*
 * Carries one chunk of media data between producer and consumer, with its timestamp, codec buffer
 * index, track index and optional codec BufferInfo. Releasing it hands it back through the
 * optional listener. createEndOfStream builds an empty marker that carries only the end-of-stream
 * flag.
 */
package com.valravan.videorecording.screen.recorder.media.util;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class MediaBuffer {
    /**
     * This is null for buffers made by the two-argument constructor, which makes release a no-op.
     */
    private OnBufferReleasedListener listener;

    /**
     * The index fields stay 0 unless a constructor sets them.
     */
    public int bufferIndex;
    public int trackIndex;

    /**
     * Stays null unless a constructor or createEndOfStream sets it, and toString then prints it as
     * null.
     */
    public MediaCodec.BufferInfo bufferInfo;
    public ByteBuffer buffer;

    /**
     * 微秒
     */
    public long timestampUs;

    public MediaBuffer(ByteBuffer buffer, long timestampUs) {
        this(null, buffer, timestampUs);
    }

    public MediaBuffer(OnBufferReleasedListener listener, ByteBuffer buffer, long timestampUs) {
        this.listener = listener;
        this.buffer = buffer;
        this.timestampUs = timestampUs;
    }

    /**
     * This constructor leaves timestampUs and both indexes at 0.
     */
    public MediaBuffer(OnBufferReleasedListener listener, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        this.listener = listener;
        this.buffer = buffer;
        this.bufferInfo = bufferInfo;
    }

    public MediaBuffer(OnBufferReleasedListener listener, int bufferIndex, ByteBuffer buffer, long timestampUs) {
        this.listener = listener;
        this.bufferIndex = bufferIndex;
        this.buffer = buffer;
        this.timestampUs = timestampUs;
    }

    public MediaBuffer(OnBufferReleasedListener listener, int bufferIndex, int trackIndex, MediaCodec.BufferInfo bufferInfo, ByteBuffer buffer, long timestampUs) {
        this.listener = listener;
        this.bufferIndex = bufferIndex;
        this.trackIndex = trackIndex;
        this.bufferInfo = bufferInfo;
        this.buffer = buffer;
        this.timestampUs = timestampUs;
    }

    public void release() {
        release(false);
    }

    /**
     * discard is only passed on to the listener; the buffer's own fields are not reset.
     */
    public void release(boolean discard) {
        if (this.listener != null) {
            this.listener.onBufferReleased(this, discard);
        }
    }

    public int remaining() {
        // A null buffer counts as 0 bytes, as in end-of-stream markers.
        return this.buffer == null ? 0 : this.buffer.remaining();
    }

    /**
     * 创建一个表示流结束的空缓冲
     */
    public static MediaBuffer createEndOfStream() {
        // The marker has no listener, no data and a timestamp of 0.
        MediaBuffer endBuffer = new MediaBuffer(null, 0L);
        endBuffer.bufferInfo = new MediaCodec.BufferInfo();
        endBuffer.bufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        return endBuffer;
    }

    @Override
    public String toString() {
        return "MediaBuffer[trackIndex:" + trackIndex
                + ", bufferIndex:" + bufferIndex
                + ", timeStampUs:" + timestampUs
                + ", bufferInfo:" + (bufferInfo == null ? "null]" : "[offset:" + bufferInfo.offset
                + ", size:" + bufferInfo.size
                + ", pts:" + bufferInfo.presentationTimeUs
                + ", flags:" + bufferInfo.flags
                + "]]");
    }
}
