package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;

/**
 * Result of a parsed HTTP response.
 */
public interface HttpCallbacks<T> {
    void onSuccess(T result);

    void onFailure(Error error);

    /**
     * Raw form, so raw ParsingCallback subclasses can implement it too; the payload is the body text.
     */
    @SuppressWarnings("rawtypes")
    interface HttpCallback extends HttpCallbacks {
    }
}
