package es.zaltaren.sdk.utils;

import es.zaltaren.sdk.error.Error;

/**
 * Receives the result of an asynchronous SDK call: exactly one of the two methods is called.
 */
public interface Handler<T> {

    void onSuccess(T result);

    void onFailure(Error error);
}
