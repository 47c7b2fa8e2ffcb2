package captions;

import java.util.List;

/**
 * Receives the result of a caption search: the matching captions or the reason it failed.
 */
public interface CaptionCallback {

    void onSuccess(List<Caption> captions);

    void onFailure(CaptionError error);

    enum CaptionError {
        CAPTION_NOT_SELECTED,
        NETWORK_ERROR,
        INVALID_FILE_URL,
        UNABLE_TO_PARSE_CAPTION_FILE
    }
}
