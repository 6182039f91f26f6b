package es.zaltaren.sdk.model.organization;

import java.util.Map;

/**
 * The named colors of an organization theme ("primary", "secondary", ...) as ARGB ints.
 */
public class ThemeColors {
    private final Map<String, Integer> colors;

    public ThemeColors(Map<String, Integer> colors) {
        this.colors = colors;
    }

    /**
     * @return the ARGB color of that name, or null when the theme lacks it.
     */
    public Integer getColor(String name) {
        return colors.get(name);
    }

    public Map<String, Integer> getColors() {
        return colors;
    }
}
