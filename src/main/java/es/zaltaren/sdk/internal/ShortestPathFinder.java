package es.zaltaren.sdk.internal;

/**
 * Finds the path of least cost; floor changes count only through their cost.
 */
public class ShortestPathFinder extends PathFinder {

    public ShortestPathFinder(RoutingGraph graph, BuildingCoordinates buildingCoordinates) {
        super(graph, buildingCoordinates);
    }

    @Override
    protected int floorChanges(RoutingEdge edge) {
        return 0;
    }
}
