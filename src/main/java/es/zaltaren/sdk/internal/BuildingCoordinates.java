/*
 * Pairs a building identifier with its coordinate converter; RouteCalculator.create fills one from
 * a Building.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.location.util.CoordinateConverter;

public class BuildingCoordinates {
    public String buildingId;
    public CoordinateConverter converter;

    public BuildingCoordinates(String buildingId, CoordinateConverter converter) {
        this.buildingId = buildingId;
        this.converter = converter;
    }
}
