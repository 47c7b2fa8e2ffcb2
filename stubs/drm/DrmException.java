// Small stand-in for the media engine's DRM errors.
package drm;

/** A DRM operation failed. */
public class DrmException extends Exception {
    public DrmException(String message, Throwable cause) {
        super(message, cause);
    }

    /** A licence request could not be completed. */
    public static class LoadException extends DrmException {
        public LoadException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
