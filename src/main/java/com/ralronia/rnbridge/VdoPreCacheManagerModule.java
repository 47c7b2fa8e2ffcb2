/*
 * Lets JavaScript pre-cache a video or clear that cache through a module named
 * "VdoPreCacheManager". cacheVideo turns the option map into a media id, an optional player id and
 * language, and an optional cache size held in PreCacheOptions. It then asks the PreCacheManager
 * obtained with those options to cache the video. clearCache works through the manager returned by
 * getInstance instead.
 */
package com.ralronia.rnbridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import precache.PreCacheManager;
import precache.PreCacheOptions;

public class VdoPreCacheManagerModule extends ReactContextBaseJavaModule {
    private static final String TAG = "VdoPlayerSettingsModule";
    private ReactApplicationContext context;

    public VdoPreCacheManagerModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public String getName() {
        return "VdoPreCacheManager";
    }

    @ReactMethod
    public void cacheVideo(ReadableMap videoOfflineOptionMap) {
        String mediaId = videoOfflineOptionMap.hasKey("mediaId") ? videoOfflineOptionMap.getString("mediaId") : null;
        // Without a media id the call returns silently, and nothing is reported back to
        // JavaScript.
        if (mediaId == null) {
            return;
        }

        // The player id and language stay null when their keys are absent, and they are passed on
        // as null.
        String playerId = videoOfflineOptionMap.hasKey("customPlayerId") ? videoOfflineOptionMap.getString("customPlayerId") : null;
        String language = videoOfflineOptionMap.hasKey("languageCode") ? videoOfflineOptionMap.getString("languageCode") : null;
        // -1 keeps the default cache size
        int sizeMb =
            videoOfflineOptionMap.hasKey("cacheSize")
            ? videoOfflineOptionMap.getInt("cacheSize")
            : -1;

        PreCacheOptions options = new PreCacheOptions();
        // An explicit -1 from JavaScript is treated like an absent key and leaves the size unset.
        // Any other value, including 0 or a negative number, is passed through.
        if (sizeMb != -1) {
            options.setCacheSize(sizeMb);
        }

        PreCacheManager
            .getInstanceWithOptions(context, options)
            .cacheVideo(mediaId, playerId, language);

    }

    @ReactMethod
    public void clearCache() {
        PreCacheManager.getInstance(context).clearCache();
    }
}
