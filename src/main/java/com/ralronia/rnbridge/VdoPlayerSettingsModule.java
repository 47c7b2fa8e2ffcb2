/*
 * Applies player settings sent from JavaScript as a map, then remembers the chosen playback mode.
 * applySettings reads the mode string and the buffering goal, builds a VdoPlayerSettings through
 * its builder, and applies it to the application context. It then writes the mode string to
 * private shared preferences.
 */
package com.ralronia.rnbridge;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.ralronia.aegis.player.VdoPlayerSettings;

import util.BridgeUtils;

public class VdoPlayerSettingsModule extends ReactContextBaseJavaModule {
    private static final String TAG = "VdoPlayerSettingsModule";
    private ReactApplicationContext context;

    public VdoPlayerSettingsModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public String getName() {
        return "VdoPlayerSettings";
    }

    @ReactMethod
    public void applySettings(ReadableMap settingsMap) {
        // A missing key falls back to "default", and the value stored below is this raw string
        // rather than the parsed mode.
        String settingValueString = settingsMap.hasKey("vdoPlaybackModeAndroid") ? settingsMap.getString("vdoPlaybackModeAndroid") : "default";
        // An absent key yields 0, which fails the positive check below; an explicit -500 is
        // ignored in the same way.
        int userSetBuffGoalMs = settingsMap.hasKey("bufferingGoalMs") ? settingsMap.getInt("bufferingGoalMs") : 0;

        VdoPlayerSettings.PlaybackMode vdoPlaybackMode = BridgeUtils.parsePlaybackMode(settingValueString);
        VdoPlayerSettings.Builder builder = new VdoPlayerSettings.Builder()
                .setPlaybackMode(vdoPlaybackMode);
        // only a positive buffering goal overrides the default
        if (userSetBuffGoalMs > 0) {
            builder.setBufferingGoalMs(userSetBuffGoalMs);
        }
        // The settings are applied before the mode is persisted, so if build or applyTo throws,
        // nothing is saved.
        builder
                .build()
                .applyTo(context);

        // persist the chosen playback mode
        context
                .getSharedPreferences("com.ralronia.rnbridge.sharedprefs", Context.MODE_PRIVATE)
                .edit()
                .putString("vdoPlaybackMode", settingValueString)
                .apply();

    }

}
