/*
 * Creates the session manager and the response manager from the one HTTP client it is given.
 */
package es.zaltaren.sdk.internal;

/**
 * A repository of dashboard data: its client, session and default request options.
 */
public class RemoteRepository {
    public final HttpClient networkClient;
    public final SessionManager sessionManager;
    public final ResponseManager<Object> requestManager;
    public RequestOptions requestConfig = new RequestOptions(new RequestOptions.Builder());

    public RemoteRepository(HttpClient networkClient) {
        this.networkClient = networkClient;
        this.sessionManager = new SessionManager(networkClient);
        // A null parser makes this manager hand its handlers the raw response text.
        this.requestManager = new ResponseManager<>(networkClient, ApiEndpoints.API_ROOT, null);
    }
}
