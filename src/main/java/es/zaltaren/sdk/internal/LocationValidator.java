/*
 * Checks a location request and supplies an error for requests it does not accept.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.location.LocationRequest;

public interface LocationValidator {
    boolean accepts(LocationRequest locationRequest);

    es.zaltaren.sdk.error.Error getError();
}
