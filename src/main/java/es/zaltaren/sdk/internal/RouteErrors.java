/*
 * Builds the error that is reported when no route fits the requested restrictions.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;

/**
 * Errors of the route calculation.
 */
public class RouteErrors {
    public static final int NO_ROUTE = 3071;

    /**
     * Each call returns a new SdkError with code 3071 in the ROUTE domain and an empty extras
     * bundle.
     */
    public static Error noRouteError() {
        SdkError.Builder builder = new SdkError.Builder();
        builder.code = NO_ROUTE;
        builder.message = "There is no route that satisfies the provided restrictions";
        builder.domain = Error.Domain.ROUTE;
        return new SdkError(builder);
    }
}
