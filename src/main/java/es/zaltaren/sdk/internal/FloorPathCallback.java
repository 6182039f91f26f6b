/*
 * Adapts an HTTP callback to a Handler. Failures go straight to the handler. A successful result
 * is cast to String and passed to ResponseManager.deliverResult with the owner's cache. With a
 * null handler, both outcomes are dropped.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.utils.Handler;

public class FloorPathCallback implements HttpCallbacks.HttpCallback {
    public final Handler handler;
    public final ResponseManager owner;

    public FloorPathCallback(ResponseManager owner, Handler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public void onFailure(es.zaltaren.sdk.error.Error error) {
        if (this.handler != null) {
            this.handler.onFailure(error);
        }
    }

    @Override
    public void onSuccess(Object o) {
        // The cast runs before the null check, so a non-String result throws even when there is no
        // handler.
        String data = (String) o;
        if (this.handler != null) {
            ResponseManager.deliverResult(this.owner, this.owner.cache, data, this.handler);
        }
    }
}
