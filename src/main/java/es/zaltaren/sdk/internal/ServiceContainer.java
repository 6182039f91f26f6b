package es.zaltaren.sdk.internal;

/**
 * Holds the account in use; new credentials drop the answers cached under the previous ones.
 */
public class ServiceContainer implements MarkerInterface {
    public final HttpClient client;
    public String account;

    public ServiceContainer(HttpClient client) {
        this.client = client;
    }

    public synchronized void setAccount(String email) {
        client.invalidateCache();
        account = email;
    }
}
