package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Floor;

import java.util.List;

/**
 * What a route needs of a building: the building, its floors and its routing graphs.
 */
public class BuildingData {
    public final BuildingInfo building;
    public final List<Floor> floors;
    public final RoutingGraphs graph;

    public BuildingData(BuildingInfo building, List<Floor> floors, RoutingGraphs graph) {
        this.building = building;
        this.floors = floors;
        this.graph = graph;
    }
}
