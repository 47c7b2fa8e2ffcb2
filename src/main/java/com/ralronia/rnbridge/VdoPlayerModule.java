/*
 * Exposes a React Native module named "VdoPlayer" that answers playback-property requests from
 * JavaScript using whichever player view has registered. The constructor subscribes it to both
 * view managers, which later hand over their views through the two initialisation callbacks.
 * getPlaybackPropertiesV2 prefers the plain player view over the UI view.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class VdoPlayerModule extends ReactContextBaseJavaModule
        implements ReactVdoPlayerViewManager.PlayerViewListener, ReactVdoPlayerUIViewManager.PlayerUIViewListener {

    private static final String TAG = "VdoPlayerModule";

    /**
     * Stays null until the matching manager reports a view, and a later report replaces the
     * earlier one.
     */
    private VdoPlayerView vdoPlayerView;
    private ReactVdoPlayerUIView vdoPlayerUIView;

    @Override
    public void onVideoPlayerViewInitialised(VdoPlayerView view) {
        vdoPlayerView = view;
    }

    @Override
    public void onVideoPlayerViewInitialised(ReactVdoPlayerUIView view) {
        vdoPlayerUIView = view;
    }

    public VdoPlayerModule(ReactApplicationContext context,
                           ReactVdoPlayerViewManager playerViewManager,
                           ReactVdoPlayerUIViewManager playerUIViewManager) {
        super(context);
        // A null manager is skipped, so its view field is never filled.
        if (playerViewManager != null)
            playerViewManager.addListener(this);
        if (playerUIViewManager != null)
            playerUIViewManager.addListener(this);
    }

    @Override
    public String getName() {
        return "VdoPlayer";
    }

    @ReactMethod
    public void getPlaybackPropertiesV2(Callback callback) {
        // With neither view registered, the callback is never invoked, so a JavaScript caller
        // waiting on it gets no reply.
        if (vdoPlayerView != null || vdoPlayerUIView != null) {

            if (vdoPlayerView != null)
                vdoPlayerView.getTotalPlayedAndCovered(callback);
            else
                vdoPlayerUIView.getTotalPlayedAndCovered(callback);

        }
    }
}
