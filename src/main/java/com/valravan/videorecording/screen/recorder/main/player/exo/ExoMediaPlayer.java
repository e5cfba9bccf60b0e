/*
 * Wraps an ExoPlayer instance behind a MediaPlayer-like API. Callers register listeners through
 * setters, and the class receives the library's renderer, source, DRM and bandwidth callbacks and
 * forwards them to those listeners. prepare or prepareFromPath only chooses a RendererBuilder.
 * reset asks that builder to build, and the builder hands the renderers back through setRenderers,
 * which fills empty slots, resends the stored surface and gives the renderers to the player. The
 * playbackState field overlays the player's own state during that build, and getPlaybackState
 * merges the two. notifyStateChanged reports only real changes and derives the prepared and
 * completion events from state transitions.
 */
package com.valravan.videorecording.screen.recorder.main.player.exo;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;

import com.google.android.exoplayer.CodecCounters;
import com.google.android.exoplayer.DummyTrackRenderer;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.dash.DashChunkSource;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.util.DebugTextViewHelper;
import com.google.android.exoplayer.util.PlayerControl;
import com.google.android.exoplayer.util.Util;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * An abstraction of media player
 * @see RendererBuilder
 */
public class ExoMediaPlayer implements ExoPlayer.Listener, MediaCodecAudioTrackRenderer.EventListener,
    MediaCodecVideoTrackRenderer.EventListener, ChunkSampleSource.EventListener, DashChunkSource.EventListener,
    StreamingDrmSessionManager.EventListener, HlsSampleSource.EventListener, MetadataTrackRenderer.MetadataRenderer<Map<String, Object>>,
    TextRenderer, BandwidthMeter.EventListener, DebugTextViewHelper.Provider {

    // Listener
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorHandler;
    private OnVideoSizeChangedListener videoSizeListener;
    private OnInternalErrorListener internalErrorListener;
    private OnInfoListener infoListener;
    private OnStateChangedListener stateChangeListener;
    private CueListener captionListener;
    private MetadataListener metadataListener;
    private OnBufferedPercentageChangedListener bufferedPercentListener;
    private OnRenderedToSurfaceListener surfaceDrawListener;

    /**
     * Kept to build the user agent string and the FrameworkRendererBuilder instances in
     * prepareFromPath and createSource.
     */
    private Context context;
    private final ExoPlayer player;
    private final PlayerControl playerControl;
    /**
     * Made with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs this player, and that thread must have one. Builders pass it to their renderers
     * and bandwidth meter, and the text renderer uses its Looper.
     */
    private final Handler handler;
    /**
     * Last value returned by getPlaybackState as seen in notifyStateChanged, kept so that only
     * changes are reported and acted on.
     */
    private int lastPlaybackState;
    /**
     * Overlay kept by this class apart from the player's state: reset sets 2, setRenderers sets 3,
     * and stop or a player error sets 1. getPlaybackState combines it with player.a().
     */
    private int playbackState;
    /**
     * Last value of player.b() seen in notifyStateChanged, compared on each call to detect a
     * change.
     */
    private boolean playWhenReady;
    /**
     * Stored so that setRenderers can resend it to a video renderer that did not yet exist when
     * setSurface was called.
     */
    private Surface surface;
    private RendererBuilder rendererBuilder;
    private TrackRenderer videoRenderer;
    private TrackRenderer audioRenderer;
    /**
     * These three are filled in by setRenderers and onDownstreamFormatChanged and returned by the
     * DebugTextViewHelper.Provider getters below.
     */
    private CodecCounters codecCounters;
    private Format format;
    private BandwidthMeter bandwidthMeter;
    /**
     * Last value given to setPlayerVolume, used to skip repeated calls; reset and stop set it back
     * to 1.0 directly.
     */
    private float volume = 1.0f;

    /**
     * Both state fields begin at 1, so until reset runs, getPlaybackState just returns player.a().
     */
    public ExoMediaPlayer(Context context) {
        this.context = context;
        player = ExoPlayer.Factory.a(4, 1000, 5000);
        player.a(this);
        playerControl = new PlayerControl(player);
        handler = new Handler();
        lastPlaybackState = 1;
        playbackState = 1;
        player.a(2, -1);
    }

    public void setPreparedListener(OnPreparedListener l) {
        this.preparedListener = l;
    }

    public void setCompletionListener(OnCompletionListener l) {
        this.completionListener = l;
    }

    public void setErrorHandler(OnErrorListener l) {
        this.errorHandler = l;
    }

    public void setVideoSizeListener(OnVideoSizeChangedListener l) {
        this.videoSizeListener = l;
    }

    public void setInternalErrorListener(OnInternalErrorListener l) {
        this.internalErrorListener = l;
    }

    public void setInfoListener(OnInfoListener l) {
        this.infoListener = l;
    }

    public void setStateChangeListener(OnStateChangedListener l) {
        this.stateChangeListener = l;
    }

    public void setBufferedPercentListener(OnBufferedPercentageChangedListener l) {
        this.bufferedPercentListener = l;
    }

    public void setSurfaceDrawListener(OnRenderedToSurfaceListener l) {
        this.surfaceDrawListener = l;
    }

    /**
     * Before setRenderers has supplied a video renderer, sendSurface returns at once, and the
     * stored surface is delivered later by setRenderers.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
        sendSurface(false);
    }

    /**
     * The field is cleared first so that sendSurface hands null to the video renderer, and it does
     * so on its blocking path.
     */
    public void release() {
        surface = null;
        player.d();
        sendSurface(true);
    }

    /**
     * onCues asks about type 2 and onMetadata about type 3; a result of -1 makes them drop the
     * event.
     */
    public int getSelectedTrack(int type) {
        return player.a(type);
    }

    /**
     * Set the volume of the audio renderer
     */
    public void setVolume(float volume) {
        sendVolume(volume, false);
    }

    /**
     * The volume goes to the audio renderer as message 1, and block picks player.b over player.a.
     * Before setRenderers there is no audio renderer, so the call returns and the value is not
     * kept for later, unlike the surface.
     */
    public void sendVolume(float volume, boolean block) {
        if (audioRenderer == null) {
            return;
        }
        if (block) {
            player.b(audioRenderer, 1, volume);
        } else {
            player.a(audioRenderer, 1, volume);
        }
    }

    /**
     * Set the playback speed; the audio renderer takes it as message 2, as it takes the volume as
     * message 1, and the picture follows the sound.
     */
    public void setPlaybackSpeed(float speed) {
        // Returns without effect until setRenderers has set an audio renderer.
        if (audioRenderer == null) {
            return;
        }
        player.a(audioRenderer, 2, speed);
    }

    /**
     * Set the player volume
     */
    public void setPlayerVolume(float volume) {
        // The comparison is an exact float match, so calling with 0.5f twice reaches player.a only
        // once.
        if (this.volume == volume) return;
        player.a(volume);
        this.volume = volume;
    }

    /**
     * Reset this {@code ExoMediaPlayer}
     */
    public void reset() {
        // Only a player that has already been handed renderers (overlay 3) is stopped here.
        if (playbackState == 3) {
            player.stop();
        }
        // rendererBuilder must already be set by prepare or prepareFromPath before reset is
        // called.
        rendererBuilder.cancel();
        format = null;
        videoRenderer = null;
        audioRenderer = null;
        volume = 1.f;
        // Setting 2 makes getPlaybackState report 2, so the later move away from 2 fires
        // onPrepared in handleStateTransition.
        playbackState = 2;
        // This is announced before building because a builder may call setRenderers synchronously,
        // as FrameworkRendererBuilder does. The state change would otherwise be seen only after
        // the overlay had already become 3.
        refreshState();
        // re-build renderers
        rendererBuilder.buildRenderers(this);
    }

    public void prepareFromPath(String videoPath, int type, MediaDrmCallback callback) {
        Uri uri = Uri.parse(videoPath);
        if (TextUtils.isEmpty(uri.getScheme())) {  // local video
            if (rendererBuilder != null) {
                rendererBuilder.cancel();
            }
            rendererBuilder = new FrameworkRendererBuilder(context, Util.a(context, "DuMediaPlayer"),
                videoPath);
        } else {
            prepare(uri, type, callback);
        }
    }

    /**
     * Prepare this {@code ExoMediaPlayer} to play an {@link Uri}
     */
    public void prepare(Uri uri, int type, MediaDrmCallback callback) {
        // Any previous builder is cancelled before it is replaced.
        if (rendererBuilder != null) {
            rendererBuilder.cancel();
        }
        // A negative type is replaced by Util.g of the URI's last path segment. The builder is
        // only stored here; building starts when reset is called.
        rendererBuilder = createSource(uri, type < 0 ? Util.g(uri.getLastPathSegment()) : type , callback);
    }

    /**
     * Create a {@link RendererBuilder} for the given {@link Uri}
     */
    private RendererBuilder createSource(Uri uri, int type, MediaDrmCallback callback) {
        // A null uri yields null, which leaves rendererBuilder null.
        if (uri == null) {
            return null;
        }
        String userAgent = Util.a(context, "DuMediaPlayer");
        // Only type 3 is accepted; any other value, including one produced by Util.g in prepare,
        // throws IllegalArgumentException.
        if (type != 3) {
            throw new IllegalArgumentException("Unsupported type: " + type);
        }
        return new FrameworkRendererBuilder(context, userAgent, uri);
    }

    /**
     * Called when a {@link RendererBuilder} has resolved all the {@link com.google
     * .android.exoplayer.TrackRenderer} objects
     */
    void setRenderers(TrackRenderer[] renderers, BandwidthMeter bandwidthMeter) {
        // The array must have at least four slots. Each null among the first four becomes a
        // DummyTrackRenderer, so the player receives four non-null renderers. Slot 0 is read as
        // video and slot 1 as audio.
        for (int i = 0; i < 4; i++) {
            if (renderers[i] == null) {
                // Convert a null renderer to a dummy renderer.
                renderers[i] = new DummyTrackRenderer();
            }
        }
        audioRenderer = renderers[1];
        videoRenderer = renderers[0];
        // codecCounters is taken from the video renderer when it is a MediaCodecTrackRenderer,
        // otherwise from the audio renderer when that one is, otherwise it is null.
        codecCounters = videoRenderer instanceof MediaCodecTrackRenderer
            ? ((MediaCodecTrackRenderer) videoRenderer).a
            : renderers[1] instanceof MediaCodecTrackRenderer
            ? ((MediaCodecTrackRenderer) renderers[1]).a : null;
        this.bandwidthMeter = bandwidthMeter;
        // This must follow the videoRenderer assignment above, or sendSurface would return early
        // and the stored surface would not reach the renderer.
        sendSurface(false);
        player.a(renderers);
        // getPlaybackState keeps reporting 2 after this until player.a() moves off 1.
        playbackState = 3;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.a(playWhenReady);
    }

    public boolean isPlaying() {
        return player.b();
    }

    public void seekTo(long position) {
        seekToPosition(position, true);
    }

    /**
     * When player.e() is -1 the seek always goes to 0. Otherwise the position is clamped to
     * 0..getDuration(): with a duration of 60000, -500 becomes 0 and 90000 becomes 60000.
     */
    public void seekToPosition(long position, boolean reset) {
        long duration = player.e();
        long seekPosition = (duration != -1) ? Math.min(Math.max(0, position), getDuration()) : 0;
        player.a(seekPosition, reset);
    }

    public void stop() {
        // Like reset, this needs a rendererBuilder set by prepare or prepareFromPath; the overlay
        // goes back to 1 so getPlaybackState defers to player.a().
        rendererBuilder.cancel();
        playbackState = 1;
        surface = null;
        player.d();
        player.c();
        volume = 1.0f;
    }

    public int getPlaybackState() {
        if (playbackState == 2) { // renderers are still being built
            return 2;
        }
        // Outside the two cases above, the player's own value is returned unchanged. For example,
        // overlay 3 with player.a() at any value other than 1 returns that value.
        int playerState = player.a();
        if (playbackState == 3 && playerState == 1) {
            // This is an edge case where the renderers are built, but are still being passed to the
            // player and the player's state hasn't been updated to reflect the fact that the
            // player is being prepared yet.
            return 2;
        }
        return playerState;
    }

    @Override
    public Format getFormat() {
        return format;
    }

    @Override
    public BandwidthMeter getBandwidthMeter() {
        return bandwidthMeter;
    }

    @Override
    public CodecCounters getCodecCounters() {
        return codecCounters;
    }

    @Override
    public long getCurrentPosition() {
        // Reads 0 whenever player.e() is -1, the same test used by getDuration and seekToPosition.
        return (player.e() == -1) ? 0 : player.f();
    }

    public long getDuration() {
        return (player.e() == -1) ? 0 : player.e();
    }

    public int getBufferedPercentage() {
        return player.g();
    }

    /**
     * Package-private so that builders such as FrameworkRendererBuilder can give this handler to
     * the renderers they create.
     */
    Handler getHandler() {
        return handler;
    }

    @Override
    public void a(boolean playWhenReady, int playbackState, int newState) {
        notifyStateChanged(newState);
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Setting 1 makes getPlaybackState return player.a() directly, ending any building overlay
        // before the error handler runs.
        playbackState = 1;
        if (errorHandler != null) {
            errorHandler.onError(this, e);
        }
    }

    // Reports how far the given position lies ahead of the current one, as a percentage.
    @Override
    public void b(long position) {
        // For example, with a position of 8000, a current position of 3000 and player.h() of
        // 10000, the result is 0.5, reported as 50. A player.h() of 0 or less always reports 100.
        float vel = position - getCurrentPosition();
        vel = player.h() <= 0 ? 1.0f : vel / player.h();
        float percent = Math.max(0.0f, Math.min(1.0f, vel));
        if (bufferedPercentListener != null) {
            bufferedPercentListener.onBufferedPercentage((int) (100.0f * percent));
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                   float pixelAspectRatio) {
        if (videoSizeListener != null) {
            videoSizeListener.onVideoSizeChanged(this, width, height, unappliedRotationDegrees,
                pixelAspectRatio);
        }
    }

    @Override
    public void a(int count, long elapsed) {
        if (infoListener != null) {
            infoListener.onDroppedFrames(count, elapsed);
        }
    }

    @Override
    public void a(int sourceId, long bytesLoaded, long elapsedRealtimeMs) {
        if (infoListener != null) {
            infoListener.onLoadCanceled(sourceId, bytesLoaded, elapsedRealtimeMs);
        }
    }

    @Override
    public void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs) {
        if (infoListener == null) return;
        // Because of the early return above, format is stored only while an info listener is set.
        // Source 0 updates format and is reported as downstream, source 1 is reported as upstream,
        // and other ids are dropped.
        if (sourceId == 0) {
            this.format = format;
            infoListener.onDownstreamFormatChanged(format, trigger, mediaTimeMs);
        } else if (sourceId == 1) {
            infoListener.onUpstreamFormatChanged(format, trigger, mediaTimeMs);
        }
    }

    @Override
    public void onDrmSessionManagerError(Exception e) {
        if (internalErrorListener != null) {
            internalErrorListener.onError(e);
        }
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        if (internalErrorListener != null) {
            internalErrorListener.onDecoderInitializationError(e);
        }
    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
        if (internalErrorListener != null) {
            internalErrorListener.onAudioTrackInitializationError(e);
        }
    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException e) {
        if (internalErrorListener != null) {
            internalErrorListener.onAudioTrackWriteError(e);
        }
    }

    @Override
    public void b(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        if (internalErrorListener != null) {
            internalErrorListener.onAudioTrackUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
        }
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        if (internalErrorListener != null) {
            internalErrorListener.onCryptoError(e);
        }
    }

    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs,
                                     long initializationDurationMs) {
        if (infoListener != null) {
            infoListener.onDecoderInitialized(decoderName, elapsedRealtimeMs, initializationDurationMs);
        }
    }

    @Override
    public void onLoadError(int sourceId, IOException e) {
        if (internalErrorListener != null) {
            internalErrorListener.onLoadError(sourceId, e);
        }
    }

    @Override
    public void onCues(List<Cue> cues) {
        // Cues are forwarded only while a caption listener exists and getSelectedTrack(2) is not
        // -1.
        if (captionListener != null && getSelectedTrack(2) != -1) {
            captionListener.onCues(cues);
        }
    }

    @Override
    public void onMetadata(Map<String, Object> metadata) {
        // Metadata is forwarded only while a metadata listener exists and getSelectedTrack(3) is
        // not -1.
        if (metadataListener != null && getSelectedTrack(3) != -1) {
            metadataListener.onMetadata(metadata);
        }
    }

    @Override
    public void onAvailableRangeChanged(int sourceId, TimeRange availableRange) {
        if (infoListener != null) {
            infoListener.onAvailableRange(sourceId, availableRange);
        }
    }

    @Override
    public void onDrawnToSurface(Surface surface) {
        if (surfaceDrawListener != null) {
            surfaceDrawListener.onRenderedToSurface();
        }
    }

    @Override
    public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format,
                              long mediaStartTimeMs, long mediaEndTimeMs) {
        if (infoListener != null) {
            infoListener.onLoadStarted(sourceId, length, type, trigger, format, mediaStartTimeMs,
                mediaEndTimeMs);
        }
    }

    @Override
    public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
                                long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
        if (infoListener != null) {
            infoListener.onLoadCompleted(sourceId, bytesLoaded, type, trigger, format, mediaStartTimeMs,
                mediaEndTimeMs, elapsedRealtimeMs, loadDurationMs);
        }
    }

    @Override
    public void b(int sourceId, long value) {

    }

    @Override
    public void c(int sourceId, long first, long second) {

    }

    @Override
    public void m() {

    }

    @Override
    public void n() {

    }

    /**
     * buildRenderers must finish by calling setRenderers with video in slot 0, audio in slot 1 and
     * at least four slots. cancel is called before a builder is replaced, and in reset and stop.
     */
    public interface RendererBuilder {
        void buildRenderers(ExoMediaPlayer player);
        void cancel();
    }

    private void refreshState() {
        // The state update from reset passes 0 as newState, while the player callback passes on
        // the value it received.
        notifyStateChanged(0);
    }

    /**
     * Synchronized so that concurrent callers cannot interleave the compare-and-store of the two
     * cached fields. The locals shadow those fields so that the old state is kept for
     * handleStateTransition. A change in playWhenReady alone notifies the state listener but
     * triggers no transition.
     */
    private synchronized void notifyStateChanged(int newState) {
        boolean playWhenReady = player.b();
        int playbackState = getPlaybackState();
        if (this.playWhenReady != playWhenReady || lastPlaybackState != playbackState) {
            boolean oldPlaWhenReady = this.playWhenReady;
            int lastPlaybackState = this.lastPlaybackState;
            this.playWhenReady = playWhenReady;
            this.lastPlaybackState = playbackState;
            if (this.stateChangeListener != null) {
                stateChangeListener.onStateChanged(playWhenReady, playbackState, newState);
            }
            if (lastPlaybackState != playbackState) {
                handleStateTransition(lastPlaybackState, playbackState);
            }
        }
    }

    private void handleStateTransition(int last, int current) {
        // Any move away from 2 fires onPrepared, and arriving at 5 fires onCompletion. A direct
        // move from 2 to 5 therefore fires both, in that order.
        if (last == 2 && current != 2) {
            if (preparedListener != null) {
                preparedListener.onPrepared(this);
            }
        }
        switch (current) {
            case 5:
                if (completionListener != null) {
                    completionListener.onCompletion(this);
                }
                break;
        }
    }

    /**
     * The surface goes to the video renderer as message 1, and blocking picks player.b over
     * player.a. Nothing is sent until setRenderers has set videoRenderer.
     */
    private void sendSurface(boolean blocking) {
        if (videoRenderer == null) return;
        if (blocking) {
            player.b(videoRenderer, 1, surface);
        } else {
            player.a(videoRenderer, 1, surface);
        }
    }

    // On Prepared listener
    public interface OnPreparedListener {
        void onPrepared(ExoMediaPlayer player);
    }

    public interface OnCompletionListener {
        void onCompletion(ExoMediaPlayer player);
    }

    // Error handler
    public interface OnErrorListener {
        boolean onError(ExoMediaPlayer player, Exception error);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(ExoMediaPlayer player, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public interface OnInternalErrorListener {
        void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);

        void onLoadError(int sourceId, IOException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e);

        void onAudioTrackInitializationError(AudioTrack.InitializationException e);

        void onAudioTrackWriteError(AudioTrack.WriteException e);

        void onError(Exception e);
    }

    public interface OnInfoListener {
        void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long
            mediaStartTimeMs, long mediaEndTimeMs);

        void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
                             long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

        void onLoadCanceled(int sourceId, long bytesLoaded, long elapsedRealtimeMs);

        void onDownstreamFormatChanged(Format format, int trigger, long mediaTimeMs);

        void onUpstreamFormatChanged(Format format, int trigger, long mediaTimeMs);

        void onDroppedFrames(int count, long elapsed);

        void onAvailableRange(int sourceId, TimeRange availableRange);

        void onDecoderInitialized(String decoderName,
                                  long initializedTimestampMs, long initializationDurationMs);

    }

    public interface OnStateChangedListener {
        /**
         * playbackState is the merged value from getPlaybackState, and newState is whatever was
         * passed to notifyStateChanged.
         */
        void onStateChanged(boolean playWhenReady, int playbackState, int newState);
    }

    public interface OnBufferedPercentageChangedListener {
        /**
         * percent lies in 0..100, as computed in b(long).
         */
        void onBufferedPercentage(int percent);
    }

    public interface OnRenderedToSurfaceListener {
        void onRenderedToSurface();
    }

    public interface CueListener {
        void onCues(List<Cue> cues);
    }

    public interface MetadataListener {
        void onMetadata(Map<String, Object> metadata);
    }
}
