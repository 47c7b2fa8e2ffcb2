package threading;

import android.content.Context;
import android.os.Looper;

/**
 * Checks that a call comes from a thread with a looper, where its answers are posted: the app's
 * main thread, or the download manager's own worker when the manager queries itself.
 */
public final class ThreadChecker {
    private static ThreadChecker instance;

    private ThreadChecker() {
    }

    /** One checker per process; the check needs nothing of the context. */
    public static synchronized ThreadChecker getInstance(Context context) {
        if (instance == null) {
            instance = new ThreadChecker();
        }
        return instance;
    }

    public void check() {
        if (Looper.myLooper() == null) {
            throw new IllegalStateException("Call from the main thread, not from "
                    + Thread.currentThread().getName());
        }
    }
}
