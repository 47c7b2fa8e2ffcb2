// Small stand-in for androidx.appcompat.app.AppCompatActivity: a plain Activity with a fragment
// manager and picture-in-picture listeners.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.res.Configuration;
import androidx.core.app.u_2;
import androidx.fragment.app.FragmentManager;
import callback.ModeChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppCompatActivity extends Activity {
    private final FragmentManager fragmentManager = new FragmentManager(this);
    private final List<ModeChangeListener<u_2>> pipListeners = new CopyOnWriteArrayList<>();

    /** The activity's fragment manager. */
    public FragmentManager X() {
        return fragmentManager;
    }

    /** Adds a picture-in-picture mode listener. */
    public void k(ModeChangeListener<u_2> l) {
        pipListeners.add(l);
    }

    /** Removes a picture-in-picture mode listener. */
    public void v(ModeChangeListener<u_2> l) {
        pipListeners.remove(l);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        for (ModeChangeListener<u_2> l : pipListeners) {
            l.accept(new u_2(isInPictureInPictureMode));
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
        fragmentManager.dispatchStop();
    }
}
