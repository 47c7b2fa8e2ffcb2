package model;

/**
 * A caption file of one language.
 */
public class CaptionTrack {
    private final String language;
    private final String label;
    private final String url;

    public CaptionTrack(String language, String label, String url) {
        this.language = language;
        this.label = label;
        this.url = url;
    }

    public String getLanguage() {
        return language;
    }

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }
}
