package es.zaltaren.sdk.directions;

/**
 * A tag of the routing graph's edges, such as "stairs", that a DirectionsModifier acts on.
 */
public class TagModifier {
    private final String tag;

    private TagModifier(Builder builder) {
        this.tag = builder.tag;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        return "TagModifier{tag=" + tag + "}";
    }

    public static class Builder {
        private String tag;

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public TagModifier build() {
            return new TagModifier(this);
        }
    }
}
