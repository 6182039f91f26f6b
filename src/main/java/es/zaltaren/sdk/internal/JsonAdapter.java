/*
 * Gives a JsonParser's untyped result the type T by an unchecked cast.
 */
package es.zaltaren.sdk.internal;

import org.json.JSONException;

/**
 * Typed front of a {@link JsonParser}.
 */
public class JsonAdapter<T> {
    public final JsonParser parser;

    public JsonAdapter(JsonParser parser) {
        this.parser = parser;
    }

    @SuppressWarnings("unchecked")
    public T fromJson(String json) throws JSONException {
        // A wrong T fails only later, where the caller uses the result.
        return (T) parser.parse(json);
    }
}
