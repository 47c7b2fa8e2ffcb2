/*
 * Reads the licence rules and the audio flag from a video's metadata once, at construction, into
 * holders that never change. A missing license object is read as an empty one, so each rule then
 * takes its absent value.
 */
package model;

import org.json.JSONObject;

/**
 * The video's settings from its metadata: the licence rules and whether it is audio only.
 */
public class AppConfig {
    private final LicenseHolder licenseHolder;
    private final boolean audio;

    public AppConfig(JSONObject metadata) {
        JSONObject license = metadata.optJSONObject("license");
        licenseHolder = new LicenseHolder(new LicenseInfo(license == null ? new JSONObject() : license));
        // Defaults to false when isAudio is missing.
        audio = metadata.optBoolean("isAudio", false);
    }

    public LicenseHolder getLicenseHolder() {
        return licenseHolder;
    }

    public boolean isAudio() {
        return audio;
    }

    /**
     * Holds the licence rules.
     */
    public static class LicenseHolder {
        private final LicenseInfo licenseInfo;

        LicenseHolder(LicenseInfo licenseInfo) {
            this.licenseInfo = licenseInfo;
        }

        public LicenseInfo getLicenseInfo() {
            return licenseInfo;
        }
    }

    /**
     * What the licence allows: resuming, and keeping the caption language and bitrate cap.
     */
    public static class LicenseInfo {
        private final Boolean resumeEnabled;
        private final boolean captionLanguagePersisted;
        private final Boolean persistBitrate;

        LicenseInfo(JSONObject license) {
            // Tri-state: null when the key is absent, so callers can tell "not set" from false; a
            // present value that is not a boolean reads as false.
            resumeEnabled = license.has("resumeEnabled") ? license.optBoolean("resumeEnabled") : null;
            // Absent means false; unlike the other two rules there is no null case.
            captionLanguagePersisted = license.optBoolean("persistCaptionLanguage", false);
            persistBitrate = license.has("persistBitrate") ? license.optBoolean("persistBitrate") : null;
        }

        public Boolean getResumeEnabled() {
            return resumeEnabled;
        }

        public boolean isCaptionLanguagePersisted() {
            return captionLanguagePersisted;
        }

        public Boolean getPersistBitrate() {
            return persistBitrate;
        }
    }
}
