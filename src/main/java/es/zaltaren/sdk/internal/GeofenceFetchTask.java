/*
 * Runnable that fetches the geofences of one building. It builds a GEOFENCES_SEARCH request named
 * after the building's geofences.json path and calls refresh on the session manager. It then runs
 * the request through the repository's request manager with the source's current location. A
 * successful list is mapped through GeofenceMapper before it reaches the handler.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.utils.Handler;

import java.util.List;

public class GeofenceFetchTask implements Runnable {
    public final GeofenceMapper mapper;
    public final Building building;
    public final LocationSource source;
    public final Handler handler;

    @Override
    public void run() {
        RemoteRepository repository = this.mapper.repository;
        String identifier = this.building.getIdentifier();
        LocationData location = this.source.getLocation();
        // Only onSuccess is overridden; the returned list is mapped against this task's building
        // before it is passed on.
        ResultCallback callback = new ResultCallback(this.handler) {
            @Override
            public void onSuccess(Object o) {
                List geofences = (List) o;
                List mapped = GeofenceMapper.mapGeofences(GeofenceFetchTask.this.mapper, GeofenceFetchTask.this.building, geofences);
                GeofenceFetchTask.this.handler.onSuccess(mapped);
            }
        };
        String fileName = SdkUtils.buildingsPath(identifier, "geofences.json");
        SessionManager sessionManager = repository.sessionManager;
        // refresh is called before credentials are read, so the request takes whatever credentials
        // the session manager holds after refreshing.
        sessionManager.refresh();
        ApiRequest request = new ApiRequest<>(repository.networkClient, ApiEndpoints.GEOFENCES_SEARCH, fileName,
                sessionManager.credentials, new ResponseMapper(), new GeofenceListParser(), "fetchInternalGeofences");
        // The building identifier is the only value passed in the argument array.
        repository.requestManager.execute(location, new RepositoryCallback(repository, callback), request,
                new String[]{identifier}, repository.requestConfig);
    }

    public GeofenceFetchTask(GeofenceMapper mapper, Building building, LocationSource source, Handler handler) {
        this.mapper = mapper;
        this.building = building;
        this.source = source;
        this.handler = handler;
    }
}
