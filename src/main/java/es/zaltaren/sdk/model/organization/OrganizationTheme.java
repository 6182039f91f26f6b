/*
 * Holds an organization's theme in final fields assembled by a builder: identifiers, name, colors,
 * logo URL, creation and update dates and a map of custom fields. Every builder setter stores its
 * argument and returns the builder for chaining; build hands the builder to the private
 * constructor, which copies each reference. Only customFields has a default, an empty HashMap, so
 * a theme built without it yields an empty map while every other unset field reads as null.
 */
package es.zaltaren.sdk.model.organization;

import es.zaltaren.sdk.model.URL;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The look of the user's organization: colors, logo and custom fields.
 */
public class OrganizationTheme {
    private final String identifier;
    private final String organizationName;
    private final String organizationUuid;
    private final ThemeColors themeColors;
    private final URL logo;
    /**
     * Dates are mutable java.util.Date objects kept by reference, so changes made to them after
     * build show through the getters.
     */
    private final Date createdAt;
    private final Date updatedAt;
    private final Map<String, String> customFields;

    private OrganizationTheme(Builder builder) {
        this.identifier = builder.identifier;
        this.organizationName = builder.organizationName;
        this.organizationUuid = builder.organizationUuid;
        this.themeColors = builder.themeColors;
        this.logo = builder.logo;
        this.createdAt = builder.createdAt;
        this.updatedAt = builder.updatedAt;
        this.customFields = builder.customFields;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getOrganizationUuid() {
        return organizationUuid;
    }

    public ThemeColors getThemeColors() {
        return themeColors;
    }

    public URL getLogo() {
        return logo;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public static class Builder {
        private String identifier;
        private String organizationName;
        private String organizationUuid;
        private ThemeColors themeColors;
        private URL logo;
        private Date createdAt;
        private Date updatedAt;
        /**
         * Starts as an empty map, so getCustomFields returns null only when null is passed to the
         * setter.
         */
        private Map<String, String> customFields = new HashMap<>();

        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder organizationName(String organizationName) {
            this.organizationName = organizationName;
            return this;
        }

        public Builder organizationUuid(String organizationUuid) {
            this.organizationUuid = organizationUuid;
            return this;
        }

        public Builder themeColors(ThemeColors themeColors) {
            this.themeColors = themeColors;
            return this;
        }

        public Builder logo(URL logo) {
            this.logo = logo;
            return this;
        }

        public Builder createdAt(Date createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder updatedAt(Date updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        /**
         * Takes a HashMap rather than a Map, so a caller holding another Map type must copy it
         * into a HashMap first; the map is kept by reference.
         */
        public Builder customFields(HashMap<String, String> customFields) {
            this.customFields = customFields;
            return this;
        }

        public OrganizationTheme build() {
            return new OrganizationTheme(this);
        }
    }
}
