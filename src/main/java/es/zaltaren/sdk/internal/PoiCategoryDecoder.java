/*
 * Wraps PoiCategoryParser in a JsonListParser to decode a list of POI categories; new parsers are
 * made on each call.
 */
package es.zaltaren.sdk.internal;

import org.json.JSONException;

public final class PoiCategoryDecoder implements JsonParser {
    @Override
    public Object parse(String json) throws JSONException {
        return new JsonListParser<>(new PoiCategoryParser()).parse(json);
    }
}
