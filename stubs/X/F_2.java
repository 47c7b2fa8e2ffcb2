// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package X;

import android.net.Uri;
import android.os.Bundle;

/** Media metadata. */
public final class F_2 {
    public final CharSequence title;
    public final CharSequence displayTitle;
    public final CharSequence subtitle;
    public final Uri artworkUri;
    public final Bundle extras;

    F_2(b_2 b) {
        title = b.title;
        displayTitle = b.displayTitle;
        subtitle = b.subtitle;
        artworkUri = b.artworkUri;
        extras = b.extras;
    }

    /** Builder. */
    public static final class b_2 {
        private CharSequence title;
        private CharSequence displayTitle;
        private CharSequence subtitle;
        private Uri artworkUri;
        private Bundle extras;

        public b_2() {
        }

        public b_2 R(Uri u) {
            artworkUri = u;
            return this;
        }

        public b_2 o0(CharSequence t) {
            title = t;
            return this;
        }

        public b_2 X(CharSequence t) {
            displayTitle = t;
            return this;
        }

        public b_2 V(CharSequence t) {
            subtitle = t;
            return this;
        }

        public b_2 Z(Bundle b) {
            extras = b;
            return this;
        }

        public F_2 I() {
            return new F_2(this);
        }
    }
}
