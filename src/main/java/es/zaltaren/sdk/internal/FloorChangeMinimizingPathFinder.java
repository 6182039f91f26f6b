package es.zaltaren.sdk.internal;

/**
 * Finds, among the paths with the fewest edges that change floor, the one of least cost.
 */
public class FloorChangeMinimizingPathFinder extends PathFinder {

    public FloorChangeMinimizingPathFinder(RoutingGraph graph, BuildingCoordinates buildingCoordinates) {
        super(graph, buildingCoordinates);
    }

    @Override
    protected int floorChanges(RoutingEdge edge) {
        return edge.vertex1.getFloorIdentifier().equals(edge.vertex2.getFloorIdentifier()) ? 0 : 1;
    }
}
