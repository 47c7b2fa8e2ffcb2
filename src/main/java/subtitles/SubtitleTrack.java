package subtitles;

import captions.Caption;

import java.util.List;

/**
 * The captions of one parsed caption file, in file order.
 */
public class SubtitleTrack {
    private final List<Caption> captions;

    public SubtitleTrack(List<Caption> captions) {
        this.captions = captions;
    }

    public List<Caption> getCaptions() {
        return captions;
    }
}
