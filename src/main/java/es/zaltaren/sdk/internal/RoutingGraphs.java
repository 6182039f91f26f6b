/*
 * Builds a building's three routing graphs from the dashboard's paths JSON. Nodes are read first
 * into a map by id, and each gets geographic coordinates derived from its cartesian ones. Each
 * edge is then tagged by its accessibility, given a cost, and copied into every graph that admits
 * it. The three graphs share node objects but not edge objects.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The three routing graphs of a building: every edge, the edges usable by people who need an
 * accessible path, and the edges for people who don't.
 */
public class RoutingGraphs {
    /** Tag added to accessible-only edges (accessibility 1), e.g. elevators. */
    public static final String ACCESSIBLE_TAG = "accessible";
    /** Tag added to not accessible edges (accessibility 2), e.g. stairs. */
    public static final String NOT_ACCESSIBLE_TAG = "not_accessible";

    public final RoutingGraph defaultGraph;
    public final RoutingGraph accessibleGraph;
    public final RoutingGraph notAccessibleGraph;

    public RoutingGraphs(RoutingGraph defaultGraph, RoutingGraph accessibleGraph, RoutingGraph notAccessibleGraph) {
        this.defaultGraph = defaultGraph;
        this.accessibleGraph = accessibleGraph;
        this.notAccessibleGraph = notAccessibleGraph;
    }

    /**
     * Parses the dashboard's paths of a building: {"nodes":[{"id","floor_id","x","y"}],
     * "edges":[{"from","to","tags","accessibility"}]}. Each graph gets its own edge objects, and
     * only the nodes its edges join.
     */
    public static RoutingGraphs parse(String pathsJson, Building building) throws JSONException {
        JSONObject root = new JSONObject(pathsJson);
        // The converter uses the building's dimensions, center and rotation to give each node a
        // geographic coordinate alongside its x and y.
        CoordinateConverter converter = new CoordinateConverter(building.getDimensions(), building.getCenter(),
                building.getRotation());
        Map<Integer, DefaultNode> nodes = new HashMap<>();
        JSONArray jsonNodes = root.getJSONArray("nodes");
        for (int i = 0; i < jsonNodes.length(); i++) {
            JSONObject node = jsonNodes.getJSONObject(i);
            CartesianCoordinate cartesian = new CartesianCoordinate(node.getDouble("x"), node.getDouble("y"));
            Point point = new Point(building.getIdentifier(), node.getString("floor_id"),
                    converter.toCoordinate(cartesian), cartesian);
            // A repeated node id replaces the earlier node in the map, so every edge using that id
            // joins the last node read with it.
            nodes.put(node.getInt("id"), new DefaultNode(node.getInt("id"), point));
        }
        List<List<RoutingEdge>> edges = new ArrayList<>();
        List<Set<DefaultNode>> vertices = new ArrayList<>();
        // Index 0 is the default graph, 1 the accessible one and 2 the not accessible one,
        // matching the order passed to the constructor at the end.
        for (int g = 0; g < 3; g++) {
            edges.add(new ArrayList<>());
            vertices.add(new LinkedHashSet<>());
        }
        JSONArray jsonEdges = root.getJSONArray("edges");
        for (int i = 0; i < jsonEdges.length(); i++) {
            JSONObject edge = jsonEdges.getJSONObject(i);
            DefaultNode from = nodes.get(edge.getInt("from"));
            DefaultNode to = nodes.get(edge.getInt("to"));
            // An edge naming a missing node id fails the whole parse rather than being skipped.
            if (from == null || to == null) {
                throw new JSONException("Edge " + i + " joins an unknown node");
            }
            // A missing accessibility counts as 0, which adds no tag.
            int accessibility = edge.optInt("accessibility", 0);
            // One tags list is built per edge and is shared by all of that edge's copies.
            List<String> tags = new ArrayList<>();
            JSONArray jsonTags = edge.optJSONArray("tags");
            for (int t = 0; jsonTags != null && t < jsonTags.length(); t++) {
                tags.add(jsonTags.getString(t));
            }
            if (accessibility == 1) {
                tags.add(ACCESSIBLE_TAG);
            } else if (accessibility == 2) {
                tags.add(NOT_ACCESSIBLE_TAG);
            }
            // Example: nodes at (0,0) and (3,4) on the same floor give cost 5, and on different
            // floors the floor change distance is added to that.
            double cost = from.getCartesianCoordinate().distanceTo(to.getCartesianCoordinate());
            if (!from.getFloorIdentifier().equals(to.getFloorIdentifier())) {
                cost += DistanceConstants.floorChangeDistance;
            }
            // Graph 0 takes every edge, graph 1 all but the not accessible ones, graph 2 all but
            // the accessible-only ones.
            for (int g = 0; g < 3; g++) {
                // Any accessibility other than 1 or 2 puts the edge in all three graphs.
                if ((g == 1 && accessibility == 2) || (g == 2 && accessibility == 1)) {
                    continue;
                }
                // A new edge object for each graph means a cost change in one graph leaves the
                // others alone.
                edges.get(g).add(new RoutingEdge(from, to, tags, cost));
                // Vertices come only from edges, so a node that no admitted edge joins is not in
                // that graph, and closestNode never returns it.
                vertices.get(g).add(from);
                vertices.get(g).add(to);
            }
        }
        return new RoutingGraphs(new RoutingGraph(vertices.get(0), edges.get(0)),
                new RoutingGraph(vertices.get(1), edges.get(1)),
                new RoutingGraph(vertices.get(2), edges.get(2)));
    }
}
