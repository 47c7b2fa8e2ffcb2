// Small stand-in for androidx.core.app.PictureInPictureModeChangedInfo.
package androidx.core.app;

public class u_2 {
    private final boolean inPictureInPictureMode;

    public u_2(boolean inPictureInPictureMode) {
        this.inPictureInPictureMode = inPictureInPictureMode;
    }

    /** Whether the activity is in picture-in-picture mode. */
    public boolean a() {
        return inPictureInPictureMode;
    }
}
