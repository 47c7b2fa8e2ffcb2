// Small stand-in for the media engine's DRM scheme constants.
package media;

import java.util.UUID;

/** The DRM schemes an item can name. */
public final class DrmScheme {
    public static final UUID WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");

    private DrmScheme() {
    }
}
