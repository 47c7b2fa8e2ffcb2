// Small stand-in for androidx.fragment.app.FragmentTransaction: queued replace and remove.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    private final FragmentManager manager;
    // Queued ops, run in order.
    private final List<Runnable> ops = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    /** Queues a replace of whatever sits in the container by f. */
    public FragmentTransaction replace(int containerId, Fragment f, String tag) {
        ops.add(() -> manager.replace(containerId, f, tag));
        return this;
    }

    /** Queues a remove of f. */
    public FragmentTransaction remove(Fragment f) {
        ops.add(() -> manager.remove(f));
        return this;
    }

    /** Commits: the ops run on the main looper, or sooner through FragmentManager.executePendingTransactions(). */
    public void commit() {
        manager.enqueue(this);
    }

    void run() {
        for (Runnable op : ops) {
            op.run();
        }
    }
}
