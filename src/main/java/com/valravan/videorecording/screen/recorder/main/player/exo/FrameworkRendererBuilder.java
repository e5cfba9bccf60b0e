/*
 * Builds the video, audio and text renderers for one media item, given either a Uri or a plain
 * file path. It hands them to ExoMediaPlayer.setRenderers within the same call, so the build is
 * complete before buildRenderers returns.
 */
package com.valravan.videorecording.screen.recorder.main.player.exo;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;

import com.google.android.exoplayer.FrameworkSampleSource;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

public class FrameworkRendererBuilder implements ExoMediaPlayer.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final Uri uri;
    /**
     * Exactly one of uri and path is non-null, depending on which constructor ran; buildRenderers
     * uses uri whenever it is set.
     */
    private final String path;

    public FrameworkRendererBuilder(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
        path = null;
    }

    public FrameworkRendererBuilder(Context context, String userAgent, String path) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = null;
        this.path = path;
    }

    @Override
    public void buildRenderers(ExoMediaPlayer player) {
        // The meter is created on the player's handler and passed to setRenderers, so that
        // ExoMediaPlayer.getBandwidthMeter can return it.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(player.getHandler(), null);
        FrameworkSampleSource sampleSource = uri != null ?
            new FrameworkSampleSource(context, uri, null) :
            new FrameworkSampleSource(path);
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context,
            sampleSource, MediaCodecSelector.a, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
            5000L, player.getHandler(), player, 50);

        // Build audio renderer.
        sampleSource = uri != null ?
            new FrameworkSampleSource(context, uri, null) :
            new FrameworkSampleSource(path);
        // Audio gets its own second FrameworkSampleSource, and the text renderer below shares that
        // one rather than getting a third.
        MediaCodecAudioTrackRenderer audioRenderer;
        audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.a, null,
            true, player.getHandler(), player, AudioCapabilities.a(context), AudioManager.STREAM_MUSIC);

        // Build text renderer.
        TextTrackRenderer textRenderer = new TextTrackRenderer(sampleSource, player,
            player.getHandler().getLooper());

        // Invoke the callback.
        TrackRenderer[] renderers = new TrackRenderer[4];
        // Slot 3 stays null, and setRenderers turns it into a DummyTrackRenderer; the 0 video and
        // 1 audio order is what setRenderers reads.
        renderers[0] = videoRenderer;
        renderers[1] = audioRenderer;
        renderers[2] = textRenderer;
        player.setRenderers(renderers, bandwidthMeter);
    }

    /**
     * Nothing is left to cancel, since buildRenderers runs to completion synchronously.
     */
    @Override
    public void cancel() {

    }
}
