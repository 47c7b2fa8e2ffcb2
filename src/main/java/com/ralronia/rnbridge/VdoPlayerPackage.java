/*
 * Registers the React Native side of the player. One instance of each view manager is created with
 * the package. The same two objects go both to the track-selection and player modules and to React
 * Native as view managers, so listeners those modules add on the managers hear of the views React
 * creates. The settings and precache modules take only the context.
 */
package com.ralronia.rnbridge;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * What React Native loads: both player view managers, and the modules, which get the managers so
 * that they hear of each view created.
 */
public class VdoPlayerPackage implements ReactPackage {
    private final ReactVdoPlayerUIViewManager uiViewManager = new ReactVdoPlayerUIViewManager();
    private final ReactVdoPlayerViewManager viewManager = new ReactVdoPlayerViewManager();

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(
                new TrackSelectionModule(reactContext, viewManager, uiViewManager),
                new VdoPlayerModule(reactContext, viewManager, uiViewManager),
                new VdoPlayerSettingsModule(reactContext),
                new VdoPreCacheManagerModule(reactContext));
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.asList(uiViewManager, viewManager);
    }
}
