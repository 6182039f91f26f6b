package es.zaltaren.sdk.model.configuration;

import es.zaltaren.sdk.location.LocationRequest;

import java.util.Map;

/**
 * The organization's configuration from the dashboard: its raw values and the location request
 * they give when merged into the caller's request.
 */
public class RemoteConfig {
    private final Map<String, String> values;
    private final LocationRequest locationRequest;

    public RemoteConfig(Map<String, String> values, LocationRequest locationRequest) {
        this.values = values;
        this.locationRequest = locationRequest;
    }

    public Map<String, String> getValues() {
        return values;
    }

    public LocationRequest getLocationRequest() {
        return locationRequest;
    }
}
