/*
 * A Runnable that hands one directions error to the caller's route handler when it runs, so
 * delivery can be posted to any thread. A null handler drops the error silently.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.utils.Handler;

/**
 * Delivers a directions error to the caller's handler.
 */
public class ErrorNotifier implements Runnable {
    private final DirectionsManagerImpl manager;
    private final Handler<Route> callback;
    private final Error error;

    public ErrorNotifier(DirectionsManagerImpl manager, Handler<Route> callback, Error error) {
        this.manager = manager;
        this.callback = callback;
        this.error = error;
    }

    @Override
    public void run() {
        if (callback != null) {
            callback.onFailure(error);
        }
    }
}
