// Small stand-in for androidx.appcompat.app.AppCompatActivity: a plain Activity with a fragment
// manager and picture-in-picture listeners.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.res.Configuration;
import androidx.core.app.PictureInPictureModeChangedInfo;
import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppCompatActivity extends Activity {
    private final FragmentManager fragmentManager = new FragmentManager(this);
    private final List<Consumer<PictureInPictureModeChangedInfo>> pipListeners = new CopyOnWriteArrayList<>();

    /** The activity's fragment manager. */
    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }

    /** Adds a picture-in-picture mode listener. */
    public void addOnPictureInPictureModeChangedListener(Consumer<PictureInPictureModeChangedInfo> l) {
        pipListeners.add(l);
    }

    /** Removes a picture-in-picture mode listener. */
    public void removeOnPictureInPictureModeChangedListener(Consumer<PictureInPictureModeChangedInfo> l) {
        pipListeners.remove(l);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        for (Consumer<PictureInPictureModeChangedInfo> l : pipListeners) {
            l.accept(new PictureInPictureModeChangedInfo(isInPictureInPictureMode));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragmentManager.dispatchStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        fragmentManager.dispatchStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroy only marks the state saved here, so fragments stay attached; the real activity
        // also destroys its fragments and runs their view teardown.
        fragmentManager.dispatchStop();
    }
}
