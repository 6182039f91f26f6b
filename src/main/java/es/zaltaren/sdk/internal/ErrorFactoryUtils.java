/*
 * Turns failed network calls and unsuccessful HTTP answers into COMMUNICATION-domain SdkError
 * values. Both public methods go through create, which fills an SdkError builder with the code and
 * message. It puts the URL and method into the extras only when they are given.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.communication.CommunicationManager;
import es.zaltaren.sdk.error.Error;

import java.io.IOException;

/**
 * Communication errors from failed calls and unsuccessful HTTP answers.
 */
public final class ErrorFactoryUtils {
    private ErrorFactoryUtils() {
    }

    public static Error fromIOException(IOException e) {
        // A failed call passes no URL or method, so the extras stay empty, and the code is
        // NETWORK_ERROR rather than an HTTP status.
        return create(CommunicationManager.Code.NETWORK_ERROR, "Network error: " + e.getMessage(), null, null);
    }

    /**
     * The HTTP status is the error code (401, 404, 500...).
     */
    public static Error fromHttpResponse(int code, String url, String method, String message) {
        // For example, code 404 with message "Not Found" gives the text "HTTP 404 Not Found" and
        // error code 404.
        return create(code, "HTTP " + code + " " + message, url, method);
    }

    static Error create(int code, String message, String url, String method) {
        SdkError.Builder builder = new SdkError.Builder();
        builder.domain = Error.Domain.COMMUNICATION;
        builder.code = code;
        builder.message = message;
        if (url != null) {
            builder.extras.putString(CommunicationManager.PropertyKey.URL, url);
        }
        if (method != null) {
            builder.extras.putString(CommunicationManager.PropertyKey.METHOD, method);
        }
        return new SdkError(builder);
    }
}
