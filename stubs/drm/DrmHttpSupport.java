// Small stand-in for the media engine's DRM HTTP support.
package drm;

/** HTTP support for licence sessions. */
public final class DrmHttpSupport {
    private DrmHttpSupport() {
    }

    /** Where a session's licence requests run: the stand-in sends them on the calling thread. */
    public static final class Dispatcher {
    }
}
