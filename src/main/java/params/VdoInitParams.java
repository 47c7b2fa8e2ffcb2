/*
 * Plain public fields for one load, filled by a Builder that writes into a single instance. Each
 * setter stores its argument as given, with no checks, and returns the Builder for chaining. Unset
 * fields keep their defaults: autoplay is true, the three times are -1, flags are false and the
 * bitrate cap is 0.
 */
package params;

/**
 * What a load asks for: the source (otp with playbackInfo, token with media id, a media URL or an
 * offline download) and how it plays. Built with {@link Builder}.
 */
public class VdoInitParams {
    public String otp;
    public String playbackInfo;
    public String token;
    public String mediaId;
    public String mediaUrl;
    public String licenseUrl;
    /**
     * setOfflineMediaId sets this together with mediaId. setMediaId never clears it, so once true
     * it stays true whichever id is set last.
     */
    public boolean offline;
    public OfflineMedia offlineMedia;
    public String preferredCaptionLanguage;
    /** kbps; 0 or Integer.MAX_VALUE for no cap */
    public int maxVideoBitrate;
    /**
     * Nothing here keeps this and forceHighestBitrate apart, so both can be true at once.
     */
    public boolean forceLowestBitrate;
    public boolean forceHighestBitrate;
    /** ms; negative when not set */
    public long startTime = -1;
    public long endTime = -1;
    public long resumeTime = -1;
    public boolean enableClipping;
    public boolean enableResume;
    /** true when ADB debugging is allowed, which skips the device check */
    public boolean skipMonitor;
    public boolean autoplay = true;
    /**
     * The caller's array is stored, not copied, so later changes to it show through here.
     */
    public String[] resumeSources;
    public String customPlayerId;

    /**
     * Builds {@link VdoInitParams}.
     */
    public static class Builder {
        /**
         * Every setter writes into this one instance, and build returns it.
         */
        private final VdoInitParams params = new VdoInitParams();

        public Builder setOtp(String otp) {
            params.otp = otp;
            return this;
        }

        public Builder setPlaybackInfo(String playbackInfo) {
            params.playbackInfo = playbackInfo;
            return this;
        }

        public Builder setToken(String token) {
            params.token = token;
            return this;
        }

        public Builder setMediaId(String mediaId) {
            params.mediaId = mediaId;
            return this;
        }

        /**
         * Both fields are set together, so calling this again replaces the license URL as well.
         */
        public Builder setMediaUrl(String mediaUrl, String licenseUrl) {
            params.mediaUrl = mediaUrl;
            params.licenseUrl = licenseUrl;
            return this;
        }

        /**
         * Shares the mediaId field with setMediaId, so whichever of the two runs last decides the
         * id.
         */
        public Builder setOfflineMediaId(String mediaId) {
            params.mediaId = mediaId;
            params.offline = true;
            return this;
        }

        public Builder enableAutoResume() {
            params.enableResume = true;
            return this;
        }

        public Builder setPreferredCaptionsLanguage(String language) {
            params.preferredCaptionLanguage = language;
            return this;
        }

        /**
         * Stores the value in startTime and leaves resumeTime at -1 unless that field is set
         * directly.
         */
        public Builder setResumeTimeMs(long ms) {
            params.startTime = ms;
            return this;
        }

        public Builder setAllowAdbDebugging(boolean allow) {
            params.skipMonitor = allow;
            return this;
        }

        public Builder setForceLowestBitrate(boolean force) {
            params.forceLowestBitrate = force;
            return this;
        }

        public Builder setForceHighestSupportedBitrate(boolean force) {
            params.forceHighestBitrate = force;
            return this;
        }

        public Builder setMaxVideoBitrateKbps(int kbps) {
            params.maxVideoBitrate = kbps;
            return this;
        }

        public Builder setResumeSources(String[] sources) {
            params.resumeSources = sources;
            return this;
        }

        public Builder setCustomPlayerId(String playerId) {
            params.customPlayerId = playerId;
            return this;
        }

        /**
         * Returns the builder's own instance rather than a copy. Building twice gives the same
         * object, and setters called after build still change it.
         */
        public VdoInitParams build() {
            return params;
        }
    }
}
