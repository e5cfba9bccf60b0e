/*
 * Rewrites the account's current YouTube broadcast for a new live session and copies the resulting
 * stream details back into a BroadcastSettings. Control runs execute, updateLiveBroadcast,
 * createLiveBroadcast, then BroadcastRequest.build and fillBroadcast, which edits the fetched
 * broadcast, sends it with YouTubeApi.updateBroadcast and may call itself again once embedding is
 * switched off. updateLiveBroadcast then checks the result, fetches the ingest URL and key for the
 * bound stream, and writes the address, watch URL, thumbnail and flags into the same settings
 * object. The LiveSettings singleton is shared state throughout: it supplies privacy, resolution
 * and the enrollment flag, and keeps a per-account embed hint.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.LiveCategory;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.analytics.YoutubeReport;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonResponseException;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.YoutubeErrorWrapper;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.broadcast.LiveBroadcast;
import com.valravan.videorecording.screenrecorder.broadcast.Thumbnails;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * The Boolean result is true whenever updateLiveBroadcast returns; any failure leaves as an
 * exception instead of false.
 */
public class CreateBroadcastTask extends LiveTask<Boolean> {

    /**
     * Used both ways: its title, channel id, audience and license feed the request, and after a
     * successful update its setters receive the broadcast's values.
     */
    private BroadcastSettings settings;

    /**
     * The message constructor reports its text as an event while the exception is being built, so
     * each failed check in updateLiveBroadcast is logged even if a caller swallows the exception.
     */
    public static class NotAuthorizedException extends Exception {

        public NotAuthorizedException() {
            super();
        }
        public NotAuthorizedException(String msg) {
            super(msg);
            LiveEventReporter.reportYoutubeCreateNull(msg);
        }
    }

    public CreateBroadcastTask(BroadcastSettings settings) {
        this.settings = settings;
    }

    /**
     * Checks run in the order broadcast, content details, bound stream id, ingestion info. The
     * first missing piece throws NotAuthorizedException with its own message, and nothing in
     * settings has been written by then.
     */
    public Boolean updateLiveBroadcast() {
        try {
            LiveBroadcast broadcast = createLiveBroadcast();
            if(broadcast == null) {
                throw new NotAuthorizedException("LiveBroadcastNull");
            }
            Logger.info("clvsk", "update LiveBroadcast success:\n" + broadcast.toString());
            String broadcastId = broadcast.id;
            LiveBroadcast.BroadcastStatus status = broadcast.status;
            String privacyStatus = status != null ? status.privacyStatus : null;
            LiveBroadcast.ContentDetails contentDetails = broadcast.contentDetails;
            if(contentDetails == null) {
                throw new NotAuthorizedException("LiveBContentDetailsNull");
            }
            String streamId = contentDetails.boundStreamId;
            if(TextUtils.isEmpty(streamId)) {
                throw new NotAuthorizedException("BoundStreamIdNull");
            }
            // The array is read as the ingest URL at index 0 and the stream key at index 1; a null
            // array or an empty element ends with LiveStreamsNull.
            String[] streamInfo = YouTubeApi.getIngestionInfo(streamId);
            if(streamInfo == null || TextUtils.isEmpty(streamInfo[0]) || TextUtils.isEmpty(streamInfo[1])) {
                throw new NotAuthorizedException("LiveStreamsNull");
            }
            String ingestUrl = streamInfo[0];
            String ingestKey = streamInfo[1];
            String watchUrl = buildWatchUrl(broadcastId);
            // enableEmbed from the broadcast, which fillBroadcast may have forced on or off,
            // becomes the live-enabled flag.
            boolean liveEnabled = contentDetails.enableEmbed;
            String channelId = null;
            String liveChatId = null;
            String thumbnailUrl = null;

            LiveBroadcast.BroadcastSnippet broadcastSnippet = broadcast.snippet;
            if(broadcastSnippet != null) {
                // The snippet's channelId is what setDescription receives.
                channelId = broadcastSnippet.channelId;
                Logger.info("clvsk", "channel id:" + channelId);

                if(!TextUtils.isEmpty(channelId)) {
                    LiveSettings.getInstance().setLiveChannelUrl(channelId);
                }

                // The live chat id is passed to setPrivacy. The real privacy status is
                // privacyStatus.
                liveChatId = broadcastSnippet.liveChatId;

                Thumbnails thumbnails = broadcastSnippet.thumbnails;
                if(thumbnails != null) {
                    thumbnailUrl = pickThumbnailUrl(thumbnails);
                }

                Logger.info("clvsk", "live chat id:" + liveChatId);
            }
            // Title and cover both receive the broadcast id, replacing the title that
            // createLiveBroadcast read from these settings.
            settings.setTitle(broadcastId);
            // The publish address is the ingest URL followed by the stream key.
            settings.setRtmpUrl(ingestUrl + "/" + ingestKey);
            settings.setThumbnailUrl(thumbnailUrl);
            settings.setCover(broadcastId);
            settings.setVideoUrl(watchUrl);
            settings.setDescription(channelId);
            settings.setPrivacy(liveChatId);
            settings.setLiveEnabled(liveEnabled);
            // Recording turns on only for the exact string "public"; "unlisted", "private", or the
            // null that a missing status block gives, turn it off.
            if("public".equals(privacyStatus)) {
                    settings.setRecording(true);
            } else {
                settings.setRecording(false);
            }

            return true;
        } catch (Throwable throwable) {
            // Throwable is caught, so Errors as well as checked exceptions pass through
            // sneakyRethrow0 unchanged, letting NotAuthorizedException escape a method that
            // declares nothing.
            throw sneakyRethrow0(throwable);
        }
    }

    @Override
    public Boolean execute() {
        return updateLiveBroadcast();
    }

    /**
     * The description comes from getChannelId and the latency preference from getLicense; the
     * window starts one minute (60,000 ms) after now and ends 24 hours (86,400,000 ms) after now.
     */
    private LiveBroadcast createLiveBroadcast() {
        String title = settings.getTitle();
        String description = settings.getChannelId();

        String audience = settings.getAudience();
        String latencyPreference = settings.getLicense();

        Logger.info("clvsk", "Create Live Now:" + title + '\n' + description + '\n' + audience + '\n' + latencyPreference);
        BroadcastRequest request = new BroadcastRequest()
                .withTitle(title)
                .withDescription(description);
        long now = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The pattern ends in a literal Z, so UTC must be set, or device-local time would be
        // labelled as UTC. At 10:15:30.000 UTC the start reads T10:16:30.000Z.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String startTime = formatter.format(now + 60 * 1000L);
        Logger.info("clvsk", "start time:" + startTime);
        request.withStartTime(startTime);
        String endTime = formatter.format(now + 60 * 60 * 24 * 1000L);
        Logger.info("clvsk", "end time:" + endTime);
        request.withEndTime(endTime);
        // Privacy comes from LiveSettings, not from the settings object the task was built with.
        String privacy = LiveSettings.getInstance().getPrivacyStatus();
        request.withPrivacy(privacy);
        request.setAudience(audience);
        request.setLatencyPreference(latencyPreference);
        return request.build();
    }

    /**
     * Collects request values, but build does not create a broadcast: it fetches the account's
     * active one and edits it in place.
     */
    private static class BroadcastRequest {
        private String title;
        private String description;
        private String startTime;
        private String endTime;
        private String privacy;
        private String audience;
        private String latencyPreference;

        public BroadcastRequest withTitle(String title) {
            this.title = title;
            return this;
        }

        public BroadcastRequest withDescription(String description) {
            this.description = description;
            return this;
        }

        public BroadcastRequest withStartTime(String startTime) {
            this.startTime = startTime;
            return this;
        }

        public BroadcastRequest withEndTime(String endTime) {
            this.endTime = endTime;
            return this;
        }

        public BroadcastRequest withPrivacy(String privacy) {
            this.privacy = privacy;
            return this;
        }

        public void setAudience(String audience) {
            this.audience = audience;
        }

        public void setLatencyPreference(String latencyPreference) {
            this.latencyPreference = latencyPreference;
        }

        /**
         * No active broadcast, or one without an id, gives null, which updateLiveBroadcast turns
         * into LiveBroadcastNull.
         */
        public LiveBroadcast build() {
            LiveBroadcast broadcast = YouTubeApi.getActiveBroadcast();
            if(broadcast == null || broadcast.id == null) {
                return null;
            }
            return fillBroadcast(broadcast);
        }

        /**
         * Broadcasts without a status block, or with a lifecycle other than ready or created, are
         * returned untouched. The second case is still reported as a successful persistent create.
         */
        private LiveBroadcast fillBroadcast(LiveBroadcast broadcast) {
            Logger.info("clvsk", "\n\ncreate live now,broadcast id:" + broadcast.id);
            LiveBroadcast.BroadcastStatus status = broadcast.status;
            if(status == null) {
                return broadcast;
            }
            String lifeCycleStatus = status.lifeCycleStatus;
            Logger.info("clvsk", "lifeCycleStatus:" + lifeCycleStatus);
            if (!"ready".equals(lifeCycleStatus) && !"created".equals(lifeCycleStatus)) {
                LiveEventReporter.reportCreateMode("persistent", true, null);
                return broadcast;
            }
            // broadcast has not started yet
            LiveBroadcast.BroadcastSnippet broadcastSnippet = broadcast.snippet;
            if(broadcastSnippet == null) {
                broadcastSnippet = new LiveBroadcast.BroadcastSnippet();
                broadcast.snippet = broadcastSnippet;
            }

            broadcastSnippet.title = title;
            broadcastSnippet.description = description;
            String endTime = broadcastSnippet.scheduledEndTime;
            String serverStartTime = broadcastSnippet.scheduledStartTime;
            Logger.info("clvsk", "startTime from server:" + serverStartTime + " ,endTime from server:" + endTime + ",startTime:" + startTime);
            // With enrollment on, both scheduled times are cleared. With it off, only the start
            // becomes the request's start time and the server's scheduled end is kept, since the
            // request's endTime is not written to the snippet.
            if (LiveSettings.getInstance().isEnrollmentEnabled()) {
                broadcastSnippet.scheduledStartTime = null;
                broadcastSnippet.scheduledEndTime = null;
            } else {
                broadcastSnippet.scheduledStartTime = startTime;
            }
            status.privacyStatus = privacy;
            LiveBroadcast.ContentDetails contentDetails = broadcast.contentDetails;
            if(contentDetails == null) {
                contentDetails = new LiveBroadcast.ContentDetails();
                broadcast.contentDetails = contentDetails;
            }
            contentDetails.latencyPreference = latencyPreference;
            // Every latency other than ultraLow, null included, turns DVR on.
            boolean enableDvr = shouldEnableDvr();
            Logger.info("clvsk", "DVR enabled last time :" + contentDetails.enableDvr);
            Logger.info("clvsk", "DVR enabled will be set :" + enableDvr);
            contentDetails.enableDvr = enableDvr;
            String accountName = AppPrefs.getGoogleAdName();
            // The hint is stored per account name. Until it is set, embedding is forced on; once
            // it is set, whatever enableEmbed already holds is sent, which is how a false from the
            // retry below survives.
            if(!LiveSettings.getInstance().isEnabledHint(accountName)) {
                Logger.info("clvsk", "no result when set embed. ");
                contentDetails.enableEmbed = true;
            } else {
                Logger.info("clvsk", "have tried to set embed. " + contentDetails.enableEmbed);
            }
            if(contentDetails.monitorStream == null) {
                contentDetails.monitorStream = new LiveBroadcast.ContentDetails.MonitorStream();
            }

            LiveBroadcast updatedBroadcast;
            try {
                updatedBroadcast = YouTubeApi.updateBroadcast(broadcast);
            } catch (Exception e) {
                // Any failure clears the enrollment flag, first reporting a fix-time failure if
                // the flag was on. For invalidEmbedSetting, the hint is set and embedding is
                // turned off before fillBroadcast is called again; on that pass enrollment is off,
                // so the start time is filled in.
                if(LiveSettings.getInstance().isEnrollmentEnabled()) {
                    YoutubeReport.reportFixTimeFail();
                }
                LiveSettings.getInstance().setEnrollmentEnabled(false);
                Logger.info("clvsk", "update exception:" + e);
                if(isInvalidEmbedSetting(e)) {
                    Logger.info("clvsk", "invalid embed setting.");
                    LiveEventReporter.reportEmbedOff();
                    LiveSettings.getInstance().setEnabledHint(accountName, true);
                    contentDetails.enableEmbed = false;
                    return fillBroadcast(broadcast);
                } else {
                    LiveEventReporter.reportCreateMode("persistent", false, e.getMessage());
                    throw e;
                }
            }
            // A non-null reply replaces the local object, and the first success for an account
            // reports embed on and sets its hint. A null reply clears enrollment and returns the
            // locally edited broadcast, which is still reported as a success below.
            if (updatedBroadcast != null) {
                if (LiveSettings.getInstance().isEnrollmentEnabled()) {
                    YoutubeReport.reportFixTimeSuccess();
                }
                LiveSettings.getInstance().setEnrollmentEnabled(false);
                if (!LiveSettings.getInstance().isEnabledHint(accountName)) {
                    LiveEventReporter.reportEmbedOn();
                    LiveSettings.getInstance().setEnabledHint(accountName, true);
                }
                broadcast = updatedBroadcast;
            } else {
                if (LiveSettings.getInstance().isEnrollmentEnabled()) {
                    YoutubeReport.reportFixTimeFail();
                }
                LiveSettings.getInstance().setEnrollmentEnabled(false);
            }
            LiveEventReporter.reportCreateMode("persistent", true, null);
            return broadcast;
        }

        private boolean shouldEnableDvr() {
            Logger.info("clvsk", "latencyPreference:" + latencyPreference);
            if("ultraLow".equals(latencyPreference)) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Only YouTubeJsonResponseException is inspected, and its wrapped reason must equal
         * invalidEmbedSetting exactly; fillBroadcast treats every other error as fatal.
         */
        private boolean isInvalidEmbedSetting(Exception e) {
            if(e instanceof YouTubeJsonResponseException) {
                YouTubeJsonResponseException responseException = (YouTubeJsonResponseException)e;
                Logger.info("clvsk", responseException.getErrorDetails().getMessage());
                YoutubeErrorWrapper errorWrapper = new YoutubeErrorWrapper(responseException);
                Logger.info("clvsk", "reason:"+ errorWrapper.getReason() + " "+ errorWrapper.getCode() + " " + errorWrapper.getMessage());
                if("invalidEmbedSetting".equals(errorWrapper.getReason())) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * T is erased, so the cast is unchecked and the throwable is rethrown as-is without a throws
     * clause. The RuntimeException return type only lets callers write throw before the call, so
     * the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException sneakyRethrow0(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Appends the id to the watch-page prefix; a null or empty id gives null instead of a bare
     * prefix.
     */
    private String buildWatchUrl(String videoId) {
        if(!TextUtils.isEmpty(videoId)) {
            String finalUrl = "https://www.youtube.com/watch?v=" + videoId;
            Logger.info("clvsk", "Final URL:" + finalUrl);
            return finalUrl;
        }
        return null;
    }

    private String pickThumbnailUrl(Thumbnails thumbnails) {
        String resolution = LiveSettings.getInstance().getResolution();
        // This throws when the resolution has no entry in LiveCategory.CONFIGS. The height
        // decides the thumbnail tier: under 360 is 0, under 480 is 1, and anything else is 2.
        int height = LiveCategory.CONFIGS.get(resolution).resolution.height;
        Logger.info("clvsk", "height:" + height);
        int heightType;
        // A height of exactly 360 is not under 360, so it falls into tier 1 and asks for the high
        // thumbnail first.
        if(height < 360) {
            heightType = 0;
        } else if(height < 480) {
            heightType = 1;
        } else {
            heightType = 2;
        }
        Thumbnails.Thumbnail thumbnail = findThumbnail(thumbnails, heightType);
        String thumbnailUrl = thumbnail != null ? thumbnail.url : null;
        Logger.info("clvsk", "thumbnail :" + thumbnailUrl);

        return thumbnailUrl;
    }

    /**
     * Tier 0 maps to medium, 1 to high, and 2 or more to standard. A missing size steps down one
     * tier, and below 0 the default thumbnail is returned even if it is null. For example, tier 2
     * with no standard and no high gives medium.
     */
    private Thumbnails.Thumbnail findThumbnail(Thumbnails thumbnails, int height) {
        Thumbnails.Thumbnail thumbnail = null;
        if(height < 0) {
            return thumbnails.defaultThumbnail;
        }

        if(height < 1) {
            thumbnail = thumbnails.mediumThumbnail;
        } else if(height < 2) {
            thumbnail = thumbnails.highThumbnail;
        } else {
            thumbnail = thumbnails.standardThumbnail;
        }

        if(thumbnail == null) {
            return findThumbnail(thumbnails, height - 1);
        }
        return thumbnail;
    }

}
