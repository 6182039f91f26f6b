/*
 * Describes a category of points of interest by its code, its localized name, its two icon
 * addresses and whether it is public, set once from a Builder. The builder's identifier setter
 * comes from the base class IdentifiableBuilder, while the other setters and build() are on
 * Builder.
 */
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.I18nString;
import es.zaltaren.sdk.model.URL;

/**
 * A category of points of interest, with its name and its icons.
 */
public class PoiCategory {
    private final String identifier;
    private final String code;
    private final I18nString name;
    private final URL unselectedIcon;
    private final URL selectedIcon;
    private final boolean isPublic;

    /**
     * Each field is copied from the builder, so later changes to the builder do not reach this
     * category.
     */
    private PoiCategory(Builder builder) {
        this.identifier = builder.identifier;
        this.code = builder.code;
        this.name = builder.name;
        this.unselectedIcon = builder.unselectedIcon;
        this.selectedIcon = builder.selectedIcon;
        this.isPublic = builder.isPublic;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getCode() {
        return code;
    }

    public I18nString getName() {
        return name;
    }

    public URL getUnselectedIconUrl() {
        return unselectedIcon;
    }

    public URL getSelectedIconUrl() {
        return selectedIcon;
    }

    public boolean isPublic() {
        return isPublic;
    }

    @Override
    public String toString() {
        return "PoiCategory{identifier=" + identifier + ", code=" + code + "}";
    }

    /**
     * Base of the builders of identified models.
     */
    public abstract static class IdentifiableBuilder {
        /**
         * Protected so that subclass builders such as Builder can read it when they build.
         */
        protected String identifier;

        /**
         * Returns the base type, which has no build() or category setters, so in a chain this call
         * must come last, or the identifier must be set in a separate statement on the Builder
         * variable.
         */
        public IdentifiableBuilder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }
    }

    public static class Builder extends IdentifiableBuilder {
        private String code;
        private I18nString name;
        private URL unselectedIcon;
        private URL selectedIcon;
        /**
         * A category is public unless isPublic(false) is called; the other fields stay null until
         * set.
         */
        private boolean isPublic = true;

        public Builder code(String code) {
            this.code = code;
            return this;
        }

        public Builder name(I18nString name) {
            this.name = name;
            return this;
        }

        public Builder unselectedIcon(URL icon) {
            this.unselectedIcon = icon;
            return this;
        }

        public Builder selectedIcon(URL icon) {
            this.selectedIcon = icon;
            return this;
        }

        public Builder isPublic(boolean isPublic) {
            this.isPublic = isPublic;
            return this;
        }

        /**
         * Each call makes a new category from the builder's current values, so one builder can
         * make several.
         */
        public PoiCategory build() {
            return new PoiCategory(this);
        }
    }
}
