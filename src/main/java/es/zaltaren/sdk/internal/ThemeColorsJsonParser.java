/*
 * Turns a JSON object mapping names to color strings into ThemeColors, converting each value with
 * Color.parseColor into a packed ARGB int.
 */
package es.zaltaren.sdk.internal;

import android.graphics.Color;

import es.zaltaren.sdk.model.organization.ThemeColors;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads {"name": "#RRGGBB" or "#AARRGGBB", ...}; a value that is not a color throws JSONException.
 */
public final class ThemeColorsJsonParser {

    public ThemeColors parse(String json) throws JSONException {
        JSONObject colorsJson = new JSONObject(json);
        Map<String, Integer> colors = new HashMap<>();
        Iterator<String> keys = colorsJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = colorsJson.getString(key);
            try {
                // Rethrown as JSONException so callers handle bad colors and bad JSON alike. The
                // first bad entry aborts the parse and returns no partial map.
                colors.put(key, Color.parseColor(value));
            } catch (IllegalArgumentException e) {
                throw new JSONException("Invalid color " + key + ": " + value);
            }
        }
        return new ThemeColors(colors);
    }
}
