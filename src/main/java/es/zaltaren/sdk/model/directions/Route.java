/*
 * Bundles the result of a directions calculation: the request, its steps and indications, the
 * building and its floors, and the restrictions left unsatisfied, set through a builder and read
 * back by getters. The point list, the per-floor segments and the length are not stored; each call
 * recomputes them from the steps through SdkUtils, and getSegments and getDistance each rebuild
 * the points first. Nothing is validated, so build accepts unset fields as null and the derived
 * getters hand null steps straight to SdkUtils.
 */
package es.zaltaren.sdk.model.directions;

import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.internal.SdkUtils;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Point;

import java.util.List;

/**
 * A calculated route: its steps, indications and the restrictions it could not satisfy.
 */
public class Route {
    private final DirectionsRequest request;
    private final List<RouteStep> steps;
    private final List<Indication> indications;
    private final Building building;
    private final List<Floor> buildingFloors;
    private final List<Restriction> restrictions;

    private Route(Builder builder) {
        this.request = builder.request;
        this.steps = builder.steps;
        this.indications = builder.indications;
        this.building = builder.building;
        this.buildingFloors = builder.buildingFloors;
        this.restrictions = builder.restrictions;
    }

    public DirectionsRequest getRequest() {
        return request;
    }

    public List<RouteStep> getSteps() {
        return steps;
    }

    public List<Indication> getIndications() {
        return indications;
    }

    public Building getBuilding() {
        return building;
    }

    public List<Floor> getBuildingFloors() {
        return buildingFloors;
    }

    public List<Restriction> getRestrictions() {
        return restrictions;
    }

    /**
     * The start of every step, then the end of the last one.
     */
    public List<Point> getPoints() {
        // Recomputed on every call; n steps give n+1 points, e.g. steps A->B, B->C, C->D give A,
        // B, C, D.
        return SdkUtils.getRoutePoints(steps);
    }

    /**
     * The points grouped into runs on one floor.
     */
    public List<RouteSegment> getSegments() {
        // Rebuilds the point list on each call before splitting it, so repeated calls on a long
        // route repeat the whole traversal.
        return SdkUtils.splitRouteSegments(getPoints());
    }

    /**
     * Cartesian length in meters (floor changes add nothing).
     */
    public float getDistance() {
        // A floor change adds 0 by contract, so 10 m on one floor, a lift ride, then 5 m on the
        // next floor measure 15 m.
        return SdkUtils.computeRouteLength(getPoints());
    }

    @Override
    public String toString() {
        return "Route{steps=" + steps + ", indications=" + indications + ", restrictions=" + restrictions + "}";
    }

    public static class Builder {
        private DirectionsRequest request;
        private List<RouteStep> steps;
        private List<Indication> indications;
        private Building building;
        private List<Floor> buildingFloors;
        private List<Restriction> restrictions;

        public Builder request(DirectionsRequest request) {
            this.request = request;
            return this;
        }

        public Builder steps(List<RouteStep> steps) {
            this.steps = steps;
            return this;
        }

        public Builder indications(List<Indication> indications) {
            this.indications = indications;
            return this;
        }

        public Builder building(Building building) {
            this.building = building;
            return this;
        }

        public Builder buildingFloors(List<Floor> buildingFloors) {
            this.buildingFloors = buildingFloors;
            return this;
        }

        public Builder restrictions(List<Restriction> restrictions) {
            this.restrictions = restrictions;
            return this;
        }

        /**
         * Passes the builder's list references straight into the Route, so a list changed after
         * build shows the change through the route's getters.
         */
        public Route build() {
            return new Route(this);
        }
    }
}
