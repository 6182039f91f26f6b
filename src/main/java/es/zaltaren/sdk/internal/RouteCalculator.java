/*
 * Computes an indoor route for a DirectionsRequest over one building's routing graphs. calculate
 * picks a graph by accessibility mode, rejects endpoints inside exclusion areas, lets cost
 * modifiers adjust the edges, snaps both endpoints to graph nodes and runs a path finder. The node
 * path becomes route steps tagged from matching edges, and AVOID or PRIORITIZE modifiers are
 * checked against those tags to produce restrictions. Results come back in a map under steps,
 * points and restrictions, and failures are thrown as RouteException subclasses.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.directions.DirectionsModifier;
import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.directions.TagModifier;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Restriction;
import es.zaltaren.sdk.model.directions.RouteStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouteCalculator {
    /**
     * May be null; calculate then throws before reading it.
     */
    public final RoutingGraphs graphs;
    public final BuildingCoordinates buildingCoordinates;

    public RouteCalculator(RoutingGraphs graphs, BuildingCoordinates buildingCoordinates) {
        this.graphs = graphs;
        this.buildingCoordinates = buildingCoordinates;
    }

    /**
     * Builds the building's coordinate converter from its dimensions, center and rotation and
     * pairs it with the building id for the path finders.
     */
    public static RouteCalculator create(Building building, RoutingGraphs graphs) {
        CoordinateConverter coordinateConverter = new CoordinateConverter(building.getDimensions(),
                building.getCenter(),
                building.getRotation());

        BuildingCoordinates buildingCoordinates =
                new BuildingCoordinates(building.getIdentifier(), coordinateConverter);

        return new RouteCalculator(graphs, buildingCoordinates);
    }

    public HashMap<String, Object> calculate(DirectionsRequest request) throws RouteException {
        if (graphs == null) {
            throw new RouteException("There is no graph in dashboard");
        }
        HashMap<String, Object> resultMap = new HashMap<>();

        RoutingGraph graphToUse;
        // Selection goes by ordinal, so it depends on the declaration order of the accessibility
        // mode enum. Ordinal 1 picks the accessible graph, 2 the non-accessible one, and any other
        // value the default graph.
        switch (request.getAccessibilityMode().ordinal()) {
            case 1:
                graphToUse = graphs.accessibleGraph;
                break;
            case 2:
                graphToUse = graphs.notAccessibleGraph;
                break;
            default:
                graphToUse = graphs.defaultGraph;
                break;
        }
        // A missing or empty graph gets the same message as having no graphs at all.
        if (graphToUse == null || graphToUse.vertices.isEmpty()) {
            throw new RouteException("There is no graph in dashboard");
        }

        // Checked before any routing: if either endpoint lies inside any exclusion area, the
        // request fails at once.
        if (request.getExclusions().size() > 0) {
            for (CollisionChecker exclusion : request.getExclusions()) {
                if (exclusion.contains(request.getFrom()) || exclusion.contains(request.getTo())) {
                    throw new RouteExclusionException();
                }
            }
        }
        // Direction-based adjustment always applies. The exclusion modifier is added only when
        // exclusions exist, and the modifiers run in list order on each edge.
        ArrayList<EdgeCostModifier> edgeCostModifiers = new ArrayList<>();
        edgeCostModifiers.add(new DirectionsEdgeCostModifier(request));
        if (request.getExclusions().size() > 0) {
            edgeCostModifiers.add(new ExclusionEdgeCostModifier(graphToUse, request));
        }
        // Only the list is copied; the RoutingEdge objects are the graph's own, so anything
        // adjustCost changes on them stays on the shared graph. Null entries are skipped.
        ArrayList<RoutingEdge> cloneEdges = new ArrayList<>(graphToUse.edges);
        for (RoutingEdge cloneEdge : cloneEdges) {
            for (EdgeCostModifier edgeCostModifier : edgeCostModifiers) {
                if (cloneEdge != null) {
                    edgeCostModifier.adjustCost(cloneEdge);
                }
            }
        }

        PathFinder pathFinder;
        // The request's flag picks the finder; both kinds get the same graph and building
        // coordinates.
        if (request.minimizeFloorChanges()) {
            pathFinder = new FloorChangeMinimizingPathFinder(graphToUse, buildingCoordinates);
        } else {
            pathFinder = new ShortestPathFinder(graphToUse, buildingCoordinates);
        }
        try {
            Point startPoint = request.getFrom();
            Point endPoint = request.getTo();
            // Endpoints are snapped to their closest graph nodes, and the search runs between
            // those nodes, not the raw points.
            DefaultNode origin = pathFinder.closestNode(startPoint);
            DefaultNode destination = pathFinder.closestNode(endPoint);

            List<DefaultNode> path =
                    pathFinder.findPath(origin, destination);

            ArrayList<Point> points = new ArrayList<>(path);

            // The raw start and end are added only when the snapped node is not close to them on
            // the same floor, so a point that sits on its node is not listed twice.
            if (!SdkUtils.isNearbyOnSameFloor(origin, startPoint)) {
                points.add(0, startPoint);
            }
            if (!SdkUtils.isNearbyOnSameFloor(destination, endPoint)) {
                points.add(endPoint);
            }
            List<RouteStep> steps = RouteSteps.fromPoints(points);

            // Tags must be attached before the modifier checks below, which read them from each
            // step.
            steps = attachTags(steps, graphToUse);

            ArrayList<Restriction> restrictions = new ArrayList<>();
            for (DirectionsModifier directionsModifier : request.getOptions().getModifiers()) {
                if (directionsModifier.getAction() == DirectionsModifier.Actions.AVOID) {

                    // Steps 0, 1 and the last one are never checked. With 5 steps only indices 2
                    // and 3 are checked, and with 3 or fewer none are.
                    for (int i = 0; i < steps.size(); i++) {
                        //We don't avoid the first or last steps of the route
                        if (i < 2 || i == steps.size() - 1) continue;
                        RouteStep routeStep = steps.get(i);

                        // Adds one restriction per matching step, carrying that step's index; a
                        // step matches if it shares any tag with the modifier.
                        if (containsAny(directionsModifier.getTagsString(), routeStep.getTags())) {
                            restrictions.add(new Restriction.Builder().modifier(directionsModifier)
                                    .routeStepIndex(i)
                                    .build());
                        }
                    }

                } else if (directionsModifier.getAction() == DirectionsModifier.Actions.PRIORITIZE) {
                    // Tracks, per tag name, whether any checked step carries it; repeated tag
                    // names collapse into one entry.
                    HashMap<String, Boolean> presentTags = new HashMap<>();
                    for (TagModifier tag : directionsModifier.getTags()) {
                        presentTags.put(tag.getTag(), false);
                    }
                    for (int i = 0; i < steps.size(); i++) {
                        RouteStep routeStep = steps.get(i);
                        //We don't prioritize the first and last steps of the route
                        if (i < 2 || i == steps.size() - 1) continue;

                        for (TagModifier tag : directionsModifier.getTags()) {
                            if (!presentTags.get(tag.getTag())) {
                                ArrayList<String> tagToVerify = new ArrayList<>();
                                tagToVerify.add(tag.getTag());
                                if (containsAny(routeStep.getTags(), tagToVerify)) {
                                    //Verified
                                    presentTags.put(tag.getTag(), true);
                                }
                            }
                        }
                    }
                    // Example: with tags A and B, where A is found on a middle step and B on none,
                    // one PRIORITIZE restriction is added that lists only B, at step index 0.
                    boolean isVerified = true;
                    ArrayList<TagModifier> missingTags = new ArrayList<>();
                    for (Map.Entry<String, Boolean> entry : presentTags.entrySet()) {
                        if (!entry.getValue()) {
                            isVerified = false;
                            missingTags.add(new TagModifier.Builder().tag(entry.getKey()).build());
                        }
                    }
                    if (!isVerified) {
                        restrictions.add(new Restriction.Builder().modifier(new DirectionsModifier.Builder().action(DirectionsModifier.Actions.PRIORITIZE).tags(missingTags).build()).routeStepIndex(0).build());

                    }
                }
            }

            // Callers read these fixed keys back; the values are stored as Object.
            resultMap.put("steps", steps);
            resultMap.put("points", points);
            resultMap.put("restrictions", restrictions);

            return resultMap;

        } catch (PathFinder.PathNotFoundException pathException) {
            // Reached when no path joins the snapped nodes. hasGraph is true only if from and to
            // are on the same floor and some vertex lies on that floor. In that case the failure
            // is reported as NoRouteException; otherwise it is NoGraphException.
            boolean hasGraph = false;

            for (DefaultNode vertex : graphToUse.vertices) {

                if (request.getFrom()
                        .getFloorIdentifier()
                        .equals(vertex.getFloorIdentifier()) && request.getTo()
                        .getFloorIdentifier()
                        .equals(vertex.getFloorIdentifier())) {
                    hasGraph = true;
                    break;
                }
            }

            if (!hasGraph) {
                throw new NoGraphException();
            }

            throw new NoRouteException();
        }
    }

    //Sets on every step of the route the tags of the matching graph edge
    public final List<RouteStep> attachTags(List<RouteStep> steps, RoutingGraph graphToUse) {
        // Steps whose lookup key has no edge keep their tags. The list is changed in place, and
        // the same list is returned.
        for (RouteStep step : steps) {
            String key = step.lookupKey();
            RoutingEdge edge = graphToUse.edgesByKey.get(key);
            if (edge != null) {
                step.setTags(edge.tags);
            }
        }
        return steps;
    }

    /**
     * Returns true as soon as one element of tagsToVerify is in tags, and false for an empty
     * tagsToVerify. Each contains call scans the list, so cost grows with the product of both
     * sizes.
     */
    public final boolean containsAny(List<String> tags, List<String> tagsToVerify) {
        for (String tag : tagsToVerify) {
            if (tags.contains(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Base of every failure calculate throws, so callers can catch this one type and tell the
     * cases apart by subclass.
     */
    public static class RouteException extends Exception {
        public RouteException(String message) {
            super(message);
        }
    }

    public static class NoRouteException extends RouteException {
        public NoRouteException() {
            super("There is no route that satisfies the provided restrictions");
        }
    }

    public static class NoGraphException extends RouteException {

        public NoGraphException() {
            super("There is no graph created in Dashboard between these two points ");
        }
    }

    public static class RouteExclusionException extends RouteException {
        public RouteExclusionException() {
            super("The request has an exclusion area that contains the origin or "
                    + "destination of the route");
        }
    }
}
