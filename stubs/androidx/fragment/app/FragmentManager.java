// Small stand-in for androidx.fragment.app.FragmentManager: one per activity, runs transactions.
package androidx.fragment.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private final Activity activity;
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<FragmentTransaction> pending = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean stateSaved;

    public FragmentManager(Activity activity) {
        this.activity = activity;
    }

    /** Begins a transaction. */
    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    /** Runs pending transactions now. */
    public void executePendingTransactions() {
        while (!pending.isEmpty()) {
            pending.remove(0).run();
        }
    }

    /** Whether the state is saved (activity stopped or destroyed). */
    public boolean isStateSaved() {
        return stateSaved;
    }

    public Fragment findFragmentByTag(String tag) {
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (tag != null && tag.equals(fragments.get(i).tag)) {
                return fragments.get(i);
            }
        }
        return null;
    }

    // Called by the activity.
    public void dispatchStart() {
        stateSaved = false;
    }

    public void dispatchStop() {
        stateSaved = true;
    }

    void enqueue(FragmentTransaction t) {
        // Nothing checks stateSaved here, unlike the real manager, whose commit throws
        // IllegalStateException once the state is saved.
        pending.add(t);
        mainHandler.post(this::executePendingTransactions);
    }

    void replace(int containerId, Fragment f, String tag) {
        for (Fragment old : new ArrayList<>(fragments)) {
            if (old != f && old.containerId == containerId) {
                remove(old);
            }
        }
        if (f.added) {
            return;
        }
        ViewGroup container = activity.findViewById(containerId);
        if (container == null) {
            throw new IllegalArgumentException("No view found for id " + containerId);
        }
        f.activity = activity;
        f.tag = tag;
        f.containerId = containerId;
        f.added = true;
        fragments.add(f);
        // Only onCreateView runs here, with a null saved state; the real manager also calls
        // onAttach, onCreate and onViewCreated.
        View view = f.onCreateView(activity.getLayoutInflater(), container, null);
        f.view = view;
        if (view != null) {
            container.addView(view);
        }
    }

    void remove(Fragment f) {
        if (!fragments.remove(f)) {
            return;
        }
        f.onDestroyView();
        if (f.view != null && f.view.getParent() instanceof ViewGroup) {
            ((ViewGroup) f.view.getParent()).removeView(f.view);
        }
        f.view = null;
        f.added = false;
        f.activity = null;
        f.containerId = 0;
    }
}
