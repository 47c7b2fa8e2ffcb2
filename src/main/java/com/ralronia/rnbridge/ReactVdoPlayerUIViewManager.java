/*
 * Bridges a React Native native view named "RCTVdoPlayerUIView" to the player UI view. React
 * builds instances through createViewInstance, pushes props through the @ReactProp setters, and
 * calls onDropViewInstance, which releases the view. Every registered listener hears about each
 * newly created view, so a listener must be added before creation to receive it. The embedInfo
 * setter turns a JS map of credentials and options into VdoInitParams and starts loading media,
 * while the other setters forward one value or trigger one action on the view they are given.
 */
package com.ralronia.rnbridge;

import com.facebook.react.common.MapBuilder;

import android.util.Log;
import android.view.KeyEvent;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

import util.BridgeUtils;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import com.facebook.react.uimanager.annotations.ReactProp;
import params.VdoInitParams;

public class ReactVdoPlayerUIViewManager extends ViewGroupManager<ReactVdoPlayerUIView>
{
    private static final String TAG = "RctVdoPlayerUIViewMngr";
    private static final String REACT_CLASS = "RCTVdoPlayerUIView";
    /**
     * Overwritten by each createViewInstance call, so it refers to the latest view; the prop
     * setters take their own view parameter, which shadows this field.
     */
    private ReactVdoPlayerUIView playerView;
    /**
     * The set ignores duplicate listeners, and its iteration works on a snapshot, so adding a
     * listener while createViewInstance loops over them cannot disturb the loop.
     */
    private CopyOnWriteArraySet<PlayerUIViewListener> listeners = new CopyOnWriteArraySet<>();

    @Override
    public ReactVdoPlayerUIView createViewInstance(ThemedReactContext reactContext)
    {
        this.playerView = new ReactVdoPlayerUIView(reactContext);
        Log.d(TAG, "created "  + playerView.toString());
        // Listeners get the view before it is handed back to React, so they can keep it for later
        // calls from other modules.
        for(PlayerUIViewListener listener : listeners)
        {
            listener.onVideoPlayerViewInitialised(playerView);
        }
        return playerView;
    }

    @Override
    public void onDropViewInstance(ReactVdoPlayerUIView view)
    {
        Log.d(TAG, "dropped "  + view.toString());
        // Each dropped instance is released here, whichever view the playerView field currently
        // points to.
        view.release();
    }

    public void addListener(PlayerUIViewListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Each event maps to {"registrationName": event}, so JS receives an event through a
        // handler prop of the same name.
        MapBuilder.Builder builder = MapBuilder.builder();
            for(String event : PlayerEventNames.all) {
                builder.put(event, MapBuilder.of("registrationName", event));
            }
            return builder.build();
    }


    /**
     * The int value is unused; each new value React delivers for this prop simply triggers the
     * action again, as with adaptiveVideo, playbackProperties and backpressCalled.
     */
    @ReactProp(name = "disableCaptions")
    public void disableCaptions(ReactVdoPlayerUIView playerView, int requestCode) {
        playerView.disableCaptions();
    }

    @ReactProp(name = "adaptiveVideo")
    public void enableAdaptiveVideo(ReactVdoPlayerUIView playerView, int requestCode) {
        playerView.selectAdaptiveVideo();
    }

    @ReactProp(name = "playbackProperties")
    public void getPlaybackProperties(ReactVdoPlayerUIView playerView, int requestCode) {
        playerView.getPlaybackProperties();
    }

    @ReactProp(name = "aspectRatio")
    public void setAspectRatio(ReactVdoPlayerUIView playerView,float aspectRatio) {
        playerView.setAspectRatio(aspectRatio);
    }

    @ReactProp(name = "backpressCalled")
    public void setBackpressCalled(ReactVdoPlayerUIView playerView,int requestCode) {
        playerView.handleBackPress();
    }

    @ReactProp(name = "captionLanguage")
    public void setCaptionLanguage(ReactVdoPlayerUIView playerView, ReadableMap captionLanguageParams) {
        // Caption language and video quality both go through setSelectedTrack, which receives the
        // JS map unchanged.
        playerView.setSelectedTrack(captionLanguageParams);
    }

    @ReactProp(name = "embedInfo")
    public void setEmbedInfo(ReactVdoPlayerUIView playerView, ReadableMap embedCredentials) {
        // A null map, as when the prop is removed, loads nothing.
        if(embedCredentials != null) {
            // Missing keys give defaults: offline and enableAutoResume false, allowAdbDebugging
            // true, resumeTimeMs 0.
            final boolean isOffline = embedCredentials.hasKey("offline") && embedCredentials.getBoolean("offline");
            final boolean enableAutoResume = embedCredentials.hasKey("enableAutoResume") && embedCredentials.getBoolean("enableAutoResume");
            final String preferredCaptionsLanguage = embedCredentials.hasKey("preferredCaptionsLanguage") ? embedCredentials.getString("preferredCaptionsLanguage") : null;
            final boolean allowAdbDebugging = !embedCredentials.hasKey("allowAdbDebugging") || embedCredentials.getBoolean("allowAdbDebugging");
            final int resumeTimeMs = (embedCredentials.hasKey("resumeTimeMs")) ? embedCredentials.getInt("resumeTimeMs") : 0;

            VdoInitParams.Builder builder = new VdoInitParams.Builder();

            if (enableAutoResume) builder.enableAutoResume();
            if (preferredCaptionsLanguage != null) builder.setPreferredCaptionsLanguage(preferredCaptionsLanguage);
            // Only a positive resume time is applied; 0 or a negative value leaves the builder's
            // own default.
            if (resumeTimeMs > 0) builder.setResumeTimeMs(resumeTimeMs);

            if (isOffline) {
                // In offline mode, mediaId serves as the download id and is passed as null if
                // absent; the online-only options below are not set.
                String downloadId = (embedCredentials.hasKey("mediaId")) ? embedCredentials.getString("mediaId") : null;
                builder.setOfflineMediaId(downloadId).setAllowAdbDebugging(allowAdbDebugging);
            } else {
                final String otp = (embedCredentials.hasKey("otp")) ? embedCredentials.getString("otp") : null;
                final String playbackInfo = (embedCredentials.hasKey("playbackInfo")) ? embedCredentials.getString("playbackInfo") : null;
                final String tokenString = (embedCredentials.hasKey("token")) ? embedCredentials.getString("token") : null;
                final String tokenMediaId = (embedCredentials.hasKey("mediaId")) ? embedCredentials.getString("mediaId") : null;
                final String customURL = (embedCredentials.hasKey("mediaUrl")) ? embedCredentials.getString("mediaUrl") : null;
                final String licenseUrl = (embedCredentials.hasKey("licenseUrl")) ? embedCredentials.getString("licenseUrl") : null;
                final boolean forceLowest = embedCredentials.hasKey("forceLowestBitrate") && embedCredentials.getBoolean("forceLowestBitrate");
                final boolean forceHighest = embedCredentials.hasKey("forceHighestSupportedBitrate") && embedCredentials.getBoolean("forceHighestSupportedBitrate");
                // An absent key passes Integer.MAX_VALUE, the largest int, as the cap.
                final int maxBitrateKbps = embedCredentials.hasKey("maxVideoBitrateKbps") ? embedCredentials.getInt("maxVideoBitrateKbps") : Integer.MAX_VALUE;
                String[] resumeSources = BridgeUtils.parseResumeSources(embedCredentials);
                // customPlayerId takes precedence over playerConfig when both keys are present.
                String playerId = embedCredentials.hasKey("customPlayerId") ? embedCredentials.getString("customPlayerId") :
                        embedCredentials.hasKey("playerConfig") ? embedCredentials.getString("playerConfig") : null;

                // Credentials are chosen in order: token with mediaId, then otp with playbackInfo,
                // then mediaUrl with an optional licenseUrl. For example, a map holding token,
                // mediaId, otp and playbackInfo uses the token pair. If none match, no source is
                // set.
                if (tokenString != null && tokenMediaId != null) {
                    builder.setToken(tokenString).setMediaId(tokenMediaId);
                } else if (otp != null && playbackInfo != null) {
                    builder.setOtp(otp).setPlaybackInfo(playbackInfo);
                } else if (customURL != null) {
                    builder.setMediaUrl(customURL, licenseUrl);
                }

                // These options are applied whichever credential branch was taken.
                builder.setAllowAdbDebugging(allowAdbDebugging)
                        .setForceLowestBitrate(forceLowest)
                        .setForceHighestSupportedBitrate(forceHighest)
                        .setMaxVideoBitrateKbps(maxBitrateKbps);

                if (resumeSources != null) builder.setResumeSources(resumeSources);
                if (playerId != null) builder.setCustomPlayerId(playerId);
            }

            // Offline and online maps alike end in a loadMedia call.
            playerView.loadMedia(builder.build());
        }
    }

    @ReactProp(name = "videoQuality")
    public void setVideoQuality(ReactVdoPlayerUIView playerView,ReadableMap videoParams) {
        playerView.setSelectedTrack(videoParams);
    }

    @ReactProp(name ="seek")
    public void setSeek(ReactVdoPlayerUIView playerView,int positionMs) {
        playerView.seekTo(positionMs);
    }

    /**
     * React passes 1.0 when the prop is removed.
     */
    @ReactProp(defaultFloat = 1.f, name = "playbackSpeed")
    public void setPlaybackSpeed(ReactVdoPlayerUIView playerView, float playbackSpeed) {
        playerView.setPlaybackSpeed(playbackSpeed);
    }

    @ReactProp(name = "resizeMode")
    public void setResizeMode(ReactVdoPlayerUIView playerView,String resizeMode) {
        playerView.setResizeMode(resizeMode);
    }

    @ReactProp(defaultBoolean = false, name = "fullscreen")
    public void setFullscreen(ReactVdoPlayerUIView playerView,boolean fullscreen) {
        playerView.setFullscreen(fullscreen);
    }

    /**
     * React passes true when the prop is removed, so playback starts when ready unless JS sets
     * false.
     */
    @ReactProp(defaultBoolean = true, name = "playWhenReady")
    public void setPlayWhenReady(ReactVdoPlayerUIView playerView, boolean playWhenReady) {
        playerView.setPlayWhenReady(playWhenReady);
    }

    @ReactProp(name = "keyDownEvent")
    public void setKeyDownEvent(ReactVdoPlayerUIView playerView, ReadableMap keyEventParams) {
        // Both "action" and "code" must be present; they become the KeyEvent's action and key
        // code. A null map, as when the prop is removed, sends no key.
        if (keyEventParams != null) {
            playerView.setKeyDownEvent(new KeyEvent(keyEventParams.getInt("action"), keyEventParams.getInt("code")));
        }
    }

    /**
     * Implemented by components that need the view instance after React creates it; see
     * createViewInstance.
     */
    public interface PlayerUIViewListener
    {
        void onVideoPlayerViewInitialised(ReactVdoPlayerUIView playerView);
    }
}
