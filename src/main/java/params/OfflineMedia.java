/*
 * Holds the title, subtitle and artwork URI given to the constructor in final fields, with no
 * checks, so any of them may be null.
 */
package params;

import android.net.Uri;

/**
 * What a downloaded video shows when it plays offline.
 */
public class OfflineMedia {
    private final String title;
    private final String subtitle;
    private final Uri artworkUri;

    public OfflineMedia(String title, String subtitle, Uri artworkUri) {
        this.title = title;
        this.subtitle = subtitle;
        this.artworkUri = artworkUri;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Uri getArtworkUri() {
        return artworkUri;
    }
}
