/*
 * Static holder of the SDK's single object graph. init creates one CredentialStore, one HttpClient
 * and one BuildingRepository, and hands them to the Configuration, the shared SdkMetadata and the
 * three managers, so all of them share the same client and repository. Each accessor passes its
 * field through started(), which throws IllegalStateException until init has run. Every public
 * method synchronizes on the class, so an accessor can never see a set that init is still filling
 * in.
 */
package es.zaltaren.sdk;

import android.content.Context;

import es.zaltaren.sdk.communication.CommunicationManager;
import es.zaltaren.sdk.directions.DirectionsManager;
import es.zaltaren.sdk.internal.ArConfig;
import es.zaltaren.sdk.internal.BuildingRepository;
import es.zaltaren.sdk.internal.CommunicationManagerImpl;
import es.zaltaren.sdk.internal.CredentialStore;
import es.zaltaren.sdk.internal.DirectionsManagerImpl;
import es.zaltaren.sdk.internal.HttpClient;
import es.zaltaren.sdk.internal.LocationUpdater;
import es.zaltaren.sdk.internal.SdkMetadata;
import es.zaltaren.sdk.internal.ServiceContainer;

/**
 * Entry point: call {@link #init(Context)} once, then use the managers it hands out.
 */
public final class ZaltarenSdk {
    private static Configuration configuration;
    private static LocationUpdater locationManager;
    private static CommunicationManager communicationManager;
    private static DirectionsManager directionsManager;

    private ZaltarenSdk() {
    }

    /**
     * Creates the SDK's objects and joins them. A second call starts over with new ones.
     */
    public static synchronized void init(Context context) {
        // Prefers the application context, so the long-lived objects below don't keep the given
        // context, such as an activity; falls back to the given context when getApplicationContext
        // returns null.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The previous init's updater is stopped before it is replaced, so its updates don't keep
        // running once nothing refers to it.
        if (locationManager != null) {
            locationManager.stopUpdates();
        }
        CredentialStore credentials = new CredentialStore();
        HttpClient httpClient = new HttpClient(credentials);
        BuildingRepository repository = new BuildingRepository(httpClient);
        configuration = new Configuration(repository, httpClient, new ServiceContainer(httpClient));
        // SdkMetadata makes these objects reachable by code that isn't handed them; for example,
        // ApiRequest reads its cache directory from this context.
        SdkMetadata.INSTANCE.setContext(app);
        SdkMetadata.INSTANCE.setBuildingRepository(repository);
        SdkMetadata.INSTANCE.setConfiguration(configuration);
        ArConfig.userAgentName = app.getPackageName();
        locationManager = new LocationUpdater(app);
        communicationManager = new CommunicationManagerImpl(app, repository, configuration);
        directionsManager = new DirectionsManagerImpl(repository);
    }

    public static synchronized Configuration configuration() {
        return started(configuration);
    }

    public static synchronized LocationUpdater locationManager() {
        return started(locationManager);
    }

    public static synchronized CommunicationManager communicationManager() {
        return started(communicationManager);
    }

    public static synchronized DirectionsManager directionsManager() {
        return started(directionsManager);
    }

    /**
     * Returns the field unchanged when it is set; a null field means init was never called.
     */
    private static <T> T started(T value) {
        if (value == null) {
            throw new IllegalStateException("ZaltarenSdk.init(context) was not called");
        }
        return value;
    }
}
