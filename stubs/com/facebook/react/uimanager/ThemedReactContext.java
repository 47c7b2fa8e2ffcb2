// Small stand-in for React Native's com.facebook.react.uimanager.ThemedReactContext: a context for
// views that shares the app context's activity, JS modules and lifecycle listeners.
package com.facebook.react.uimanager;

import android.app.Activity;
import android.content.Context;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.LifecycleEventListener;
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
    public void addLifecycleEventListener(LifecycleEventListener listener) {
        appContext.addLifecycleEventListener(listener);
    }

    @Override
    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        appContext.removeLifecycleEventListener(listener);
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        return appContext.getJSModule(moduleInterface);
    }

    @Override
    public void setCurrentActivity(Activity activity) {
        appContext.setCurrentActivity(activity);
    }

    @Override
    public <T extends JavaScriptModule> void setJSModule(Class<T> moduleInterface, T module) {
        appContext.setJSModule(moduleInterface, module);
    }

    @Override
    public void onHostResume() {
        appContext.onHostResume();
    }

    @Override
    public void onHostPause() {
        appContext.onHostPause();
    }

    @Override
    public void onHostDestroy() {
        appContext.onHostDestroy();
    }
}
