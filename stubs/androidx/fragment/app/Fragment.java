// Small stand-in for androidx.fragment.app.Fragment: arguments, tag, view and lifecycle hooks.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    private Bundle arguments;
    // Set by FragmentTransaction while the fragment is added.
    Activity activity;
    String tag;
    int containerId;
    View view;
    boolean added;

    /** Sets the arguments. */
    public void setArguments(Bundle args) {
        arguments = args;
    }

    public Bundle getArguments() {
        return arguments;
    }

    /** The fragment's view; throws when it has none. */
    public View requireView() {
        if (view == null) {
            throw new IllegalStateException("Fragment " + this + " has no view");
        }
        return view;
    }

    /** The fragment's tag. */
    public String getTag() {
        return tag;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onDestroyView() {
    }
}
