/*
 * Records which directions modifier a route could not honour and at which route step, built
 * through a small fluent builder whose build copies both values into an immutable instance.
 */
package es.zaltaren.sdk.model.directions;

import es.zaltaren.sdk.directions.DirectionsModifier;

/**
 * A modifier the route could not satisfy: an avoided tag crossed at a step, or prioritized tags
 * the route never uses (step 0).
 */
public class Restriction {
    private final DirectionsModifier modifier;
    private final int routeStepIndex;

    private Restriction(Builder builder) {
        this.modifier = builder.modifier;
        this.routeStepIndex = builder.routeStepIndex;
    }

    public DirectionsModifier getModifier() {
        return modifier;
    }

    public int getRouteStepIndex() {
        return routeStepIndex;
    }

    @Override
    public String toString() {
        return "Restriction{modifier=" + modifier + ", routeStepIndex=" + routeStepIndex + "}";
    }

    public static class Builder {
        private DirectionsModifier modifier;
        /**
         * Defaults to 0 when never set, the same index used for prioritized tags the route never
         * uses, so an unset index reads like that case.
         */
        private int routeStepIndex;

        public Builder modifier(DirectionsModifier modifier) {
            this.modifier = modifier;
            return this;
        }

        public Builder routeStepIndex(int routeStepIndex) {
            this.routeStepIndex = routeStepIndex;
            return this;
        }

        /**
         * Each call makes a new Restriction from the builder's current values, so the builder can
         * be reused and later changes leave built instances alone.
         */
        public Restriction build() {
            return new Restriction(this);
        }
    }
}
