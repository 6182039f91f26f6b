/*
 * Searches a routing graph for the best path, ranking paths first by floor changes and then by
 * total edge cost. The constructor lists each vertex's incident edges once. closestNode picks the
 * start and end vertices from positions, and findPath runs Dijkstra's search over those lists.
 * Edge costs are read during each search, so a cost changed after construction is used.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Searches a routing graph with Dijkstra's algorithm. Paths are compared first by their number of
 * floor changes as the subclass counts them, then by the sum of edge costs. Edges of infinite cost
 * are closed.
 */
public abstract class PathFinder {
    protected final RoutingGraph graph;
    protected final BuildingCoordinates buildingCoordinates;
    /**
     * Each vertex maps to every edge touching it, so a two-way edge is listed under both of its
     * ends; a vertex with no edges has no entry.
     */
    private final Map<DefaultNode, List<RoutingEdge>> adjacency = new HashMap<>();

    protected PathFinder(RoutingGraph graph, BuildingCoordinates buildingCoordinates) {
        this.graph = graph;
        this.buildingCoordinates = buildingCoordinates;
        for (RoutingEdge edge : graph.edges) {
            adjacency.computeIfAbsent(edge.vertex1, k -> new ArrayList<>()).add(edge);
            adjacency.computeIfAbsent(edge.vertex2, k -> new ArrayList<>()).add(edge);
        }
    }

    /**
     * How many floor changes the edge counts for.
     */
    protected abstract int floorChanges(RoutingEdge edge);

    /**
     * The vertex on the point's floor nearest to it. A point without a cartesian coordinate is
     * converted from its geographic one.
     */
    public DefaultNode closestNode(Point point) throws PathNotFoundException {
        CartesianCoordinate position = point.getCartesianCoordinate() != null ? point.getCartesianCoordinate()
                : buildingCoordinates.converter.toCartesianCoordinate(point.getCoordinate());
        DefaultNode closest = null;
        double closestDistance = Double.MAX_VALUE;
        // Only vertices on the point's floor are considered; a floor with none leaves closest null
        // and throws below.
        for (DefaultNode vertex : graph.vertices) {
            if (!vertex.getFloorIdentifier().equals(point.getFloorIdentifier())) {
                continue;
            }
            double distance = vertex.getCartesianCoordinate().distanceTo(position);
            // Strict comparison keeps the first vertex found when two are equally near.
            if (distance < closestDistance) {
                closest = vertex;
                closestDistance = distance;
            }
        }
        if (closest == null) {
            throw new PathNotFoundException("No node on floor " + point.getFloorIdentifier());
        }
        return closest;
    }

    /**
     * Returns the vertices from origin to destination inclusive, or just the origin when both are
     * the same node.
     */
    public List<DefaultNode> findPath(DefaultNode origin, DefaultNode destination) throws PathNotFoundException {
        Map<DefaultNode, Label> labels = new HashMap<>();
        PriorityQueue<Label> queue = new PriorityQueue<>();
        // Labels hold the best known way to reach each node, while the queue may still hold older,
        // worse labels for the same node.
        Label start = new Label(origin, null, 0, 0);
        labels.put(origin, start);
        queue.add(start);
        while (!queue.isEmpty()) {
            Label label = queue.poll();
            // A polled label that has since been replaced in labels is stale, so it is skipped
            // here instead of being removed from the queue.
            if (label != labels.get(label.node)) {
                continue;
            }
            if (label.node == destination) {
                List<DefaultNode> path = new ArrayList<>();
                // Following previous links walks from the destination back to the origin, so the
                // list is reversed afterwards.
                for (Label l = label; l != null; l = l.previous) {
                    path.add(l.node);
                }
                Collections.reverse(path);
                return path;
            }
            List<RoutingEdge> edges = adjacency.get(label.node);
            if (edges == null) {
                continue;
            }
            for (RoutingEdge edge : edges) {
                // This also skips a NaN cost, since any comparison with NaN is false.
                if (!(edge.cost < Double.POSITIVE_INFINITY)) {
                    continue;
                }
                // Edges are two-way: the neighbour is whichever end is not the current node.
                DefaultNode next = edge.vertex1 == label.node ? edge.vertex2 : edge.vertex1;
                Label candidate = new Label(next, label, label.floorChanges + floorChanges(edge),
                        label.cost + edge.cost);
                Label known = labels.get(next);
                // Example: a candidate with 0 floor changes and cost 120 replaces a known label
                // with 1 floor change and cost 30, because floor changes are compared first.
                if (known == null || candidate.compareTo(known) < 0) {
                    labels.put(next, candidate);
                    queue.add(candidate);
                }
            }
        }
        // Reached when the queue empties without the destination, for example when it lies only
        // behind closed edges.
        throw new PathNotFoundException("No path from node " + origin.id + " to node " + destination.id);
    }

    private static class Label implements Comparable<Label> {
        final DefaultNode node;
        final Label previous;
        final int floorChanges;
        final double cost;

        Label(DefaultNode node, Label previous, int floorChanges, double cost) {
            this.node = node;
            this.previous = previous;
            this.floorChanges = floorChanges;
            this.cost = cost;
        }

        @Override
        public int compareTo(Label other) {
            if (floorChanges != other.floorChanges) {
                return Integer.compare(floorChanges, other.floorChanges);
            }
            return Double.compare(cost, other.cost);
        }
    }

    public static class PathNotFoundException extends Exception {
        public PathNotFoundException(String message) {
            super(message);
        }
    }
}
