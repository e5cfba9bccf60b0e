/*
 * Defines the muxing calls shared by RecordMuxer and Mp4TrackMuxer, so recording code can write
 * through either one.
 */
package com.valravan.videorecording.screen.recorder.media.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Writes encoded tracks into a media file, in the order of MediaMuxer: add every track, start,
 * write samples, stop, close.
 */
public interface Muxer {

    /**
     * Returns the track index, or -1 when the track cannot be added.
     */
    int addTrack(MediaFormat format);

    boolean start();

    /**
     * The index is the one addTrack returned; buffer and info describe one encoded sample.
     */
    int writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) throws Exception;

    boolean stop();

    void close();
}
