// Small stand-in for React Native's com.facebook.react.uimanager.ThemedReactContext: a context for
// views that shares the app context's activity and JS modules.
package com.facebook.react.uimanager;

import android.app.Activity;
import android.content.Context;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class ThemedReactContext extends ReactContext {
    private final ReactApplicationContext appContext;

    public ThemedReactContext(ReactApplicationContext appContext, Context base) {
        super(base);
        this.appContext = appContext;
    }

    @Override
    public Activity getCurrentActivity() {
        return appContext.getCurrentActivity();
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        return appContext.getJSModule(moduleInterface);
    }
}
