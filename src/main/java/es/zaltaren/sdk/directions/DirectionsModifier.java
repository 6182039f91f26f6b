/*
 * A route modifier, made only through its Builder: an action, left null unless set, and a list of
 * edge tags. Builder.tags copies the list it is given. getTagsString reduces the tags to their
 * strings for toString, and DirectionsRequest.legacyRequest builds an AVOID modifier this way.
 */
package es.zaltaren.sdk.directions;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the route to avoid the edges with any of the tags, or to prefer edges with all of them.
 */
public class DirectionsModifier {

    public enum Actions {
        AVOID,
        PRIORITIZE
    }

    private final Actions action;
    private final List<TagModifier> tags;

    /**
     * The modifier keeps the builder's current list rather than a copy; a later tags() call gives
     * the builder a new list and leaves this one untouched.
     */
    private DirectionsModifier(Builder builder) {
        this.action = builder.action;
        this.tags = builder.tags;
    }

    public Actions getAction() {
        return action;
    }

    public List<TagModifier> getTags() {
        return tags;
    }

    /**
     * Returns one string per tag, in list order; a tag built without a value gives a null entry.
     */
    public List<String> getTagsString() {
        List<String> strings = new ArrayList<>();
        for (TagModifier tag : tags) {
            strings.add(tag.getTag());
        }
        return strings;
    }

    @Override
    public String toString() {
        return "DirectionsModifier{action=" + action + ", tags=" + getTagsString() + "}";
    }

    public static class Builder {
        /**
         * With no action set, DirectionsRequest.containsValidModifiers ignores this modifier; the
         * same happens when the tag list is empty.
         */
        private Actions action;
        private List<TagModifier> tags = new ArrayList<>();

        public Builder action(Actions action) {
            this.action = action;
            return this;
        }

        public Builder tags(List<TagModifier> tags) {
            this.tags = new ArrayList<>(tags);
            return this;
        }

        public DirectionsModifier build() {
            return new DirectionsModifier(this);
        }
    }
}
