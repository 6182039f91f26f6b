package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;

/**
 * Completion of a request made through {@link HttpClient}: the response body as text, or the error.
 */
public interface HttpCallback {
    void onSuccess(String body);

    void onFailure(Error error);
}
