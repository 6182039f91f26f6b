/*
 * An immutable route request, made through its Builder. The Builder defaults to CHOOSE_SHORTEST,
 * no floor-change minimising, and empty exclusion and modifier lists, and it copies any list it is
 * given. The modifiers are wrapped in Options. containsValidModifiers tells whether any modifier
 * can act. legacyRequest rewrites the accessibility mode as an AVOID modifier, so the request can
 * run on the default graph alone.
 */
package es.zaltaren.sdk.directions;

import es.zaltaren.sdk.internal.CollisionChecker;
import es.zaltaren.sdk.internal.RoutingGraphs;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.Angle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A route request between two indoor points of one building. Both points need their floor and
 * cartesian coordinate.
 */
public class DirectionsRequest {

    /**
     * The declaration order picks the graph: the default one, the accessible one, the one for
     * people who need no accessible path.
     */
    public enum AccessibilityMode {
        /**
         * The default mode, and the only one that legacyRequest passes through without adding a
         * modifier.
         */
        CHOOSE_SHORTEST,
        /**
         * In legacyRequest this becomes AVOID on RoutingGraphs.NOT_ACCESSIBLE_TAG.
         */
        ONLY_ACCESSIBLE,
        /**
         * In legacyRequest this becomes AVOID on RoutingGraphs.ACCESSIBLE_TAG.
         */
        ONLY_NOT_ACCESSIBLE
    }

    private final Point from;
    private final Point to;
    private final AccessibilityMode accessibilityMode;
    private final boolean minimizeFloorChanges;
    private final List<CollisionChecker> exclusions;
    private final Options options;
    private final Angle bearingFrom;

    private DirectionsRequest(Point from, Point to, AccessibilityMode accessibilityMode,
                              boolean minimizeFloorChanges, List<CollisionChecker> exclusions,
                              List<DirectionsModifier> modifiers, Angle bearingFrom) {
        this.from = from;
        this.to = to;
        this.accessibilityMode = accessibilityMode;
        this.minimizeFloorChanges = minimizeFloorChanges;
        this.exclusions = exclusions;
        // Options wraps either the builder's copied list or the extended copy made by
        // legacyRequest.
        this.options = new Options(modifiers);
        this.bearingFrom = bearingFrom;
    }

    public Point getFrom() {
        return from;
    }

    public Point getTo() {
        return to;
    }

    public AccessibilityMode getAccessibilityMode() {
        return accessibilityMode;
    }

    public boolean minimizeFloorChanges() {
        return minimizeFloorChanges;
    }

    public List<CollisionChecker> getExclusions() {
        return exclusions;
    }

    public Options getOptions() {
        return options;
    }

    /**
     * The heading at the start, in the building's cartesian frame; null when unknown.
     */
    public Angle getBearingFrom() {
        return bearingFrom;
    }

    /**
     * True when some modifier has an action and at least one tag.
     */
    public boolean containsValidModifiers() {
        // Example: with [AVOID with no tags, PRIORITIZE with "stairs"], the first modifier is
        // skipped and the second returns true; an empty list returns false.
        for (DirectionsModifier modifier : options.getModifiers()) {
            if (modifier.getAction() != null && !modifier.getTags().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same request on the default graph, with the accessibility mode turned into an AVOID
     * modifier of the edges the mode excludes.
     */
    public DirectionsRequest legacyRequest() {
        // Copies the list first, so adding the AVOID modifier below leaves this request's own
        // modifiers unchanged.
        List<DirectionsModifier> modifiers = new ArrayList<>(options.getModifiers());
        if (accessibilityMode != AccessibilityMode.CHOOSE_SHORTEST) {
            // Example: ONLY_ACCESSIBLE with one PRIORITIZE modifier gives CHOOSE_SHORTEST with
            // that PRIORITIZE plus AVOID on NOT_ACCESSIBLE_TAG. Calling legacyRequest on that
            // result adds nothing more, since its mode is already CHOOSE_SHORTEST.
            String avoided = accessibilityMode == AccessibilityMode.ONLY_ACCESSIBLE
                    ? RoutingGraphs.NOT_ACCESSIBLE_TAG : RoutingGraphs.ACCESSIBLE_TAG;
            modifiers.add(new DirectionsModifier.Builder().action(DirectionsModifier.Actions.AVOID)
                    .tags(Collections.singletonList(new TagModifier.Builder().tag(avoided).build()))
                    .build());
        }
        // The new request shares the points, the exclusion list and the bearing with this one;
        // only the mode and the modifier list differ.
        return new DirectionsRequest(from, to, AccessibilityMode.CHOOSE_SHORTEST, minimizeFloorChanges,
                exclusions, modifiers, bearingFrom);
    }

    @Override
    public String toString() {
        return "DirectionsRequest{from=" + from + ", to=" + to + ", accessibilityMode=" + accessibilityMode
                + ", minimizeFloorChanges=" + minimizeFloorChanges + ", modifiers=" + options.getModifiers() + "}";
    }

    public static class Options {
        private final List<DirectionsModifier> modifiers;

        Options(List<DirectionsModifier> modifiers) {
            this.modifiers = modifiers;
        }

        public List<DirectionsModifier> getModifiers() {
            return modifiers;
        }
    }

    public static class Builder {
        private Point from;
        private Point to;
        /**
         * The defaults used when a setter is never called; bearingFrom stays null, meaning the
         * heading is unknown.
         */
        private AccessibilityMode accessibilityMode = AccessibilityMode.CHOOSE_SHORTEST;
        private boolean minimizeFloorChanges;
        private List<CollisionChecker> exclusions = new ArrayList<>();
        private List<DirectionsModifier> modifiers = new ArrayList<>();
        private Angle bearingFrom;

        public Builder from(Point from) {
            this.from = from;
            return this;
        }

        public Builder to(Point to) {
            this.to = to;
            return this;
        }

        public Builder accessibilityMode(AccessibilityMode accessibilityMode) {
            this.accessibilityMode = accessibilityMode;
            return this;
        }

        public Builder minimizeFloorChanges(boolean minimizeFloorChanges) {
            this.minimizeFloorChanges = minimizeFloorChanges;
            return this;
        }

        public Builder exclusions(List<CollisionChecker> exclusions) {
            // Takes a copy, so later changes to the caller's list don't reach the request; a null
            // list throws NullPointerException from the ArrayList constructor.
            this.exclusions = new ArrayList<>(exclusions);
            return this;
        }

        public Builder modifiers(List<DirectionsModifier> modifiers) {
            this.modifiers = new ArrayList<>(modifiers);
            return this;
        }

        public Builder bearingFrom(Angle bearingFrom) {
            this.bearingFrom = bearingFrom;
            return this;
        }

        /**
         * Checks nothing here: a missing point, or a point without a floor or cartesian
         * coordinate, still builds.
         */
        public DirectionsRequest build() {
            return new DirectionsRequest(from, to, accessibilityMode, minimizeFloorChanges, exclusions,
                    modifiers, bearingFrom);
        }
    }
}
