/*
 * Wraps a route and its handler in a Runnable, so the route is delivered on whichever thread runs
 * it.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.utils.Handler;

/**
 * Delivers a calculated route to the caller's handler.
 */
public class RouteNotifier implements Runnable {
    private final DirectionsManagerImpl manager;
    private final Handler<Route> callback;
    private final Route route;

    public RouteNotifier(DirectionsManagerImpl manager, Handler<Route> callback, Route route) {
        this.manager = manager;
        this.callback = callback;
        this.route = route;
    }

    @Override
    public void run() {
        // With a null callback, running this does nothing.
        if (callback != null) {
            callback.onSuccess(route);
        }
    }
}
