package es.zaltaren.sdk.communication;

/**
 * Sends self-configured {@link HttpRequest}s to the dashboard with the session's credentials.
 */
public interface HttpRequestExecutor {

    /**
     * Sends the request; its callback receives the response body as a stream, or the error.
     *
     * @return false when the request is null or has no url.
     */
    boolean executeRequest(HttpRequest request);
}
