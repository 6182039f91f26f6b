/*
 * Wraps a JSON parsing failure as a COMMUNICATION-domain MALFORMED_JSON error that carries the
 * exception's message and no URL or method.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.communication.CommunicationManager;
import es.zaltaren.sdk.error.Error;

import org.json.JSONException;

public final class ErrorUtils {
    private ErrorUtils() {
    }

    public static Error fromJsonException(JSONException e) {
        return ErrorFactoryUtils.create(CommunicationManager.Code.MALFORMED_JSON, "Malformed JSON: " + e.getMessage(), null, null);
    }
}
