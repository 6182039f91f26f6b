package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;

/**
 * Receives errors that ErrorDispatcher dispatches, e.g. ARCore start failures (8008).
 */
public interface FailureCallback {
    void onFailure(Error error);
}
