package es.zaltaren.sdk.directions;

import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.utils.Handler;

/**
 * Calculates routes inside a building.
 */
public interface DirectionsManager {

    /**
     * Returns false when the request is invalid (error 3031 is still posted to the callback).
     * The route or the error arrives on the main thread.
     */
    boolean requestDirections(DirectionsRequest request, Handler<Route> callback);
}
