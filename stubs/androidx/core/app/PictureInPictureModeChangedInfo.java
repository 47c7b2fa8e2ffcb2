// Small stand-in for androidx's PictureInPictureModeChangedInfo.
package androidx.core.app;

public class PictureInPictureModeChangedInfo {
    private final boolean inPictureInPictureMode;

    public PictureInPictureModeChangedInfo(boolean inPictureInPictureMode) {
        this.inPictureInPictureMode = inPictureInPictureMode;
    }

    /** Whether the activity is in picture-in-picture mode. */
    public boolean isInPictureInPictureMode() {
        return inPictureInPictureMode;
    }
}
