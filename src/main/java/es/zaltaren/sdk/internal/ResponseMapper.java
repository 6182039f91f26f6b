package es.zaltaren.sdk.internal;

import org.json.JSONException;

/**
 * Turns a response body into the request's result: the parser's value, or the text itself without
 * a parser.
 */
public class ResponseMapper {
    public Object map(String body, JsonParser parser) throws JSONException {
        return parser == null ? body : parser.parse(body);
    }
}
