// Small stand-in for the media engine's media item: what the download manager builds for a download.
package media;

import android.net.Uri;

import java.util.UUID;

/** A media to load or download: its id, its manifest URI and its DRM configuration. */
public final class MediaItem {
    private final String mediaId;
    private final Uri uri;
    private final DrmConfiguration drmConfiguration;

    private MediaItem(String mediaId, Uri uri, DrmConfiguration drmConfiguration) {
        this.mediaId = mediaId;
        this.uri = uri;
        this.drmConfiguration = drmConfiguration;
    }

    public String getMediaId() {
        return mediaId;
    }

    public Uri getUri() {
        return uri;
    }

    public DrmConfiguration getDrmConfiguration() {
        return drmConfiguration;
    }

    /** The DRM scheme and the licence URI of an item. */
    public static final class DrmConfiguration {
        public final UUID scheme;
        private final String licenseUri;

        private DrmConfiguration(UUID scheme, String licenseUri) {
            this.scheme = scheme;
            this.licenseUri = licenseUri;
        }

        public String getLicenseUri() {
            return licenseUri;
        }

        /** Builds a {@link DrmConfiguration}. */
        public static final class Builder {
            private final UUID scheme;
            private String licenseUri;

            public Builder(UUID scheme) {
                this.scheme = scheme;
            }

            public Builder setLicenseUri(String licenseUri) {
                this.licenseUri = licenseUri;
                return this;
            }

            public DrmConfiguration build() {
                return new DrmConfiguration(scheme, licenseUri);
            }
        }
    }

    /** Builds a {@link MediaItem}. */
    public static final class MediaItemBuilder {
        private String mediaId;
        private Uri uri;
        private DrmConfiguration drmConfiguration;

        public MediaItemBuilder setMediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public MediaItemBuilder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public MediaItemBuilder setDrmConfiguration(DrmConfiguration drmConfiguration) {
            this.drmConfiguration = drmConfiguration;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(mediaId, uri, drmConfiguration);
        }
    }
}
