package es.zaltaren.sdk;

import es.zaltaren.sdk.internal.ApiEndpoints;
import es.zaltaren.sdk.internal.ArConfig;
import es.zaltaren.sdk.internal.BuildingRepository;
import es.zaltaren.sdk.internal.CredentialStore;
import es.zaltaren.sdk.internal.HttpClient;
import es.zaltaren.sdk.internal.MarkerInterface;
import es.zaltaren.sdk.internal.ServiceContainer;
import es.zaltaren.sdk.internal.TrustAllSsl;

import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;

/**
 * Utility class to configure special behaviours of the SDK.
 */
public class Configuration {

    public final BuildingRepository dataStore;
    public final HttpClient session;
    public final MarkerInterface accountHandler;

    public long cacheMaxAge;

    public boolean useExternalLocations;
    public boolean useRemoteConfig;

    public Configuration(BuildingRepository dataStore, HttpClient session, MarkerInterface accountHandler) {
        this.dataStore = dataStore;
        this.session = session;
        this.accountHandler = accountHandler;
        setCacheMaxAge(5, TimeUnit.SECONDS);
        useExternalLocations = false;
    }

    /**
     * Sensitive to changes from <code>{@link #setCacheMaxAge(long, TimeUnit)}</code>.
     */
    public long getCacheMaxAge() {
        return cacheMaxAge;
    }

    public boolean getUseExternalLocaltions() {
        return useExternalLocations;
    }

    public boolean isUseRemoteConfig() {
        return useRemoteConfig;
    }

    /**
     * Sets whether external locations should be used.
     *
     * @param use
     */
    public void useExternalLocations(boolean use){
        useExternalLocations = use;
    }

    /**
     * Sets the life span of information to be cached. Default value is 5 seconds.
     * You should adjust this parameter to your app requirements.
     *
     * @param maxAge must be postive or zero
     * @param unit   time unit associated to the maxAge. Cannot be null.
     * @return true
     */
    public synchronized boolean setCacheMaxAge(long maxAge, TimeUnit unit) {
        if (maxAge < 0) {
            throw new IllegalArgumentException("maxAge was a negative number");
        }
        if (unit == null) {
            throw new IllegalArgumentException("timeUnit was null");
        }

        this.cacheMaxAge = unit.toMillis(maxAge);

        return true;
    }

    public void setUseRemoteConfig(boolean useRemoteConfig){
        this.useRemoteConfig = useRemoteConfig;
    }

    /**
     * Returns the email address of the current session.
     */
    public synchronized String currentEmailAccount() {
        return session.credentials.email;
    }

    //SSL
    public synchronized boolean allowInvalidSSLCertificate(boolean allow){
        synchronized (dataStore) {
            HttpClient httpClient = dataStore.httpClient;
            synchronized (httpClient) {
                if (allow) {
                    httpClient.client = TrustAllSsl.apply(httpClient.client);
                    httpClient.allowInvalidSsl = true;
                } else {
                    httpClient.client = httpClient.createClient();
                    httpClient.allowInvalidSsl = false;
                }
                CredentialStore credentials = httpClient.credentials;
                synchronized (credentials) {
                    if (allow) {
                        credentials.client = TrustAllSsl.apply(credentials.client);
                    } else {
                        credentials.resetClient();
                    }
                }
            }
        }
        return true;
    }

    /**
     * @return True whether Invalid SSL certificates are allowed. False on other case.
     */
    public boolean isAllowInvalidSSLCertificate(){
        synchronized (dataStore) {
            return dataStore.httpClient.allowInvalidSsl;
        }
    }

    public synchronized String getDashboardURL(){
        return ApiEndpoints.DASHBOARD_URL.toUrl();
    }

    //Set API key
    public synchronized boolean setApiKey(String email, String apiKey) {
        if (apiKey == null || apiKey.length() == 0) throw new IllegalArgumentException("email was null or empty");
        if (apiKey.length() == 0) throw new IllegalArgumentException("apiKey was null or empty");

        //Store new credentials.
        CredentialStore credentials = session.credentials;
        synchronized (credentials) {
            credentials.clear();
            credentials.storedAuthType = credentials.authType = CredentialStore.AuthType.APIKEY;
            credentials.email = email;
            credentials.authorization = Credentials.basic(email, apiKey);
        }
        ((ServiceContainer) accountHandler).setAccount(email);
        return true;
    }

    /**
     * Allows setting a custom domain to use in the provided url.
     * @param dashboardURL dashboard url.
     */
    public synchronized void setDashboardURL(String dashboardURL){
        if(dashboardURL == null) return;
        ApiEndpoints.DASHBOARD_URL.path = dashboardURL;
        ArConfig.setDashboardUrl(dashboardURL);
    }

    //Set user password
    public synchronized boolean setUserPass(String email, String password) {
        if (email == null || email.length() == 0) throw new IllegalArgumentException("email was null or empty");
        if (password == null || password.length() == 0) throw new IllegalArgumentException("password was null or empty");

        //Store new credentials.
        CredentialStore credentials = session.credentials;
        synchronized (credentials) {
            credentials.clear();
            credentials.storedAuthType = credentials.authType = CredentialStore.AuthType.USERPASS;
            credentials.email = email;
            credentials.authorization = Credentials.basic(email, password);
        }
        ((ServiceContainer) accountHandler).setAccount(email);
        return true;
    }

}
