// Small stand-in for React Native's com.facebook.react.bridge.JavaScriptModule (a marker).
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
