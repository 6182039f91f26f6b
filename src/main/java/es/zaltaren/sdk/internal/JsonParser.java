/*
 * One parse step from JSON text to an object, throwing JSONException on malformed input.
 */
package es.zaltaren.sdk.internal;

import org.json.JSONException;

public interface JsonParser {
    Object parse(String json) throws JSONException;
}
