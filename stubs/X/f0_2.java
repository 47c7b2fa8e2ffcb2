// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package X;

import com.google.common.collect.ImmutableList;
import java.util.List;

/** Current tracks. */
public final class f0_2 {
    private final ImmutableList<a_2> groups;

    public f0_2(List<a_2> groups) {
        this.groups = ImmutableList.copyOf(groups);
    }

    public ImmutableList<a_2> b() {
        return groups;
    }

    /** A track group with its selection. */
    public static final class a_2 {
        private final Y_2 group;
        private final boolean[] selected;

        public a_2(Y_2 group, boolean[] selected) {
            this.group = group;
            this.selected = selected.clone();
        }

        public Y_2 c() {
            return group;
        }

        public int e() {
            return group.c;
        }

        public boolean j(int i, boolean allowExceedsCapabilities) {
            return true;
        }

        public boolean g() {
            for (boolean s : selected) {
                if (s) {
                    return true;
                }
            }
            return false;
        }

        public boolean h(int i) {
            return selected[i];
        }
    }
}
