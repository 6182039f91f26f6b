package es.zaltaren.sdk.internal;

import java.util.List;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

/**
 * Receives the errors of a building model download and retries it.
 */
public interface ErrorReporter {

    void reportError(Error error);

    /**
     * Downloads the model of the buildings again; the callback gets the model file's text.
     */
    void retryBuildingModel(List<String> buildingIds, LocationData locationData, Handler<String> callback);
}
