// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package X;

import android.net.Uri;

/** Media item. */
public final class A_2 {
    public final String a;
    public final LocalConfiguration b;
    public final F_2 metadata;
    public final d_2 clipping;

    A_2(String mediaId, LocalConfiguration local, F_2 metadata, d_2 clipping) {
        this.a = mediaId;
        this.b = local;
        this.metadata = metadata;
        this.clipping = clipping;
    }

    public c_2 a() {
        c_2 c = new c_2();
        c.mediaId = a;
        if (b != null) {
            c.uri = b.uri;
            c.tag = b.tag;
            c.licenseUri = b.licenseUri;
            c.drmSecurityLevel = b.drmSecurityLevel;
        }
        c.metadata = metadata;
        c.clipping = clipping;
        return c;
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final Object tag;
        public final String licenseUri;
        /** The DRM session's security level, as the licence request names it. */
        public final String drmSecurityLevel;

        LocalConfiguration(Uri uri, Object tag, String licenseUri, String drmSecurityLevel) {
            this.uri = uri;
            this.tag = tag;
            this.licenseUri = licenseUri;
            this.drmSecurityLevel = drmSecurityLevel;
        }
    }

    /** Builder. */
    public static final class c_2 {
        private String mediaId;
        private Uri uri;
        private Object tag;
        private String licenseUri;
        private String drmSecurityLevel;
        private F_2 metadata;
        private d_2 clipping = d_2.NONE;

        public c_2() {
        }

        public c_2 setMediaId(String id) {
            mediaId = id;
            return this;
        }

        public c_2 setUri(Uri u) {
            uri = u;
            return this;
        }

        public c_2 setTag(Object t) {
            tag = t;
            return this;
        }

        public c_2 setLicenseUri(String u) {
            licenseUri = u;
            return this;
        }

        public c_2 setDrmSecurityLevel(String level) {
            drmSecurityLevel = level;
            return this;
        }

        public c_2 g(F_2 m) {
            metadata = m;
            return this;
        }

        public c_2 b(d_2 c) {
            clipping = c == null ? d_2.NONE : c;
            return this;
        }

        public A_2 a() {
            LocalConfiguration local = uri == null ? null : new LocalConfiguration(uri, tag, licenseUri, drmSecurityLevel);
            return new A_2(mediaId == null ? "" : mediaId, local, metadata, clipping);
        }
    }

    /** Clipping: endMs Long.MIN_VALUE plays to the end. */
    public static final class d_2 {
        static final d_2 NONE = new d_2(0, Long.MIN_VALUE);
        public final long startMs;
        public final long endMs;

        d_2(long startMs, long endMs) {
            this.startMs = startMs;
            this.endMs = endMs;
        }

        /** Builder. */
        public static final class a_2 {
            private long startMs;
            private long endMs = Long.MIN_VALUE;

            public a_2() {
            }

            public a_2 l(long ms) {
                startMs = ms;
                return this;
            }

            public a_2 h(long ms) {
                endMs = ms;
                return this;
            }

            public d_2 f() {
                return new d_2(startMs, endMs);
            }
        }
    }
}
