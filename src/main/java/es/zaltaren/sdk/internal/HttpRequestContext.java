/*
 * Groups what an HTTP request run needs: the Android context, a handler, an executor and a
 * response mapper. It also carries the mutable current request and a retry count.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;
import android.os.Handler;

import es.zaltaren.sdk.communication.HttpRequest;
import es.zaltaren.sdk.communication.HttpRequestExecutor;

public class HttpRequestContext {
    /**
     * Reference to the Android context
     */
    public Context context;

    public Handler handler;

    public HttpRequestExecutor executor;

    public ResponseMapper responseMapper;

    public HttpRequest currentRequest;
    /**
     * The constructor sets neither this nor currentRequest, so they start at 0 and null.
     */
    public int retryCount;

    public HttpRequestContext(Context context, Handler handler, HttpRequestExecutor executor, ResponseMapper responseMapper) {
        this.context = context;
        this.handler = handler;
        this.executor = executor;
        this.responseMapper = responseMapper;
    }
}
