// Small stand-in for React Native's com.facebook.react.uimanager.ViewManager: creates views and
// sets props through @ReactProp setters found by reflection.
package com.facebook.react.uimanager;

import android.view.View;
import com.facebook.react.uimanager.annotations.ReactProp;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** Creates a view whose id is the tag. */
    public T createView(int tag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(tag);
        return view;
    }

    public void onDropViewInstance(T view) {
    }

    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }

    /** Calls the @ReactProp(name = propName) setter; throws IllegalArgumentException if none. */
    public void updateProperty(T view, String propName, Object value) {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                ReactProp prop = m.getAnnotation(ReactProp.class);
                if (prop == null || !prop.name().equals(propName)) continue;
                Class<?>[] types = m.getParameterTypes();
                try {
                    m.setAccessible(true);
                    m.invoke(this, view, convert(types[types.length - 1], value, prop));
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                    if (cause instanceof Error) throw (Error) cause;
                    throw new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                return;
            }
        }
        // An unknown prop name throws here, unlike React Native, whose view managers skip any prop
        // that has no setter.
        throw new IllegalArgumentException("No @ReactProp setter for " + propName + " in " + getName());
    }

    // Null gives the annotation's default for primitives.
    private static Object convert(Class<?> type, Object value, ReactProp prop) {
        if (type == int.class) return value == null ? prop.defaultInt() : ((Number) value).intValue();
        if (type == float.class) return value == null ? prop.defaultFloat() : ((Number) value).floatValue();
        if (type == boolean.class) return value == null ? prop.defaultBoolean() : (Boolean) value;
        if (type == String.class) return value == null ? null : value.toString();
        return value;
    }
}
