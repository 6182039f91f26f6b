/*
 * Turns JSON array text into a list by turning each element back into text and handing it to the
 * element parser.
 */
package es.zaltaren.sdk.internal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parses a JSON array, each element through the element parser.
 */
public class JsonListParser<T> implements JsonParser {
    public final JsonParser elementParser;

    public JsonListParser(JsonParser elementParser) {
        this.elementParser = elementParser;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<T> parse(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<T> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // Objects and arrays come back as their JSON text and are parsed again; a string
            // element arrives without its quotes.
            result.add((T) elementParser.parse(array.get(i).toString()));
        }
        return result;
    }
}
