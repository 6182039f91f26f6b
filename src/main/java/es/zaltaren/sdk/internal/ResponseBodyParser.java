/*
 * Reads an OkHttp response body in full as a String. Success and failure are forwarded unchanged
 * to the delegate, which is also handed to the parent ParsingCallback.
 */
package es.zaltaren.sdk.internal;

import java.io.IOException;

import okhttp3.Response;

public class ResponseBodyParser extends ParsingCallback implements HttpCallbacks.HttpCallback {
    public final HttpCallbacks.HttpCallback delegate;

    public ResponseBodyParser(HttpCallbacks.HttpCallback delegate) {
        super(delegate);
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(Object o) {
        String data = (String) o;
        this.delegate.onSuccess(data);
    }

    @Override
    public void onFailure(es.zaltaren.sdk.error.Error error) {
        this.delegate.onFailure(error);
    }

    @Override
    public Object parseResponse(Response response) throws IOException {
        // ResponseBody.string reads the whole body into memory and closes it, so it can be read
        // only once.
        return response.body().string();
    }
}
