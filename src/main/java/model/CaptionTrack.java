/*
 * Immutable pair of a caption language and the URL of its file, as built from the metadata's
 * captions list.
 */
package model;

/**
 * A caption file of one language.
 */
public class CaptionTrack {
    private final String language;
    private final String url;

    public CaptionTrack(String language, String url) {
        this.language = language;
        this.url = url;
    }

    public String getLanguage() {
        return language;
    }

    public String getUrl() {
        return url;
    }
}
