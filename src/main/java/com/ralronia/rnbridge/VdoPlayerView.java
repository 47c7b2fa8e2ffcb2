package com.ralronia.rnbridge;

import com.facebook.react.uimanager.ThemedReactContext;

/**
 * The view of component "RCTVdoPlayerView": the UI view under another component name; the modules
 * call it by the same methods.
 */
public class VdoPlayerView extends ReactVdoPlayerUIView {

    public VdoPlayerView(ThemedReactContext reactContext) {
        super(reactContext);
    }
}
