package es.zaltaren.sdk.internal;

import java.io.IOException;

/**
 * The session of a repository: the client's credentials, with a token once refreshed.
 */
public class SessionManager {
    public final HttpClient client;
    public CredentialStore credentials;

    public SessionManager(HttpClient client) {
        this.client = client;
        this.credentials = client.credentials;
    }

    /**
     * Takes the client's current credentials and obtains a token when there is none. Blocking; a
     * failure here is left to the request, which then reports it.
     */
    public void refresh() {
        credentials = client.credentials;
        try {
            credentials.currentToken();
        } catch (IOException e) {
            Logger.log("Token refresh failed: " + e.getMessage(), "network");
        }
    }
}
