package es.zaltaren.sdk.internal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import es.zaltaren.sdk.error.Error;

/**
 * Passes errors raised outside a request's call chain (such as ArCoreTracker's) to the callbacks
 * of the running requests, on the calling thread.
 */
public class ErrorDispatcher {
    private static final List<FailureCallback> callbacks = new CopyOnWriteArrayList<>();

    public static void register(FailureCallback callback) {
        callbacks.add(callback);
    }

    public static void unregister(FailureCallback callback) {
        callbacks.remove(callback);
    }

    public static void dispatch(Error error) {
        for (FailureCallback callback : callbacks) {
            callback.onFailure(error);
        }
    }
}
