package com.ralronia.rnbridge;

import com.facebook.react.bridge.Callback;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * The view of component "RCTVdoPlayerView": the UI view under the names that the modules call,
 * each answered as the UI view answers the same module method.
 */
public class VdoPlayerView extends ReactVdoPlayerUIView {

    public VdoPlayerView(ThemedReactContext reactContext) {
        super(reactContext);
    }

    public void getCaptionLanguages(Callback callback) {
        listVideoTrackInfo(callback);
    }

    public void getVideoQualities(Callback callback) {
        listVideoTrackNames(callback);
    }

    public void getSelectedAudioQuality(Callback callback) {
        listAudioTracks(callback);
    }

    public void getSelectedCaptionLanguage(Callback callback) {
        super.listAudioTrackNames(callback);
    }

    public void getSelectedVideoQuality(Callback callback) {
        listAudioTrackIds(callback);
    }

    public void isAdaptive(Callback callback) {
        isPlaying(callback);
    }

    /** Answers VdoPlayer.getPlaybackPropertiesV2: totalPlayed and totalCovered. */
    @Override
    public void listAudioTrackNames(Callback callback) {
        getTotalPlayedAndCovered(callback);
    }
}
