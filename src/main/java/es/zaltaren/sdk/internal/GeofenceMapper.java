package es.zaltaren.sdk.internal;

import org.locationtech.jts.geom.GeometryFactory;

import java.util.ArrayList;
import java.util.List;

import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Geofence;

/**
 * Loads the geofences of the buildings (see {@link GeofenceFetchTask}) and keeps the JTS factory
 * that turns them into polygons.
 */
public class GeofenceMapper {
    public final RemoteRepository repository;
    public final GeometryFactory geometryFactory = new GeometryFactory();

    public GeofenceMapper(RemoteRepository repository) {
        this.repository = repository;
    }

    /**
     * The geofences of the building that are polygons (three vertices or more).
     */
    public static List<Geofence> mapGeofences(GeofenceMapper mapper, Building building, List<Geofence> geofences) {
        List<Geofence> mapped = new ArrayList<>();
        for (Geofence geofence : geofences) {
            if (building.getIdentifier().equals(geofence.getBuildingIdentifier())
                    && geofence.getPolygonPoints() != null && geofence.getPolygonPoints().size() >= 3) {
                mapped.add(geofence);
            }
        }
        return mapped;
    }
}
