package es.zaltaren.sdk.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class MapUtils {
    private MapUtils() {
    }

    /**
     * A read-only copy of the parsed custom fields.
     */
    public static Map<String, String> toCustomFields(HashMap<String, String> fields) {
        return Collections.unmodifiableMap(new HashMap<>(fields));
    }
}
