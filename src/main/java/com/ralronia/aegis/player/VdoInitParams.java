/*
 * Holds one immutable set of playback settings, built through the nested Builder, whose fields the
 * private constructor copies one by one into public finals. VdoPlayerImpl.resolve picks the source
 * by precedence: offlinePlayback first, then mediaUrl, then otp with playbackInfo, and otherwise
 * token with the media id. The clip, resume time and bitrate fields are not checked here; the
 * player clamps or applies them when the media is resolved.
 */
package com.ralronia.aegis.player;

import java.util.HashMap;

/**
 * What to play and how: an otp with its playbackInfo, a token with the video id, a downloaded
 * media (offline) or a media URL, with the playback options.
 */
public class VdoInitParams {
    public final String mediaId;
    public final String otp;
    public final String playbackInfo;
    public final String token;
    public final boolean offlinePlayback;
    public final String mediaUrl;
    public final String licenseUrl;
    public final String preferredCaptionsLanguage;
    public final int startTimeMs;
    public final int endTimeMs;
    public final int resumeTimeMs;
    public final int maxVideoBitrateKbps;
    public final boolean disableAnalytics;
    public final boolean allowAdbDebugging;
    public final boolean autoplay;
    public final boolean forceLowestBitrate;
    public final boolean forceHighestSupportedBitrate;
    public final String[] techOverride;
    public final HashMap<String, Object> configMap;
    public final String customPlayerId;
    public final boolean isAutoResumeEnabled;

    private VdoInitParams(Builder b) {
        mediaId = b.mediaId;
        otp = b.otp;
        playbackInfo = b.playbackInfo;
        token = b.token;
        offlinePlayback = b.offlinePlayback;
        mediaUrl = b.mediaUrl;
        licenseUrl = b.licenseUrl;
        preferredCaptionsLanguage = b.preferredCaptionsLanguage;
        startTimeMs = b.startTimeMs;
        endTimeMs = b.endTimeMs;
        resumeTimeMs = b.resumeTimeMs;
        maxVideoBitrateKbps = b.maxVideoBitrateKbps;
        disableAnalytics = b.disableAnalytics;
        allowAdbDebugging = b.allowAdbDebugging;
        autoplay = b.autoplay;
        forceLowestBitrate = b.forceLowestBitrate;
        forceHighestSupportedBitrate = b.forceHighestSupportedBitrate;
        // techOverride and configMap are assigned by reference, so a later updateConfig on the
        // same builder, or a change to the passed array, also shows in params already built.
        techOverride = b.techOverride;
        configMap = b.configMap;
        customPlayerId = b.customPlayerId;
        isAutoResumeEnabled = b.isAutoResumeEnabled;
    }

    public static class Builder {
        private String mediaId;
        private String otp;
        private String playbackInfo;
        private String token;
        private boolean offlinePlayback;
        private String mediaUrl;
        private String licenseUrl;
        private String preferredCaptionsLanguage;
        private int startTimeMs;
        /**
         * Integer.MAX_VALUE means no clip end; the player caps the end at the media duration.
         */
        private int endTimeMs = Integer.MAX_VALUE;
        private int resumeTimeMs;
        /**
         * MAX_VALUE leaves no bitrate limit; pickVideo multiplies it by 1000 as a long, so this
         * does not overflow.
         */
        private int maxVideoBitrateKbps = Integer.MAX_VALUE;
        private boolean disableAnalytics;
        private boolean allowAdbDebugging;
        /**
         * Playback starts as soon as the media is loaded unless autoplay is turned off.
         */
        private boolean autoplay = true;
        private boolean forceLowestBitrate;
        private boolean forceHighestSupportedBitrate;
        private String[] techOverride = new String[0];
        private HashMap<String, Object> configMap = new HashMap<>();
        private String customPlayerId;
        private boolean isAutoResumeEnabled;

        /**
         * Shares mediaId with setVideoId, so whichever is called last sets the id; offlinePlayback
         * stays true once set.
         */
        public Builder setOfflinePlayback(String mediaId) {
            this.mediaId = mediaId;
            this.offlinePlayback = true;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setVideoId(String videoId) {
            this.mediaId = videoId;
            return this;
        }

        public Builder setOtp(String otp) {
            this.otp = otp;
            return this;
        }

        public Builder setPlaybackInfo(String playbackInfo) {
            this.playbackInfo = playbackInfo;
            return this;
        }

        /**
         * With no licence URL the player fetches the media URL without opening a licence URL
         * first.
         */
        public Builder configureMediaSource(String mediaUrl) {
            return configureMediaSource(mediaUrl, null);
        }

        public Builder configureMediaSource(String mediaUrl, String licenseUrl) {
            this.mediaUrl = mediaUrl;
            this.licenseUrl = licenseUrl;
            return this;
        }

        public Builder setPreferredCaptionsLanguage(String language) {
            this.preferredCaptionsLanguage = language;
            return this;
        }

        /**
         * Not checked here; the player raises a negative start to 0 and lowers the end to the
         * media duration.
         */
        public Builder setClips(int startTimeMs, int endTimeMs) {
            this.startTimeMs = startTimeMs;
            this.endTimeMs = endTimeMs;
            return this;
        }

        /**
         * The player clamps the resume time into the clip, so a resume point past the end starts
         * at the clip end.
         */
        public Builder setResumeTime(int resumeTimeMs) {
            this.resumeTimeMs = resumeTimeMs;
            return this;
        }

        public Builder setMaxVideoBitrateKbps(int maxVideoBitrateKbps) {
            this.maxVideoBitrateKbps = maxVideoBitrateKbps;
            return this;
        }

        public Builder setDisableAnalytics(boolean disableAnalytics) {
            this.disableAnalytics = disableAnalytics;
            return this;
        }

        public Builder setAllowAdbDebugging(boolean allowAdbDebugging) {
            this.allowAdbDebugging = allowAdbDebugging;
            return this;
        }

        public Builder setAutoplay(boolean autoplay) {
            this.autoplay = autoplay;
            return this;
        }

        public Builder setForceLowestBitrate(boolean forceLowestBitrate) {
            this.forceLowestBitrate = forceLowestBitrate;
            return this;
        }

        public Builder setForceHighestSupportedBitrate(boolean forceHighestSupportedBitrate) {
            this.forceHighestSupportedBitrate = forceHighestSupportedBitrate;
            return this;
        }

        public Builder setTechOverride(String[] techOverride) {
            this.techOverride = techOverride;
            return this;
        }

        /**
         * Merges into the builder's map; a repeated key takes the new value.
         */
        public Builder updateConfig(HashMap<String, Object> config) {
            this.configMap.putAll(config);
            return this;
        }

        public Builder setCustomPlayer(String customPlayerId) {
            this.customPlayerId = customPlayerId;
            return this;
        }

        /**
         * There is no setter that clears this flag again.
         */
        public Builder enableAutoResume() {
            this.isAutoResumeEnabled = true;
            return this;
        }

        public VdoInitParams build() {
            return new VdoInitParams(this);
        }
    }
}
