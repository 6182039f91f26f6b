/*
 * Stand-in for the Capacitor host's Plugin base class. The host program (an app's WebView bridge)
 * can't be had here, so this plays its part: it loads the plug-in into an Activity, invokes its
 * @PluginMethod methods by name, keeps the call that the plug-in saves for a permission request,
 * routes permission results back, and delivers each event to the listeners the host registered.
 */
package com.getcapacitor;

import android.app.Activity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {

    private Activity activity;
    private PluginCall savedCall;
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

    /** Host: attaches the plug-in to the Activity that hosts the WebView. */
    public void load(Activity activity) {
        this.activity = activity;
    }

    /** Host: registers a JavaScript listener of an event. */
    public void addListener(String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
    }

    /** Host: runs the @PluginMethod of that name with the call. */
    public void invoke(String methodName, PluginCall call) throws ReflectiveOperationException {
        Method method = getClass().getMethod(methodName, PluginCall.class);
        if (!method.isAnnotationPresent(PluginMethod.class)) {
            throw new NoSuchMethodException(methodName + " is not a @PluginMethod");
        }
        try {
            method.invoke(this, call);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            throw e;
        }
    }

    /** Host: hands the Activity's permission result to the plug-in. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public Activity getActivity() {
        return activity;
    }

    public void saveCall(PluginCall call) {
        savedCall = call;
    }

    public PluginCall getSavedCall() {
        return savedCall;
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (Consumer<JSObject> listener : listeners.getOrDefault(eventName, new ArrayList<>())) {
            listener.accept(data);
        }
    }

    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
