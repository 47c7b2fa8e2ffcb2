/*
 * Exposes a native module named "TrackSelection" whose methods ask the active player view for
 * tracks, duration and quality details. The constructor registers the module as a listener on both
 * view managers, so each manager's newly created view is stored in a matching field. Each method
 * passes the JS callback to the plain player view when one is stored, otherwise to the UI player
 * view. When neither is stored, the method returns without invoking the callback.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class TrackSelectionModule extends ReactContextBaseJavaModule implements ReactVdoPlayerViewManager.PlayerViewListener, ReactVdoPlayerUIViewManager.PlayerUIViewListener {
    private static final String TAG = "TrackSelectionModule";
    /**
     * Set only by the listener calls below, so it holds the view from the most recent
     * notification.
     */
    private VdoPlayerView vdoPlayerView;
    private ReactVdoPlayerUIView vdoPlayerUIView;


    /**
     * The two overloads are told apart by parameter type, one for each manager's listener
     * interface.
     */
    @Override
    public void onVideoPlayerViewInitialised(VdoPlayerView playerView) {
        this.vdoPlayerView = playerView;
    }

    @Override
    public void onVideoPlayerViewInitialised(ReactVdoPlayerUIView playerView) {
        this.vdoPlayerUIView = playerView;
    }


    public TrackSelectionModule(ReactApplicationContext reactContext, ReactVdoPlayerViewManager reactVdoPlayerViewManager, ReactVdoPlayerUIViewManager reactVdoPlayerUIViewManager) {
        super(reactContext);

        // A null manager skips registration, so that kind of view is never recorded.
        if (reactVdoPlayerViewManager != null)
            reactVdoPlayerViewManager.addListener(this);

        if (reactVdoPlayerUIViewManager != null)
            reactVdoPlayerUIViewManager.addListener(this);
    }

    @Override
    public String getName() {
        return "TrackSelection";
    }

    @ReactMethod
    public void getCaptionLanguages(final Callback callback) {
        // With no view stored, the callback is never invoked, so JS waiting on it gets no reply;
        // the other methods behave the same way.
        if (vdoPlayerView == null && vdoPlayerUIView == null)
            return;
        // When both views are stored, the plain player view is used.
        if (vdoPlayerView != null)
            vdoPlayerView.getCaptionLanguages(callback);
        else
            vdoPlayerUIView.getCaptionLanguages(callback);
    }

    @ReactMethod
    public void getDuration(final Callback callback) {
        if (vdoPlayerView == null && vdoPlayerUIView == null)
            return;
        if (vdoPlayerView != null)
            vdoPlayerView.getDuration(callback);
        else
            vdoPlayerUIView.getDuration(callback);
    }

    @ReactMethod
    public void getSelectedAudioQuality(final Callback callback) {
        if (vdoPlayerView == null && vdoPlayerUIView == null)
            return;
        if (vdoPlayerView != null)
            vdoPlayerView.getSelectedAudioQuality(callback);
        else
            vdoPlayerUIView.getSelectedAudioQuality(callback);
    }

    @ReactMethod
    public void getSelectedCaptionLanguage(final Callback callback) {
        if (vdoPlayerView == null && vdoPlayerUIView == null)
            return;
        if (vdoPlayerView != null)
            vdoPlayerView.getSelectedCaptionLanguage(callback);
        else
            vdoPlayerUIView.getSelectedCaptionLanguage(callback);
    }

    @ReactMethod
    public void getSelectedVideoQuality(final Callback callback) {
        if (vdoPlayerView == null && vdoPlayerUIView == null)
            return;
        if (vdoPlayerView != null)
            vdoPlayerView.getSelectedVideoQuality(callback);
        else
            vdoPlayerUIView.getSelectedVideoQuality(callback);
    }

    @ReactMethod
    public void isAdaptive(final Callback callback) {
        if (vdoPlayerView == null && vdoPlayerUIView == null)
            return;
        if (vdoPlayerView != null)
            vdoPlayerView.isAdaptive(callback);
        else
            vdoPlayerUIView.isAdaptive(callback);
    }

    @ReactMethod
    public void getVideoQualities(final Callback callback) {
        if (vdoPlayerView == null && vdoPlayerUIView == null)
            return;
        if (vdoPlayerView != null)
            vdoPlayerView.getVideoQualities(callback);
        else
            vdoPlayerUIView.getVideoQualities(callback);
    }
}
