package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

/**
 * Result of a repository request: subclasses take the value, failures go to the handler.
 */
public abstract class ResultCallback {
    @SuppressWarnings("rawtypes")
    public final Handler handler;

    @SuppressWarnings("rawtypes")
    public ResultCallback(Handler handler) {
        this.handler = handler;
    }

    public abstract void onSuccess(Object o);

    public void onFailure(Error error) {
        if (handler != null) {
            handler.onFailure(error);
        }
    }
}
