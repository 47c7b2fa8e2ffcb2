package com.ralronia.rnbridge;

import com.facebook.react.uimanager.ThemedReactContext;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Native side of the React view "RCTVdoPlayerView": the same props and events as
 * "RCTVdoPlayerUIView", on a {@link VdoPlayerView}, announced to its own listeners.
 */
public class ReactVdoPlayerViewManager extends ReactVdoPlayerUIViewManager {
    private final CopyOnWriteArraySet<PlayerViewListener> listeners = new CopyOnWriteArraySet<>();

    @Override
    public ReactVdoPlayerUIView createViewInstance(ThemedReactContext reactContext) {
        VdoPlayerView view = new VdoPlayerView(reactContext);
        for (PlayerViewListener listener : listeners) {
            listener.onVideoPlayerViewInitialised(view);
        }
        return view;
    }

    /** The modules hear of this manager's views as VdoPlayerViews, through their other type. */
    @Override
    public void addListener(PlayerUIViewListener listener) {
        if (listener instanceof PlayerViewListener) {
            listeners.add((PlayerViewListener) listener);
        }
    }

    @Override
    public String getName() {
        return "RCTVdoPlayerView";
    }

    public interface PlayerViewListener {
        void onVideoPlayerViewInitialised(VdoPlayerView playerView);
    }
}
