// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package X;

import android.net.Uri;
import android.os.Bundle;

/** Media metadata: handed on to listeners as it is; nothing reads its values, so none are kept. */
public final class F_2 {
    F_2() {
    }

    /** Builder. */
    public static final class b_2 {
        public b_2() {
        }

        public b_2 R(Uri u) {
            return this;
        }

        public b_2 o0(CharSequence t) {
            return this;
        }

        public b_2 X(CharSequence t) {
            return this;
        }

        public b_2 V(CharSequence t) {
            return this;
        }

        public b_2 Z(Bundle b) {
            return this;
        }

        public F_2 I() {
            return new F_2();
        }
    }
}
