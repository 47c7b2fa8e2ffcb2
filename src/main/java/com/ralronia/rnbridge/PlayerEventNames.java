/*
 * Builds the player view's events for JS. Each send method puts its values into a fresh map and
 * emits it through RCTEventEmitter under one of the names below, addressed to the view id set by
 * setViewId. Methods that take media params add the params' mediaId, and the error methods also
 * add the ErrorEvent's code, message and HTTP status. Positions, durations, speeds and totals go
 * out as doubles.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import model.ErrorEvent;
import model.MediaInfo;
import model.TrackOption;
import params.VdoInitParams;
import util.BridgeUtils;

/**
 * The player view's events, each sent to JS as a direct event of the view with its values in a
 * map.
 */
public class PlayerEventNames {
    static final String INIT_SUCCESS = "onInitializationSuccess";
    static final String INIT_FAILURE = "onInitializationFailure";
    static final String LOADING = "onLoading";
    static final String LOADED = "onLoaded";
    static final String LOAD_ERROR = "onLoadError";
    static final String ERROR = "onError";
    static final String STATE_CHANGED = "onPlayerStateChanged";
    static final String PROGRESS = "onProgress";
    static final String BUFFER_UPDATE = "onBufferUpdate";
    static final String SPEED_CHANGED = "onPlaybackSpeedChanged";
    static final String TRACKS_CHANGED = "onTracksChanged";
    static final String MEDIA_ENDED = "onMediaEnded";
    static final String CONTROLS_SHOWN = "onControlsShown";
    static final String CONTROLS_HIDDEN = "onControlsHidden";
    static final String PIP_CHANGED = "onPictureInPictureModeChanged";
    static final String PLAYBACK_PROPERTIES = "onPlaybackProperties";

    /**
     * Every event name declared above, sixteen in all; a name added as a constant appears in this
     * array only if it is added here too.
     */
    static final String[] all = {INIT_SUCCESS, INIT_FAILURE, LOADING, LOADED, LOAD_ERROR, ERROR,
            STATE_CHANGED, PROGRESS, BUFFER_UPDATE, SPEED_CHANGED, TRACKS_CHANGED, MEDIA_ENDED,
            CONTROLS_SHOWN, CONTROLS_HIDDEN, PIP_CHANGED, PLAYBACK_PROPERTIES};

    private final ThemedReactContext reactContext;
    /**
     * Target of every event; it stays 0 until setViewId is called, so events sent before then are
     * addressed to view 0.
     */
    private int viewId;

    public PlayerEventNames(ThemedReactContext reactContext) {
        this.reactContext = reactContext;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    /**
     * Looks up the JS event emitter on each call and delivers the named event with the map as its
     * payload to viewId.
     */
    private void send(String name, WritableMap event) {
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(viewId, name, event);
    }

    /**
     * Starts an event map holding only mediaId; null params give a mediaId of null rather than a
     * missing key.
     */
    private static WritableMap params(VdoInitParams params) {
        WritableMap map = Arguments.createMap();
        map.putString("mediaId", params == null ? null : params.mediaId);
        return map;
    }

    /**
     * Extends the mediaId map with the error's fields; the init failure passes null params, so its
     * map carries a null mediaId beside the error.
     */
    private static WritableMap error(VdoInitParams params, ErrorEvent error) {
        WritableMap map = params(params);
        map.putInt("errorCode", error.errorCode);
        map.putString("errorMessage", error.errorMessage);
        map.putInt("httpStatusCode", error.httpStatusCode);
        return map;
    }

    void sendInitSuccess(boolean wasRestored) {
        WritableMap map = Arguments.createMap();
        map.putBoolean("wasRestored", wasRestored);
        send(INIT_SUCCESS, map);
    }

    void sendInitFailure(ErrorEvent error) {
        send(INIT_FAILURE, error(null, error));
    }

    void sendLoading(VdoInitParams params) {
        send(LOADING, params(params));
    }

    /**
     * Without media info the loaded event carries only mediaId; the long duration is widened to a
     * double.
     */
    void sendLoaded(VdoInitParams params, MediaInfo mediaInfo) {
        WritableMap map = params(params);
        if (mediaInfo != null) {
            map.putString("title", mediaInfo.title);
            map.putString("description", mediaInfo.description);
            map.putDouble("duration", mediaInfo.duration);
        }
        send(LOADED, map);
    }

    void sendLoadError(VdoInitParams params, ErrorEvent error) {
        send(LOAD_ERROR, error(params, error));
    }

    void sendError(VdoInitParams params, ErrorEvent error) {
        send(ERROR, error(params, error));
    }

    void sendPlayerStateChanged(boolean playWhenReady, int playbackState) {
        WritableMap map = Arguments.createMap();
        map.putBoolean("playWhenReady", playWhenReady);
        map.putInt("playbackState", playbackState);
        send(STATE_CHANGED, map);
    }

    /**
     * Shared by the progress and buffer events: one key holding the long position as a double, so
     * 12345 becomes 12345.0.
     */
    private void sendPosition(String name, String key, long position) {
        WritableMap map = Arguments.createMap();
        map.putDouble(key, position);
        send(name, map);
    }

    void sendProgress(long position) {
        sendPosition(PROGRESS, "currentTime", position);
    }

    void sendBufferUpdate(long position) {
        sendPosition(BUFFER_UPDATE, "bufferTime", position);
    }

    void sendPlaybackSpeedChanged(float speed) {
        WritableMap map = Arguments.createMap();
        map.putDouble("playbackSpeed", speed);
        send(SPEED_CHANGED, map);
    }

    /**
     * Both arrays are converted by BridgeUtils into JS arrays before they are put in the map.
     */
    void sendTracksChanged(TrackOption[] tracks, TrackOption[] selectedTracks) {
        WritableMap map = Arguments.createMap();
        map.putArray("tracks", BridgeUtils.toTrackArray(tracks));
        map.putArray("selectedTracks", BridgeUtils.toTrackArray(selectedTracks));
        send(TRACKS_CHANGED, map);
    }

    void sendMediaEnded(VdoInitParams params) {
        send(MEDIA_ENDED, params(params));
    }

    void sendControlsShown() {
        send(CONTROLS_SHOWN, Arguments.createMap());
    }

    void sendControlsHidden() {
        send(CONTROLS_HIDDEN, Arguments.createMap());
    }

    void sendPictureInPictureChanged(boolean inPictureInPicture) {
        WritableMap map = Arguments.createMap();
        map.putBoolean("isInPictureInPictureMode", inPictureInPicture);
        send(PIP_CHANGED, map);
    }

    void sendPlaybackProperties(long totalPlayed, long totalCovered) {
        WritableMap map = Arguments.createMap();
        map.putDouble("totalPlayed", totalPlayed);
        map.putDouble("totalCovered", totalCovered);
        send(PLAYBACK_PROPERTIES, map);
    }
}
